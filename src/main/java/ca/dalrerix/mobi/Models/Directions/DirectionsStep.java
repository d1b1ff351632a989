/*
 * Parses one step of a leg: its travel mode, distance in metres, duration in seconds, the encoded
 * polyline for that step, the HTML-formatted instruction text, and its start and end coordinates.
 * Every key is required. A missing one throws JSONException from the constructor and fails the
 * enclosing leg.
 */
package ca.dalrerix.mobi.Models.Directions;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsStep {

    private static String DEBUG_TAG = "DIRECTIONS STEP DEBUG";

    private String mHtmlInstructions;
    private String mEncodedPolyline;
    private DirectionsResponse.DIRECTIONS_TRAVEL_MODE mMode;
    private long mDistanceInMetres = 0;
    private long mDurationInSeconds = 0;

    private LatLng mStartLocation;
    private LatLng mEndLocation;

    public DirectionsStep(JSONObject step) throws JSONException {
        // An unrecognised mode string does not fail parsing; it becomes
        // DIRECTIONS_TRAVEL_MODE.UNKNOWN.
        mMode = DirectionsResponse.DIRECTIONS_TRAVEL_MODE.travelModeForString(step.getString("travel_mode"));
        mDistanceInMetres = step.getJSONObject("distance").getLong("value");
        mDurationInSeconds = step.getJSONObject("duration").getLong("value");
        mEncodedPolyline = step.getJSONObject("polyline").getString("points");
        mHtmlInstructions = step.getString("html_instructions");

        // Start and end locations
        JSONObject startLocationObject = step.getJSONObject("start_location");
        mStartLocation = new LatLng(startLocationObject.getDouble("lat"), startLocationObject.getDouble("lng"));
        JSONObject endLocationObject = step.getJSONObject("end_location");
        mEndLocation = new LatLng(endLocationObject.getDouble("lat"), endLocationObject.getDouble("lng"));
    }

    public long getDistanceInMetres() {
        return mDistanceInMetres;
    }

    /**
     * Returned as stored, with its HTML markup included.
     */
    public String getHtmlInstructions() {
        return mHtmlInstructions;
    }

    public String getEncodedPolyline() {
        return mEncodedPolyline;
    }
}
