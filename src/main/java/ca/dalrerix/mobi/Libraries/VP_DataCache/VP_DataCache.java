/*
 * Keeps one cached data set per pane and loads panes from the API on demand. setPane cancels any
 * pending load and marks the pane active. It then reuses the stored copy when the request
 * parameters match, or requests the pane, stores the result and reports start, success or failure
 * to one OnDataCachePaneSet listener on the main thread. getPane fetches without replacing stored
 * data or changing the selection. Property items from every loaded pane are also copied into the
 * in-memory pane, and add, remove and clear calls notify each registered OnDataCachePaneUpdated
 * listener.
 */
package ca.dalrerix.mobi.Libraries.VP_DataCache;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ca.dalrerix.mobi.App_Config;
import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_API.VP_APIRequest;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestResolved;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData.CACHE_TYPE;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheDataException;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheDataItem;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyList;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyListFilter;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyListSorter;
import ca.dalrerix.mobi.Models.VP_User;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.android.internal.util.Predicate;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lookup goes through getIndexForPane into panes, so panes must be filled by clearAll before
 * any pane is read.
 */
public class VP_DataCache {
    private static String DEBUG_TAG = "DATACACHE DEBUG";

    /**
     * Created lazily by getDataCache and shared from then on.
     */
    private static VP_DataCache dataCache;
    /**
     * Only one pane-set listener is held; a later setListener call replaces the earlier one.
     */
    private OnDataCachePaneSet mListener;
    private List<OnDataCachePaneUpdated> mUpdatedListeners = new ArrayList<OnDataCachePaneUpdated>();
    /**
     * After clearAll this holds eleven entries, one per enum value, placed by the indexes from
     * getIndexForPane.
     */
    private ArrayList<VP_CacheData> panes = new ArrayList<VP_CacheData>();
    /**
     * The pane being loaded or shown; it changes as soon as setPane starts a load.
     */
    private VP_DATACACHE_PANE activePane = VP_DATACACHE_PANE.VP_DC_EMPTY;
    /**
     * The last pane whose load succeeded, or VP_DC_EMPTY; getCacheData() and reloadPane read from
     * it.
     */
    private VP_DATACACHE_PANE selectedPane = VP_DATACACHE_PANE.VP_DC_EMPTY;

    /**
     * Resolved by cancel to abort the current setPane request, then replaced with a fresh
     * deferred.
     */
    private Deferred<Boolean, Boolean, Boolean> cancelSelectedPaneRequest;

    /**
     * For panes other than VP_DC_EMPTY these are called from main-thread posts; for VP_DC_EMPTY,
     * onDataCachePaneSet runs synchronously inside setPane.
     */
    public interface OnDataCachePaneSet {
        void onDataCachePaneSetStarted(VP_DATACACHE_PANE newPane);
        void onDataCachePaneSet(VP_DATACACHE_PANE pane, VP_CacheData cacheData);
        void onDataCachePaneSetFailed(VP_DATACACHE_PANE newPane, VP_HttpRequestRejected reason);
    }

    /**
     * Called synchronously from addItemsToPane, removeItemsFromPane and clear, on whatever thread
     * calls them.
     */
    public interface OnDataCachePaneUpdated {
        void onDataCachePaneItemsAdded(VP_DATACACHE_PANE pane, List<VP_CacheDataItem> items);
        void onDataCachePaneItemsRemoved(VP_DATACACHE_PANE pane, List<VP_CacheDataItem> items);
        void onDataCachePaneCleared(VP_DATACACHE_PANE pane);
    }


