package com.ads;

public final class Marker {
}
