/*
 * Declares the cache calls that the service and AudioCacheMap share: status, length, cached flag
 * and path for each URL key. Setters take the key, and AudioCacheMap creates a missing entry on
 * the first set.
 */
package men.couinati.hatimamour;

/**
 * Entries of cached URLs: their status, length, cached flag and file path.
 */
public interface CacheStore {
    void setListener(CacheListener listener);

    CacheStatus getStatus(String url);

    String getCacheDirectory();

    boolean hasItem(String key);

    CacheItem getItem(String key);

    String getFileName(String url);

    boolean hasFile(String url);

    String getFilePath(String url);

    void setFilePath(String key, String path);

    String generateFilePath(String url);

    void setLength(String key, int length);

    void setItem(String key, int length, CacheStatus status);

    void setCached(String key, boolean cached);

    void setStatus(String key, CacheStatus status);
}
