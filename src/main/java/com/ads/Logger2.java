package com.ads;

public interface Logger2 {
    void log(String message);

    void logError(Throwable throwable);
}
