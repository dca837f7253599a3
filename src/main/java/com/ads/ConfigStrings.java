/*
 * Five string constants computed by StringDecoder while the class is initialised, plus a static
 * logMessage method.
 */
package com.ads;

import org.jetbrains.annotations.NotNull;

public final class ConfigStrings {
	/**
	 * Computed during class initialisation, so an exception thrown while decoding surfaces as an
	 * initialisation error on first use of ConfigStrings.
	 */
	@NotNull
	public static final String first = StringDecoder.decode(new byte[]{}, new byte[]{});
	@NotNull
	public static final String second = StringDecoder.codec.decode(new byte[]{}, new byte[]{10});
	@NotNull
	public static final String third = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
	@NotNull
	public static final String fourth = StringDecoder.codec.decode(new byte[]{}, new byte[]{});
	@NotNull
	public static final String fifth = StringDecoder.codec.decode(new byte[]{}, new byte[]{});

	public static final void logMessage(@NotNull String message) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
	}
}
