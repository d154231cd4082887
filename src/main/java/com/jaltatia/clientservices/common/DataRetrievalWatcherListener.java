package com.jaltatia.clientservices.common;

import java.util.List;

/**
 * Told, through a {@link DataRetrievalWatcher}, how a retrieval progresses and how its collection
 * changes.
 */
public interface DataRetrievalWatcherListener<T>
{
    /**
     * This mirrors DataRetrievalListener with the watcher as the first argument instead of the
     * retrieval.
     */
    void onRetrievalProgress(DataRetrievalWatcher<T> watcher, boolean pagesRequested, int page, int of);

    void onRetrievalCompleted(DataRetrievalWatcher<T> watcher);

    void onRetrievalFailed(DataRetrievalWatcher<T> watcher, Exception exception);

    /**
     * This adds collection changes, which DataRetrievalListener lacks.
     */
    void onCollectionChanged(DataRetrievalWatcher<T> watcher, DataCollectionChangeType changeType,
                             List<T> changedElements);
}
