/* Stand-in for Firebase Auth's AuthCredential: a sign-in provider's id and the account's id at that provider. */
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    final String providerUid;

    AuthCredential(String provider, String providerUid) {
        this.provider = provider;
        this.providerUid = providerUid;
    }

    public String getProvider() {
        return provider;
    }
}
