package men.couinati.hatimamour;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, in its Parcelable form, to the app's private file FILENAME, off the
 * main thread, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("men.couinati.hatimamour.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("men.couinati.hatimamour.extra.AUDIO_CACHE");

        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        // Becomes the last part of the broadcast action, giving ...broadcast.SAVED or
        // ...broadcast.ERROR.
        String result = "SAVED";
        // MODE_PRIVATE replaces whatever the file held before.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(parcel.marshall());
        } catch (IOException e) {
            result = "ERROR";
        }
        // Recycled on both paths, since the catch does not rethrow.
        parcel.recycle();

        Intent localIntent = new Intent("men.couinati.hatimamour.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("men.couinati.hatimamour.extra.FILENAME", filename);
        sendBroadcast(localIntent);
    }
}
