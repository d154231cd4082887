/*
 * Checks that every change to a DataSetImpl is reported twice, first to its DataSetChangeListener
 * as positions and then to its collection listener as elements. setUp registers both listeners
 * writing into one event list, and takeEvents drains that list so each assertion sees only the
 * events since the previous one. The tests cover duplicates, elements that are absent,
 * replacement, clearing and the refused List mutators.
 */
package com.jaltatia.clientservices.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DataSetImplTest {

    private final DataSetImpl<String> mDataSet = new DataSetImpl<>();
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mDataSet.addDataSetChangeListener(new DataSetChangeListener<String>() {
            @Override
            public void onDataSetChanged(DataSet<String> dataSet, DataSetChangeType type, List<Integer> positions) {
                mEvents.add(type + " " + positions);
            }

            @Override
            public void onDataSetInvalidated(DataSet<String> dataSet) {
                mEvents.add("INVALIDATED");
            }
        });
        mDataSet.addDataCollectionChangeListener(
                (source, type, elements) -> mEvents.add(type + " " + elements));
    }

    /**
     * Copies the log and then clears it, so the next call starts from an empty list.
     */
    private List<String> takeEvents() {
        List<String> events = new ArrayList<>(mEvents);
        mEvents.clear();
        return events;
    }

    @Test
    public void eachChangeTellsBothListenersWhatAndWhere() {
        // The repeated "a" is stored once, giving positions [0, 1], and adding "b" again below
        // sends no event at all.
        mDataSet.addToDataSet(new String[] {"a", "b", "a"});
        mDataSet.addToDataSet("c");
        mDataSet.addToDataSet("b");
        assertEquals(Arrays.asList("ITEMS_ADDED [0, 1]", "ITEMS_ADDED [a, b]",
                "ITEMS_ADDED [2]", "ITEMS_ADDED [c]"), takeEvents());

        // "x" is not in the set, so only "c" is reported as updated, at its position 2.
        mDataSet.updateElementsInDataSet(new String[] {"c", "x"});
        // The set is [a, b, c], so "a" sits at 0 and "c" at 2; here the positions come highest
        // first as [2, 0] while the elements keep the order they were given.
        mDataSet.removeFromDataSet(new String[] {"a", "c"});
        assertEquals(Arrays.asList("ITEMS_UPDATED [2]", "ITEMS_UPDATED [c]",
                "ITEMS_DELETED [2, 0]", "ITEMS_DELETED [a, c]"), takeEvents());
        assertEquals(Arrays.asList("b"), mDataSet.getSnapshot());

        // Replacing the contents deletes the old elements first and then adds the new ones, each
        // pair of events carrying positions and then elements.
        mDataSet.setElementsInDataSet(new String[] {"d", "e"});
        assertEquals(Arrays.asList("ITEMS_DELETED [0]", "ITEMS_DELETED [b]",
                "ITEMS_ADDED [0, 1]", "ITEMS_ADDED [d, e]"), takeEvents());

        mDataSet.clear();
        // A second clear of an already empty set sends nothing, so the log holds one pair only.
        mDataSet.clear();
        assertEquals(Arrays.asList("INVALIDATED", "COLLECTION_CLEARED []"), takeEvents());
        assertTrue(mDataSet.isEmpty());
    }

    @Test
    public void anElementGivenTwiceIsRemovedOnce() {
        mDataSet.addToDataSet(new String[] {"a", "b", "c"});
        takeEvents();
        // The duplicated "a" is removed once and reported once, at position 0.
        mDataSet.removeFromDataSet(new String[] {"a", "a"});
        assertEquals(Arrays.asList("b", "c"), mDataSet.getSnapshot());
        assertTrue(mDataSet.contains("b"));
        assertFalse(mDataSet.contains("a"));
        assertEquals(Arrays.asList("ITEMS_DELETED [0]", "ITEMS_DELETED [a]"), takeEvents());
    }

    /**
     * DataSetImpl can be used as a List, but its list mutators such as add throw instead of
     * changing the set.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void listMutatorsAreRefused() {
        mDataSet.add("a");
    }
}
