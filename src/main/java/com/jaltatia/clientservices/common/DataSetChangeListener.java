package com.jaltatia.clientservices.common;

import java.util.List;

/**
 * Told which positions of a {@link DataSet} changed, or that its whole content was dropped.
 */
public interface DataSetChangeListener<T>
{
    /**
     * positions lists the indexes that this one changeType applies to.
     */
    void onDataSetChanged(DataSet<T> dataSet, DataSetChangeType changeType, List<Integer> positions);

    /**
     * Positions reported earlier no longer hold after this call.
     */
    void onDataSetInvalidated(DataSet<T> dataSet);
}
