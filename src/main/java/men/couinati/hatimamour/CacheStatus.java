package men.couinati.hatimamour;

/**
 * State of one URL in the cache; its name() is broadcast as the STATUS extra.
 */
public enum CacheStatus {
    /**
     * Cache files store these by name, so renaming a constant makes older files load as ERROR.
     */
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
