package com.jaltatia.clientservices.common;

/**
 * What happened to the elements reported to a {@link DataCollectionChangeListener}.
 */
public enum DataCollectionChangeType
{
    ITEMS_ADDED,
    ITEMS_UPDATED,
    ITEMS_DELETED,
    /**
     * Reports that the whole collection was emptied, unlike ITEMS_DELETED, which names elements.
     */
    COLLECTION_CLEARED
}
