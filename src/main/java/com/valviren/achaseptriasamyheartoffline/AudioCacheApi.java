package com.valviren.achaseptriasamyheartoffline;

/**
 * What AudioCacheService offers its clients. Bound clients reach the service itself through
 * ServiceBinder, so only the listener type lives here.
 */
public interface AudioCacheApi {
    /**
     * Told each time an item's status is set.
     */
    interface AudioCacheStatusListener {
        /**
         * @param filename the item's source URI
         * @param status the status it was given
         */
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }
}
