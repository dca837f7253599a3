package com.ads;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function3;

/**
 * Queue of items for one id, with a callback and an optional set of ids that
 * must all be present for this batch to accept.
 */
public abstract class RequestBatch<T1, T2> {

    public final int id;
    public final Function3<Integer, T1, ValueHolder, Unit> callback;
    public String tag;
    public final ArrayDeque<T2> queue = new ArrayDeque<>();
    public Set<Integer> filterIds;

    public RequestBatch(int id, Function3<? super Integer, ? super T1, ? super ValueHolder, Unit> callback) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        this.id = id;
        @SuppressWarnings("unchecked")
        Function3<Integer, T1, ValueHolder, Unit> cast = (Function3<Integer, T1, ValueHolder, Unit>) callback;
        this.callback = cast;
    }

    public final int getId() {
        return id;
    }

    public final Function3<Integer, T1, ValueHolder, Unit> getCallback() {
        return callback;
    }

    public final String getTag() {
        return tag;
    }

    public final ArrayDeque<T2> getQueue() {
        return queue;
    }

    public final Set<Integer> getFilterIdSet() {
        return filterIds;
    }

    public final Set<Integer> getFilterIds() {
        return filterIds;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final RequestBatch<T1, T2> addIds(int... ids) {
        StringDecoder.decode(new byte[]{}, new byte[]{10});
        Set<Integer> set = filterIds;
        if (set == null) {
            set = new LinkedHashSet<>();
            filterIds = set;
        }
        for (int i : ids) {
            set.add(i);
        }
        return this;
    }

    public final void setFilterIds(Set<Integer> filterIds) {
        this.filterIds = filterIds;
    }

    public abstract void process(T2 item, ValueHolder config);

    public abstract void processNext(ValueHolder config);

    /** Returns `true` if the given set of ids is a superset of this batch's filter ids. */
    public boolean accepts(Set<Integer> filterIds) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        Set<Integer> ids = this.filterIds;
        if (ids != null) {
            for (Integer id : ids) {
                if (!filterIds.contains(id)) return false;
            }
        }
        return true;
    }

    /** Adds an item to the back of the queue for this batch. */
    public final boolean enqueue(T2 item) {
        return queue.add(item);
    }

    /** Returns `true` if the queue is non-empty. */
    public final boolean hasItems() {
        return !queue.isEmpty();
    }
}
