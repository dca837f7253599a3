/*
 * Analytics event for one ad unit and placement within a session, with a mutable state and eight
 * optional string slots, all stored atomically so other threads can update them while the event is
 * shared. The device tag and app id are captured once in the constructor, so later changes in
 * LocaleInfo or AppConfig do not reach events already built. toJsonObject gives a short two-key
 * form holding the session id and current state; toJson gives the full fourteen-key form, which
 * toString also uses.
 */
package com.ads;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.atomicfu.AtomicArray;
import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicFU_commonKt;
import kotlinx.atomicfu.AtomicRef;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AnalyticsEvent implements JsonConvertible {
	
	public final String adUnitId;
	public final String appId;
	public final String deviceId;
	public final String placement;
	public final String sessionId;
	/**
	 * Apart from the slots, this is the only field that can change after construction; setState
	 * replaces it atomically.
	 */
	public final AtomicRef<String> state;
	/**
	 * Eight slots that all start null; getSlot0 to getSlot7 and their setters address indexes 0 to
	 * 7, and any index of 8 or more would be outside the array.
	 */
	public final AtomicArray<String> slots = AtomicFU_commonKt.atomicArrayOfNulls(8);

	public AnalyticsEvent(@NotNull String sessionId, @NotNull String adUnitId, @NotNull String placement, @NotNull String state) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		this.sessionId = sessionId;
		this.adUnitId = adUnitId;
		this.placement = placement;
		// Read once here, so the event keeps the values current at construction time.
		this.deviceId = LocaleInfo.getTag();
		this.appId = AppConfig.INSTANCE.fetchAppId();
		this.state = AtomicFU.atomic(state);
	}

	@NotNull
	public final String getAdUnitId() {
		return this.adUnitId;
	}

	@NotNull
	public final String getAppId() {
		return this.appId;
	}

	@NotNull
	public final String getDeviceId() {
		return this.deviceId;
	}

	@NotNull
	public final String getPlacement() {
		return this.placement;
	}

	@NotNull
	public final String getSessionId() {
		return this.sessionId;
	}

	@NotNull
	public final String getState() {
		return this.state.getValue();
	}

	public final void setState(@NotNull String value) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		this.state.setValue(value);
	}

	@Nullable
	public final String getSlot0() {
		return this.slots.get(0).getValue();
	}

	public final void setSlot0(@Nullable String value) {
		this.slots.get(0).setValue(value);
	}

	@Nullable
	public final String getSlot1() {
		return this.slots.get(1).getValue();
	}

	public final void setSlot1(@Nullable String value) {
		this.slots.get(1).setValue(value);
	}

	@Nullable
	public final String getSlot2() {
		return this.slots.get(2).getValue();
	}

	public final void setSlot2(@Nullable String value) {
		this.slots.get(2).setValue(value);
	}

	@Nullable
	public final String getSlot3() {
		return this.slots.get(3).getValue();
	}

	public final void setSlot3(@Nullable String value) {
		this.slots.get(3).setValue(value);
	}

	@Nullable
	public final String getSlot4() {
		return this.slots.get(4).getValue();
	}

	public final void setSlot4(@Nullable String value) {
		this.slots.get(4).setValue(value);
	}

	@Nullable
	public final String getSlot5() {
		return this.slots.get(5).getValue();
	}

	public final void setSlot5(@Nullable String value) {
		this.slots.get(5).setValue(value);
	}

	@Nullable
	public final String getSlot6() {
		return this.slots.get(6).getValue();
	}

	public final void setSlot6(@Nullable String value) {
		this.slots.get(6).setValue(value);
	}

	@Nullable
	public final String getSlot7() {
		return this.slots.get(7).getValue();
	}

	public final void setSlot7(@Nullable String value) {
		this.slots.get(7).setValue(value);
	}

	@NotNull
	@Override
	public String toString() {
		// Rebuilds the full JSON on every call, so it shows the state and slot values as they are
		// at that moment.
		return toJson().toString();
	}

	@NotNull
	public final JsonObject toJsonObject() {
		// Short form: only the session id and the state value read at call time go into the
		// object.
		return new JsonObject(MapsKt.mapOf(TuplesKt.to(StringDecoder.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(this.sessionId)), TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{10}), JsonHelpers.toJsonElement(getState()))));
	}

	@NotNull
	@Override
	public JsonElement toJson() {
		// The array is sized for exactly fourteen entries; adding a field without enlarging it
		// would throw on the new index.
		Pair[] pairs = new Pair[14];
		pairs[0] = TuplesKt.to(StringDecoder.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(this.sessionId));
		pairs[1] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{10}), JsonHelpers.toJsonElement(this.adUnitId));
		pairs[2] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(this.placement));
		pairs[3] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(getState()));
		// Slot 2 is placed ahead of the device id and app id, while the other slots follow after
		// them.
		pairs[4] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(getSlot2()));
		pairs[5] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(this.deviceId));
		pairs[6] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(this.appId));
		pairs[7] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(getSlot0()));
		pairs[8] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(getSlot1()));
		pairs[9] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(getSlot3()));
		pairs[10] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(getSlot4()));
		pairs[11] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(getSlot5()));
		pairs[12] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(getSlot6()));
		pairs[13] = TuplesKt.to(StringDecoder.codec.decode(new byte[]{}, new byte[]{}), JsonHelpers.toJsonElement(getSlot7()));
		// mutableMapOf keeps insertion order, so the keys appear in array order; if two keys were
		// equal, the later pair would replace the earlier one.
		return new JsonObject(MapsKt.mutableMapOf(pairs));
	}
}
