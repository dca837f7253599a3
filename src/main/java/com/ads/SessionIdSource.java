package com.ads;

// Builds ids and holds a label used in them.
public interface SessionIdSource {
    String buildId(String baseId);
    void setLabel(String label);
}
