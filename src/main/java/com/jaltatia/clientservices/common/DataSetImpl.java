package com.jaltatia.clientservices.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A read-only list view whose contents are changed only through the addToDataSet,
 * updateElement(s)InDataSet, removeFromDataSet, setElementsInDataSet and clear methods, each of
 * which notifies both listener kinds.
 */
public class DataSetImpl<T> implements DataSet<T>
{
    final CopyOnWriteArraySet<DataSetChangeListener<T>> mListeners =
            new CopyOnWriteArraySet<DataSetChangeListener<T>>();
    final CopyOnWriteArraySet<DataCollectionChangeListener<T>> mCollectionListeners =
        new CopyOnWriteArraySet<DataCollectionChangeListener<T>>();
    
    /*
     * The internal list and set used to maintain the contents of the data set. mInternalSet
     * is used for contains() checks and to prevent duplicate additions.
     */
    final List<T> mInternalList = new ArrayList<T>();
    /**
     * Must always hold exactly the elements of mInternalList; every mutator updates both together.
     */
    final Set<T> mInternalSet = new HashSet<T>();

    /**
     * Add a {@link DataSetChangeListener} to this {@code DataSet}.
     *
     * @param listener The listener to start receiving notifications when the {@code DataSet}
     *                 changes.
     */
    @Override
    public void addDataSetChangeListener(DataSetChangeListener<T> listener)
    {
        mListeners.add(listener);
    }

    /**
     * Remove a {@link DataSetChangeListener} from this {@code DataSet}.
     *
     * @param listener The listener to stop receiving notifications.
     */
    @Override
    public void removeDataSetChangeListener(DataSetChangeListener<T> listener)
    {
        mListeners.remove(listener);
    }
    
    public void addDataCollectionChangeListener(DataCollectionChangeListener<T> listener)
    {
        mCollectionListeners.add(listener);
    }
    
    public void removeDataCollectionChangeListener(DataCollectionChangeListener<T> listener)
    {
        mCollectionListeners.remove(listener);
    }

    /*
     * The following methods are part of the List<T> implementation of this class. The
     * modifying ones throw UnsupportedOperationException.
     */

    public boolean add(T object)
    {
        throw new UnsupportedOperationException("Invalid operation for data set.");
    }

    public void add(int index, T object)
    {
        throw new UnsupportedOperationException("Invalid operation for data set.");
    }

    public boolean addAll(Collection<? extends T> collection)
    {
        throw new UnsupportedOperationException("Invalid operation for data set.");
    }

    public boolean addAll(int index, Collection<? extends T> collection)
    {
        throw new UnsupportedOperationException("Invalid operation for data set.");
    }

    public synchronized void clear()
    {
        // Listeners are told only when something was actually removed; clearing an empty set sends
        // no notification.
        boolean nonEmpty = !mInternalSet.isEmpty();
        mInternalList.clear();
        mInternalSet.clear();
        
        if(nonEmpty)
        {
            for(DataSetChangeListener<T> listener : mListeners)
                listener.onDataSetInvalidated(this);

            for(DataCollectionChangeListener<T> listener : mCollectionListeners)
                listener.onCollectionChanged(
                        this, DataCollectionChangeType.COLLECTION_CLEARED, 
                        Collections.<T>emptyList());
        }
    }

    public synchronized boolean contains(Object object)
    {
        return mInternalSet.contains(object);
    }

    public synchronized boolean containsAll(Collection<?> collection)
    {
        return mInternalSet.containsAll(collection);
    }

    /**
     * The read accessors without synchronized read the list without taking the lock.
     */
    public T get(int index)
    {
        return mInternalList.get(index);
    }

    public int indexOf(Object object)
    {
        return mInternalList.indexOf(object);
    }

    public boolean isEmpty()
    {
        return mInternalList.isEmpty();
    }

    public Iterator<T> iterator()
    {
        // This iterator walks the live list, so a concurrent mutator call can make it fail.
        return mInternalList.iterator();
    }

    public int lastIndexOf(Object object)
    {
        return mInternalList.lastIndexOf(object);
    }

    public ListIterator<T> listIterator()
    {
        /*
         * XXX - Should we return a modified list iterator that doesn't support
         * modifications to the list using remove().
         */
        return mInternalList.listIterator();
    }

