/*
 * Adapts a three-argument Kotlin function to a typed handle method, returning null in place of
 * Unit.
 */
package com.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public abstract class ResultHandler<T> implements Function3<Integer, String, T, Unit> {
    @Override
    public Unit invoke(Integer integer, String str, T t) {
        // The Integer is unboxed for handle, so a null first argument throws NullPointerException.
        handle(integer, str, t);
        return null;
    }

    public abstract void handle(int num, String str, T result);
}
