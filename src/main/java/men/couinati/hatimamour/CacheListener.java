package men.couinati.hatimamour;

/**
 * Told each status change of a URL.
 */
public interface CacheListener {
    /**
     * AudioCacheMap calls this synchronously inside setStatus, after the new status has been
     * stored.
     */
    void onStatusChange(String url, CacheStatus status);
}
