/*
 * Contract for types that can render themselves as a kotlinx JSON element.
 */
package com.ads;

import kotlinx.serialization.json.JsonElement;

import org.jetbrains.annotations.NotNull;

public interface JsonConvertible {
	@NotNull
	JsonElement toJson();
}