    public ListIterator<T> listIterator(int location)
    {
        /*
         * XXX - Should we return a modified list iterator that doesn't support
         * modifications to the list using remove().
         */
        return mInternalList.listIterator(location);
    }

    public boolean remove(Object object)
    {
        throw new UnsupportedOperationException("Invalid operation for data set.");
    }

    public T remove(int index)
    {
        throw new UnsupportedOperationException("Invalid operation for data set.");
    }

    public boolean removeAll(Collection<?> collection)
    {
        throw new UnsupportedOperationException("Invalid operation for data set.");
    }

    public boolean retainAll(Collection<?> collection)
    {
        throw new UnsupportedOperationException("Invalid operation for data set.");
    }

    public T set(int index, T object)
    {
        throw new UnsupportedOperationException("Invalid operation for data set.");
    }

    public int size()
    {
        return mInternalList.size();
    }

    public synchronized List<T> subList(int start, int end)
    {
        // The returned sub-list is a live view of the internal list, not a copy.
        return mInternalList.subList(start, end);
    }

    public synchronized Object[] toArray()
    {
        return mInternalList.toArray();
    }

    public synchronized <T> T[] toArray(T[] contents)
    {
        return mInternalList.toArray(contents);
    }
    
    /**
     * Get a copy of the list backing this data set.
     */
    public synchronized List<T> getSnapshot()
    {
        // A copy taken under the lock, so later changes to the data set do not show in it.
        return new ArrayList<T>(mInternalList);
    }

    /*
     * Methods allowing data set implementers to add/update/delete elements of the
     * list backing this data set.
     */

    /**
     * Remove a list of entries from the dataset.
     *
     * @param deletedElements The elements removed.
     */
    public synchronized void removeFromDataSet(T[] deletedElements)
    {
        // Elements not present are skipped and produce no notification entry.
        List<T> deletedElementList = new ArrayList<T>(deletedElements.length);
        List<Integer> deletedIndexList = new ArrayList<Integer>(deletedElements.length);

        for(T element : deletedElements)
        {
            int position = mInternalList.indexOf(element);
            // An element given twice has its position collected once, so it is removed once.
            if(position >= 0 && !deletedIndexList.contains(position))
            {
                // Only the first occurrence of each element is removed from the list, so the
                // element leaves the set only when the list holds no other copy of it.
                if (mInternalList.lastIndexOf(element) == position) {
                    mInternalSet.remove(element);
                }
                deletedIndexList.add(new Integer(position));
                deletedElementList.add(element);
            }
        }

        // Sorted descending, e.g. positions [2, 5, 3] become [5, 3, 2], so removing index 5 first
        // leaves 3 and 2 still valid.
        Collections.sort(deletedIndexList, new Comparator<Integer>() {
            @Override
            public int compare(Integer arg0, Integer arg1)
            {
                return arg1 - arg0;
            }
        });
        
        // Now, delete the elements from highest index to lowest - the delete operation will not
        // affect the positions of the elements below the highest index.
        for(Integer position : deletedIndexList)
        {
            mInternalList.remove(position.intValue());
        }

        // Listeners receive the descending index list, while the element list stays in the order
        // of the input array.
        notifyListenersOfDeletedItems(deletedIndexList, deletedElementList);
    }

    /**
     * Remove 1 entry from the dataset.
     *
     * @param deletedElement The element removed.
     */
    public synchronized void removeFromDataSet(T deletedElement)
    {
        List<Integer> deletedIndexList = new ArrayList<Integer>(1);
        List<T> deletedElementList = new ArrayList<T>(1);
        int position = mInternalList.indexOf(deletedElement);

        if(position >= 0)
        {
            deletedIndexList.add(new Integer(position));
            deletedElementList.add(deletedElement);
            mInternalList.remove(position);
            if (!mInternalList.contains(deletedElement)) {
                mInternalSet.remove(deletedElement);
            }
        }

        // Called even when nothing was removed; the notifier sends nothing for empty lists.
        notifyListenersOfDeletedItems(deletedIndexList, deletedElementList);
    }

