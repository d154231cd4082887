package com.jaltatia.clientservices.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Bridges a DataRetrievalImpl and its data set to the DataRetrievalWatcherListeners, always
 * reporting the owning watcher as the source.
 */
class DataRetrievalWatcherInternal<T> implements DataRetrievalListener<T>,
										DataCollectionChangeListener<T>
{
	private DataRetrievalWatcher<T> mWatcher = null;
	private DataRetrievalImpl<T> mDataRetrieval = null;
	/**
	 * A copy-on-write set lets listeners be added or removed during a callback without breaking
	 * the iteration, and ignores duplicate registrations.
	 */
	private final CopyOnWriteArraySet<DataRetrievalWatcherListener<T>> mListeners = 
									new CopyOnWriteArraySet<DataRetrievalWatcherListener<T>>();
	private boolean mCompleted = false;

	public DataRetrievalWatcherInternal(DataRetrievalWatcher<T> watcher)
	{
		mWatcher = watcher;
	}
	/**
	 * Add a DataRetrievalWatcherListener that will be notified as the data retrieval progresses.
	 */
	public void addListener(DataRetrievalWatcherListener<T> listener)
	{
		mListeners.add(listener);
	}
	
	/**
	 * Remove a DataRetrievalWatcherListener
	 */
	public void removeListener(DataRetrievalWatcherListener<T> listener)
	{
		mListeners.remove(listener);
	}
	
	/**
	 * Returns the request Id of this data retrieval.
	 */
	synchronized public int getRequestId()
	{	
		// Returns 0 while no retrieval is attached.
		if(mDataRetrieval != null)
			return mDataRetrieval.getRequestId();
		else
			return 0;
	}
	
	/**
	 * Returns the modifiable DataSet associated with this retrieval.
	 */
	synchronized private DataSetImpl<T> getDataSet()
	{
		if(mDataRetrieval != null)
			return (DataSetImpl<T>) mDataRetrieval.getDataSet();
		else
			return null;
	}
	
	/**
	 * Get the list representing the current snapshot of retrieved data.  The snapshot taken by
	 * this method will not change when the data set changes.
	 */
	public List<T> getSnapshot()
	{
		DataSetImpl<T> dataSet = getDataSet();
		// With no retrieval or data set, an empty new list is returned instead of null.
		if(dataSet != null)
			return dataSet.getSnapshot();
		else
			return new ArrayList<T>();
	}

	/**
	 * Cancel the data retrieval.
	 */
	synchronized public void cancel()
	{
		if(mDataRetrieval != null)
			mDataRetrieval.cancel();
		// Cancelling clears the completed flag even when no retrieval is attached.
		mCompleted = false;
	}
	
	/**
	 * Check if the data retrieval was canceled.
	 */
	synchronized public boolean isCancelled()
	{
		if(mDataRetrieval != null)
			return mDataRetrieval.isCanceled();
		else
			return false;
	}

	/**
	 * Check whether or not the data retrieval has completed its current retrieval.  Is set
	 * to false until the {@link DataRetrievalWatcherListener#onRetrievalCompleted(DataRetrievalWatcher)}
	 * callback is received.
	 */
	public boolean isCompleted()
	{
		// Read without the lock, unlike the other state accessors.
		return mCompleted;
	}

	synchronized public DataRetrievalImpl<T> getDataRetrieval()
	{
		return mDataRetrieval;
	}

	synchronized public void setDataRetrieval(DataRetrievalImpl<T> dataRetrieval)
	{
		// Re-setting the same retrieval returns early so listeners are not registered twice.
		if(mDataRetrieval == dataRetrieval)
			return;
		
		if(mDataRetrieval != null)
		{
			// Listeners are detached from the old retrieval and its data set before the field
			// changes, so callbacks from it stop reaching this watcher.
			mDataRetrieval.removeDataRetrievalListener(this);
			DataSetImpl<T> set = getDataSet();
			if(set != null)
				set.removeDataCollectionChangeListener(this);
		}
		
		mDataRetrieval = dataRetrieval;
		
		if(mDataRetrieval != null)
		{
			mDataRetrieval.addDataRetrievalListener(this);
			DataSetImpl<T> set = getDataSet();
			if(set != null)
				set.addDataCollectionChangeListener(this);
		}
	}
	
	@Override
	public void onDataRetrievalProgress(DataRetrieval<T> retrieval,
			boolean pagesRequested, int page, int of)
	{
		// Any progress report means the current retrieval is not finished, so the flag drops back
		// to false.
		mCompleted = false;
		for(DataRetrievalWatcherListener<T> listener : mListeners)
			listener.onRetrievalProgress(mWatcher, pagesRequested, page, of);
	}

	@Override
	public void onDataRetrievalComplete(DataRetrieval<T> retrieval)
	{
		mCompleted = true;
		for(DataRetrievalWatcherListener<T> listener : mListeners)
			listener.onRetrievalCompleted(mWatcher);
	}

	@Override
	public void onDataRetrievalFailed(DataRetrieval<T> retrieval, Exception exception)
	{
		mCompleted = false;
		for(DataRetrievalWatcherListener<T> listener : mListeners)
			listener.onRetrievalFailed(mWatcher, exception);

	}
	
	@Override
	public void onCollectionChanged(Object source,
			DataCollectionChangeType changeType, List<T> changedElements)
	{
		for(DataRetrievalWatcherListener<T> listener : mListeners)
		{
			listener.onCollectionChanged(mWatcher, changeType, changedElements);
		}
	}
}
