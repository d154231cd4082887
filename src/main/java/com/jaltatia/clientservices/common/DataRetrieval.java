package com.jaltatia.clientservices.common;

/**
 * A retrieval of data into a {@link DataSet}, as reported to its {@link DataRetrievalListener}s.
 */
public interface DataRetrieval<T>
{
}
