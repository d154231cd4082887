package com.jaltatia.clientservices.common;

import java.util.List;

/**
 * Told which elements of a collection were added, updated or deleted, or that it was cleared.
 */
public interface DataCollectionChangeListener<T>
{
    /**
     * The source is passed as an Object; listeners tell senders apart by it.
     */
    void onCollectionChanged(Object source, DataCollectionChangeType changeType, List<T> changedElements);
}
