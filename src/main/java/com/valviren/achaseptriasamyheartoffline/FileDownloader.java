package com.valviren.achaseptriasamyheartoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time off the main thread, and tells the
 * progress through local broadcasts that carry every extra of the start intent.
 */
public class FileDownloader extends IntentService {
    /**
     * Least time between two PROGRESS broadcasts, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fromUri = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.examplestudio.achaseptriasamyheartoffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.examplestudio.achaseptriasamyheartoffline.extra.UNACCEPTABLE_MIME_TYPES");

        broadcast(intent, "com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.DOWNLOADING", null);

        // Written next to TO_PATH first, so a failed download leaves no partial file there.
        File partFile = new File(toPath + ".part");
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            connection.connect();

            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }

            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;

                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                            lastProgressTime = now;
                            Intent progress = new Intent();
                            progress.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.PROGRESS_BYTES", progressBytes);
                            progress.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.TOTAL_BYTES", totalBytes);
                            broadcast(intent, "com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.PROGRESS", progress);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            File file = new File(toPath);
            if ((file.exists() && !file.delete()) || !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }

            broadcast(intent, "com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            partFile.delete();

            Intent error = new Intent();
            error.putExtra("com.examplestudio.achaseptriasamyheartoffline.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcast(intent, "com.examplestudio.achaseptriasamyheartoffline.FileDownloader.broadcast.ERROR", error);
        }
    }

    /**
     * Sends the action carrying the start intent's extras and, after them, those of
     * more.
     */
    private void broadcast(Intent startIntent, String action, Intent more) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (startIntent.getExtras() != null) {
            intent.putExtras(startIntent.getExtras());
        }
        if (more != null && more.getExtras() != null) {
            intent.putExtras(more.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
