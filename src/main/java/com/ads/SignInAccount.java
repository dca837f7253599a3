/*
 * Contract for a signed-in account: profile fields and uid, token and unlink requests keyed by an
 * integer callback id, and per-provider credentials returned as a pair of strings.
 */
package com.ads;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SignInAccount {
	/**
	 * Nullable, so an implementation can report that the new-user status is unknown.
	 */
	@Nullable
	Boolean isNewUser();

	@NotNull
	String getEmail();

	@NotNull
	String getDisplayName();

	@NotNull
	String getPhotoUrl();

	void requestIdToken(int callbackId);

	void unlink(@NotNull ProviderType provider, int callbackId);

	void signOut();

	@NotNull
	Pair<String, String> resolveCredentials(@NotNull ProviderType provider);

	@NotNull
	String getUid();

	@NotNull
	Pair<Long, Boolean> getSignInInfo();
}
