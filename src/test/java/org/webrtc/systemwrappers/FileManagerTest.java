/*
 * Checks the file helper's Android paths against the Robolectric host and a temporary folder. The
 * folder getters give an empty string when the running path cannot hold them.
 * CreateFilePathAndroid returns 0 once a file's parent folders exist and -1 when they cannot be
 * made.
 */
package org.webrtc.systemwrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FileManager files = new FileManager(RuntimeEnvironment.getApplication());

    @Test
    public void foldersLieUnderTheRunningPathAndAreEmptyWhenItIsMissing() {
        // The host has no /sdcard, so no folder can be made under it.
        assertEquals("/sdcard", files.GetRunningPathAndroid());
        assertEquals("", files.GetMediaFolderAndroid());
        assertEquals("", files.GetOutputLogFolderAndroid());
        assertEquals("", files.GetTempFolderAndroid());
    }

    @Test
    public void createsTheParentFoldersOfAFileAndChecksPaths() throws IOException {
        String file = folder.getRoot() + "/media/tones/ring.wav";
        assertFalse(files.IsPathExistsAndroid(folder.getRoot() + "/media/tones"));
        // Makes only the parents: afterwards the tones folder exists, and it is not a file.
        assertEquals(0, files.CreateFilePathAndroid(file));
        assertTrue(files.IsPathExistsAndroid(folder.getRoot() + "/media/tones"));
        assertFalse(files.IsFileExistsAndroid(folder.getRoot() + "/media/tones"));
        assertTrue(new File(file).createNewFile());
        assertTrue(files.IsFileExistsAndroid(file));
        // A second call on folders that already exist still returns 0.
        assertEquals(0, files.CreateFilePathAndroid(file));
        // Returns -1 because the path runs through an existing file, which cannot become a folder.
        assertEquals(-1, files.CreateFilePathAndroid(file + "/below/a/file.wav"));
    }
}
