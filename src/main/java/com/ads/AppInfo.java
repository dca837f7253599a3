package com.ads;

// Descriptor for app identity fields.
public interface AppInfo {
    String getId();
    String getKey();
}
