/*
 * Scheduling abstraction with three entry points: an action to run on the main thread, an action
 * to run after a delay, and a boolean predicate run with a delay.
 */
package com.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface Scheduler {
	void runOnMain(@NotNull Function0<Unit> action);

	void scheduleAfter(long delayMillis, @NotNull Function0<Unit> action);

	void scheduleUntil(long delayMillis, @NotNull Function0<Boolean> predicate);
}
