package men.couinati.hatimamour;

/**
 * Finishes AudioCacheService.deleteItem once FileDeleteTask has run.
 */
public class DeleteCompletionCallback {
    final AudioCacheService service;
    final String url;
    final String path;

    public DeleteCompletionCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    /**
     * A deleted file leaves the entry uncached and READY; a failure leaves the entry as it is.
     */
    void onDeleteComplete(boolean deleted) {
        // setCached runs before setStatus, so observers of the READY change already see hasFile as
        // false.
        if (deleted) {
            service.setCached(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, path);
        } else {
            // The entry keeps its cached flag and status, so the file still counts as cached.
            service.broadcastFileError(url);
        }
    }
}
