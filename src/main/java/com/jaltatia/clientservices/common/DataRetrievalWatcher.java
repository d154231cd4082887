package com.jaltatia.clientservices.common;

import java.util.List;

/**
 * Lets the app follow a data retrieval: its listeners hear the progress, the end and the changes
 * of the retrieved collection, with this watcher as the source.
 */
public class DataRetrievalWatcher<T>
{
    /**
     * Every call goes to the internal object. It holds this watcher, so listeners see the watcher
     * as the source.
     */
    private final DataRetrievalWatcherInternal<T> mInternal = new DataRetrievalWatcherInternal<T>(this);

    /**
     * There is no removeListener, so a listener stays for the watcher's life.
     */
    public void addListener(DataRetrievalWatcherListener<T> listener)
    {
        mInternal.addListener(listener);
    }

    public int getRequestId()
    {
        return mInternal.getRequestId();
    }

    public List<T> getSnapshot()
    {
        return mInternal.getSnapshot();
    }

    public void cancel()
    {
        mInternal.cancel();
    }

    /**
     * Spelled isCancelled here but isCanceled on DataRetrievalImpl.
     */
    public boolean isCancelled()
    {
        return mInternal.isCancelled();
    }

    public boolean isCompleted()
    {
        return mInternal.isCompleted();
    }

    /**
     * Attaches the retrieval this watcher follows; the service doing the retrieval calls it.
     */
    public void setDataRetrieval(DataRetrievalImpl<T> dataRetrieval)
    {
        mInternal.setDataRetrieval(dataRetrieval);
    }
}
