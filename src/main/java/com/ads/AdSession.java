/*
 * Describes one ad session for a given config, with a name and a type, a generated id, a closed
 * flag and a pending slot. The flag and the slot are atomic, so callers on different threads can
 * read and change them without extra locking.
 */
package com.ads;

import kotlinx.atomicfu.AtomicBoolean;
import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicRef;

import org.jetbrains.annotations.NotNull;

public final class AdSession implements AppInfo {
	
	public final AdConfig2 adConfig;
	/**
	 * Starts false; nothing in this class ever sets it.
	 */
	public final AtomicBoolean closed;
	public final String name;
	/**
	 * Starts null and may hold any object that callers choose to store.
	 */
	public final AtomicRef<Object> pending;
	public final String type;
	public final String id;

	public AdSession(@NotNull AdConfig2 adConfig, @NotNull String name, @NotNull String type) {
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		StringDecoder.decode(new byte[]{}, new byte[]{});
		this.adConfig = adConfig;
		this.name = name;
		this.type = type;
		this.closed = AtomicFU.atomic(false);
		this.pending = AtomicFU.atomic(null);
		// The id comes from a separate IdGenerator call for each instance, so it does not depend
		// on name, type or config.
		this.id = IdGenerator.nextId();
	}

	@NotNull
	@Override
	public String getId() {
		return this.id;
	}

	@NotNull
	public final AdConfig2 getConfig() {
		return this.adConfig;
	}

	@NotNull
	public final AtomicRef<Object> getPending() {
		return this.pending;
	}

	@NotNull
	public final String getName() {
		return this.name;
	}

	@NotNull
	@Override
	public String getKey() {
		return StringDecoder.decode(new byte[]{}, new byte[]{});
	}

	@NotNull
	public final String getType() {
		return this.type;
	}
	
	@NotNull
	public final String getConfigId() {
		return this.adConfig.configId;
	}
	
	@NotNull
	public final AtomicBoolean getClosed() {
		return this.closed;
	}
}
