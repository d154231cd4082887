/*
 * Checks that a DataRetrievalWatcher relays each event of the retrieval it watches (progress,
 * items added or deleted, completion, failure) to its listeners, and that cancelling or replacing
 * that retrieval changes what it reports. A Recorder listener turns every callback into a string
 * in the shared mEvents list, so the test can compare the whole ordered sequence with one
 * assertion. Listeners are added before the retrieval is set, and the final block shows that a
 * replaced retrieval no longer reaches the watcher.
 */
package com.jaltatia.clientservices.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataRetrievalWatcherInternalTest {

    /**
     * Shared event log written by Recorder and compared in full by the test.
     */
    private final List<String> mEvents = new ArrayList<>();

    private class Recorder implements DataRetrievalWatcherListener<String> {
        private final DataRetrievalWatcher<String> mWatcher;

        Recorder(DataRetrievalWatcher<String> watcher) {
            mWatcher = watcher;
        }

        @Override
        public void onRetrievalProgress(DataRetrievalWatcher<String> w, boolean pages, int page, int of) {
            // Each callback must name the watcher itself as its source, never the retrieval it
            // relays.
            assertSame(mWatcher, w);
            mEvents.add("progress " + pages + " " + page + "/" + of);
        }

        @Override
        public void onRetrievalCompleted(DataRetrievalWatcher<String> w) {
            assertSame(mWatcher, w);
            mEvents.add("completed");
        }

        @Override
        public void onRetrievalFailed(DataRetrievalWatcher<String> w, Exception exception) {
            assertSame(mWatcher, w);
            mEvents.add("failed " + exception.getMessage());
        }

        @Override
        public void onCollectionChanged(DataRetrievalWatcher<String> w, DataCollectionChangeType type,
                                        List<String> elements) {
            assertSame(mWatcher, w);
            mEvents.add(type + " " + elements);
        }
    }

    @Test
    public void watcherRelaysTheRetrievalAndItsCollection() {
        DataRetrievalWatcher<String> watcher = new DataRetrievalWatcher<>();
        assertEquals(0, watcher.getRequestId());
        assertTrue(watcher.getSnapshot().isEmpty());
        watcher.addListener(new Recorder(watcher));

        DataRetrievalImpl<String> retrieval = new DataRetrievalImpl<>(7);
        watcher.setDataRetrieval(retrieval);
        // Setting the same retrieval a second time does not double the relaying: the log below
        // holds each event once.
        watcher.setDataRetrieval(retrieval);
        assertEquals(7, watcher.getRequestId());

        // Cast to reach the add and remove methods the test uses to produce collection events.
        DataSetImpl<String> dataSet = (DataSetImpl<String>) retrieval.getDataSet();
        retrieval.reportProgress(true, 1, 2);
        dataSet.addToDataSet(new String[] {"a", "b"});
        retrieval.reportComplete();
        assertTrue(watcher.isCompleted());
        List<String> snapshot = watcher.getSnapshot();
        dataSet.removeFromDataSet("a");
        // The snapshot taken before the removal still lists both elements, so getSnapshot hands
        // back a copy rather than a live view.
        assertEquals(Arrays.asList("a", "b"), snapshot);

        watcher.cancel();
        assertTrue(watcher.isCancelled());
        assertTrue(retrieval.isCanceled());
        assertFalse(watcher.isCompleted());
        // A failure reported after cancel is still relayed, as "failed gone" at the end of the log
        // shows.
        retrieval.reportFailed(new Exception("gone"));
        assertEquals(Arrays.asList("progress true 1/2", "ITEMS_ADDED [a, b]", "completed",
                "ITEMS_DELETED [a]", "failed gone"), mEvents);

        // A retrieval replaced by another no longer reaches the watcher.
        watcher.setDataRetrieval(new DataRetrievalImpl<>(8));
        // Cleared so that only events after the replacement are counted.
        mEvents.clear();
        retrieval.reportComplete();
        dataSet.addToDataSet("c");
        assertTrue(mEvents.isEmpty());
        // The request id now follows the new retrieval, 8 instead of 7.
        assertEquals(8, watcher.getRequestId());
    }
}
