package com.valviren.achaseptriasamyheartoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that cache file. It is started with
 * startForegroundService, so it goes foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        goForeground(this, R.id.audio_cache_saver_notification);

        String filename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
        String action = "com.examplestudio.achaseptriasamyheartoffline.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache != null) {
            try {
                cache.save(this, filename);
                action = "com.examplestudio.achaseptriasamyheartoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        stopForeground(true);

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Puts a service that writes a cache file in the foreground, as Android asks of one started
     * with startForegroundService.
     */
    static void goForeground(Service service, int notificationId) {
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
}
