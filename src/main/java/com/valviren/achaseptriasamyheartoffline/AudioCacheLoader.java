package com.valviren.achaseptriasamyheartoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it under that name with
 * AudioCacheService. Each broadcast carries FILENAME and MERGE_AND_DELETE as it was started.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            action = "com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.examplestudio.achaseptriasamyheartoffline.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FILENAME", filename);
        broadcast.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.examplestudio.achaseptriasamyheartoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
