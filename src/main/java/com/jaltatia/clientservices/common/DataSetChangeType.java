package com.jaltatia.clientservices.common;

/**
 * What happened at the positions reported to a {@link DataSetChangeListener}.
 */
public enum DataSetChangeType
{
    /**
     * One constant describes every position of a single notification.
     */
    ITEMS_ADDED,
    ITEMS_UPDATED,
    ITEMS_DELETED
}