    /**
     * Add a list of entries to the dataset.
     *
     * @param newElements The elements added.
     */
    public synchronized void addToDataSet(T[] newElements)
    {

        List<Integer> insertedIndexList = new ArrayList<Integer>(newElements.length);
        List<T> insertedElementList = new ArrayList<T>(newElements.length);

        for(T element : newElements)
        {
            // Elements already present, or repeated within the same array, are skipped.
            if(!mInternalSet.contains(element))
            {
                mInternalList.add(element);
                mInternalSet.add(element);
                // New elements go at the end, so their index is the size after adding, minus one.
                insertedIndexList.add(Integer.valueOf(mInternalList.size() - 1));
                insertedElementList.add(element);
            }
        }

        notifyListenersOfAddedItems(insertedIndexList, insertedElementList);
    }

    /**
     * Add 1 entry to the dataset.
     *
     * @param newElement The element added.
     */
    public synchronized void addToDataSet(T newElement)
    {
        List<Integer> insertedIndexList = new ArrayList<Integer>(1);
        List<T> insertedElementList = new ArrayList<T>(1);
        
        if(!mInternalSet.contains(newElement))
        {
            mInternalList.add(newElement);
            mInternalSet.add(newElement);
            insertedIndexList.add(Integer.valueOf(mInternalList.size() - 1));
            insertedElementList.add(newElement);
        }

        notifyListenersOfAddedItems(insertedIndexList, insertedElementList);
    }

    /**
     * Update 1 entry within the dataset.
     *
     * @param element The element updated.
     */
    public synchronized void updateElementInDataSet(T element)
    {
        List<Integer> updatedIndexList = new ArrayList<Integer>(1);
        List<T> updatedElementList = new ArrayList<T>(1);
        // The lookup uses equals, so the element replaces an equal element at the first matching
        // position.
        int elementPosition = mInternalList.indexOf(element);

        if(elementPosition >= 0)
        {
            // TODO - Root out the .equals/.hashCode problem. This is currently a terrible hack.
            // Need to be able to handle updates to elements that have not had all their data
            // copied over to make sure the data isn't overwritten :/
            // Summary of above comment - implement a "mergeWith" in the events which have this problem
            mInternalList.set(elementPosition, element);
            updatedIndexList.add(Integer.valueOf(elementPosition));
            updatedElementList.add(element);
        }

        notifyListenersOfUpdatedItems(updatedIndexList, updatedElementList);
    }

    /**
     * Update a list of entries within the dataset.
     *
     * @param updatedElements The elements updated.
     */
    public synchronized void updateElementsInDataSet(T[] updatedElements)
    {
        List<Integer> updatedIndexList = new ArrayList<Integer>(updatedElements.length);
        List<T> updatedElementList = new ArrayList<T>(updatedElements.length);

        /*
         * Problem! If we have equal elements in the list, only the lowest index will
         * be found for that element. We use a cursor which we advance by the last index
         * to resolve the equal elements problem.
         */
        int stoppedPositionIndex = -1;

        for(T element : updatedElements)
        {
            // indexOf always returns the first equal element.
            int positionOfexistingElement = mInternalList.indexOf(element);

            if(positionOfexistingElement >= 0)
            {
                // If an equal element was just updated, the search moves past that position;
                // e.g. equal items at 2 and 6 in one update array go to 2, then 6, and a third
                // equal item goes after 6.
                if(stoppedPositionIndex >= 0 && Objects.equals(mInternalList.get(stoppedPositionIndex), element)
                        && stoppedPositionIndex + 1 < mInternalList.size())
                {
                    List<T> subList = mInternalList.subList(stoppedPositionIndex + 1, mInternalList.size());
                    int fixedPositionIndex = subList.indexOf(element);
                    if(fixedPositionIndex >= 0)
                    {
                        // The sublist index is relative to the start of the sublist
                        positionOfexistingElement = stoppedPositionIndex + 1 + fixedPositionIndex;
                    }

                }
                // TODO - Root out the .equals/.hashCode problem. This is currently a terrible hack.
                // Need to be able to handle updates to elements that have not had all their data
                // copied over to make sure the data isn't overwritten :/                
                mInternalList.set(positionOfexistingElement, element);
                updatedIndexList.add(Integer.valueOf(positionOfexistingElement));
                updatedElementList.add(element);

                // Records the last position updated so that a following equal element is looked
                // for after it.
                stoppedPositionIndex = positionOfexistingElement;
            }
        }

        notifyListenersOfUpdatedItems(updatedIndexList, updatedElementList);
    }

