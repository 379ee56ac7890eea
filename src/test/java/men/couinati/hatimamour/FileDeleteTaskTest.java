/*
 * Checks that deleting a cached item removes its file, clears the cached flag, sets the status
 * back to READY and broadcasts DELETED carrying the source URL and the file path. It also checks
 * that deleteItem returns true for a known entry whose file is already gone and false for an
 * unknown or empty key. A path that cannot be deleted must leave the entry cached and DOWNLOADED,
 * with an ERROR broadcast. The tests drive the service through the helper's create, send and find
 * calls, and use setters to fake cache state.
 */
package men.couinati.hatimamour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteTaskTest {
    final AudioCacheServiceExample android = new AudioCacheServiceExample();

    @Test
    public void deleteRemovesADownloadedFile() throws Exception {
        HttpServer server = FileDownloaderTest.serve();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/one/a.mp3";
        android.create();
        android.send("DOWNLOAD=" + url);
        // The server is stopped once the file is on disk, so the delete that follows cannot touch
        // the network.
        server.stop(0);
        String path = android.service.getFilePath(url);
        assertTrue(new File(path).exists());

        android.send("DELETE=" + url);
        assertFalse(new File(path).exists());
        assertFalse(android.service.hasFile(url));
        assertEquals(CacheStatus.READY, android.service.getStatus(url));
        Intent deleted = android.find("AudioCache.broadcast.DELETED").get(0);
        assertEquals(url, deleted.getStringExtra("men.couinati.hatimamour.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("men.couinati.hatimamour.extra.TO_PATH"));
    }

    @Test
    public void aFileGoneOrUnknownNeedsNoTask() {
        android.create();
        String url = "http://127.0.0.1/a.mp3";
        // The entry points at a file that was never created, so there is nothing on disk to
        // remove.
        android.service.setFilePath(url, new File(android.application.getCacheDir(), "gone.mp3").getPath());
        android.service.setCached(url, true);

        // True here means the key was known; the entry still ends up uncached and READY.
        assertTrue(android.service.deleteItem(url));
        assertFalse(android.service.hasFile(url));
        assertEquals(CacheStatus.READY, android.service.getStatus(url));
        assertFalse(android.service.deleteItem("http://127.0.0.1/unknown.mp3"));
        assertFalse(android.service.deleteItem(""));
    }

    @Test
    public void aFileThatCannotBeDeletedStaysCachedWithAnError() throws Exception {
        android.create();
        String url = "http://127.0.0.1/a.mp3";
        File directory = new File(android.application.getCacheDir(), "full");
        // A directory with a child in it cannot be removed by File.delete, which is how this test
        // forces the delete to fail.
        assertTrue(new File(directory, "inside").mkdirs());
        // DOWNLOADED is set first so the test can see that a failed delete leaves the status
        // unchanged.
        android.service.setItem(url, 0, CacheStatus.DOWNLOADED);
        android.service.setFilePath(url, directory.getPath());
        android.service.setCached(url, true);

        android.send("DELETE=" + url);
        assertTrue(directory.exists());
        assertTrue(android.service.hasFile(url));
        assertEquals(CacheStatus.DOWNLOADED, android.service.getStatus(url));
        assertEquals(url, android.find("AudioCache.broadcast.ERROR").get(0).getStringExtra("men.couinati.hatimamour.extra.FILE"));
    }
}
