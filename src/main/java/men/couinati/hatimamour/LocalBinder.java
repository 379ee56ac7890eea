package men.couinati.hatimamour;

import android.os.Binder;

/**
 * Binder returned by AudioCacheService.onBind; clients in this process reach the service's calls
 * through it.
 */
public class LocalBinder extends Binder {
    final AudioCacheService service;

    public LocalBinder(AudioCacheService service) {
        this.service = service;
    }

    /**
     * Returns the service object itself, so clients' calls run directly on the caller's thread.
     */
    public AudioCacheService getService() {
        return service;
    }
}
