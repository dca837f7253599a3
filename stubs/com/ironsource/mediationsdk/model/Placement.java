package com.ironsource.mediationsdk.model;

/** Stand-in for ironSource's placement of a rewarded show. */
public class Placement {
    private final String name;

    public Placement(String name) {
        this.name = name;
    }

    public String getPlacementName() {
        return name;
    }
}
