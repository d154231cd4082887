package com.jaltatia.clientservices.common;

/**
 * Told how a {@link DataRetrieval} progresses and how it ends.
 */
public interface DataRetrievalListener<T>
{
    /**
     * page and of arrive as given to DataRetrievalImpl.reportProgress, with no check.
     */
    void onDataRetrievalProgress(DataRetrieval<T> retrieval, boolean pagesRequested, int page, int of);

    void onDataRetrievalComplete(DataRetrieval<T> retrieval);

    void onDataRetrievalFailed(DataRetrieval<T> retrieval, Exception exception);
}
