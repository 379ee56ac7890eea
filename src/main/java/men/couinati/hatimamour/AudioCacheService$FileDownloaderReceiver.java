/*
 * Mirrors the downloader's progress broadcasts into the service's store and re-announces them
 * under the service's own AudioCache action names. Every branch needs a non-empty FROM_URI that
 * the store already holds as an item, so broadcasts about URLs the store does not know are
 * ignored. Downloading and downloaded update the item's status and pass the target path on;
 * downloaded also marks the item cached and forwards the autoplay flag. Cancelled only changes the
 * status, and error changes the status and then reports either the downloader's message or a bare
 * error.
 */
package men.couinati.hatimamour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This check stands apart from the chain below, but since the actions differ any one
        // intent still runs at most one branch.
        if ("men.couinati.hatimamour.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra("men.couinati.hatimamour.extra.FROM_URI");
            if ((url != null) && (url.length() > 0)) {
                if (service.cache.hasItem(url)) {
                    final String path = intent.getStringExtra("men.couinati.hatimamour.extra.TO_PATH");

                    service.cache.setStatus(url, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(url, path);
                }
            }
        }

        // On completion the item is marked as cached on disk as well as getting the DOWNLOADED
        // status.
        if ("men.couinati.hatimamour.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String url = intent.getStringExtra("men.couinati.hatimamour.extra.FROM_URI");
            if ((url != null) && (url.length() > 0)) {
                if (service.cache.hasItem(url)) {
                    final String path = intent.getStringExtra("men.couinati.hatimamour.extra.TO_PATH");

                    service.cache.setCached(url, true);

                    service.cache.setStatus(url, CacheStatus.DOWNLOADED);

                    // Autoplay defaults to false when the downloader sent no flag, and is passed
                    // on unchanged to the DOWNLOADED broadcast.
                    boolean autoplay = intent.getBooleanExtra("men.couinati.hatimamour.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(url, path, autoplay);
                }
            }
        } else if ("men.couinati.hatimamour.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("men.couinati.hatimamour.extra.FROM_URI");
            if ((url != null) && (url.length() > 0)) {
                if (service.cache.hasItem(url)) {
                    // Unlike the other outcomes, a cancellation sends no broadcast; it shows only
                    // as the item's status in the store.
                    service.cache.setStatus(url, CacheStatus.CANCELLED);
                }
            }
        } else if ("men.couinati.hatimamour.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("men.couinati.hatimamour.extra.FROM_URI");
            if ((url != null) && (url.length() > 0)) {
                if (service.cache.hasItem(url)) {

                    service.cache.setStatus(url, CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("men.couinati.hatimamour.extra.ERROR_MESSAGE");
                    // Without a usable message the plain broadcastError is sent, whose FILE extra
                    // is empty, so observers then cannot tell which URL failed.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        service.broadcastErrorMessage(url, errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
