package com.valviren.achaseptriasamyheartoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks the item KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and writes that file
 * back. It is started with startForegroundService, so it goes foreground while it writes. Its
 * broadcasts carry every extra it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification);

        String filename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.KEY");
        String path = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.PATH");
        String action = "com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setDownloaded(key, true);
            cache.setPath(key, path);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, filename);
            action = "com.examplestudio.achaseptriasamyheartoffline.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        stopForeground(true);

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
