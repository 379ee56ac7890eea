/*
 * Handles the saver's result broadcasts (saved, cancelled, error) for the service passed to its
 * constructor. Each is accepted only when its filename matches savingFile; it then notifies
 * observers, clears saving and savingFile, and starts any load waiting in pendingFileName. This is
 * the second half of the service's file switch: requestFile records the new name and saves the
 * current store, and this receiver begins the load once that save ends, whatever its outcome.
 */
package men.couinati.hatimamour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("men.couinati.hatimamour.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
            if ((filename != null) && (filename.equals(service.savingFile))) {
                service.broadcastSaved(filename);

                service.saving = false;
                service.savingFile = "";

                // Example: with cacheFileName "a.dat", requestFile("b.dat") sets pendingFileName
                // to "b.dat" and saves a.dat; when a.dat's SAVED arrives here, loadCache("b.dat")
                // runs. The reset on the next line matters when loadCache returns early (no store,
                // or b.dat already loading), since loadCache only clears pendingFileName itself
                // after starting a load.
                if ((service.pendingFileName != null) && (service.pendingFileName.length() > 0)) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }

        } else if ("men.couinati.hatimamour.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
            if ((filename != null) && (filename.equals(service.savingFile))) {
                service.broadcastCancelled(filename);

                service.saving = false;
                service.savingFile = "";

                // A cancelled save still releases the waiting load, exactly as after SAVED.
                if ((service.pendingFileName != null) && (service.pendingFileName.length() > 0)) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("men.couinati.hatimamour.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
            if ((filename != null) && (filename.equals(service.savingFile))) {
                service.broadcastError();

                service.saving = false;
                service.savingFile = "";

                // A failed save also hands over to the waiting load, so a write error on the old
                // file does not block switching to the new one.
                if ((service.pendingFileName != null) && (service.pendingFileName.length() > 0)) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
