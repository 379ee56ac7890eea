/*
 * Runs the cache through real AudioCacheSaver and AudioCacheLoader services under the harness:
 * saving under the default name and loading it into a new service, loading a name that was never
 * saved, swapping files with requestFile, saving on destroy, and failures on both read and write.
 */
package men.couinati.hatimamour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverLoaderTest {
    /**
     * Used only as a map key; nothing in these tests fetches it.
     */
    static final String URL = "http://127.0.0.1/a.mp3";

    final AudioCacheServiceExample android = new AudioCacheServiceExample();

    /**
     * Reads the first matching broadcast, so a test that expects several must index them itself.
     */
    String filename(String broadcast) {
        return android.find(broadcast).get(0).getStringExtra("men.couinati.hatimamour.extra.FILENAME");
    }

    @Test
    public void savedEntriesComeBackInANewServiceUnderTheDefaultName() throws Exception {
        // With no name given, SAVE_CACHE uses the default file, which the LOADED broadcast below
        // then shows.
        android.create();
        android.service.setItem(URL, 1234, CacheStatus.DOWNLOADED);
        android.service.setFilePath(URL, "/cache/a.mp3");
        android.service.setCached(URL, true);
        android.send("SAVE_CACHE");
        assertEquals("men.couinati.hatimamour_cache.dat", filename("AudioCache.broadcast.SAVED"));
        android.controller.destroy();

        android.create();
        // A new service starts empty until it loads the file.
        assertFalse(android.service.hasItem(URL));
        android.send("LOAD_CACHE");
        assertEquals("men.couinati.hatimamour_cache.dat", filename("AudioCache.broadcast.LOADED"));
        CacheItem item = android.service.getItem(URL);
        assertEquals(1234, item.length);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals("/cache/a.mp3", item.filePath);
        assertTrue(item.cached);

        // The loaded map's status changes still come out as STATUS_CHANGE broadcasts.
        android.service.setStatus(URL, CacheStatus.READY);
        // A condition that is already true runs one pass, which delivers what has been posted.
        android.await(() -> true);
        List<Intent> changes = android.find("AudioCache.broadcast.STATUS_CHANGE");
        // The last change is taken because earlier STATUS_CHANGE broadcasts may be in the list.
        Intent change = changes.get(changes.size() - 1);
        assertEquals("READY", change.getStringExtra("men.couinati.hatimamour.extra.STATUS"));
        assertEquals(URL, change.getStringExtra("men.couinati.hatimamour.extra.FILE"));
    }

    @Test
    public void aNameNeverSavedLoadsEmpty() throws Exception {
        android.create();
        android.service.setStatus(URL, CacheStatus.READY);
        // A file that does not exist loads as an empty map, which replaces the current entries.
        android.send("LOAD_CACHE=new.dat");

        assertEquals("new.dat", filename("AudioCache.broadcast.LOADED"));
        assertFalse(android.service.hasItem(URL));
    }

    @Test
    public void requestFileSavesTheCurrentFileBeforeLoadingAnother() throws Exception {
        android.create();
        android.service.requestFile("one.dat");
        android.await(() -> !android.service.loading);
        assertEquals("one.dat", filename("AudioCache.broadcast.LOADED"));
        // The first request has no loaded file to save, so only a load happens.
        assertTrue(android.find("AudioCache.broadcast.SAVED").isEmpty());

        android.service.setStatus(URL, CacheStatus.READY);
        android.service.requestFile("two.dat");
        android.await(() -> !android.service.saving && !android.service.loading);
        assertEquals("one.dat", filename("AudioCache.broadcast.SAVED"));
        // Index 1 is the second LOADED broadcast, the one for two.dat.
        assertEquals("two.dat", android.find("AudioCache.broadcast.LOADED").get(1).getStringExtra("men.couinati.hatimamour.extra.FILENAME"));
        assertFalse(android.service.hasItem(URL));

        android.service.requestFile("one.dat");
        android.await(() -> !android.service.saving && !android.service.loading);
        // Loading one.dat again brings back the READY entry saved when two.dat was requested.
        assertEquals(CacheStatus.READY, android.service.getStatus(URL));
    }

    @Test
    public void onDestroySavesTheLoadedFile() throws Exception {
        android.create();
        android.send("LOAD_CACHE=one.dat");
        android.service.setStatus(URL, CacheStatus.READY);
        // The harness does not listen to the saver's own broadcast by default, so this is how the
        // test sees the save that onDestroy starts.
        android.listen("men.couinati.hatimamour.AudioCacheSaver.broadcast.SAVED");
        android.controller.destroy();
        android.await(() -> !android.find("AudioCacheSaver.broadcast.SAVED").isEmpty());

        android.create();
        android.send("LOAD_CACHE=one.dat");
        assertEquals(CacheStatus.READY, android.service.getStatus(URL));
    }

    @Test
    public void unreadableOrUnwritableFilesGiveErrorAndKeepTheCache() throws Exception {
        android.create();
        android.service.setStatus(URL, CacheStatus.READY);
        Parcel parcel = Parcel.obtain();
        // A count of 1, the URL, a length of 0 and the status "LOST". valueOf rejects the status
        // name, so the loader sends ERROR and the service keeps its READY entry.
        parcel.writeInt(1);
        parcel.writeString(URL);
        parcel.writeInt(0);
        parcel.writeString("LOST");
        Files.write(android.application.getFileStreamPath("bad.dat").toPath(), parcel.marshall());
        android.send("LOAD_CACHE=bad.dat");
        assertEquals(1, android.find("AudioCache.broadcast.ERROR").size());
        assertTrue(android.find("AudioCache.broadcast.LOADED").isEmpty());
        assertEquals(CacheStatus.READY, android.service.getStatus(URL));

        File directory = android.application.getFileStreamPath("directory.dat");
        // A directory under this name makes the file write fail, which gives the second ERROR.
        assertTrue(directory.mkdirs());
        android.send("SAVE_CACHE=directory.dat");
        assertEquals(2, android.find("AudioCache.broadcast.ERROR").size());
        assertTrue(android.find("AudioCache.broadcast.SAVED").isEmpty());
    }
}
