/* Stand-in for Firebase Auth's UserProfileChangeRequest. */
package com.google.firebase.auth;

import android.net.Uri;

public final class UserProfileChangeRequest {
    final String displayName;
    final Uri photoUri;

    /**
     * A null field means "leave unchanged" in updateProfile, whereas Firebase Auth clears a field
     * set to null.
     */
    private UserProfileChangeRequest(String displayName, Uri photoUri) {
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    public static final class Builder {
        private String displayName;
        private Uri photoUri;

        public Builder setDisplayName(String name) {
            displayName = name;
            return this;
        }

        public Builder setPhotoUri(Uri uri) {
            photoUri = uri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName, photoUri);
        }
    }
}
