/*
 * A Java interface that implementations in Java and Kotlin share. Calls that answer later take an
 * event handler id rather than returning a value. addHandler is only a default that forwards to
 * requestIdToken, so an implementation needs no code of its own for it.
 */
package com.ads;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A signed-in user as the login flows read it (FirebaseLoginInfo): ids, profile, registration
 * time, and the calls on its sign-in.
 */
public interface LoginResult3 {
    @Nullable
    Pair<String, String> getProviderProfile(@NotNull Channel type);

    @NotNull
    Pair<Long, Boolean> getRegTime();

    @Nullable
    String getFacebookUid();

    @NotNull
    String getUid();

    @NotNull
    String getDisplayName();

    @NotNull
    String getPhotoUrl();

    /**
     * A boxed Boolean, so null is a third possible answer besides true and false.
     */
    @Nullable
    Boolean isNewUser();

    /** Sends the user's ID token, or null, to the handler [event]. */
    void requestIdToken(int event);

    void signOut();

    /** Sends true or false to the handler [event]. */
    void unlink(@NotNull Channel type, int event);

    /** Registers the handler that gets this user's ID token. */
    default void addHandler(int event) {
        // Nothing is stored; the id token is requested right away and sent to event.
        requestIdToken(event);
    }
}
