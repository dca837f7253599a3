/*
 * Lets Java code act as a Kotlin three-argument function: invoke unboxes the Integer and forwards
 * every call to handle.
 */
package com.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 *  有三个参数的处理函数
 */
public abstract class ThreeArgHandler<T> implements Function3<Integer, String, T, Unit> {

    @Override
    public Unit invoke(Integer integer, String s, T t) {
        handle(integer, s, t);
        return null;
    }

    public abstract void handle(int integer, String s, T t);
}
