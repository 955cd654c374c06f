/*
 * Tests of DownloadQueueThread's static downloadingImages list, driven by downloadButtonImage with
 * a null second argument; the list's head is taken as the download under way.
 */
package nl.bribezo.goov_new.util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The image queue: the head is downloading; an image asked for again goes first.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueThreadTest {

    @After
    public void emptyQueue() {
        // downloadingImages is static and shared by all tests, so it is emptied after each one.
        DownloadQueueThread.downloadingImages.clear();
    }

    @Test
    public void anImageAskedForAgainMovesToTheFrontAndTheHeadStays() {
        DownloadQueueThread.downloadingImages.add("downloading");   // a download under way
        // New ids are appended behind the head, in the order they are asked for.
        DownloadQueueThread.downloadButtonImage("a", null);
        DownloadQueueThread.downloadButtonImage("b", null);
        assertEquals(Arrays.asList("downloading", "a", "b"), DownloadQueueThread.downloadingImages);
        // A repeated id is taken out of its place and put at index 0, ahead of the head itself.
        DownloadQueueThread.downloadButtonImage("b", null);
        assertEquals(Arrays.asList("b", "downloading", "a"), DownloadQueueThread.downloadingImages);
        // Asking for the id that is already first changes nothing and adds no duplicate.
        DownloadQueueThread.downloadButtonImage("b", null);
        assertEquals(Arrays.asList("b", "downloading", "a"), DownloadQueueThread.downloadingImages);
    }
}
