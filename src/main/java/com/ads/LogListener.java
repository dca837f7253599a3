/*
 * Receives log text and errors through two separate methods.
 */
package com.ads;

public interface LogListener {
    void log(String message);

    void logError(Throwable throwable);
}
