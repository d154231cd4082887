package com.jaltatia.clientservices.common;

import java.util.List;

/**
 * A read-only list whose changes are reported to {@link DataSetChangeListener}s.
 */
public interface DataSet<T> extends List<T>
{
    /**
     * Changes are announced only to these listeners.
     */
    void addDataSetChangeListener(DataSetChangeListener<T> listener);

    void removeDataSetChangeListener(DataSetChangeListener<T> listener);
}
