package com.ironsource.mediationsdk.model;

/** Stand-in for ironSource's placement of a rewarded show. */
public class Placement {
}
