package men.couinati.hatimamour;

/**
 * Forwards status changes of a cache installed by the loader receiver to the service's observers.
 */
public class LoaderCacheListener implements CacheListener {
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChange(String url, CacheStatus status) {
        // Keeps no state of its own. The status is broadcast by the service that the receiver
        // holds.
        receiver.service.broadcastStatusChange(url, status);
    }
}
