package com.ads;

public final class Defaults {

    public static final Defaults instance = new Defaults();
}