    /**
     * The bracketed numbers are ordinal positions, not the indexes into panes that getIndexForPane
     * returns.
     */
    public static enum VP_DATACACHE_PANE {
        VP_DC_EMPTY,        //[0]   -- no data
        VP_DC_IN_MEMORY,    //[1]   -- all per pane data is on this page, "properties" only
        VP_DC_SAVEDSEARCHES,//[2]   -- saved searches pane
        VP_DC_NEWTODAY,     //[3]   -- properties, to be shown in new today pane
        VP_DC_FOLLOWING,    //[4]   -- properties, to be shown only in following pane
        VP_DC_RECENT,       //[5]   -- properties, to be shown only in recent pane
        VP_DC_SEARCHRESULTS,//[6]   -- search results
        VP_DC_LISTPIDS,     //[7]   -- properties list
        VP_DC_FEATURED,     //[8]   -- properties, to be shown only in featured pane
        VP_DC_LATLNG,       //[9]   -- properties
        VP_DC_FORECLOSURES  //[10]  -- properties, to be shown only in foreclosure pane
    }

    /**
     * Builds a new list on each call, in this order, so callers may change it without affecting
     * later calls.
     */
    public static List<VP_DATACACHE_PANE> getSelectablePanes() {
        List<VP_DATACACHE_PANE> panes = new ArrayList<VP_DATACACHE_PANE>();
        panes.add(VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        panes.add(VP_DATACACHE_PANE.VP_DC_FOLLOWING);
        panes.add(VP_DATACACHE_PANE.VP_DC_RECENT);
        panes.add(VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS);
        panes.add(VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES);

        return panes;
    }

    /**
     * The instance is built on the first call, and its constructor runs clearAll.
     */
    public static VP_DataCache getDataCache() {
        if (dataCache == null)
            dataCache = new VP_DataCache();

        return dataCache;
    }

    /**
     * VP_DC_EMPTY matches no case and keeps the default 0, the same index as VP_DC_IN_MEMORY.
     */
    public static int getIndexForPane(VP_DATACACHE_PANE pane) {
        // map pane to cache index, array used for quick access when requesting cache per-pane
        int idx = 0;

        switch (pane) {
            case VP_DC_IN_MEMORY: { idx = 0; } break;
            case VP_DC_SAVEDSEARCHES: { idx = 1; } break;
            case VP_DC_NEWTODAY: { idx = 2; } break;
            case VP_DC_FOLLOWING: { idx = 3; } break;
            case VP_DC_RECENT: { idx = 4; } break;
            case VP_DC_SEARCHRESULTS: { idx = 5; } break;
            case VP_DC_LISTPIDS: { idx = 6; } break;
            case VP_DC_FEATURED: { idx = 7; } break;
            case VP_DC_LATLNG: { idx = 8; } break;
            case VP_DC_FORECLOSURES: { idx = 9; } break;
        }

        return idx;
    }

    /**
     * Every pane except saved searches, VP_DC_EMPTY included, maps to PROPERTY.
     */
    public static CACHE_TYPE getCacheTypeForPane(VP_DATACACHE_PANE pane) {
        // map pane to cache type
        CACHE_TYPE type = CACHE_TYPE.PROPERTY;

        switch (pane) {
            case VP_DC_SAVEDSEARCHES: { type = CACHE_TYPE.SEARCH; } break;
        }

        return type;
    }


    /**
     * Panes with no case here (VP_DC_EMPTY, VP_DC_IN_MEMORY, VP_DC_LISTPIDS, VP_DC_LATLNG) get an
     * empty string.
     */
    public static String getNameForPane(VP_DATACACHE_PANE pane) {
        App_Config config = VP_Services.getConfig();

        String name = "";
        switch (pane) {
            case VP_DC_SAVEDSEARCHES: {
                name = config.getResourceString(R.string.saved_searches);
            } break;
            case VP_DC_NEWTODAY: {
                name = config.getResourceString(R.string.new_today);
            } break;
            case VP_DC_FOLLOWING: {
                name = config.getResourceString(R.string.following);
            } break;
            case VP_DC_RECENT: {
                name = config.getResourceString(R.string.viewed);
            } break;
            case VP_DC_SEARCHRESULTS: {
                // The title depends on whether the search results cache holds data. A non-empty
                // cache gives the search results label, an empty one the new search label.
                boolean hasSearchResults = !VP_Services.getDataCache().getCacheData(VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS).isEmpty();
                name = hasSearchResults ? config.getResourceString(R.string.search_results) : config.getResourceString(R.string.new_search);
            } break;
            case VP_DC_FEATURED: {
                name = config.getResourceString(R.string.featured);
            } break;
            case VP_DC_FORECLOSURES: {
                name = config.getResourceString(R.string.foreclosures);
            } break;
        }

        return name;
    }

    /**
     * Private, so instances come only from getDataCache; clearAll fills panes so that index
     * lookups succeed from the start.
     */
    private VP_DataCache() {
        clearAll();
    }

    public void setListener(OnDataCachePaneSet listener) {
        mListener = listener;
    }


    public String getSelectedPaneName() {
        return getNameForPane(selectedPane);
    }
    public VP_DATACACHE_PANE getSelectedPane() {
        return this.selectedPane;
    }

    /**
     * Wraps the single item in a one-element list so listeners always receive a list.
     */
    public void addItemToPane(VP_DATACACHE_PANE pane, VP_CacheDataItem item) {
        List<VP_CacheDataItem> items = new ArrayList<VP_CacheDataItem>();
        items.add(item);
        addItemsToPane(pane, items);
    }
    public void addItemsToPane(VP_DATACACHE_PANE pane, List<VP_CacheDataItem> items) {
        VP_CacheData cache = getCacheData(pane);

        // A pane whose cache is empty takes no items and notifies no one, so items only join a
        // pane that already holds loaded data.
        if (cache.isEmpty())
            return;

        if (items.size() == 0)
            return;

        // Items are added one at a time; listeners receive the same list once all of them are in.
        for (VP_CacheDataItem item : items)
            cache.addItemToCacheData(item);

        for (OnDataCachePaneUpdated listener : mUpdatedListeners)
            listener.onDataCachePaneItemsAdded(pane, items);
    }

    /**
     * Wraps the single item in a one-element list and defers to removeItemsFromPane.
     */
    public void removeItemFromPane(VP_DATACACHE_PANE pane, VP_CacheDataItem item) {
        List<VP_CacheDataItem> items = new ArrayList<VP_CacheDataItem>();
        items.add(item);
        removeItemsFromPane(pane, items);
    }

    public void removeItemsFromPane(VP_DATACACHE_PANE pane, List<VP_CacheDataItem> items) {
        VP_CacheData cache = getCacheData(pane);

        // As with adding, an empty pane or an empty list returns early without any listener call.
        if (cache.isEmpty())
            return;

        if (items.size() == 0)
            return;

        for (VP_CacheDataItem item : items)
            cache.removeItemFromCacheData(item);


        for (OnDataCachePaneUpdated listener : mUpdatedListeners)
            listener.onDataCachePaneItemsRemoved(pane, items);
    }

    public void addOnUpdatedListener(OnDataCachePaneUpdated listener) {
        // A listener already in the list is not added twice, so each one is called once per event.
        if (!mUpdatedListeners.contains(listener))
            mUpdatedListeners.add(listener);
    }

    public void removeOnUpdatedListener(OnDataCachePaneUpdated listener) {
        if (mUpdatedListeners.contains(listener))
            mUpdatedListeners.remove(listener);
    }

    public VP_DATACACHE_PANE getActivePane() {
        return this.activePane;
    }

    /**
     * The canceler comes from a deferred that nothing resolves, so cancel() never stops this
     * fetch.
     */
    public Promise<VP_CacheData, VP_HttpRequestRejected, Void> getPane(final VP_DATACACHE_PANE pane, RequestParams params) {
        final Deferred<Boolean, Boolean, Boolean> dfd = new DeferredObject<Boolean, Boolean, Boolean>();
        return getPane(pane, dfd.promise(), params);
    }

    /**
     * Passes updateCache false and tryFromCache true. Matching stored params return the pane's
     * data, and otherwise the API result is returned without replacing the pane's entry or
     * touching activePane and selectedPane.
     */
    public Promise<VP_CacheData, VP_HttpRequestRejected, Void> getPane(final VP_DATACACHE_PANE pane, final Promise<Boolean, Boolean, Boolean> canceler, final RequestParams params) {
        Log.d(DEBUG_TAG, "ATTEMPTING GET PANE: " + getNameForPane(pane));
        final Deferred<VP_CacheData, VP_HttpRequestRejected, Void> dfd = new DeferredObject<VP_CacheData, VP_HttpRequestRejected, Void>();
        Thread t = new Thread(new Runnable() {
            // A field initializer runs when the Runnable is constructed, on the calling thread, so
            // the request starts before t.start; the thread itself only posts the forwarding to
            // the main looper.
            private Promise<VP_CacheData, VP_HttpRequestRejected, Void> promise = doRequestPane(pane, canceler, params, false, true);

            @Override
            public void run() {
                // Callbacks are attached inside a main-thread post, so dfd settles on the main
                // thread even when the inner promise is already resolved from the cache.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        promise.done(new DoneCallback<VP_CacheData>() {
                            @Override
                            public void onDone(VP_CacheData result) {
                                dfd.resolve(result);
                            }
                        }).fail(new FailCallback<VP_HttpRequestRejected>() {
                            @Override
                            public void onFail(VP_HttpRequestRejected result) {
                                dfd.reject(result);
                            }
                        });
                    }
                });
            }
        });
        t.start();

        return dfd.promise();
    }

    /**
     * Reuses the pane's stored request params when it holds data; an empty pane starts with fresh
     * params. Both paths try the cache first.
     */
    public Promise<VP_CacheData, VP_HttpRequestRejected, Void> setPane(final VP_DATACACHE_PANE pane) {
        VP_CacheData cache = getCacheData(pane);

        RequestParams params = null;
        if (!cache.isEmpty())
            params = cache.getRequestParams();

        if (params == null)
            params = new RequestParams();

        return setPane(pane, params);
    }

    public Promise<VP_CacheData, VP_HttpRequestRejected, Void> setPane(final VP_DATACACHE_PANE pane, RequestParams params) {
        return setPane(pane, params, true);
    }

    /**
     * Lets a caller skip the cache check; reloadPane passes false to force a network request.
     */
    public Promise<VP_CacheData, VP_HttpRequestRejected, Void> setPane(final VP_DATACACHE_PANE pane, final RequestParams params, final boolean tryFromCache) {
        Log.d(DEBUG_TAG, "ATTEMPTING SET PANE: " + getNameForPane(pane));
        // Resolves the previous canceler, aborting its API request, and creates the new canceler
        // that this load captures below.
        cancel();

        Promise<VP_CacheData, VP_HttpRequestRejected, Void> promise;
        // VP_DC_EMPTY switches synchronously with no request, and both the listener and the
        // returned promise receive the entry at index 0 of panes.
        if (pane == VP_DATACACHE_PANE.VP_DC_EMPTY) {
            activePane = pane;
            selectedPane = pane;
            if (mListener != null)
                mListener.onDataCachePaneSet(VP_DATACACHE_PANE.VP_DC_EMPTY, panes.get(getIndexForPane(VP_DATACACHE_PANE.VP_DC_EMPTY)));

            Deferred<VP_CacheData, VP_HttpRequestRejected, Void> dfd = new DeferredObject<VP_CacheData, VP_HttpRequestRejected, Void>();
            promise = dfd.resolve(panes.get(getIndexForPane(pane))).promise();
        }
        else {
            // The listener hears of the start before the request is issued.
            if (mListener != null)
                mListener.onDataCachePaneSetStarted(pane);

            // activePane moves at once to the pane being loaded. selectedPane changes only on
            // success, and on a failure other than cancellation activePane falls back to it.
            activePane = pane;
            final Deferred<VP_CacheData, VP_HttpRequestRejected, Void> dfd = new DeferredObject<VP_CacheData, VP_HttpRequestRejected, Void>();

            Thread t = new Thread(new Runnable() {
                // This initializer runs here, synchronously and after cancel() above, so it
                // captures the canceler created by that call.
                private Promise<VP_CacheData, VP_HttpRequestRejected, Void> promise = doRequestPane(pane, cancelSelectedPaneRequest.promise(), params, true, tryFromCache);

                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // On success, selectedPane and activePane both become this pane before
                            // the listener and the returned promise are told.
                            promise.done(new DoneCallback<VP_CacheData>() {
                                @Override
                                public void onDone(VP_CacheData result) {
                                    Log.d(DEBUG_TAG, "DATACACHE SET PANE");
                                    selectedPane = pane;
                                    activePane = pane;
                                    if (mListener != null)
                                        mListener.onDataCachePaneSet(pane, result);
                                    dfd.resolve(result);
                                }
                            }).fail(new FailCallback<VP_HttpRequestRejected>() {
                                @Override
                                public void onFail(VP_HttpRequestRejected result) {
                                    Log.d(DEBUG_TAG, "FAILED");
                                    // A cancelled request was superseded by a later setPane or
                                    // cancel, so activePane is left as that call set it and the
                                    // listener is not told. The returned promise is still rejected.
                                    if (result.getFailedReason() != VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED)
                                        activePane = selectedPane;
                                    if (result.getFailedReason() != VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED && mListener != null) {
                                        mListener.onDataCachePaneSetFailed(pane, result);
                                    }
                                    dfd.reject(result);
                                }
                            });
                        }
                    });
                }
            });
            t.start();

            promise = dfd.promise();
        }

        return promise;
    }

    /**
     * Repeats the selected pane's request with its stored params and no cache check, so the result
     * replaces the stored entry.
     */
    public Promise<VP_CacheData, VP_HttpRequestRejected, Void> reloadPane() {
        RequestParams params = getCacheData().getRequestParams();
        return setPane(selectedPane, params, false);
    }

    /**
     * Reads the entry of selectedPane, not activePane, so during a load it still returns the
     * previously shown data.
     */
    public VP_CacheData getCacheData() {
        return this.panes.get(getIndexForPane(selectedPane));
    }

    public VP_CacheData getCacheData(VP_DATACACHE_PANE pane) {
        return this.panes.get(getIndexForPane(pane));
    }

    /**
     * Replaces the entry directly; no listener is notified.
     */
    public void setCacheDataForPane(VP_CacheData cache, VP_DATACACHE_PANE pane) {
        panes.set(getIndexForPane(pane), cache);
    }

    /**
     * A deferred can be resolved only once, so a new one is made after each cancel; the first call
     * finds null and only creates one.
     */
    public void cancel() {
        if (this.cancelSelectedPaneRequest != null)
            this.cancelSelectedPaneRequest.resolve(true);

        this.cancelSelectedPaneRequest = new DeferredObject<Boolean, Boolean, Boolean>();
    }

    /**
     * Installs a fresh cache typed EMPTY with empty params, so a later setPane(pane) sends a
     * request with no stored params.
     */
    public void clear(VP_DATACACHE_PANE pane) {
        try {
            VP_CacheData emptyCache = new VP_CacheData(new JSONObject(), CACHE_TYPE.EMPTY, new RequestParams());
            panes.set(getIndexForPane(pane), emptyCache);

            for (OnDataCachePaneUpdated listener : mUpdatedListeners)
                listener.onDataCachePaneCleared(pane);
        }
        catch (VP_CacheDataException e) {}
    }

    public void clearAll() {
        // The old entries go first, so no cleared pane's properties can still be found by pid.
        // List.add(index, ...) inserts and shifts later entries right, so placement depends on the
        // order of values(). From the empty list, EMPTY goes to 0, IN_MEMORY is inserted before it
        // at 0, and each later pane lands at its own index. The EMPTY entry ends up last, at 10,
        // which no pane maps to.
        panes.clear();
        for (VP_DATACACHE_PANE pane : VP_DATACACHE_PANE.values()) {
            try {
                if (pane == VP_DATACACHE_PANE.VP_DC_IN_MEMORY) {
                    try {
                        // The in-memory pane starts as a PROPERTY cache with an empty properties
                        // array, giving doRequestPane a place to collect property items from every
                        // pane.
                        panes.add(getIndexForPane(pane), new VP_CacheData(new JSONObject("{\"properties\":[]}"), CACHE_TYPE.PROPERTY, new RequestParams()));
                    }
                    catch (JSONException e) {}
                }
                else
                    panes.add(getIndexForPane(pane), new VP_CacheData(new JSONObject(), CACHE_TYPE.EMPTY, new RequestParams()));
            }
            catch (VP_CacheDataException e) {
                Log.d(DEBUG_TAG, e.getMessage());
            }
        }
        // Only asks the runtime to collect the discarded caches.
        System.gc();
    }

    /**
     * Two request params match only if their string forms are exactly equal; if either carries a
     * parameter the other lacks, null is returned and the caller goes to the network.
     */
    private VP_CacheData getPaneFromCacheWithParams(VP_DATACACHE_PANE pane, RequestParams params) {
        VP_CacheData cache = null;
        cache = panes.get(getIndexForPane(pane));

        Log.d(DEBUG_TAG, "COMPARING REQUEST PARAMS:");
        Log.d(DEBUG_TAG, cache.getRequestParams().toString() + " " + params.toString());
        if (cache.getRequestParams().toString().equals(params.toString()))
            Log.d(DEBUG_TAG, "THE SAME");
        else {
            Log.d(DEBUG_TAG, "NOT THE SAME");
            cache = null;
        }

        return cache;
    }

    /**
     * Searches entries in list order, starting at index 0 with the in-memory pane that gathers
     * property items from each loaded property pane. The first match is returned, and null if no
     * pane has the pid.
     */
    public VP_Property getVPPropertyWithPid(String pid) {
        for (VP_CacheData pane : panes) {
            VP_CacheDataItem property = pane.getCacheItemWithId(pid);
            if (property != null)
                return (VP_Property) property;
        }

        return null;
    }


    /**
     * Reads the pane's entry from panes, so it must run after the new cache is stored; only
     * VP_DC_NEWTODAY gets default filters and sorters.
     */
    private void setDefaultSortersAndFiltersForPane(VP_DATACACHE_PANE pane) {
        VP_CacheData cache = panes.get(getIndexForPane(pane));
        VP_PropertyList propertyList = cache.getPropertyList();

        switch (pane) {
            case VP_DC_NEWTODAY: {
                ArrayList<VP_PropertyListFilter> propertyListFilters = new ArrayList<VP_PropertyListFilter>();
                // Three inclusive filters, one for each of the new listing, new price and sold
                // today reasons.
                propertyListFilters.add(new VP_PropertyListFilter(VP_Services.getResources().getString(R.string.newlisting), new Predicate<VP_Property>() {
                    @Override
                    public boolean apply(VP_Property property) {
                        return property.getReason() == VP_Property.VP_REASON.NEWLISTING;
                    }
                }, true, VP_PropertyListFilter.FILTER_TYPE.INCLUSIVE));

                propertyListFilters.add(new VP_PropertyListFilter(VP_Services.getResources().getString(R.string.newprice), new Predicate<VP_Property>() {
                    @Override
                    public boolean apply(VP_Property property) {
                        return property.getReason() == VP_Property.VP_REASON.NEWPRICE;
                    }
                }, true, VP_PropertyListFilter.FILTER_TYPE.INCLUSIVE));

                propertyListFilters.add(new VP_PropertyListFilter(VP_Services.getResources().getString(R.string.justsold), new Predicate<VP_Property>() {
                    @Override
                    public boolean apply(VP_Property property) {
                        return property.getReason() == VP_Property.VP_REASON.SOLDTODAY;
                    }
                }, true, VP_PropertyListFilter.FILTER_TYPE.INCLUSIVE));

                propertyList.setFilters(propertyListFilters);

                VP_PropertyListSorter newSorter = new VP_PropertyListSorter(VP_Services.getResources().getString(R.string.sorter_updated_newest), new Comparator<VP_Property>() {
                    @Override
                    public int compare(VP_Property p1, VP_Property p2) {
                        // The long difference is reduced to its sign rather than cast to int. For
                        // p1 entered at 100 and p2 at 300, res is 200, so 1 is returned and p1
                        // sorts after p2, newest first.
                        long res = (p2.getEnteredAt() - p1.getEnteredAt());
                        return res > 0 ? 1 : (res < 0 ? -1 : 0);
                    }
                });
                VP_PropertyListSorter oldSorter = new VP_PropertyListSorter(VP_Services.getResources().getString(R.string.sorter_updated_oldest), new Comparator<VP_Property>() {
                    @Override
                    public int compare(VP_Property p1, VP_Property p2) {
                        // Same sign reduction with the operands swapped, giving the oldest first.
                        long res = (p1.getEnteredAt() - p2.getEnteredAt());
                        return res > 0 ? 1 : (res < 0 ? -1 : 0);
                    }
                });
                propertyList.addSorter(newSorter);
                propertyList.addSorter(oldSorter);
                // The list starts out sorted newest first.
                propertyList.sortListUsingSorter(newSorter);
            } break;
        }
    }

    private Promise<VP_CacheData, VP_HttpRequestRejected, Void> doRequestPane(final VP_DATACACHE_PANE pane, final Promise<Boolean, Boolean, Boolean> canceler, final RequestParams params, final boolean updateCache, final boolean tryFromCache) {
        // Writes into the caller's params object, which the stored cache keeps as its request
        // params, so both sides of a later cache comparison carry this parameter.
        params.put("tz", "utc");

        // try from cache if such a request has been done already; we need RequestParam comparison to avoid cases where they differ
        if (tryFromCache) {
            VP_CacheData cached = getPaneFromCacheWithParams(pane, params);
            // A hit resolves at once with no API call and no canceler, and the pane's entry is
            // left as it is.
            if (cached != null) {
                Deferred<VP_CacheData, VP_HttpRequestRejected, Void> dfd = new DeferredObject<VP_CacheData, VP_HttpRequestRejected, Void>();
                return dfd.resolve(cached).promise();
            }
        }

        final VP_APIRequest apiRequest = VP_API.getPaneRequestWithParams(pane, params);
        // Resolving the canceler cancels this API request; each attempt, including a retry after
        // login, registers its own callback.
        canceler.done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                apiRequest.cancel();
            }
        });
        return VP_Services.getAPI().doAPIRequest(apiRequest).promise()
                .fail(new FailCallback<VP_HttpRequestRejected>() {
                    @Override
                    public void onFail(VP_HttpRequestRejected result) {
                        Log.d(DEBUG_TAG, "FAILED TO RETRIEVE " + getNameForPane(pane));
                    }
                })
                .then(new DonePipe<VP_HttpRequestResolved, VP_CacheData, VP_HttpRequestRejected, Void>() {
                    @Override
                    public Promise<VP_CacheData, VP_HttpRequestRejected, Void> pipeDone(VP_HttpRequestResolved result) {
                        final Deferred<VP_CacheData, VP_HttpRequestRejected, Void> dfd = new DeferredObject<VP_CacheData, VP_HttpRequestRejected, Void>();
                        JSONObject dataNode = null;

                        // Only the panes listed in requiresAuthentication get the user node check;
                        // the others go straight to parsing.
                        if (requiresAuthentication(pane, params)) {
                            boolean hasUserData = false;
                            Object userData = null;
                            try {
                                // isNull is true both for a missing key and for JSON null, so
                                // either case goes on to parse the data normally.
                                if (!result.getResponseObject().isNull("user")) {
                                    userData = result.getResponseObject().get("user");
                                    hasUserData = true;
                                }
                            }
                            catch (JSONException e) {
                                Log.d(DEBUG_TAG, e.getMessage());
                            }

                            // the user node in the response is set but is not an object, re-authentication is required
                            if (hasUserData == true && !(userData instanceof JSONObject)) {
                                // A null promise means no last login can be tried, and the load is
                                // rejected as UNAUTHENTICATED.
                                Promise<VP_User, VP_HttpRequestRejected, Boolean> p = VP_Services.getUser().attemptLastLogin();
                                if (p == null) {
                                    return new DeferredObject<VP_CacheData, VP_HttpRequestRejected, Void>().reject(
                                            new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.UNAUTHENTICATED, "")).promise();
                                }

                                return p.then(new DonePipe<VP_User, VP_CacheData, VP_HttpRequestRejected, Void>() {
                                    @Override
                                    public Promise<VP_CacheData, VP_HttpRequestRejected, Void> pipeDone(VP_User result) {
                                        // After a successful login the whole request is repeated
                                        // with the same arguments, cache check included.
                                        return doRequestPane(pane, canceler, params, updateCache, tryFromCache);
                                    }
                                }, new FailPipe<VP_HttpRequestRejected, VP_CacheData, VP_HttpRequestRejected, Void>() {
                                    @Override
                                    public Promise<VP_CacheData, VP_HttpRequestRejected, Void> pipeFail(VP_HttpRequestRejected result) {
                                        VP_HttpRequestRejected error = result;
                                        // NETWORK_UNAVAILABLE is passed through; any other login
                                        // failure is reported as UNAUTHENTICATED.
                                        if (error.getFailedReason() != VP_HttpRequestRejected.REQUEST_FAILED_REASON.NETWORK_UNAVAILABLE)
                                            error = new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.UNAUTHENTICATED, "");

                                        return new DeferredObject<VP_CacheData, VP_HttpRequestRejected, Void>().reject(error).promise();
                                    }
                                });
                            }
                        }

                        try {
                            // getJSONObject throws when data is missing or not an object, and that
                            // becomes INVALID_RESPONSE below.
                            dataNode = result.getResponseObject().getJSONObject("data");
                            Log.d(DEBUG_TAG, "'data' KEY FOUND");

                            try {
                                VP_CacheData cache = new VP_CacheData(dataNode, getCacheTypeForPane(pane), params);
                                // Copying into the in-memory pane happens whether or not
                                // updateCache is set, so items fetched by getPane can also be
                                // found by pid.
                                if (cache.getCacheType() == VP_CacheData.CACHE_TYPE.PROPERTY) {
                                    VP_CacheData inMemory = getCacheData(VP_DATACACHE_PANE.VP_DC_IN_MEMORY);
                                    for (VP_CacheDataItem item : cache.getCacheItemArrayList())
                                        inMemory.addItemToCacheData(item);
                                }

                                // the pane's cached data is only replaced when requested
                                if (updateCache) {
                                    // The pane's entry is replaced first, because
                                    // setDefaultSortersAndFiltersForPane reads the new cache from
                                    // panes.
                                    panes.set(getIndexForPane(pane), cache);
                                    if (cache.getCacheType() == CACHE_TYPE.PROPERTY)
                                        setDefaultSortersAndFiltersForPane(pane);
                                }

                                dfd.resolve(cache);
                            }
                            catch (VP_CacheDataException e) {
                                Log.d(DEBUG_TAG, "CAUGHT VP_CacheData EXCEPTION: " + e.getMessage());
                                // A data node that VP_CacheData rejects is reported as
                                // INVALID_RESPONSE, and the pane keeps its previous entry.
                                dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE, ""));
                            }
                        }
                        catch (JSONException e) {
                            Log.d(DEBUG_TAG, "'data' KEY NOT FOUND IN PANE RESPONSE FOR PANE " + getNameForPane(pane));
                            dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE, ""));
                        }

                        return dfd.promise();
                    }
                })
                ;
    }

    /**
     * Saved searches, new today, following and recent always need a signed-in user; other panes
     * never do, apart from search results.
     */
    private boolean requiresAuthentication(VP_DATACACHE_PANE pane, RequestParams params) {
        boolean authenticationRequired = false;
        switch (pane) {
            case VP_DC_SAVEDSEARCHES:
            case VP_DC_NEWTODAY:
            case VP_DC_FOLLOWING:
            case VP_DC_RECENT: {
                authenticationRequired = true;
            } break;

            // search results only require authentication when the request carries a searched_from parameter
            case VP_DC_SEARCHRESULTS: {
                // The check is a substring test on the params' whole string form.
                authenticationRequired = params.toString().contains("searched_from");
            } break;
        }

        return authenticationRequired;
    }
}
