package com.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * A subscriber for one id that releases the id after a given number of
 * dispatches; the last dispatch is passed on with id -1.
 *
 * @param <T> type of the dispatched values
 */
public final class CountingBatch<T> extends Subscriber<T> {

    public int remaining;

    public CountingBatch(int id, Function3<? super Integer, ? super T, ? super ValueHolder, Unit> callback, int count) {
        super(callback);
        StringDecoder.decode(new byte[]{}, new byte[]{});
        this.remaining = count;
        addIds(id);
    }

    @Override
    public void dispatch(int id, T value, ValueHolder config) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        boolean done = --remaining == 0;
        if (done) config.tracker.release(id);
        super.dispatch(done ? -1 : id, value, config);
    }
}
