/*
 * Tests the service as a cache through its binder, the empty answers it gives after onDestroy, a
 * byte-level parcel round trip of AudioCacheMap, and generated paths. The harness drives the
 * service and collects its broadcasts.
 */
package men.couinati.hatimamour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    final AudioCacheServiceExample android = new AudioCacheServiceExample();

    @Test
    public void boundClientSetsAndReadsEntriesAndHearsStatusChanges() throws Exception {
        android.create();
        // The same object the harness created, reached the way a bound client in this process
        // reaches it.
        AudioCacheService service = ((LocalBinder) android.service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        service.setListener((url, status) -> heard.add(url + " " + status));

        String url = "http://127.0.0.1/music/a.mp3";
        assertFalse(service.hasItem(url));
        // An unknown URL answers NONE and an empty path without creating an entry.
        assertEquals(CacheStatus.NONE, service.getStatus(url));
        assertEquals("", service.getFilePath(url));
        service.setStatus(url, CacheStatus.DOWNLOADING);
        service.setFilePath(url, "/cache/a.mp3");
        // Setting a path does not set the cached flag that hasFile reads.
        assertFalse(service.hasFile(url));
        service.setCached(url, true);

        assertTrue(service.hasItem(url));
        assertTrue(service.hasFile(url));
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(url));
        assertEquals("/cache/a.mp3", service.getItem(url).filePath);
        // The name is the last part of the stored path, not anything derived from the URL.
        assertEquals("a.mp3", service.getFileName(url));

        // Delivers the broadcasts posted so far.
        android.await(() -> true);
        Intent change = android.find("AudioCache.broadcast.STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra("men.couinati.hatimamour.extra.STATUS"));
        assertEquals(url, change.getStringExtra("men.couinati.hatimamour.extra.FILE"));
        // The listener hears only the status change; setting the path and the cached flag notifies
        // no one.
        assertEquals(List.of(url + " DOWNLOADING"), heard);
    }

    @Test
    public void storeCallsAfterOnDestroyAnswerEmpty() {
        android.create();
        String url = "http://127.0.0.1/a.mp3";
        android.service.setItem(url, 10, CacheStatus.READY);
        android.service.setCached(url, true);
        android.controller.destroy();

        // After destroy, every read answers as for an unknown URL, and the entries set earlier are
        // no longer seen.
        assertEquals(CacheStatus.NONE, android.service.getStatus(url));
        assertEquals("", android.service.getFilePath(url));
        assertEquals("", android.service.getFileName(url));
        assertFalse(android.service.hasItem(url));
        assertFalse(android.service.hasFile(url));
        CacheItem item = android.service.getItem(url);
        assertEquals(CacheStatus.NONE, item.status);
        assertFalse(item.cached);
        assertEquals("", item.filePath);
    }

    @Test
    public void mapSurvivesAParcelRoundTrip() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItem("http://127.0.0.1/a.mp3", 1234, CacheStatus.DOWNLOADED);
        map.setCached("http://127.0.0.1/a.mp3", true);
        map.setFilePath("http://127.0.0.1/a.mp3", "/cache/a.mp3");
        // setStatus alone creates the b.mp3 entry, with its other fields at their defaults.
        map.setStatus("http://127.0.0.1/b.mp3", CacheStatus.ERROR);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Going through bytes matches what the saver writes and the loader reads.
        byte[] bytes = parcel.marshall();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        CacheItem item = copy.getItem("http://127.0.0.1/a.mp3");
        assertEquals(1234, item.length);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertEquals("/cache/a.mp3", item.filePath);
        assertEquals(CacheStatus.ERROR, copy.getStatus("http://127.0.0.1/b.mp3"));
        assertFalse(copy.hasFile("http://127.0.0.1/b.mp3"));
        // Exactly the two entries that were set, with none added by the reads above.
        assertEquals(2, copy.items.size());
    }

    @Test
    public void generatedPathsKeepTheExtensionAndDifferPerUrl() {
        AudioCacheMap map = new AudioCacheMap();
        String a = map.generateFilePath("http://127.0.0.1/one/a.mp3");
        String b = map.generateFilePath("http://127.0.0.1/two/a.mp3");

        // Both URLs end in "a.mp3", but their paths differ because the name is derived from the
        // whole URL.
        assertTrue(a, a.startsWith(map.getCacheDirectory() + "/") && a.endsWith(".mp3"));
        assertTrue(b.endsWith(".mp3"));
        assertNotEquals(a, b);
        assertEquals(a, map.generateFilePath("http://127.0.0.1/one/a.mp3"));
    }
}
