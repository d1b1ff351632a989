/*
 * Represents one saved search parsed from JSON: its name, id, timestamps, raw criteria, optional
 * map bounds taken from the search_area criterion, and per-notification on/off flags. As a cache
 * item keyed by its search id, it is what delete() removes from the saved-searches pane once the
 * server confirms. Toggling a notification sends an API request, and the local flag and the
 * registered listeners are updated only after the server succeeds. The criteria can be turned back
 * into request parameters.
 */
package ca.dalrerix.mobi.Models;

import android.util.Log;

import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_API.VP_APIRequest;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestResolved;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheDataItem;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VP_Search extends VP_CacheDataItem {
	private static String DEBUG_TAG = "VP_SEARCH DEBUG";
	
	/**
	 * Each constant maps to a JSON field name through getFieldNameForNotification and to a display
	 * title through getTitleForNotification.
	 */
	public static enum SEARCH_NOTIFICATION { 
		OPENHOUSE, 
		PRICE_STATUS
	}
	
	// Member Variables
	private Map<String, String> mCriteria;
	/**
	 * Filled only from the notifications array, so a notification absent from the JSON has no
	 * entry here.
	 */
	private Map<SEARCH_NOTIFICATION, Boolean> mNotificationStates;
	/**
	 * Holds the latest change request per notification so that a newer toggle can cancel one that
	 * is still in flight.
	 */
	private Map<SEARCH_NOTIFICATION, VP_APIRequest> mNotificationChangeRequests;
	private LatLngBounds mSearchBounds;
	private String mName;
	private String mSearchId;
	/**
	 * Stored in seconds as received; getCreated and getLastRan multiply by 1000 to give
	 * milliseconds for Date.
	 */
	private long mCreated;
	private long mLastRan;
	private List<OnSearchNotificationChangedListener> mListeners;
	
	public static class VP_SearchException extends Exception {
		public VP_SearchException(String message) {
			super(message);
		}
	}
	
	private VP_Search() {
		mCriteria = new HashMap<String, String>();
		mNotificationStates = new HashMap<SEARCH_NOTIFICATION, Boolean>();
		mNotificationChangeRequests = new HashMap<SEARCH_NOTIFICATION, VP_APIRequest>();
		mListeners = new ArrayList<OnSearchNotificationChangedListener>();
	}
	
	public static String getTitleForNotification(SEARCH_NOTIFICATION n) {
		String title = "";
		
		switch (n) {
			case OPENHOUSE:
				title = VP_Services.getContext().getResources().getString(R.string.savesearch_openhouse);
				break;
			case PRICE_STATUS:
				title = VP_Services.getContext().getResources().getString(R.string.savesearch_pricestatus);
				break;
		}
		
		return title;
	}
	
	/**
	 * Rebuilds the reverse of getFieldNameForNotification on every call; a key that matches no
	 * field, such as "notify_other", returns null.
	 */
	public static SEARCH_NOTIFICATION getNotificationForKey(String key) {
		Map<String, SEARCH_NOTIFICATION> notificationMapping = new HashMap<String, SEARCH_NOTIFICATION>();
		
		for (SEARCH_NOTIFICATION s : SEARCH_NOTIFICATION.values()) {
			notificationMapping.put(getFieldNameForNotification(s), s);
		}
		
		return notificationMapping.get(key);
	}
	
	public static String getFieldNameForNotification(SEARCH_NOTIFICATION n) {
		String fieldName = "";
		
		switch (n) {
			case OPENHOUSE:
				fieldName = "notify_openhouse";
				break;
			case PRICE_STATUS:
				fieldName = "notify_pricestatus";
				break;
		}
		
		return fieldName;
	}
	
	public static VP_Search vpSearchFromJSON(JSONObject json) throws VP_SearchException {
		VP_Search vp_search = new VP_Search();
		
		try {
			vp_search.mName = json.getString("name");
			vp_search.mSearchId = json.getString("id");
			vp_search.mCreated = json.getLong("created");
			
			// A search that has never run reports its creation time as its last run.
			if (json.isNull("last_run_instant")) {
				vp_search.mLastRan = vp_search.mCreated;
			} else {
				vp_search.mLastRan = json.getLong("last_run_instant");
			}
			
			JSONObject criteria = json.getJSONObject("criteria");
			
			@SuppressWarnings("unchecked")
			Iterator<String> i = criteria.keys();
			
			while (i.hasNext()) {
				String key = i.next();
				String value = criteria.getString(key);
				
				vp_search.mCriteria.put(key, value);
				
				if (key.equals("search_area")) {
					// Fields 3 to 6 of the comma-separated value are read as one corner's lat and
					// lng, then the other's. Fewer than seven fields throws
					// ArrayIndexOutOfBoundsException, and a non-number throws
					// NumberFormatException; neither is caught here. Because the builder includes
					// both points, the bounds cover them whichever order the corners arrive in.
					String[] boundsArray = value.split(",");
					
					Double bLat = Double.parseDouble(boundsArray[3]);
					Double bLng = Double.parseDouble(boundsArray[4]);
					Double tLat = Double.parseDouble(boundsArray[5]);
					Double tLng = Double.parseDouble(boundsArray[6]);
					
					vp_search.mSearchBounds = LatLngBounds.builder()
							.include(new LatLng(bLat, bLng))
							.include(new LatLng(tLat, tLng))
							.build();
				}
			}
			
			JSONArray notifications = json.getJSONArray("notifications");
			
			for (int x=0; x<notifications.length(); x++) {
				JSONObject notification = notifications.getJSONObject(x);
				
				// A field name that matches no notification becomes a null key in the state map.
				SEARCH_NOTIFICATION sn = VP_Search.getNotificationForKey(notification.getString("field"));
				// Only a flag of exactly 1 counts as on; 0, 2 or -1 all count as off.
				boolean value = notification.getInt("flag") == 1;
				
				vp_search.mNotificationStates.put(sn, value);
			}
			
		} catch (JSONException e) {
			Log.d(DEBUG_TAG, e.getMessage());
			throw new VP_SearchException(e.getMessage());
		}
		
		return vp_search;
	}
	
	@Override public String getCacheItemId() { return getSearchId(); }
	
	public String getSearchId() { return mSearchId; }
	
	public interface OnSearchNotificationChangedListener {
		public void onSearchNotificationChanged(VP_Search search, SEARCH_NOTIFICATION notification, boolean newValue);
	}
	
	public void setNotificationState(final SEARCH_NOTIFICATION notification, final boolean state) {
		boolean previousState = this.getNotificationState(notification);
		
		// Asking for the state already held sends no request at all.
		if (state != previousState) {
			VP_APIRequest lastRequest = mNotificationChangeRequests.get(notification);
			
			// Only the newest request per notification is kept in flight; a finished earlier
			// request is left alone.
			if (lastRequest != null && !lastRequest.isFinished()) {
				lastRequest.cancel();
			}
			
			VP_APIRequest currentRequest = VP_API.getChangeNotificationRequest(this.getSearchId(), getFieldNameForNotification(notification), state);
			mNotificationChangeRequests.put(notification, currentRequest);
			
			VP_Services.getAPI().doAPIRequest(currentRequest).promise().done(new DoneCallback<VP_HttpRequestResolved>() {

				@Override
				public void onDone(VP_HttpRequestResolved result) {
					// The local flag changes only when the server succeeds; on failure the state
					// stays as it was and listeners hear nothing.
					mNotificationStates.put(notification, state);
					
					for (OnSearchNotificationChangedListener o : mListeners) {
						o.onSearchNotificationChanged(VP_Search.this, notification, state);
					}
				}
			}).fail(new FailCallback<VP_HttpRequestRejected>() {

				@Override
				public void onFail(VP_HttpRequestRejected result) {
					
				}
			});
		}
	}
	
	/**
	 * Unboxes the stored Boolean, so asking about a notification that had no entry in the JSON
	 * throws NullPointerException.
	 */
	public boolean getNotificationState(SEARCH_NOTIFICATION notification) {
		return mNotificationStates.get(notification);
	}
	
	public LatLngBounds getSearchBounds() { return mSearchBounds; }
	
	public String getName() { return mName; }
	/**
	 * For example, a stored value of 1500000000 seconds returns 1500000000000 milliseconds.
	 */
	public long getCreated() { return mCreated * 1000; } 
	public long getLastRan() { return mLastRan * 1000; }
	
	public String getFormattedCreated(String format) {
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		// The date is formatted in UTC regardless of the device zone, then inserted into the
		// created_on resource string.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return VP_Services.getResources().getString(R.string.created_on, df.format(new Date(getCreated())));
	}
	
	public String getFormattedLastRan(String format) {
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return VP_Services.getResources().getString(R.string.last_ran_on, df.format(new Date(getLastRan())));
	}
	
	/**
	 * Each criterion, including the raw search_area string, becomes one request parameter, so the
	 * saved search can be sent again as it was stored.
	 */
	public RequestParams getCriteriaAsParams() {
		RequestParams params = new RequestParams();
		
		for (Map.Entry<String, String> e : mCriteria.entrySet()) {
			params.put(e.getKey(), e.getValue());
		}
		
		return params;
	}
	
	public void addNotificationListener(OnSearchNotificationChangedListener listener) {
		// A listener already in the list is not added again, so it is called once per change.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void removeNotificationListener(OnSearchNotificationChangedListener listener) {
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}
	
	public Promise<Boolean, VP_HttpRequestRejected, Void> delete() {
		return VP_Services.getAPI().doAPIRequest(VP_API.getDeleteSavedSearchRequest(getSearchId()))
			.promise().then(new DonePipe<VP_HttpRequestResolved, Boolean, VP_HttpRequestRejected, Void>() {

				@Override
				public Promise<Boolean, VP_HttpRequestRejected, Void> pipeDone(VP_HttpRequestResolved result) {
					// The search leaves the saved-searches pane only after the server confirms the
					// delete. The returned promise then resolves true, while a rejection passes
					// through unchanged.
					VP_Services.getDataCache().removeItemFromPane(VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES, VP_Search.this);
					Deferred<Boolean, VP_HttpRequestRejected, Void> d = new DeferredObject<Boolean, VP_HttpRequestRejected, Void>();
					d.resolve(true);
					return d.promise();
				}
				
			});
	}
}
