/*
 * Runs real downloads against a local HTTP server and checks the service's status, cached file and
 * broadcasts. The cases covered are success, a repeat request, a 404 or HTML response, and
 * cancelling a transfer. Each test instance starts its own server on a free port and stops it in
 * stop() after the test. FileDeleteTaskTest reuses serve() to get a file onto disk. The assertions
 * are made as soon as send returns, while calls made directly on the service are followed by
 * await.
 */
package men.couinati.hatimamour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    final AudioCacheServiceExample android = new AudioCacheServiceExample();
    /**
     * Port 0 lets the system pick a free port, and base reads the chosen port back from the
     * server.
     */
    final HttpServer server = serve();
    final String base = "http://127.0.0.1:" + server.getAddress().getPort();

    /**
     * A file server on 127.0.0.1: /one/a.mp3 and /two/a.mp3 are audio, /page.mp3 is an HTML page,
     * /slow.mp3 comes a little at a time and any other path is not found.
     */
    static HttpServer serve() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A thread pool lets the long slow response run without holding up other requests to
            // the same server.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                boolean slow = path.equals("/slow.mp3");
                // The body is the request path itself, so each file's bytes differ and a test can
                // compare the saved file with the path.
                byte[] body = path.getBytes();
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
                // /one/a.mp3, /two/a.mp3, /page.mp3 and /slow.mp3 get 200 and anything else gets
                // 404; slow declares 1 << 20 = 1048576 bytes, the others their body length.
                exchange.sendResponseHeaders(path.endsWith("a.mp3") || path.equals("/page.mp3") || slow ? 200 : 404,
                        slow ? 1 << 20 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Other paths write once, since i becomes the body length, at least 1. slow
                    // writes its 9-byte body about 116,500 times with 10 ms pauses, so a download
                    // stays running for minutes.
                    for (int i = 0; i < (slow ? 1 << 20 : 1); i += body.length) {
                        out.write(body);
                        out.flush();
                        Thread.sleep(slow ? 10 : 0);
                    }
                } catch (InterruptedException | IOException e) {
                    // The client went away.
                }
            });
            server.start();
            return server;
        } catch (IOException e) {
            // An AssertionError lets a failed bind end the test from a field initializer, which
            // cannot throw IOException.
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        // A zero delay closes the server without waiting for the slow handler to finish writing.
        server.stop(0);
    }

    @Test
    public void downloadsEachFileIntoTheCacheOnce() throws Exception {
        android.create();
        for (String path : new String[]{"/one/a.mp3", "/two/a.mp3"}) {
            String url = base + path;
            android.send("DOWNLOAD=" + url);

            assertEquals(CacheStatus.DOWNLOADED, android.service.getStatus(url));
            assertTrue(android.service.hasFile(url));
            assertArrayEquals(path.getBytes(), Files.readAllBytes(new File(android.service.getFilePath(url)).toPath()));
            List<Intent> downloading = android.find("AudioCache.broadcast.DOWNLOADING");
            List<Intent> downloaded = android.find("AudioCache.broadcast.DOWNLOADED");
            Intent last = downloaded.get(downloaded.size() - 1);
            assertEquals(url, last.getStringExtra("men.couinati.hatimamour.extra.FROM_URI"));
            assertEquals(android.service.getFilePath(url), last.getStringExtra("men.couinati.hatimamour.extra.TO_PATH"));
            assertTrue(last.hasExtra("men.couinati.hatimamour.extra.AUTOPLAY"));
            // The latest DOWNLOADING broadcast must be recorded before the matching DOWNLOADED
            // one.
            assertTrue(android.broadcasts.indexOf(downloading.get(downloading.size() - 1)) < android.broadcasts.indexOf(last));
        }

        String url = base + "/one/a.mp3";
        // A second request for a file already cached is accepted, and it yields READY and
        // ALREADY_IN_CACHE instead of a new download.
        assertTrue(android.service.download(url, false, true));
        android.await(() -> true);
        assertEquals(CacheStatus.READY, android.service.getStatus(url));
        Intent already = android.find("AudioCache.broadcast.ALREADY_IN_CACHE").get(0);
        assertEquals(url, already.getStringExtra("men.couinati.hatimamour.extra.FROM_URI"));
        assertTrue(already.getBooleanExtra("men.couinati.hatimamour.extra.AUTOPLAY", false));
    }

    @Test
    public void failedDownloadsEndInErrorWithoutAFile() throws Exception {
        android.create();
        // An empty URL is refused at once with false.
        assertFalse(android.service.download("", false, false));

        // Each reason string is also text the error message must contain: the 404 status or the
        // text/html content type.
        for (String reason : new String[]{"404", "text/html"}) {
            String url = base + (reason.equals("404") ? "/missing.mp3" : "/page.mp3");
            android.send("DOWNLOAD=" + url);

            assertEquals(CacheStatus.ERROR, android.service.getStatus(url));
            // Even a failed URL has a path, and nothing may be left at it.
            assertFalse(new File(android.service.getFilePath(url)).exists());
            List<Intent> errors = android.find("AudioCache.broadcast.ERROR");
            Intent error = errors.get(errors.size() - 1);
            assertEquals(url, error.getStringExtra("men.couinati.hatimamour.extra.FILE"));
            assertTrue(error.getStringExtra("men.couinati.hatimamour.extra.ERROR_MESSAGE").contains(reason));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        android.create();
        String url = base + "/slow.mp3";
        assertTrue(android.service.download(url, false, false));
        // Cancelling only after DOWNLOADING is seen means the cancel hits a transfer already in
        // progress.
        android.await(() -> android.service.getStatus(url) == CacheStatus.DOWNLOADING);

        android.service.cancelDownload(url);
        // Once the status leaves DOWNLOADING it must be CANCELLED, and the partial file must be
        // gone.
        android.await(() -> android.service.getStatus(url) != CacheStatus.DOWNLOADING);
        assertEquals(CacheStatus.CANCELLED, android.service.getStatus(url));
        assertFalse(android.service.hasFile(url));
        assertFalse(new File(android.service.getFilePath(url)).exists());
    }
}
