package men.couinati.hatimamour;

/**
 * One URL's cache entry.
 */
public class CacheItem {
    /**
     * Stays 0 until setLength is called.
     */
    int length;
    CacheStatus status = CacheStatus.NONE;
    boolean cached;
    /**
     * Empty rather than null, so getFileName and File work for URLs that have no entry.
     */
    String filePath = "";

    /**
     * The entry of an unknown URL: NONE, not cached, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
