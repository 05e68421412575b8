/*
 * Drives the audio cache service and PlaylistManager inside a Robolectric application through a
 * ServiceHost. One local receiver is registered for every cache and playlist broadcast, and it
 * prints each broadcast as a single short line. System properties choose the work: a
 * comma-separated urls list loads the cache file, downloads each URL and then saves the cache, in
 * that order. A playlist path is copied into the app's files directory and loaded by its name. At
 * the end, destroyAll is called on the host.
 */
package com.valviren.achaseptriasamyheartoffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: runs the app's services under Robolectric as Android would and prints each broadcast.
 * mvn test -Dtest=AppExample -Durls=URL[,URL...] [-Dplaylist=PATH]
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Cache actions are built from this prefix, while playlist actions come from
     * PlaylistManager.getPrefix().
     */
    private static final String CACHE = "com.examplestudio.achaseptriasamyheartoffline.";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        IntentFilter filter = new IntentFilter();
        // CANCELLED is listed here but not in AudioCacheServiceTest's filter, so cancellations are
        // printed too.
        for (String what : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "CANCELLED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + "AudioCache.broadcast." + what);
        }
        for (String what : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PlaylistManager.getPrefix() + "broadcast." + what);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text from the segment just before ".broadcast" onward. Example: a
                // cache DOWNLOADED action prints "AudioCache.broadcast.DOWNLOADED", and a playlist
                // action prints "PlaylistManager.broadcast.PLAYLIST_LOADED".
                StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.', action.lastIndexOf(".broadcast") - 1) + 1));
                for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : new java.util.HashSet<String>()) {
                    // Each key is cut down to its last dot segment, so an extra ending in
                    // "extra.FILENAME" with the value "list" prints as "FILENAME=list".
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }, filter);

        // When urls is empty, all cache steps are skipped; an empty playlist property skips the
        // load the same way.
        String urls = System.getProperty("urls", "");
        if (urls.length() > 0) {
            host.start(cacheCommand(app, "LOAD_CACHE", "FILENAME", "audio_cache"));
            for (String url : urls.split(",")) {
                host.start(cacheCommand(app, "DOWNLOAD", "FROM_URI", url.trim()));
            }
            host.start(cacheCommand(app, "SAVE_CACHE", "FILENAME", "audio_cache"));
        }

        String playlist = System.getProperty("playlist", "");
        if (playlist.length() > 0) {
            String name = new File(playlist).getName();
            // The load intent carries only a file name, so the file is first copied into
            // getFilesDir() under that name, overwriting any earlier copy.
            Files.copy(new File(playlist).toPath(), new File(app.getFilesDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // createLoadIntent sets the maximum age to 0, so the copied file is accepted however
            // old its timestamp is.
            host.start(PlaylistManager.createLoadIntent(app, name));
        }
        host.destroyAll();
    }

    private static Intent cacheCommand(Application app, String action, String extra, String value) {
        return new Intent(CACHE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(CACHE + "extra." + extra, value);
    }
}
