package com.applovin.sdk;

/**
 * Stand-in for AppLovin MAX's init result.
 */
public class AppLovinSdkConfiguration {
    private final String countryCode;

    public AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
