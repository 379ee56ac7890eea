/*
 * Reacts to the loader's three result broadcasts (loaded, cancelled, error) on behalf of the
 * service passed to its constructor, reading and writing that service's fields directly. A
 * broadcast is acted on only when its filename matches the service's loadingFile, so results of a
 * load the service no longer tracks are dropped. Each accepted result is re-broadcast to
 * observers, then loading and loadingFile are cleared so loadCache will accept that filename
 * again.
 */
package men.couinati.hatimamour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("men.couinati.hatimamour.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
            if ((filename != null) && (filename.equals(service.loadingFile))) {
                service.cacheFileName = filename;
                // The service's whole store is replaced by the map carried in the broadcast;
                // cacheFileName is set just before, so a later saveCache or onDestroy writes back
                // to the file this map came from.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("men.couinati.hatimamour.extra.AUDIO_CACHE");

                // The file is now loaded, so any request still waiting for it is dropped.
                if (filename.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }
                // The listener attached in onCreate belonged to the replaced map, so the new map
                // gets its own listener, built around this receiver, before observers hear of the
                // load.
                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(filename);

                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("men.couinati.hatimamour.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
            if ((filename != null) && (filename.equals(service.loadingFile))) {
                service.broadcastCancelled(filename);

                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("men.couinati.hatimamour.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
            if ((filename != null) && (filename.equals(service.loadingFile))) {
                service.broadcastError();

                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
