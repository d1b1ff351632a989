// Stands in for the Google directions (maps.googleapis.com) and street-view metadata
// (cbks0.googleapis.com) endpoints the app calls, answering from the backend stand-in's data:
// a straight-line route, and panoramas from the data file's list. Also the map geometry helpers.
package backend;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Google {

    static final double SPEED = 40 / 3.6; // metres per second
    static final String[] COMPASS = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};

    static JSONObject directions(String origin, String destination) throws Exception {
        double[] from = point(origin), to = point(destination);
        // Only a "latitude,longitude" pair is accepted as origin or destination, and anything else
        // gives INVALID_REQUEST with no routes, unlike the Directions API, which also geocodes
        // addresses and place names.
        if (from == null || to == null) return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        double[] middle = {(from[0] + to[0]) / 2, (from[1] + to[1]) / 2};
        String start = addressAt(from), end = addressAt(to);
        double bearing = Math.toDegrees(Math.atan2((to[1] - from[1]) * Math.cos(Math.toRadians(from[0])), to[0] - from[0]));
        String heading = COMPASS[(int) Math.round((bearing + 360) % 360 / 45) % 8];
        // The route is always two straight steps that meet at the midpoint, with a compass heading
        // for the first, unlike the Directions API, which follows roads and gives a step for each
        // turn.
        JSONArray steps = new JSONArray()
                .put(step(from, middle, "Head <b>" + heading + "</b>"))
                .put(step(middle, to, "Continue to <b>" + end + "</b>"));
        JSONObject leg = measured(new JSONObject(), from, to).put("start_address", start).put("end_address", end)
                .put("start_location", latLng(from)).put("end_location", latLng(to)).put("steps", steps);
        JSONObject bounds = new JSONObject()
                .put("northeast", latLng(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}))
                .put("southwest", latLng(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        JSONObject route = new JSONObject().put("summary", "Straight line").put("bounds", bounds)
                .put("overview_polyline", new JSONObject().put("points", encode(Arrays.asList(from, to)))).put("legs", new JSONArray().put(leg));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    static JSONObject step(double[] from, double[] to, String html) throws Exception {
        return measured(new JSONObject(), from, to).put("travel_mode", "DRIVING").put("html_instructions", html)
                .put("polyline", new JSONObject().put("points", encode(Arrays.asList(from, to))))
                .put("start_location", latLng(from)).put("end_location", latLng(to));
    }

    static JSONObject measured(JSONObject o, double[] from, double[] to) throws Exception {
        long metres = Math.round(metres(from[0], from[1], to[0], to[1]));
        // Duration comes from a fixed 40 km/h rather than road speeds, so 1000 m gives 90 s; its
        // text always ends in "mins" and is at least 1, so 90 s reads "1 mins".
        long seconds = Math.round(metres / SPEED);
        return o.put("distance", new JSONObject().put("value", metres).put("text", String.format(java.util.Locale.ROOT, "%.1f km", metres / 1000.0)))
                .put("duration", new JSONObject().put("value", seconds).put("text", Math.max(1, seconds / 60) + " mins"));
    }

    // The nearest building's address within 100 m, else the place around the point, else the point itself.
    static String addressAt(double[] point) throws Exception {
        JSONObject at = Backend.propertyAt(point[0], point[1]);
        double best = 100;
        for (JSONObject p : Backend.props.values()) {
            double lat = Double.parseDouble(p.getString("lat")), lng = Double.parseDouble(p.getString("lng"));
            if (at == null && lat != 0 && metres(point[0], point[1], lat, lng) < best) {
                best = metres(point[0], point[1], lat, lng);
                at = p;
            }
        }
        if (at != null) return at.getString("address");
        for (JSONObject place : Backend.objects(Backend.data.getJSONArray("places"))) {
            JSONArray sw = place.getJSONArray("sw"), ne = place.getJSONArray("ne");
            if (point[0] >= sw.getDouble(0) && point[0] <= ne.getDouble(0) && point[1] >= sw.getDouble(1) && point[1] <= ne.getDouble(1)) {
                return place.getJSONArray("names").getString(0);
            }
        }
        return String.format(java.util.Locale.ROOT, "%.5f,%.5f", point[0], point[1]);
    }

    static JSONObject streetView(String ll, double radius) throws Exception {
        double[] at = point(ll);
        if (at == null) return new JSONObject();
        JSONObject nearest = null;
        double best = radius;
        for (JSONObject pano : Backend.objects(Backend.data.getJSONArray("panoramas"))) {
            double d = metres(at[0], at[1], pano.getDouble("lat"), pano.getDouble("lng"));
            if (d <= best) {
                best = d;
                nearest = pano;
            }
        }
        if (nearest == null) return new JSONObject();
        JSONObject data = new JSONObject().put("image_width", "13312").put("image_height", "6656")
                .put("image_date", nearest.getString("date")).put("copyright", "Dalrerix");
        JSONObject location = new JSONObject().put("panoId", nearest.getString("id")).put("lat", String.valueOf(nearest.getDouble("lat")))
                .put("lng", String.valueOf(nearest.getDouble("lng"))).put("description", nearest.getString("description"));
        return new JSONObject().put("Data", data).put("Location", location);
    }

    static double[] point(String s) {
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JSONObject latLng(double[] p) throws Exception {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    static JSONObject latLng(JSONArray p) throws Exception {
        return latLng(new double[]{p.getDouble(0), p.getDouble(1)});
    }

    // Great-circle distance (haversine), in metres.
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // Encoded polyline, precision 5.
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static boolean inside(List<double[]> polygon, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double[] a = polygon.get(i), b = polygon.get(j);
            if ((a[0] > lat) != (b[0] > lat) && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) in = !in;
        }
        return in;
    }
}
