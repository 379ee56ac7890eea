/*
 * A bound Android service that owns an audio cache store and drives three helper services by
 * intent: FileDownloader fetches files, and AudioCacheSaver and AudioCacheLoader write the store
 * to a file and read it back. Requests arrive either as startService actions handled in
 * onStartCommand or as direct calls through the binder; the helpers answer by broadcast to the
 * three receivers registered in onCreate, which update this object's package-visible fields and
 * re-broadcast under AudioCache action names. The CacheStore methods forward to the inner store
 * and return neutral values when it is null, as it is after onDestroy. Switching files runs
 * save-then-load through pendingFileName.
 */
package men.couinati.hatimamour;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    final private Handler handler = new Handler();
    /**
     * Replaced wholesale by the loader receiver when a load completes and set to null in
     * onDestroy, which is why nearly every method checks it for null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * External listener set through setListener; broadcastStatusChange is the only method here
     * that calls it.
     */
    CacheListener listener;

    /**
     * Name of the file the current store was loaded from; it stays empty until a load completes,
     * and requestFile treats empty as no file loaded yet.
     */
    String cacheFileName = "";
    /**
     * File to load once the running save ends; empty means nothing is waiting.
     */
    String pendingFileName = "";

    /**
     * Name of the save in progress, or empty; saveCache refuses a second save into this same file
     * while it is set, and the saver receiver clears it.
     */
    String savingFile;
    boolean saving;
    /**
     * Name of the load in progress, or empty; loadCache refuses to start the same file twice, and
     * the loader receiver accepts results only for this name.
     */
    String loadingFile;
    boolean loading;

    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new LocalBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing store or the shared EMPTY instance is swapped for a fresh map before the
        // listener is attached, so the listener never goes onto the shared object.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on this object would not register it twice.
        if (downloaderReceiver == null) {
            // Register to FileDownloader broadcast messages.
            IntentFilter intentFilter = new IntentFilter("men.couinati.hatimamour.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("men.couinati.hatimamour.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("men.couinati.hatimamour.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("men.couinati.hatimamour.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // Register to AudioCacheSaver broadcast messages.
            IntentFilter intentFilter = new IntentFilter("men.couinati.hatimamour.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("men.couinati.hatimamour.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("men.couinati.hatimamour.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);

                // Start with no save in progress, so the first saveCache is not refused.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Register to AudioCacheLoader broadcast messages.
            IntentFilter intentFilter = new IntentFilter("men.couinati.hatimamour.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("men.couinati.hatimamour.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("men.couinati.hatimamour.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);

                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and later the receiver is registered as not exported, so only this app's
        // broadcasts reach it; older versions lack that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save below, so the result broadcast of that
        // save reaches none of them.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing savingFile here also means a save still running into cacheFileName cannot
            // block the final save below.
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFile = "";
        }

        // If no file was ever loaded, cacheFileName is empty and saveCache returns without saving.
        saveCache(cacheFileName);

        // The store is detached and dropped only after saveCache has put it into the saver's
        // intent, since saveCache reads cache.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM are accepted but do nothing beyond starting the service.
        if (action.equals("men.couinati.hatimamour.AudioCache.action.START")) {
        } else if (action.equals("men.couinati.hatimamour.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                // A missing or empty FILENAME extra falls back to the default cache file name;
                // LOAD_CACHE below does the same.
                filename = "men.couinati.hatimamour_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("men.couinati.hatimamour.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                filename = "men.couinati.hatimamour_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("men.couinati.hatimamour.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("men.couinati.hatimamour.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("men.couinati.hatimamour.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("men.couinati.hatimamour.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("men.couinati.hatimamour.extra.AUTOPLAY", false);

            // The result of download is ignored here; outcomes reach observers only through
            // broadcasts and item status.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("men.couinati.hatimamour.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("men.couinati.hatimamour.extra.FROM_URI");

            deleteItem(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * The status travels as the enum's name string, so receivers can turn it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        // Create a broadcast Intent to notify observers.
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the download status to the Intent.
        localIntent.putExtra("men.couinati.hatimamour.extra.STATUS", status.name());
        localIntent.putExtra("men.couinati.hatimamour.extra.FILE", fromUri);
        // Broadcast this.
        sendBroadcast(localIntent);

        if (listener != null) {
            listener.onStatusChange(fromUri, status);
        }
    }

    /**
     * Three methods send the same ERROR action: this one with an empty FILE, broadcastErrorMessage
     * with a file and message, and broadcastFileError with just the URI.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("men.couinati.hatimamour.extra.FILE", "");
        sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("men.couinati.hatimamour.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("men.couinati.hatimamour.extra.FILE", file);
        sendBroadcast(localIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("men.couinati.hatimamour.extra.FROM_URI", fromUri);
        localIntent.putExtra("men.couinati.hatimamour.extra.TO_PATH", toPath);
        sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("men.couinati.hatimamour.extra.FROM_URI", fromUri);
        localIntent.putExtra("men.couinati.hatimamour.extra.TO_PATH", toPath);
        sendBroadcast(localIntent);
    }

    final void broadcastFileError(String fromUri) {
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("men.couinati.hatimamour.extra.FILE", fromUri);
        sendBroadcast(localIntent);
    }

    /**
     * Starts AudioCacheLoader for a file unless the name is empty, the store is gone, or that file
     * is already loading; the result returns through the loader receiver. A load of a different
     * file is not blocked and overwrites loadingFile, so the earlier load's result is later
     * dropped because its name no longer matches.
     */
    final void loadCache(String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }

        if (cache == null) {
            return;
        }

        // Check if already loading the same file
        if (filename.equals(loadingFile)) {
            return;
        }

        Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        i.putExtra("men.couinati.hatimamour.extra.FILENAME", filename);

        // The markers are set before the loader starts, so they are in place before any result
        // broadcast can arrive.
        loading = true;
        loadingFile = filename;

        startService(i);

        // A request handed over by the saver receiver is no longer waiting once its load has
        // started.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("men.couinati.hatimamour.extra.FILENAME", filename);

        sendBroadcast(localIntent);
    }

    /**
     * Sends the current store to AudioCacheSaver as a parcelable extra; the cast requires the
     * store to be an AudioCacheMap.
     */
    private void saveCache(String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }

        if (cache == null) {
            return;
        }

        // Check if already saving into the same file
        if (filename.equals(savingFile)) {
            return;
        }

        Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        i.putExtra("men.couinati.hatimamour.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        i.putExtra("men.couinati.hatimamour.extra.FILENAME", filename);

        saving = true;
        savingFile = filename;

        startService(i);
    }

    final void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("men.couinati.hatimamour.extra.FILENAME", filename);

        sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("men.couinati.hatimamour.extra.FILENAME", filename);

        sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent localIntent = new Intent();
        localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("men.couinati.hatimamour.extra.FROM_URI", fromUri);
        localIntent.putExtra("men.couinati.hatimamour.extra.TO_PATH", toPath);
        localIntent.putExtra("men.couinati.hatimamour.extra.AUTOPLAY", autoplay);

        sendBroadcast(localIntent);
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final CacheStatus getStatus(String url) {
        // Without a store every URL reports NONE.
        return (cache != null) ? cache.getStatus(url) : CacheStatus.NONE;
    }

    /**
     * Returns true when the file is already on disk (after an ALREADY_IN_CACHE broadcast) or a
     * FileDownloader request was sent; false for no store, an empty URI or no network. The
     * do-while(false) lets each check break out to the single return.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        boolean ok = false;

        do {
            if (cache == null) {
                break;
            }

            if ((fromUri == null) || (fromUri.length() == 0)) {
                break;
            }

            // With overwrite false, a recorded file that still exists is reused and reset to
            // READY; a recorded path whose file has vanished falls through to a fresh download.
            if (!overwrite && cache.hasFile(fromUri)) {
                String path = cache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheStatus.READY);

                    // Create a broadcast Intent to notify observers.
                    Intent localIntent = new Intent();
                    localIntent.setAction("men.couinati.hatimamour.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add the data to the Intent.
                    localIntent.putExtra("men.couinati.hatimamour.extra.FROM_URI", fromUri);
                    localIntent.putExtra("men.couinati.hatimamour.extra.TO_PATH", path);
                    localIntent.putExtra("men.couinati.hatimamour.extra.AUTOPLAY", autoplay);
                    // Broadcast this.
                    sendBroadcast(localIntent);

                    // Break, the item is already in cache.
                    ok = true;
                    break;
                }
            }

            // Check that the network is accessible
            if (!NetworkUtils.isNetworkAvailable()) {
                break;
            }

            cache.setStatus(fromUri, CacheStatus.QUEUED);

            // The cache directory is created before a path inside it is generated; the result of
            // mkdirs is not checked.
            File f = new File(cache.getCacheDirectory());
            f.mkdirs();

            // A new path is generated and stored for the URL before the intent is built, so the
            // intent carries the path now recorded in the store.
            String path = cache.generateFilePath(fromUri);
            cache.setFilePath(fromUri, path);

            Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
            i.putExtra("men.couinati.hatimamour.extra.FROM_URI", fromUri);
            i.putExtra("men.couinati.hatimamour.extra.TO_PATH", cache.getFilePath(fromUri));
            i.putExtra("men.couinati.hatimamour.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("men.couinati.hatimamour.extra.AUTOPLAY", autoplay);
            // The downloader is always told not to overwrite; the overwrite argument only decides
            // whether the cache shortcut above is taken.
            i.putExtra("men.couinati.hatimamour.extra.OVERWRITE", false);

            ArrayList<String> s = new ArrayList<>();
            s.add("text/html");

            i.putStringArrayListExtra("men.couinati.hatimamour.extra.UNACCEPTABLE_MIME_TYPES", s);
            startService(i);

            ok = true;
        } while (false);

        return ok;
    }


    /**
     * Returns true whenever the store records a file for the URL, even if its path is empty and
     * nothing is done. An existing file is removed by a FileDeleteTask whose
     * DeleteCompletionCallback receives the URL and path.
     */
    public final boolean deleteItem(String url) {
        boolean ok = false;


        do {
            if (cache == null) {
                break;
            }

            if ((url == null) || (url.length() == 0)) {
                break;
            }

            if (!cache.hasFile(url)) {
                break;
            }

            final String path = cache.getFilePath(url);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCompletionCallback(this, url, path));

                    deleteTask.execute(new String[]{path});
                } else {
                    // The file is already gone from disk, so the item is updated at once to not
                    // cached and READY, with no DELETED broadcast.
                    cache.setCached(url, false);
                    cache.setStatus(url, CacheStatus.READY);
                }
            }
            ok = true;
        } while (false);

        return ok;
    }

    public final void cancelDownload(String fromUri) {
        if (cache == null) {
            return;
        }

        if ((fromUri == null) || (fromUri.length() == 0)) {
            return;
        }

        // Only a DOWNLOADING item gets a cancel request sent to FileDownloader; QUEUED and other
        // statuses are left unchanged.
        CacheStatus status = cache.getStatus(fromUri);
        if (status == CacheStatus.QUEUED) {
        } else if (status == CacheStatus.DOWNLOADING) {
            // Request download cancellation
            Intent i = new Intent("men.couinati.hatimamour.FileDownloader.action.CANCEL", null, AudioCacheService.this, FileDownloader.class);
            i.putExtra("men.couinati.hatimamour.extra.FROM_URI", fromUri);
            startService(i);

        }
    }

    @Override
    public final String getCacheDirectory() {
        String directory = "";
        if (cache != null) {
            directory = cache.getCacheDirectory();
        }
        return directory;
    }

    /**
     * With no file loaded yet, the file is loaded directly. With another file loaded, for example
     * cacheFileName "a.dat" and a request for "b.dat", b.dat is recorded as pending and a.dat is
     * saved; the saver receiver loads b.dat when that save ends, even if the save was already
     * running and saveCache returned early. Asking for the file already loaded just clears any
     * pending request.
     */
    public final void requestFile(String filename) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }

        if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
            loadCache(filename);
        } else {
            if (!filename.equals(cacheFileName)) {
                pendingFileName = filename;
                saveCache(cacheFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    @Override
    public final boolean hasItem(String key) {
        // False when there is no store.
        return (cache != null) && cache.hasItem(key);
    }

    @Override
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            // Without a store an empty item is returned instead of null.
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * These accessors and setters forward to the inner store and fall back to an empty string,
     * false or nothing at all when it is null.
     */
    @Override
    public final String getFileName(String url) {
        return (cache != null) ? cache.getFileName(url) : "";
    }

    @Override
    public final boolean hasFile(String url) {
        return (cache != null) && cache.hasFile(url);
    }

    @Override
    public final String getFilePath(String url) {
        return (cache != null) ? cache.getFilePath(url) : "";
    }

    @Override
    public final void setFilePath(String key, String path) {
        if (cache != null) {
            cache.setFilePath(key, path);
        }
    }

    @Override
    public final String generateFilePath(String url) {
        return (cache != null) ? cache.generateFilePath(url) : "";
    }

    @Override
    public final void setLength(String key, int length) {
        if (cache != null) {
            cache.setLength(key, length);
        }
    }

    @Override
    public final void setItem(String key, int length, CacheStatus status) {
        if (cache != null) {
            cache.setItem(key, length, status);
        }
    }

    @Override
    public final void setCached(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    @Override
    public final void setStatus(String key, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
}
