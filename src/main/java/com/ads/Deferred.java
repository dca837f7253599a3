/*
 * A pending result: listeners receive a value and a throwable, and complete() finishes it.
 */
package com.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface Deferred<T> {
    void addListener(Function2<? super T, ? super Throwable, Unit> listener);

    void complete();
}
