/*
 * RequestQueue that reports queue activity to a Boolean listener. The listener is told true before
 * the parent processes an item and false after the parent's dequeue returns, so each notification
 * is ordered against the parent's work.
 */
package com.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * A request queue that reports to a listener: `false` after a dequeue,
 * `true` before an item is processed.
 */
public final class CallbackRequest<T> extends RequestQueue<T> {

    public final Function1<Boolean, Unit> listener;

    @SuppressWarnings("unchecked")
    public CallbackRequest(
            int id,
            Function3<? super Integer, ? super T, ? super ValueHolder, Unit> dispatcher,
            Function1<? super Boolean, Unit> listener) {
        super(id, dispatcher);
        StringDecoder.decode(new byte[]{}, new byte[]{});
        StringDecoder.decode(new byte[]{}, new byte[]{});
        // This unchecked cast narrows the listener's declared type to Function1<Boolean, Unit>; it
        // holds because this class only ever invokes the listener with a Boolean.
        this.listener = (Function1<Boolean, Unit>) listener;
    }

    @Override
    public Dispatcher<?, ?> dequeue(Action consumer, EventBus analytics) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        StringDecoder.codec.decode(new byte[]{}, new byte[]{10});
        Dispatcher<?, ?> dispatcher = super.dequeue(consumer, analytics);
        // This fires only after super.dequeue returns, so if the parent's dequeue throws, the
        // listener never receives false.
        listener.invoke(false);
        return dispatcher;
    }

    @Override
    public void process(Dispatcher<?, ?> dispatcher, ValueHolder config) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        StringDecoder.codec.decode(new byte[]{}, new byte[]{10});
        // This fires before the parent handles the item, so the listener has already seen true
        // even if processing then throws.
        listener.invoke(true);
        super.process(dispatcher, config);
    }
}
