package com.valviren.achaseptriasamyheartoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cached items keyed by source URI, holding at most a set count of them: adding one past it drops
 * the least recently used item and deletes its downloaded file. Its methods are synchronized, since
 * savers read it on worker threads. It is kept as a JSON cache file, written by save and read by
 * load.
 */
public class AudioCacheMap {
    /**
     * Stands for no cache. It holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told the URI and the status each time a status is set.
     */
    AudioCacheApi.AudioCacheStatusListener statusListener;
    /**
     * Told the outcome of deleting a dropped item's file.
     */
    DeleteResultListener deleteListener;

    private final int capacity;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * The folder read from a cache file, or null for the default one.
     */
    private String directory;

    /**
     * Told whether the file of an item dropped past the capacity was deleted.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * @param capacity the most items the map holds
     * @param deleteListener told the outcome of deleting a dropped item's file
     */
    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * @return true when the URI has an item
     */
    public synchronized boolean contains(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * @return the URI's item, or CacheItem.empty() for an unknown URI
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return the URI's item name, or "" for an unknown URI
     */
    public synchronized String getName(String fromUri) {
        return getItem(fromUri).name;
    }

    /**
     * @return the URI's local path, or "" for an unknown URI
     */
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * @return whether the URI's file is downloaded, false for an unknown URI
     */
    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    /**
     * Sets the status and tells statusListener.
     */
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        notifyStatus(fromUri, status);
    }

    /**
     * Sets the progress and the status, and tells statusListener.
     */
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(fromUri, status);
    }

    /**
     * @return the folder downloads go to
     */
    public synchronized String getDirectory() {
        if (directory != null && directory.length() > 0) {
            return directory;
        }
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * @return a path in the directory named after the URI's last segment, which no other item uses
     */
    public synchronized String generatePath(String fromUri) {
        String name = getLastSegment(fromUri);
        String path = new File(getDirectory(), name).getAbsolutePath();
        for (int n = 1; isPathTaken(path, fromUri); n++) {
            path = new File(getDirectory(), n + "_" + name).getAbsolutePath();
        }
        return path;
    }

    /**
     * Adds other's items that this map lacks. An item both hold takes other's copy when that one
     * is downloaded and this one is not.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || (theirs.downloaded && !mine.downloaded)) {
                    CacheItem item = obtain(entry.getKey());
                    item.name = theirs.name;
                    item.path = theirs.path;
                    item.downloaded = theirs.downloaded;
                    item.status = theirs.status;
                    item.progress = theirs.progress;
                }
            }
        }
    }

    /**
     * Writes the map to a cache file in the app's private files folder.
     * @param context the app's context
     * @param filename the plain name of the cache file
     */
    public void save(Context context, String filename) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("name", item.name)
                            .put("path", item.path)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
                text = new JSONObject().put("directory", getDirectory()).put("items", array).toString(2);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a cache file from the app's private files folder into a new map.
     * @param context the app's context
     * @param filename the plain name of the cache file
     * @return a map of AudioCacheService.getDefaultCacheSize() items, without listeners
     * @throws java.io.FileNotFoundException when the file is missing
     * @throws IOException when it cannot be read or is not a cache file
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            map.directory = json.optString("directory", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.obtain(object.getString("uri"));
                item.name = object.getString("name");
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
        return map;
    }

    /**
     * The URI's item, made when it is missing. Making one past the capacity drops the least
     * recently used item.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.name = getLastSegment(fromUri);
            items.put(fromUri, item);

            if (items.size() > capacity) {
                Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
                Map.Entry<String, CacheItem> eldest = iterator.next();
                iterator.remove();
                if (eldest.getValue().downloaded) {
                    deleteDropped(eldest.getKey(), eldest.getValue().path);
                }
            }
        }
        return item;
    }

    private void deleteDropped(final String fromUri, final String path) {
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onComplete(boolean result) {
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(fromUri, path, result);
                }
            }
        });
        task.execute(path);
    }

    private void notifyStatus(String fromUri, CacheItem.CacheStatus status) {
        AudioCacheApi.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    private boolean isPathTaken(String path, String fromUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    private static String getLastSegment(String fromUri) {
        String segment = fromUri != null ? Uri.parse(fromUri).getLastPathSegment() : null;
        return segment != null && segment.length() > 0 ? segment : "audio";
    }
}
