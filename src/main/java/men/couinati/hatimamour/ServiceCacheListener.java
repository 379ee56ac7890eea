package men.couinati.hatimamour;

/**
 * Forwards the service's cache status changes to its observers.
 */
public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String url, CacheStatus status) {
        // Runs before setStatus returns, on the thread that called setStatus.
        service.broadcastStatusChange(url, status);
    }
}
