/*
 * Immutable analytics record of a named, categorised count with an active flag and a timestamp,
 * written out as a six-key JSON object. The source argument is not kept; only its PassThrough
 * result is stored as hash.
 */
package com.ads;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import org.jetbrains.annotations.NotNull;

public final class AnalyticsRecord implements JsonConvertible {
	@NotNull
	public final String category;
	public final int count;
	@NotNull
	public final String hash;
	@NotNull
	public final String name;
	public final boolean active;
	public final long timestamp;

	/**
	 * No checks are made: count may be negative or zero and timestamp may be any long value.
	 */
	public AnalyticsRecord(@NotNull String name, @NotNull String category, @NotNull String source, int count, boolean active, long timestamp) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		this.name = name;
		this.category = category;
		this.count = count;
		this.active = active;
		this.timestamp = timestamp;
		// Only this derived value is stored, so the original source cannot be read back from the
		// record.
		this.hash = PassThrough.instance.identity(source);
	}

	@NotNull
	public final String getCategory() {
		return this.category;
	}

	@NotNull
	public final String getHash() {
		return this.hash;
	}

	@NotNull
	public final String getName() {
		return this.name;
	}

	@NotNull
	@Override
	public String toString() {
		return toJson().toString();
	}

	public final int getCount() {
		return this.count;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	@NotNull
	@Override
	public JsonElement toJson() {
		// Six entries in the order name, category, hash, count, active, timestamp; count, active
		// and timestamp become JSON number and boolean primitives, not strings.
		return new JsonObject(MapsKt.mapOf(TuplesKt.to(StringDecoder.decode(new byte[]{}, new byte[]{}), JsonElementKt.JsonPrimitive(this.name)), TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{10}), JsonElementKt.JsonPrimitive(this.category)), TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonElementKt.JsonPrimitive(this.hash)), TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonElementKt.JsonPrimitive(Integer.valueOf(this.count))), TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonElementKt.JsonPrimitive(Boolean.valueOf(this.active))), TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonElementKt.JsonPrimitive(Long.valueOf(this.timestamp)))));
	}
}
