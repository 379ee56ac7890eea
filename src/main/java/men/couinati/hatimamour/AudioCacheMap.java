/*
 * Keeps one cache entry per URL in a HashMap and converts the whole map to and from a Parcel,
 * which is how AudioCacheSaver writes it to a file and AudioCacheLoader reads it back. Setters
 * create a missing entry through item(), while getters read through getItem(), which never stores
 * anything, so asking about an unknown URL leaves hasItem false. Only setStatus notifies the
 * listener, and the listener is never written to the parcel, so a map built by CREATOR has none
 * until setListener is called.
 */
package men.couinati.hatimamour;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * CacheStore kept as a map from URL to CacheItem. It is Parcelable, so it travels in intents and
 * is saved to files in that form; its listener is not part of it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One shared instance with no entries; anything stored through its setters would land in this
     * single shared map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so tests can count entries directly; keys are URLs as passed in, with no
     * normalising.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    CacheListener listener;

    /**
     * The entry of the key, created when missing.
     */
    private CacheItem item(String key) {
        // Both the lookup and the insert run without locking, so the map has to be used from one
        // thread at a time.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheStatus getStatus(String url) {
        // An unknown URL gets a fresh default entry, so the answer is NONE.
        return getItem(url).status;
    }

    /**
     * A fixed folder for the app under the external storage directory; the map has no Context.
     */
    @Override
    public String getCacheDirectory() {
        // The path is the same for every instance.
        return new File(Environment.getExternalStorageDirectory(), "men.couinati.hatimamour/cache").getPath();
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A new default entry each time, so changes made to what is returned for an unknown key
        // are not kept.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getFileName(String url) {
        // For an unknown URL the path is "", and a File of "" has the name "", as the tests check.
        return new File(getFilePath(url)).getName();
    }

    @Override
    public boolean hasFile(String url) {
        // Reads the stored flag only; the file on disk is not checked.
        return getItem(url).cached;
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * A file in the cache folder named after the whole URL, since URLs from different folders
     * often share their last segment, with the extension of that segment.
     */
    @Override
    public String generateFilePath(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = (segment == null) ? -1 : segment.lastIndexOf('.');
        String extension = (dot < 0) ? "" : segment.substring(dot);
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + extension;
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public void setLength(String key, int length) {
        item(key).length = length;
    }

    @Override
    public void setItem(String key, int length, CacheStatus status) {
        // The length is set before the status, so a listener that reads the entry already sees the
        // new length.
        setLength(key, length);
        setStatus(key, status);
    }

    @Override
    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    @Override
    public void setStatus(String key, CacheStatus status) {
        item(key).status = status;
        // A map read from a parcel has no listener, so this stays silent until one is set.
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout per entry is key, length, status name, cached as 0 or 1, and path.
        // createFromParcel reads the same fields in the same order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.length);
            dest.writeString(item.status.name());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.filePath);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less yields an empty map, and a key that repeats overwrites its
            // earlier fields.
            for (int i = source.readInt(); i > 0; i--) {
                CacheItem item = map.item(source.readString());
                item.length = source.readInt();
                // valueOf throws for a name that is not a CacheStatus, and AudioCacheLoader
                // reports that as ERROR.
                item.status = CacheStatus.valueOf(source.readString());
                item.cached = source.readInt() != 0;
                item.filePath = source.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
