/*
 * Parses one leg of a directions route from its JSON object into distance, duration, start and end
 * addresses and coordinates, and an ordered list of DirectionsStep objects built from the "steps"
 * array. All parsing happens in the constructor. A missing key or a wrong type throws
 * JSONException out of it, which aborts the DirectionsRoute being built around it.
 */
package ca.dalrerix.mobi.Models.Directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsLeg {

    private static String DEBUG_TAG = "DIRECTIONS LEG DEBUG";

    /**
     * Filled in the same order as the JSON array, so index i matches the i-th step of the leg.
     */
    private List<DirectionsStep> mSteps = new ArrayList<DirectionsStep>();
    private String mStartAddress;
    private String mEndAddress;
    private LatLng mStartLocation;
    private LatLng mEndLocation;
    private long mDistanceInMetres = 0;
    private long mDurationInSeconds = 0;

    public DirectionsLeg(JSONObject leg) throws JSONException {
        // Distance and Duration
        mDistanceInMetres = leg.getJSONObject("distance").getLong("value");
        mDurationInSeconds = leg.getJSONObject("duration").getLong("value");

        // Start and end locations
        mStartAddress = leg.getString("start_address");
        JSONObject startLocationObject = leg.getJSONObject("start_location");
        mStartLocation = new LatLng(startLocationObject.getDouble("lat"), startLocationObject.getDouble("lng"));
        mEndAddress = leg.getString("end_address");
        JSONObject endLocationObject = leg.getJSONObject("end_location");
        mEndLocation = new LatLng(endLocationObject.getDouble("lat"), endLocationObject.getDouble("lng"));

        // Steps
        JSONArray stepArray = leg.getJSONArray("steps");
        for(int i = 0; i < stepArray.length(); i++) {
            mSteps.add(new DirectionsStep(stepArray.getJSONObject(i)));
        }
    }

    public int getNumSteps() {
        return mSteps.size();
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it show up in this leg.
     */
    public List<DirectionsStep> getSteps() {
        return mSteps;
    }
    public long getDistanceInMetres() {
        return mDistanceInMetres;
    }

    public long getDurationInSeconds() {
        return mDurationInSeconds;
    }

    public String getStartAddress() {
        return mStartAddress;
    }

    public String getEndAddress() {
        return mEndAddress;
    }
}
