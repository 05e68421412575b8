package com.valviren.achaseptriasamyheartoffline;

/**
 * One entry of an AudioCacheMap: the cached copy of a source URI.
 */
public class CacheItem {
    /**
     * What is happening to an item.
     */
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Display name, the last segment of the source URI.
     */
    public String name = "";
    /**
     * Local path of the downloaded file.
     */
    public String path = "";
    /**
     * Whether the file at path holds the downloaded source.
     */
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * @return a new item that stands for an unknown URI
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
