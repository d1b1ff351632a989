/*
 * Parses one route: its bounding box, the encoded overview polyline string and, in order, its legs
 * built as DirectionsLeg objects. All the work happens in the constructor, and any JSONException
 * is passed up to DirectionsResponse.
 */
package ca.dalrerix.mobi.Models.Directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsRoute {

    private static String DEBUG_TAG = "DIRECTIONS ROUTE DEBUG";

    private String mEncodedPolyline;
    private LatLngBounds mLatLngBounds;
    private List<DirectionsLeg> mLegs = new ArrayList<DirectionsLeg>();

    public DirectionsRoute(JSONObject routeObject) throws JSONException {
        // Bounds
        JSONObject boundsNorthEast = routeObject.getJSONObject("bounds").getJSONObject("northeast");
        LatLng boundsNorthEastLatLng = new LatLng(boundsNorthEast.getDouble("lat"), boundsNorthEast.getDouble("lng"));
        JSONObject boundsSouthWest = routeObject.getJSONObject("bounds").getJSONObject("southwest");
        LatLng boundsSouthWestLatLng = new LatLng(boundsSouthWest.getDouble("lat"), boundsSouthWest.getDouble("lng"));
        // Building from just the northeast and southwest corners gives a LatLngBounds spanning
        // exactly those two points.
        mLatLngBounds = LatLngBounds.builder().include(boundsNorthEastLatLng).include(boundsSouthWestLatLng).build();

        // Overview Polyline
        mEncodedPolyline = routeObject.getJSONObject("overview_polyline").getString("points");

        // Legs
        JSONArray legsArray = routeObject.getJSONArray("legs");
        for(int i = 0; i < legsArray.length(); i++) {
            mLegs.add(new DirectionsLeg(legsArray.getJSONObject(i)));
        }
    }

    /**
     * Throws IndexOutOfBoundsException when index is negative or not less than the number of legs.
     */
    public DirectionsLeg getLegAtIndex(int index) {
        return mLegs.get(index);
    }

    public String getEncodedPolyline() {
        return mEncodedPolyline;
    }
}
