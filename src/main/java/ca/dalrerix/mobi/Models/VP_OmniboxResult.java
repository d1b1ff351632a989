/*
 * Sorts an omnibox JSON response into one result type and keeps only the payload that type needs:
 * map bounds for a geocode hit, cache data holding properties for a property list, or the server
 * message when the status is not success. Callers should check getType first, because
 * getPropertyList and getProperty read through cacheData, which stays null for geometry and error
 * results.
 */
package ca.dalrerix.mobi.Models;

import android.util.Log;

import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheDataException;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyList;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class VP_OmniboxResult {
	private static String DEBUG_TAG = "OMNIBOX RESULT DEBUG";

	// Kind of result returned by the Omnibox system
	public enum OMNIBOX_RESULT_TYPE {
		UNKNOWN,
		ERROR,
		SINGLE_PROPERTY,
		MULTIPLE_PROPERTIES,
		GEOMETRY
	}
	
	private OMNIBOX_RESULT_TYPE type;
	private LatLngBounds geometry;
	private VP_CacheData cacheData;
	private String errorMessage;
	
	/**
	 * Starts as UNKNOWN so that every path that fails or assigns nothing still leaves a defined
	 * type.
	 */
	private VP_OmniboxResult() {
		type = OMNIBOX_RESULT_TYPE.UNKNOWN;
	}
	
	public static VP_OmniboxResult vpOmniboxResultFromJSON(JSONObject jsonObject) {

		VP_OmniboxResult omniboxResult = new VP_OmniboxResult();

		try {
			String status = jsonObject.getString("status");
			
			if (status.equals("success")) {
				String _type = jsonObject.getString("type");
				
				if (_type.equals("geocode")) {
					// GEOMETRY
					JSONObject geometry = jsonObject.getJSONObject("geometry");
					JSONObject bounds = geometry.getJSONObject("bounds");
					
					JSONObject ne = bounds.getJSONObject("northeast");
					JSONObject sw = bounds.getJSONObject("southwest");
					
					// LatLngBounds takes the southwest corner first and the northeast corner
					// second, so the JSON corners are passed in that order.
					omniboxResult.geometry = new LatLngBounds(
							new LatLng(
									sw.getDouble("lat"), 
									sw.getDouble("lng")
							), 
							new LatLng(
									ne.getDouble("lat"), 
									ne.getDouble("lng")
							)
					);
					
					omniboxResult.type = OMNIBOX_RESULT_TYPE.GEOMETRY;
				} else if (_type.equals("property_list")) {
					// PROPERTY_LIST
					try {
						RequestParams params = new RequestParams();
						params.put("tz", "utc");
						// The cache data is built from the whole response together with a tz=utc
						// request parameter.
						omniboxResult.cacheData = new VP_CacheData(jsonObject, VP_CacheData.CACHE_TYPE.PROPERTY, params);

                        Log.d(DEBUG_TAG, String.format("Properties %d", omniboxResult.getPropertyList().getProperties().size()));

						// For example, 3 properties give MULTIPLE_PROPERTIES and 1 gives
						// SINGLE_PROPERTY, while 0 falls back to UNKNOWN even though the status
						// was success.
						if (omniboxResult.getPropertyList().getProperties().size() > 1) {
							omniboxResult.type = OMNIBOX_RESULT_TYPE.MULTIPLE_PROPERTIES;
						} else if (omniboxResult.getPropertyList().getProperties().size() == 1) {
							omniboxResult.type = OMNIBOX_RESULT_TYPE.SINGLE_PROPERTY;
						} else {
							omniboxResult.type = OMNIBOX_RESULT_TYPE.UNKNOWN;
						}
					} catch (VP_CacheDataException e) {
						Log.d(DEBUG_TAG, e.getMessage());
						omniboxResult.type = OMNIBOX_RESULT_TYPE.UNKNOWN;
					}
				} else {
					omniboxResult.type = OMNIBOX_RESULT_TYPE.UNKNOWN;
				}
			} else {
				omniboxResult.type = OMNIBOX_RESULT_TYPE.ERROR;
				// If "message" is absent, the JSONException handler below overwrites ERROR with
				// UNKNOWN.
				omniboxResult.errorMessage = jsonObject.getString("message");
			}
			
		} catch (JSONException e) {
			// Any missing key or wrongly typed value anywhere in the response yields UNKNOWN
			// instead of an exception, so callers never see a parse error.
			omniboxResult.type = OMNIBOX_RESULT_TYPE.UNKNOWN;
		}
		
		return omniboxResult;
	}
	
	public OMNIBOX_RESULT_TYPE getType() {
		return type;
	}
	
	public LatLngBounds getGeometry() {
		return geometry;
	}
	
	public VP_PropertyList getPropertyList() {
		return this.cacheData.getPropertyList();
	}
	
	/**
	 * Returns the first property, which suits a SINGLE_PROPERTY result.
	 */
	public VP_Property getProperty() {
		return this.getPropertyList().getPropertyAtIndex(0);
	}

	public VP_CacheData getCacheData() {
		return cacheData;
	}
}
