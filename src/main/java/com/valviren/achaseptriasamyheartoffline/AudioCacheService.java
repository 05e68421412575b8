/*
 * Runs a bound and started Android service that keeps one current audio cache map, downloads audio
 * into it, and keeps it on disk through helper services that report back by local broadcast. Start
 * commands and the public methods begin the work: downloadFile starts FileDownloader, saveCache
 * and loadCache start AudioCacheSaver and AudioCacheLoader, and a finished download for another
 * cache file goes to AudioCacheUpdater. Four inner receivers take those helpers' broadcasts,
 * update the map and the pending set, and re-broadcast AudioCache events to the app. The service
 * stays in the foreground while activeDownloads is above zero; each downloadFile call past the
 * pending check raises the count and its matching finishDownload lowers it, and the map is saved
 * once the count reaches zero. A static registry maps cache filenames to maps so findCache can
 * look one up by name, and lastChangeTime compared with lastSaveTime decides whether a save is
 * due.
 */
package com.valviren.achaseptriasamyheartoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so registrations outlive a single service instance within the process; it is created
     * by the first registerCache call and keyed by cache filename. A ConcurrentHashMap rejects
     * null keys and values, which is why registerCache turns a null cache into a remove.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Number of downloadFile calls that have gone foreground and not yet reached finishDownload;
     * the foreground notification is removed when it drops back to zero, and finishDownload clamps
     * it so it never stays negative.
     */
    private int activeDownloads;
    /**
     * Source URIs handed to FileDownloader that have not yet finished, been cancelled or failed;
     * it is null rather than empty when nothing is pending, so readers go through
     * isPendingDownload.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Process-local broadcast channel used both to receive helper-service results and to publish
     * AudioCache events; it is set in onCreate, so no broadcast method may run before that.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file the in-memory cacheMap belongs to; an empty string means none.
     * Download broadcasts are compared against it to tell results for this cache from results
     * meant for another file.
     */
    String currentFilename = "";
    /**
     * A cache name whose load waits for the running save to end; the saver receiver starts that
     * load after SAVED, CANCELLED or ERROR, and loadCache clears it when the same name is loaded
     * directly.
     */
    private String nextSaveFilename = "";
    /**
     * Wall-clock stamps compared by hasUnsavedChanges: lastSaveTime is set when the saver reports
     * SAVED for the running save, and lastChangeTime by every status change and every adopted or
     * merged load. Both start at zero, so a fresh service has nothing to save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Cache file a load is running for, or empty; loadCache refuses to start a second load of the
     * same name, and the loader receiver reports cancel and error only for this name.
     */
    private String loaderFilename;
    /**
     * Cache file a save is running for, or empty; startSaver skips a repeat save of the same name
     * until the saver receiver clears it.
     */
    private String saverFilename;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service instance, so bound callers
        // reach the AudioCacheApi methods directly instead of sending start intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything else, since the receivers below are registered on it and
        // every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on; the builder's channel id "audio_cache" must match
        // this one. Low importance, hidden on the lock screen, with no badge, lights or vibration,
        // so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map; it is replaced only when it is missing or
        // is the shared EMPTY instance, so a map set before onCreate is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // From here on every status change of the map stamps lastChangeTime and is re-broadcast by
        // statusForwarder.
        cacheMap.statusListener = statusForwarder;

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field, which keeps registration and unregistration paired.
        if (downloaderReceiver == null) {
            // Covers all five FileDownloader results; the receiver tells them apart by action.
            IntentFilter intentFilter = new IntentFilter("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.examplestudio.achaseptriasamyheartoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh saver receiver starts with no save marked as running, so the first
                // startSaver call is never skipped as a duplicate.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // A fresh loader receiver starts with no load marked as running, so the first
                // loadCache call is never skipped as a duplicate.
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no helper result can change state while the service is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            saverFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // Must run while cacheMap and currentFilename are still set; saverFilename was just
        // cleared, so a save already running for the same file does not block this one. Its SAVED
        // broadcast will not be heard, since the saver receiver is gone.
        saveCacheIfChanged();

        // Detaching both listeners stops the map, which may still be held in the static registry,
        // from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action; any other action falls through to the return
        // value.
        final String action = intent.getAction();

        if (action.equals("com.examplestudio.achaseptriasamyheartoffline.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.examplestudio.achaseptriasamyheartoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the current cache; if both are
            // empty, startSaver ignores the empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED false, the default, the save always runs; with it true, it runs
            // only when a change is newer than the last completed save.
            boolean changedOnly = intent.getBooleanExtra("com.examplestudio.achaseptriasamyheartoffline.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.examplestudio.achaseptriasamyheartoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
            // Without a name, the current cache is reloaded and currentFilename is left alone.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            } else {
                // Current before it loads, so its LOADED is adopted through switchCache.
                currentFilename = filename;
            }

            loadCache(filename);
        } else if (action.equals("com.examplestudio.achaseptriasamyheartoffline.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.examplestudio.achaseptriasamyheartoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.examplestudio.achaseptriasamyheartoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUTOPLAY", false);
            // Passed on to FileDownloader together with the AUTOPLAY flag; the receivers fire it
            // only when a result broadcast carries AUTOPLAY true and this intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUTOPLAY_INTENT");

            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.examplestudio.achaseptriasamyheartoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command or bind arrives.
        return START_NOT_STICKY;
    }

    /**
     * Runs for every downloadFile call that gets past the pending check. Calls that find the file
     * already cached, no network or no URI finish at once with finishDownload.
     */
    private void startForegroundNotification(Notification notification) {
        // Raised before startForeground and paired with exactly one finishDownload call. The
        // notification id matches the one PROGRESS updates post to, so those updates replace this
        // notification in place.
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Starts AudioCacheUpdater to record a finished download in the given cache file.
     * @param cacheFilename the cache file to update
     * @param key the key to update
     * @param uri the path to set
     * @param downloadIntent the download broadcast whose extras are passed on
     */
    private void updateCacheEntry(String cacheFilename, String key, String uri, Intent downloadIntent) {
        // All three values must be non-empty; otherwise nothing is started and the download is not
        // recorded in the other cache file.
        if (cacheFilename != null && !cacheFilename.isEmpty() &&
            key != null && !key.isEmpty() &&
            uri != null && !uri.isEmpty()) {

            Intent intent = new Intent("com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            // Copy other extras from the intent.
            if (downloadIntent != null) {
                // Copied before the puts below, so these three keys override any extras of the
                // same name in the download broadcast, while extras such as AUTOPLAY and
                // AUTOPLAY_INTENT, when present, travel with the request.
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.KEY", key);
            intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.PATH", uri);
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Registers a cache under its filename so it can be found with #findCache(). A null cache
     * removes the entry.
     * @param filename The filename of the cache
     * @param cache The AudioCacheMap to register
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored, for adding and removing alike.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }

    }

    /**
     * Flags a cache file in the "AudioCacheService" preferences as a "notfound_" key plus the
     * filename, set to true. apply() writes in the background, so the call returns before the
     * value reaches disk.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only one save per filename runs at a time: a call for the name already in saverFilename is
     * dropped until the saver receiver clears it. The map is registered first, so findCache
     * returns it under that name before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(saverFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME", filename);
                saverFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and for names that are not
     * registered.
     */
    public static AudioCacheMap findCache(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Folds a separately loaded cache file into the current one and then retires that file. It
     * works only when the name is non-empty, differs from currentFilename and has a registered
     * map; otherwise it returns false and changes nothing. Example: current "a", merge of a
     * registered "b": b's map gets this service's listeners, merges in a's map, becomes cacheMap
     * and is registered under "a"; then b's file is deleted, b is flagged not found and b is
     * unregistered.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = findCache(filename);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusForwarder;
                    // The merge is skipped when the registered map already is the current one, or
                    // when there is no current map.
                    if (cache != cacheMap && cacheMap != null) {
                        cache.merge(cacheMap);
                    }
                    // The merged map replaces the current one and is then registered under
                    // currentFilename, since it now stands for the current cache rather than the
                    // merged file.
                    cacheMap = cache;

                    // Cache the new cacheMap.
                    registerCache(currentFilename, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the deletion runs as a FileDeleteTask whose result is ignored.
                File file = this.getFileStreamPath(filename);

                String pathToBeDeleted = file.getAbsolutePath();

                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {

                        }
                    });

                    task.execute(pathToBeDeleted);
                }

                // Set the state of that cache file to NOT FOUND.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0) {
                    // After this, findCache no longer returns the merged map under its old name.
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Called from onDestroy and whenever the last active download finishes.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds a cached file still on disk, so listeners
     * can tell a cache hit from a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.ALREADY_IN_CACHE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent for downloads that AudioCacheUpdater recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a deleted event.
     * @param fromUri
     * @param toPath
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a cancelled event.
     * @param filename
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error event.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE extra, so receivers cannot tell which file failed;
        // broadcastErrorMessage carries the name.
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error event.
     * @param filename
     * @param errorMessage
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.ERROR_MESSAGE", errorMessage);
        // FILE holds whatever first argument the caller passes; the callers here pass the source
        // URI.
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a loaded event.
     */
    final void broadcastLoaded(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME", cacheFilename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listener for changes in the delete results.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            // Forwards a map's delete result: DELETED on success, otherwise an error broadcast
            // whose message is the unable_to_delete_file string filled with the local path.
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built at construction, after deleteListener because Java runs field initializers in textual
     * order, so the listener passed here is non-null; statusForwarder is declared later and
     * attached in onCreate. It is nulled in onDestroy, which is why the accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private boolean hasUnsavedChanges() {
        // Example: a change at 1,000 ms and a save at 1,500 ms give false; another change at 2,000
        // ms makes it true until the next SAVED.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused; setters mutate this shared builder, so text and progress set by
        // one caller stay for the next build until overwritten.
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps the repeated PROGRESS updates from alerting again, and
            // setOngoing keeps the notification in place while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // Cannot be dismissed by the user.
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void removePendingDownload(String fromUri) {
        // Drops the set back to null once it is empty, matching the null-means-none rule that
        // isPendingDownload checks.
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Counterpart of startForegroundNotification. Example: two downloads raise the count to 2; the
     * first finish leaves 1 and the notification stays; the second reaches 0, saves if changed and
     * removes the notification. An extra call at 0 is clamped back to 0 and repeats the save check
     * and stopForeground.
     */
    private void finishDownload() {
        // Ensure balance.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();

            stopForeground(true /* remove notification */);
        }
    }

    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        // Takes the text after the last '/', or after the last backslash only when there is no
        // '/'. Example: /data/a/song.mp3 gives song.mp3, C:\x\b.mp3 gives b.mp3, and a name with
        // no separator comes back unchanged.
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }

        if (slash >= 0) {
            path = path.substring(slash + 1);
        }

        return path;
    }

    private void addPendingDownload(String fromUri) {
        // The ArraySet is created on first use and keeps each URI once; adding a URI that is
        // already there changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Applies FileDownloader results to the current map. A result is handled when it names the
     * current cache file or when the current map already holds its URI; others are ignored, except
     * DOWNLOADED, which is also forwarded to AudioCacheUpdater for its own cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String cacheFilename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUDIO_CACHE_FILENAME");
            // A null AUDIO_CACHE_FILENAME never counts as the current cache.
            final boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH");

                        // Setting the status also fires statusForwarder, which stamps
                        // lastChangeTime and sends STATUS_CHANGE.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // Marks the URI pending here too, so a download that FileDownloader
                        // reports is recognised by the finish checks even if downloadFile did not
                        // add it.
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH");

                        // Both the downloaded flag and the status are set on the current map
                        // before any autoplay fires.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored; the download still counts as
                            // done.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before removePendingDownload, which would otherwise erase the
                        // entry this check reads. Results for the current cache finish even when
                        // their URI is not pending.
                        boolean finish = isCurrentCache || isPendingDownload(fromUri);

                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (finish) {
                            finishDownload();
                        }
                    }

                    // Runs whether or not the local map held the URI, so a download started for
                    // another cache file is recorded in that file by AudioCacheUpdater; a null
                    // filename makes updateCacheEntry do nothing.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH");

                        updateCacheEntry(cacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.examplestudio.achaseptriasamyheartoffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH");

                        // Only the last path segment is shown as notification text.
                        String fileName = toPath != null ? getFileName(toPath) : "";

                        // Byte counts are cast to int for setProgress, and the bar shows progress
                        // out of total, for example 1,250,000 of 5,000,000 as a quarter. Posting
                        // with the foreground id updates the foreground notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        // The status changes for every handled result, but the active count drops
                        // only for the current cache or a pending URI, matching the foreground
                        // start made for it.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        if (isCurrentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);

                            finishDownload();
                        }
                    }
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the URI in FILE; otherwise the generic
                        // error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);

                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of recording a download in another cache file. These do not touch the
     * current map; they only report DOWNLOADED and settle the pending set and the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED; only a pending URI also leaves the
                    // pending set and lowers the active count.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, path);

                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error send no AudioCache event; they only release a pending download.
                String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);

                        finishDownload();
                    }
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);

                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Only results for the save currently running, named by saverFilename, are handled; results
     * for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(saverFilename)) {
                    // Stamped when the save is reported, not when it started.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME", cacheFilename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared before any queued load starts, so a later save of the same name is
                    // not skipped.
                    saverFilename = "";

                    // A queued load starts only after the running save has ended, whether it
                    // succeeded, was cancelled or failed.
                    if (nextSaveFilename != null && nextSaveFilename.length() > 0) {
                        loadCache(nextSaveFilename);
                        nextSaveFilename = "";
                    }
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(saverFilename)) {
                    broadcastCancelled(cacheFilename);

                    saverFilename = "";

                    if (nextSaveFilename != null && nextSaveFilename.length() > 0) {
                        loadCache(nextSaveFilename);
                        nextSaveFilename = "";
                    }
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(saverFilename)) {
                    // Sends the generic error, which carries no filename.
                    broadcastError();

                    saverFilename = "";

                    if (nextSaveFilename != null && nextSaveFilename.length() > 0) {
                        loadCache(nextSaveFilename);
                        nextSaveFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE results are merged into the current
     * cache; plain results are adopted only for the current filename, and cancel and error are
     * reported only for the load named by loaderFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.examplestudio.achaseptriasamyheartoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // lastChangeTime is stamped only when a merge took place, so the merged
                        // content is written by the next save.
                        if (mergeCache(cacheFilename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFilename);
                        }
                    } else {
                        // LOADED for a name other than currentFilename is dropped, and
                        // loaderFilename then stays set.
                        if (cacheFilename.equals(currentFilename)) {
                            // switchCache runs while loaderFilename still names this file, so if
                            // no map is registered under it, the loadCache call inside switchCache
                            // is skipped as a duplicate; the marker is cleared only afterwards.
                            // requestDownload true merges the old current map into the loaded one.
                            switchCache(cacheFilename, true);
                            if (cacheFilename.equals(nextSaveFilename)) {
                                nextSaveFilename = "";
                            }
                            // Marks the adopted map as changed so the next save writes it.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(cacheFilename);

                            // Done loading.
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(loaderFilename)) {
                    broadcastCancelled(cacheFilename);

                    loaderFilename = "";
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.examplestudio.achaseptriasamyheartoffline.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only flagged in preferences; no error is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFilename);
                } else if (cacheFilename != null && cacheFilename.equals(loaderFilename)) {
                    broadcastError();

                    loaderFilename = "";
                }
            } else if ("com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.examplestudio.achaseptriasamyheartoffline.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are ignored entirely.
                if (!mergeAndDelete) {
                    if (cacheFilename != null && cacheFilename.equals(loaderFilename)) {
                        broadcastError();

                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Starts saving the current cache map to the given file.
     * @param name the name of the cache
     */
    final void saveCache(String name) {
        // An empty name is ignored by startSaver, as is a name whose save is already running.
        startSaver(name, cacheMap);
    }

    /**
     * Switch to another cache. If it is not registered yet, an empty cache is created and loaded
     * from its file.
     */
    final void switchCache(String filename, boolean requestDownload) {
        // If no map is registered, the old current map is dropped rather than merged, and a new
        // empty map is registered before its load starts. If one is registered, it gets this
        // service's listeners and, when requestDownload is true and it differs, merges in the old
        // current map. currentFilename is set in both cases.
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusForwarder;
            registerCache(filename, cacheMap);

            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusForwarder;
            if (requestDownload && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }

        currentFilename = filename;
    }

    final void loadCache(String filename) {
        // Skips a null or empty name and the name whose load is already running. loaderFilename is
        // set before startService so the loader's results can be matched; unlike saves, the loader
        // is started as a plain service.
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME", filename);

            loaderFilename = filename;

            startService(intent);

            // Don't save this cache anymore, since it's being loaded.
            if (filename.equals(nextSaveFilename)) {
                nextSaveFilename = "";
            }
        }
    }

    static int getDefaultCacheSize() {
        // Every map this service creates gets this same size argument.
        return 1024;
    }

    /**
     * Listener notified of status changes.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener;
    /**
     * Every status change of an attached map stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true, then sends STATUS_CHANGE with the status enum's name and the
     * filename argument, then calls statusListener when one is set.
     */
    private AudioCacheApi.AudioCacheStatusListener statusForwarder = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.examplestudio.achaseptriasamyheartoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.STATUS", status.name());
            intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Sets whether the item is downloaded.
     * @param fromUri the URI
     * @param downloaded true if the item is downloaded
     */
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        // These setters act on whichever map is current and do nothing after onDestroy has nulled
        // it.
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getCacheDirectory() {
        // Empty string when there is no current map.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Checks whether the item is in pending downloads list.
     * @param fromUri the URI to check
     * @return true fromUri is in the pending downloads list
     */
    final boolean isPendingDownload(String fromUri) {
        // False for a null URI or while nothing is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * get the local file path registered with a URI.
     * @param fromUri the URI to check
     * @return the local file path
     */
    public final String getCachePath(String fromUri) {
        // Empty string when there is no current map; otherwise whatever path the map holds for the
        // URI.
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Top-level API for downloading files
     * @param fromUri the URI to download
     * @return true if file is already downloaded, is already queued, or the download was started
     */
    public final boolean download(String fromUri) {
        // Same as downloadFile with no overwrite, no autoplay and no autoplay intent.
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Downloads a source URI to a local file.
     * @param fromUri the source URI
     * @param overwrite if true, downloads the file even if it is already cached.
     * @param autoplay if true, the autoplay intent is sent after the file is downloaded
     * @return true if file is already downloaded, is already queued, or the download was started
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Outcomes: an already pending URI returns true with no other effect; a cached file that
        // still exists on disk returns true after ALREADY_IN_CACHE; with network, a new
        // FileDownloader job returns true; anything else returns false. Each call past the pending
        // check raises the active count once and finishes it at once unless the job was handed to
        // FileDownloader.
        boolean result = false;

        // Already downloading this one.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        {
            // The service goes foreground before the cache and network checks, so each call that
            // reaches this point counts as an active download until finishDownload.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(notification);
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);

                // A map entry marked downloaded whose file is gone falls through to a fresh
                // download.
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(fromUri, toPath);
                    // Cache hits finish at once, so the foreground notification started above is
                    // removed when no other download is running.
                    finishDownload();

                    result = true;
                }
            }

            if (!result) {
                // With no network nothing is queued and the call ends through the final
                // finishDownload.
                if (NetworkChecker.isAvailable()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    File file = new File(cacheMap.getDirectory());
                    // The mkdirs result is not checked; it creates missing directories and changes
                    // nothing when the directory already exists.
                    file.mkdirs();

                    String toFile = cacheMap.generatePath(fromUri);
                    // The generated path is stored in the map before the intent is built, so
                    // TO_PATH reads the stored value.
                    cacheMap.setPath(fromUri, toFile);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUTOPLAY", autoplay);
                    // The current cache name travels with the job, so its result broadcasts can
                    // later be matched against currentFilename even if the cache has changed
                    // meanwhile.
                    intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // OVERWRITE is always false here; the overwrite argument only decides whether
                    // the cache check above is skipped.
                    intent.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Responses typed text/html are listed as unacceptable for the downloader.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.examplestudio.achaseptriasamyheartoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);

                    // From here on, repeat calls for this URI return true at the pending check
                    // without starting another job.
                    addPendingDownload(fromUri);

                    result = true;
                }
            }
        }

        // Example: with no network, the count goes from 0 to 1 at the foreground start and back to
        // 0 here, which saves if changed, removes the notification and returns false.
        if (!result) {
            // Nothing was handed to FileDownloader.
            finishDownload();
        }

        return result;
    }


    /**
     * Deletes the downloaded file of an item and marks the item as not downloaded.
     * @param fromUri the file to delete
     * @return true if the item was downloaded and its deletion was started
     */
    public final boolean deleteCachedFile(String fromUri) {
        // Returns true for any URI the map marks downloaded, even when its path is empty and
        // nothing changes; false for an empty URI, no map, or an item not marked downloaded.
        boolean result = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback reads cacheMap when it runs, so it updates whichever map is
                        // current once the delete finishes.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean result) {
                                if (result) {
                                    // Delete from "exists" list.
                                    cacheMap.setDownloaded(fromUri, false);

                                    // Update the UI accordingly.
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                    } else {
                        // ensure this is always turned off
                        cacheMap.setDownloaded(fromUri, false);

                        // update the UI accordingly
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    public final CacheItem getItem(String name) {
        // With no map, an empty CacheItem is returned rather than null.
        return cacheMap != null ? cacheMap.getItem(name) : CacheItem.empty();
    }

    public final boolean hasItem(String name) {
        // These lookups fall back to false or an empty string when there is no current map.
        return cacheMap != null ? cacheMap.contains(name) : false;
    }

    public final boolean isCached(String name) {
        return cacheMap != null ? cacheMap.isDownloaded(name) : false;
    }

    public final String getItemName(String name) {
        return cacheMap != null ? cacheMap.getName(name) : "";
    }
}
