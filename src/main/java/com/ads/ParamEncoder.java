/*
 * Prepares request data with AppState's encoders: byte arrays are encoded in place, and parameter
 * maps are copied with their keys and values encoded as text.
 */
package com.ads;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class ParamEncoder {
	@NotNull
	public static final byte[] encodeBytes(@NotNull byte[] bytes) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		// The caller's array is changed in place, and the same array is returned.
		AppState.INSTANCE.encodeInPlace(bytes);
		return bytes;
	}

	@NotNull
	public static final Map<String, Object> encodeParams(@NotNull Map<String, Object> map) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		// Capacity is size + 1 to fit the extra leading entry; LinkedHashMap keeps that entry
		// first, followed by the source entries in their own order.
		Map<String, Object> linkedHashMap = new LinkedHashMap<>(map.size() + 1);
		linkedHashMap.put(StringDecoder.codec.decode(new byte[]{105}, new byte[]{10}), "");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Entries with null values are dropped; other values go through String.valueOf before
			// encoding, so an Integer 1 is encoded as the text "1".
			if (value != null) {
				linkedHashMap.put(AppState.INSTANCE.encodeText(key), AppState.INSTANCE.encodeText(String.valueOf(value)));
			}
		}
		return linkedHashMap;
	}
}
