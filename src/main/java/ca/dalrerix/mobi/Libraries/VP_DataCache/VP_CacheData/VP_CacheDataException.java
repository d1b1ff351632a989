/*
 * Signals that a cache reply lacked the array for its cache type.
 */
package ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData;

public class VP_CacheDataException extends Exception {
    public VP_CacheDataException(String message) {
        super(message);
    }
}