    /**
     * Sets the elements in the dataset.
     *
     * @param newDatasetElements The new elements for the dataset.
     */
    public synchronized void setElementsInDataSet(T[] newDatasetElements)
    {
        List<Integer> oldElementPositionList = new ArrayList<Integer>(mInternalList.size());
        // Every old element is reported as deleted and every new one as added, even if they
        // overlap.
        List<T> oldElementsList = new ArrayList<T>(mInternalList);

        for(int i = 0; i < mInternalList.size(); i++)
        {
            oldElementPositionList.add(new Integer(i));
        }

        mInternalList.clear();
        mInternalSet.clear();

        List<Integer> newElementPositionList = null;
        List<T> newElementsList = null;

        // A null array simply empties the data set; the added notification then gets null lists
        // and sends nothing.
        if(newDatasetElements != null)
        {
            newElementPositionList = new ArrayList<Integer>(newDatasetElements.length);
            newElementsList = new ArrayList<T>(newDatasetElements.length);

            for(int i = 0; i < newDatasetElements.length; i++)
            {
                mInternalList.add(newDatasetElements[i]);
                // Unlike addToDataSet, duplicates are kept in the list here while the set holds
                // each only once.
                mInternalSet.add(newDatasetElements[i]);
                newElementPositionList.add(new Integer(i));
                newElementsList.add(newDatasetElements[i]);
            }
        }

        // Deletions are reported before additions so listeners first drop the old positions, then
        // insert at 0..n-1.
        notifyListenersOfDeletedItems(oldElementPositionList, oldElementsList);
        notifyListenersOfAddedItems(newElementPositionList, newElementsList);
    }

    // $TODO$ Add the invalidated notification stuff to the updated, added, and deleted methods too

    // INTERNAL TOOL METHODS!

    private void notifyListenersOfAddedItems(List<Integer> addedItemPositions, List<T> addedElements)
    {
        // Position listeners and element listeners are checked separately, so either list may be
        // null or empty without affecting the other.
        if (addedItemPositions != null && !addedItemPositions.isEmpty())
        {
            for (DataSetChangeListener<T> dataUpdatedListener : mListeners)
            {
                dataUpdatedListener.onDataSetChanged(
                        this, DataSetChangeType.ITEMS_ADDED, addedItemPositions);
            }
        }
        if (addedElements != null && !addedElements.isEmpty())
        {
            for(DataCollectionChangeListener<T> listener : mCollectionListeners)
            {
                listener.onCollectionChanged(
                        this, DataCollectionChangeType.ITEMS_ADDED, addedElements);
            }
        }
    }

    private void notifyListenersOfUpdatedItems(List<Integer> updatedItemPositions, List<T> updatedElements)
    {
        if (updatedItemPositions != null && !updatedItemPositions.isEmpty())
        {
            for (DataSetChangeListener<T> dataUpdatedListener : mListeners)
            {
                dataUpdatedListener.onDataSetChanged(
                        this, DataSetChangeType.ITEMS_UPDATED, updatedItemPositions);
            }
        }
        if (updatedElements != null && !updatedElements.isEmpty())
        {
            for(DataCollectionChangeListener<T> listener : mCollectionListeners)
            {
                listener.onCollectionChanged(
                        this, DataCollectionChangeType.ITEMS_UPDATED, updatedElements);
            }            
        }
    }

    private void notifyListenersOfDeletedItems(List<Integer> deletedItemPositions, List<T> deletedElements)
    {
        if (deletedItemPositions != null && !deletedItemPositions.isEmpty())
        {
            for (DataSetChangeListener<T> dataUpdatedListener : mListeners)
            {
                dataUpdatedListener.onDataSetChanged(
                        this, DataSetChangeType.ITEMS_DELETED, deletedItemPositions);
            }
        }
        if (deletedElements != null && !deletedElements.isEmpty())
        {
            for(DataCollectionChangeListener<T> listener : mCollectionListeners)
            {
                listener.onCollectionChanged(
                        this, DataCollectionChangeType.ITEMS_DELETED, deletedElements);
            }            
        }
    }
}
