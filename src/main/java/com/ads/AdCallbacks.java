/*
 * Process-wide hooks shared by all logging code, each held in an atomic reference so any thread
 * can swap it without locks: a log listener, two integer-to-text resolvers and a logging switch.
 * Every hook starts as null or false, so readers must handle the unset case.
 */
package com.ads;

import kotlin.jvm.functions.Function1;

import kotlinx.atomicfu.AtomicBoolean;
import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicRef;

import org.jetbrains.annotations.NotNull;

public final class AdCallbacks {
	/**
	 * Read on every AdLogger log and error call; while it is null, messages and errors are not
	 * forwarded anywhere.
	 */
	public static final AtomicRef<LogListener> logListener = AtomicFU.atomic(null);
	public static final AtomicRef<Function1<Integer, String>> messageResolver = AtomicFU.atomic(null);
	public static final AtomicRef<Function1<Integer, String>> fallbackResolver = AtomicFU.atomic(null);
	public static final AtomicBoolean loggingEnabled = AtomicFU.atomic(false);

	@NotNull
	public static final AtomicBoolean getLoggingEnabled() {
		return loggingEnabled;
	}

	@NotNull
	public static final AtomicRef<LogListener> getLogListener() {
		return logListener;
	}

	@NotNull
	public static final AtomicRef<Function1<Integer, String>> getMessageResolver() {
		return messageResolver;
	}

	@NotNull
	public static final AtomicRef<Function1<Integer, String>> getFallbackResolver() {
		return fallbackResolver;
	}
}
