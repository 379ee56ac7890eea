package men.couinati.hatimamour;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap, off the main thread, and
 * broadcasts LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A file that does not
 * exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
        Intent localIntent = new Intent("men.couinati.hatimamour.AudioCacheLoader.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME goes on both LOADED and ERROR, so a receiver can tell which file the answer is
        // about.
        localIntent.putExtra("men.couinati.hatimamour.extra.FILENAME", filename);

        // Stays empty when the file is missing. On ERROR it is also still empty, because cache is
        // only assigned after createFromParcel returns.
        AudioCacheMap cache = new AudioCacheMap();
        File file = getFileStreamPath(filename);
        if (file.exists()) {
            Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end, so it must be set back to the start
                // before createFromParcel reads.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                // Unreadable or not a saved cache.
                localIntent.setAction("men.couinati.hatimamour.AudioCacheLoader.broadcast.ERROR");
            }
            parcel.recycle();
        }
        localIntent.putExtra("men.couinati.hatimamour.extra.AUDIO_CACHE", cache);
        sendBroadcast(localIntent);
    }
}
