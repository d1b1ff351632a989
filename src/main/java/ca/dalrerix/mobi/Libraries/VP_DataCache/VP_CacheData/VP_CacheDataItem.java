package ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData;

/**
 * This is the base for anything held in VP_CacheData; getCacheItemWithId matches on this id.
 */
public abstract class VP_CacheDataItem {

    // used to push in the cache
    public abstract String getCacheItemId();
}
