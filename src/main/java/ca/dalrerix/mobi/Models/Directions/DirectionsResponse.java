/*
 * Holds the parsed top-level reply of the directions service: a status read from "status" and,
 * only when that status is OK, the routes built as DirectionsRoute objects. Any other status
 * leaves the route list empty, so getRoute returns null. The two nested enums turn the service's
 * strings into constants.
 */
package ca.dalrerix.mobi.Models.Directions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsResponse {

    public static String DEBUG_TAG = "DIRECTIONS RESPONSE DEBUG";

    private List<DirectionsRoute> mRoutes = new ArrayList<DirectionsRoute>();

    private DIRECTIONS_STATUS mStatus;

    public DirectionsResponse(JSONObject response) throws JSONException {
        mStatus = DIRECTIONS_STATUS.statusForString(response.getString("status"));

        if(mStatus == DIRECTIONS_STATUS.OK) {
            JSONArray routeArray = response.getJSONArray("routes");
            for (int i = 0; i < routeArray.length(); i++) {
                DirectionsRoute route = new DirectionsRoute(routeArray.getJSONObject(i));
                mRoutes.add(route);
            }
        }
    }

    public DIRECTIONS_STATUS getStatus() {
        return mStatus;
    }

    public enum DIRECTIONS_TRAVEL_MODE {
        DRIVING,
        WALKING,
        BICYCLING,
        TRANSIT,
        UNKNOWN;

        public static DIRECTIONS_TRAVEL_MODE travelModeForString(String s) {
            for (DIRECTIONS_TRAVEL_MODE travelMode : DIRECTIONS_TRAVEL_MODE.values()) {
                // Matches against the lowercased constant name, so "walking" gives WALKING, while
                // "WALKING" or null gives UNKNOWN.
                if (travelMode.name().toLowerCase().equals(s)) {
                    return travelMode;
                }
            }
            return DIRECTIONS_TRAVEL_MODE.UNKNOWN;
        }
    }

    public enum DIRECTIONS_STATUS {
        OK,
        NOT_FOUND,
        ZERO_RESULTS,
        MAX_WAYPOINTS_EXCEEDED,
        INVALID_REQUEST,
        OVER_QUERY_LIMIT,
        REQUEST_DENIED,
        UNKNOWN_ERROR;

        public static DIRECTIONS_STATUS statusForString(String s) {
            for (DIRECTIONS_STATUS status : DIRECTIONS_STATUS.values()) {
                // Uses an exact, case-sensitive match; any string not listed, including null,
                // falls back to UNKNOWN_ERROR.
                if (status.name().equals(s)) {
                    return status;
                }
            }
            return DIRECTIONS_STATUS.UNKNOWN_ERROR;

        }
    }

    /**
     * Only the first route is exposed. Null means the status was not OK or the routes array was
     * empty.
     */
    public DirectionsRoute getRoute() {
        if(mRoutes.size() > 0) {
            return mRoutes.get(0);
        }
        return null;
    }
}
