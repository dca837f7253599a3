package com.ads;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Supplies request batches and subscribers. Method defaults exist in
 * [BatchProviderHelpers].
 */
public interface BatchProvider {

    List<RequestBatch<?, ?>> getBatches();

    List<Subscriber<?>> getSubscribers();

    /** Default implementations. */
    final class BatchProviderHelpers {
        /** Default empty subscriber list. */
        public static List<Subscriber<?>> defaultSubscribers(BatchProvider provider) {
            return CollectionsKt.emptyList();
        }
    }
}
