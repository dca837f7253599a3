/*
 * Immutable token holding an optional alias and a digest derived from the given value; the raw
 * value itself is not kept.
 */
package com.ads;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Token {
	@Nullable
	public final String alias;
	@NotNull
	public final String digest;

	public Token(@NotNull String value, @Nullable String alias) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		this.alias = alias;
		// Only the PassThrough result is stored; the one-argument constructor calls this one with
		// a null alias.
		this.digest = PassThrough.instance.passthrough(value);
	}

	public Token(@NotNull String value) {
		this(value, (String) null);
		StringDecoder.decode(new byte[]{}, new byte[]{});
	}

	@Nullable
	public final String getAlias() {
		return this.alias;
	}

	@NotNull
	public final String getDigest() {
		return this.digest;
	}
}
