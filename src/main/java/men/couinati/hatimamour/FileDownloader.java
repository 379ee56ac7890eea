/*
 * Downloads one URL to a file path per queued intent, on the IntentService worker thread. Before
 * any bytes are read it checks the HTTP status and the content type. A CANCEL intent arrives on
 * the main thread and sets a flag that the copy loop checks. Each outcome goes out as a broadcast
 * that carries FROM_URI.
 */
package men.couinati.hatimamour;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time, off the main thread, and broadcasts DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL action stops the running download of its FROM_URI at once.
 */
public class FileDownloader extends IntentService {
    /**
     * Both fields are written from the main thread and from the worker thread, which is why they
     * are volatile.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel for a URI that is only queued and not yet running is ignored. Even if it set the
     * flag, onHandleIntent clears it before starting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, not queued behind the download it cancels.
        if ("men.couinati.hatimamour.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("men.couinati.hatimamour.extra.FROM_URI");
            if ((fromUri != null) && fromUri.equals(downloadingUri)) {
                cancelled = true;
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("men.couinati.hatimamour.extra.FROM_URI");
        String toPath = intent.getStringExtra("men.couinati.hatimamour.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("men.couinati.hatimamour.extra.AUTOPLAY", false);
        File file = new File(toPath);

        // Without OVERWRITE, an existing file is reported as DOWNLOADED and no connection is made.
        if (!intent.getBooleanExtra("men.couinati.hatimamour.extra.OVERWRITE", false) && file.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // The flag is cleared before the URI is published, so a cancel that matches the new URI is
        // not wiped out afterwards.
        cancelled = false;
        downloadingUri = fromUri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("men.couinati.hatimamour.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();
            // Any code outside 200 to 299, for example 404, becomes an IOException, and the catch
            // below broadcasts it as ERROR.
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("men.couinati.hatimamour.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null)) {
                for (String mimeType : unacceptable) {
                    // Matching is by prefix, so an entry "text/html" also rejects "text/html;
                    // charset=utf-8".
                    if (contentType.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }

            // DOWNLOADING goes out only after the status and type checks have passed.
            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra("men.couinati.hatimamour.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read of up to 8192 bytes, so a cancel takes
                // effect after the read in progress returns.
                while (!cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                }
            }

            if (cancelled) {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else {
                broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } catch (IOException e) {
            // Any I/O failure deletes the target, which may hold part of the body, and sends the
            // exception text as ERROR_MESSAGE.
            file.delete();
            Intent error = broadcast("ERROR", fromUri);
            error.putExtra("men.couinati.hatimamour.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(error);
        } finally {
            // Clearing the URI makes later cancels for it match nothing.
            downloadingUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only builds the intent; the callers add their extras and send it.
     */
    private Intent broadcast(String name, String fromUri) {
        Intent localIntent = new Intent("men.couinati.hatimamour.FileDownloader.broadcast." + name);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("men.couinati.hatimamour.extra.FROM_URI", fromUri);
        return localIntent;
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent localIntent = broadcast("DOWNLOADED", fromUri);
        localIntent.putExtra("men.couinati.hatimamour.extra.TO_PATH", toPath);
        localIntent.putExtra("men.couinati.hatimamour.extra.AUTOPLAY", autoplay);
        sendBroadcast(localIntent);
    }
}
