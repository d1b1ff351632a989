/*
 * Builds one cache entry from a JSON reply: a requested_at stamp and a list of items read from the
 * "searches" or "properties" array, as chosen by the cache type. Property items are matched by pid
 * against the app's data cache, and an existing object is updated in place and reused, so the same
 * instance is shared. A lazily built VP_PropertyList view of the items is dropped whenever items
 * are added or removed. An EMPTY type makes a placeholder with no items.
 */
package ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData;

import android.util.Log;

import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyList;
import ca.dalrerix.mobi.Models.VP_Search;
import ca.dalrerix.mobi.VP_Services;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VP_CacheData {
    private static String DEBUG_TAG = "CACHE DATA DEBUG";

    private int requestedAt;
    private CACHE_TYPE cacheType;
    private VP_PropertyList propertyList;
    private ArrayList<VP_CacheDataItem> cacheItemArrayList;
    private RequestParams requestParams;
    private boolean isEmpty = false;

    public static enum CACHE_TYPE {PROPERTY, SEARCH, EMPTY};

    public static String getKeyFromType(CACHE_TYPE type) {
        switch (type) {
            case SEARCH:
                return "searches";
            case PROPERTY:
                return "properties";
            default:
                return "";
        }
    }

    public CACHE_TYPE getCacheType() {
        return cacheType;
    }

    /**
     * Elements that are not objects or fail to parse are logged and skipped, so for
     * {"requested_at":5,"searches":[{...},"x"]} only the first element can become an item. A
     * missing requested_at gives 0, while a missing array throws VP_CacheDataException.
     */
    public VP_CacheData(JSONObject cacheData, CACHE_TYPE cacheType, RequestParams requestParams) throws VP_CacheDataException {
        this.requestedAt = 0;
        this.requestParams = new RequestParams();
        this.cacheItemArrayList = new ArrayList<VP_CacheDataItem>();
        this.isEmpty = false;

        // Returns before cacheType is set, so an EMPTY entry reports a null type and keeps fresh,
        // empty params and items.
        if (cacheType == CACHE_TYPE.EMPTY) {
            this.isEmpty = true;
            return;
        }
        this.cacheType = cacheType;
        try {
            this.requestedAt = cacheData.getInt("requested_at");
        }
        catch (JSONException e) {
            Log.d(DEBUG_TAG, "requested_at KEY WAS NOT FOUND");
            this.requestedAt = 0;
        }

        this.cacheItemArrayList = new ArrayList<VP_CacheDataItem>();
        // this throws an exception if it can't find the key
        try {
            JSONArray cacheItemArray = cacheData.getJSONArray(VP_CacheData.getKeyFromType(cacheType));
            JSONObject cacheItem;
            for (int i = 0; i < cacheItemArray.length(); i++) {
                try {
                    cacheItem = cacheItemArray.getJSONObject(i);
                    switch (this.cacheType) {
                        case SEARCH:
                            try {
                                this.cacheItemArrayList.add(VP_Search.vpSearchFromJSON(cacheItem));
                            } catch (VP_Search.VP_SearchException e) {
                                Log.d(DEBUG_TAG, e.getMessage());
                            }
                            break;
                        // Reached for PROPERTY, since EMPTY returned earlier.
                        default:
                            try {
                                VP_Property prop = VP_Property.vpPropertyFromJSON(cacheItem);
                                // Reusing the cached instance keeps one object per pid, so holders
                                // of the old reference see the updated fields.
                                VP_Property propThatAlreadyExists = VP_Services.getDataCache().getVPPropertyWithPid(prop.getPid());
                                if (propThatAlreadyExists != null) {
                                    propThatAlreadyExists.updateWithJsonObject(cacheItem);
                                }

                                this.cacheItemArrayList.add( (propThatAlreadyExists != null) ? propThatAlreadyExists : prop );
                            } catch (VP_Property.VP_PropertyException e) {
                                Log.d(DEBUG_TAG, "COULDN'T CREATE PROPERTY: " + e.getMessage());
                            }
                            break;
                    }
                } catch (JSONException e) {
                    Log.d(DEBUG_TAG, "CANT GET JSON OBJECT: " + e.getMessage());
                }
            }
            // Stored only after the array was read; the caller's params object itself is kept.
            this.requestParams = requestParams;

        } catch (JSONException e) {
            Log.d(DEBUG_TAG, "THROWING CACHE DATA EXCEPTION");
            throw new VP_CacheDataException("Key of " + VP_CacheData.getKeyFromType(cacheType) + " not found");
        }
    }

    /**
     * Built once and cached until an add or remove clears it. Every item is cast to VP_Property,
     * so this suits PROPERTY entries.
     */
    public VP_PropertyList getPropertyList() {
        if (this.propertyList == null) {
            ArrayList<VP_Property> properties = new ArrayList<VP_Property>();
            for (VP_CacheDataItem property:this.cacheItemArrayList) {
                properties.add((VP_Property)property);
            }
            this.propertyList = VP_PropertyList.propertyListFromProperties(properties);
        }

        return this.propertyList;
    }

    public boolean isEmpty() {
        return this.isEmpty;
    }

    public int getRequestedAt() {
        return this.requestedAt;
    }

    /**
     * A linear scan returns the first item whose id equals the argument, or null when none
     * matches.
     */
    public VP_CacheDataItem getCacheItemWithId(String cacheItemId) {
        for (VP_CacheDataItem cacheItem:this.cacheItemArrayList) {
            if (cacheItem.getCacheItemId().equals(cacheItemId)) {
                return cacheItem;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes made through it bypass the propertyList reset done by add
     * and remove.
     */
    public ArrayList<VP_CacheDataItem> getCacheItemArrayList() {
        return this.cacheItemArrayList;
    }

    public RequestParams getRequestParams() {
        return this.requestParams;
    }

    /**
     * Duplicates by equals are ignored, and a real insertion clears propertyList so that the next
     * getPropertyList rebuilds it.
     */
    public void addItemToCacheData(VP_CacheDataItem cacheDataItem) {
        if (!this.cacheItemArrayList.contains(cacheDataItem)) {
            this.cacheItemArrayList.add(cacheDataItem);
            this.propertyList = null;
        }
    }

    public void removeItemFromCacheData(VP_CacheDataItem cacheDataItem) {
        if (this.cacheItemArrayList.contains(cacheDataItem)) {
            this.cacheItemArrayList.remove(cacheDataItem);
            this.propertyList = null;
        }
    }

}
