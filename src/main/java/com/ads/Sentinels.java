package com.ads;

public final class Sentinels {
    public static final int unset = -1;
}
