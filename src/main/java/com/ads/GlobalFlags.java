/*
 * Process-wide flag and tag in volatile fields, so every thread sees the latest write, although a
 * read followed by a write is not atomic. The flag starts null, a third state separate from true
 * and false.
 */
package com.ads;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GlobalFlags {
	public static volatile Boolean enabled;
	public static volatile String tag = "";

	@Nullable
	public static final Boolean getEnabled() {
		return enabled;
	}

	public static final void setEnabled(@Nullable Boolean value) {
		enabled = value;
	}

	@NotNull
	public static final String getTag() {
		return tag;
	}

	public static final void setTag(@NotNull String value) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		tag = value;
	}
}
