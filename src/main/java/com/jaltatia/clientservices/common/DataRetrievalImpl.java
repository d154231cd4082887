/*
 * Tracks one retrieval request: its id, the DataSetImpl it fills and the listeners of its
 * progress. The retrieving service fills the data set and then calls reportProgress,
 * reportComplete or reportFailed. Each of these loops over the listeners and passes this object.
 * cancel only sets a volatile flag, which a retrieving service sees by calling isCanceled. The
 * report methods do not read that flag.
 */
package com.jaltatia.clientservices.common;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One retrieval request: the data set it fills and the listeners told of its progress. The
 * service doing the retrieval fills the data set and reports through the report methods.
 */
public class DataRetrievalImpl<T> implements DataRetrieval<T>
{
    private final int mRequestId;
    private final DataSetImpl<T> mDataSet = new DataSetImpl<T>();
    /**
     * Reports iterate over a snapshot of this copy-on-write set. A listener may therefore remove
     * itself during a callback without a ConcurrentModificationException. Adding the same listener
     * twice keeps one entry, so it is told once.
     */
    private final CopyOnWriteArraySet<DataRetrievalListener<T>> mListeners =
            new CopyOnWriteArraySet<DataRetrievalListener<T>>();
    private volatile boolean mCanceled = false;

    public DataRetrievalImpl(int requestId)
    {
        mRequestId = requestId;
    }

    public int getRequestId()
    {
        return mRequestId;
    }

    public DataSet<T> getDataSet()
    {
        return mDataSet;
    }

    public void cancel()
    {
        mCanceled = true;
    }

    public boolean isCanceled()
    {
        return mCanceled;
    }

    public void addDataRetrievalListener(DataRetrievalListener<T> listener)
    {
        mListeners.add(listener);
    }

    public void removeDataRetrievalListener(DataRetrievalListener<T> listener)
    {
        mListeners.remove(listener);
    }

    public void reportProgress(boolean pagesRequested, int page, int of)
    {
        for(DataRetrievalListener<T> listener : mListeners)
            listener.onDataRetrievalProgress(this, pagesRequested, page, of);
    }

    public void reportComplete()
    {
        for(DataRetrievalListener<T> listener : mListeners)
            listener.onDataRetrievalComplete(this);
    }

    public void reportFailed(Exception exception)
    {
        for(DataRetrievalListener<T> listener : mListeners)
            listener.onDataRetrievalFailed(this, exception);
    }
}
