package men.couinati.hatimamour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start. Robolectric stands for Android, and this does Android's part: it creates
 * AudioCacheService, hands it each word of -Dintents as an intent, creates and starts each service
 * that the code starts, runs the main looper and prints each AudioCache broadcast that arrives.
 * The tests run the service the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {
    final Application application = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, reused for later starts, as Android keeps one instance of
     * each running service.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every broadcast since construction, in arrival order. find filters it by the end of the
     * action.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    boolean print;
    /**
     * Shared by both start paths, so each start gets a new startId as it would from Android.
     */
    int startId;

    public AudioCacheServiceExample() {
        // Registered in the constructor, so no broadcast of a test is missed.
        for (String name : new String[]{"STATUS_CHANGE", "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            listen("men.couinati.hatimamour.AudioCache.broadcast." + name);
        }
    }

    @Test
    public void run() throws Exception {
        print = true;
        create();
        // A missing or blank property sends nothing, because splitting "" gives one empty word,
        // which is skipped.
        for (String word : System.getProperty("intents", "").trim().split("\\s+")) {
            if (!word.isEmpty()) {
                System.out.println("> " + word);
                send(word);
            }
        }
    }

    /**
     * Creates the service as Android would.
     */
    AudioCacheService create() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        return service;
    }

    void listen(String action) {
        IntentFilter filter = new IntentFilter(action);
        // The senders add CATEGORY_DEFAULT, and an intent only matches a filter that lists all of
        // its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(describe(intent));
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The broadcasts received so far whose action ends in the given one, e.g. "AudioCache.broadcast.SAVED".
     */
    List<Intent> find(String action) {
        // Matching on the end lets "AudioCache.broadcast.SAVED" match without also matching
        // "AudioCacheSaver.broadcast.SAVED".
        return broadcasts.stream().filter(intent -> intent.getAction().endsWith(action)).collect(Collectors.toList());
    }

    static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction().replace("men.couinati.hatimamour.", ""));
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            line.append(' ').append(key.replace("men.couinati.hatimamour.extra.", "")).append('=').append(extras.get(key));
        }
        return line.toString();
    }

    /**
     * Hands one word, e.g. DOWNLOAD=http://127.0.0.1:8000/a.mp3, to onStartCommand and waits until
     * its work is done.
     */
    void send(String word) throws Exception {
        // The limit of 2 keeps any further '=' inside the value, e.g. in a URL query.
        String[] parts = word.split("=", 2);
        Intent intent = new Intent("men.couinati.hatimamour.AudioCache.action." + parts[0]);
        if (parts.length > 1) {
            // SAVE_CACHE and LOAD_CACHE take a file name. Every other action takes a URL.
            intent.putExtra(parts[0].endsWith("_CACHE") ? "men.couinati.hatimamour.extra.FILENAME"
                    : "men.couinati.hatimamour.extra.FROM_URI", parts[1]);
        }
        // Broadcasts after this index are the answer to this word.
        int received = broadcasts.size();
        // Called directly on the created service, as Android would call it.
        service.onStartCommand(intent, 0, ++startId);

        String uri = intent.getStringExtra("men.couinati.hatimamour.extra.FROM_URI");
        await(() -> {
            if (parts[0].equals("DELETE") && (uri != null)) {
                // Done when the entry is no longer cached, or an ERROR told that the file stays.
                return !service.hasFile(uri) || broadcasts.subList(received, broadcasts.size()).stream()
                        .anyMatch(broadcast -> broadcast.getAction().endsWith("AudioCache.broadcast.ERROR"));
            }
            // Without a URL, only saving and loading are waited on.
            CacheStatus status = (uri == null) ? CacheStatus.NONE : service.getStatus(uri);
            return !service.saving && !service.loading && (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING);
        });
    }

    /**
     * Does Android's part until done is true, within a time bound: creates and starts each service
     * that the code started and delivers what was posted to the main looper.
     */
    void await(BooleanSupplier done) throws Exception {
        // A 20-second bound, so a broadcast that never comes fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> started = services.get(name);
                if (started == null) {
                    started = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, started);
                }
                // IntentService works on its own thread, so this only starts the work, and the
                // outer loop polls until done is true.
                started.withIntent(intent).startCommand(0, ++startId);
            }
            // Delivers broadcasts and posted main-thread work, such as AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the work did not end in time");
            }
            // Gives the worker threads time between polls.
            Thread.sleep(10);
        }
    }
}
