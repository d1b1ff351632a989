// Stand-in for the Google Play services class Projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator: at zoom z the world is 256 * 2^z pixels wide and high, the camera's target at the
 * centre of the view.
 */
public final class Projection {
    private final double scale, centreX, centreY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        scale = 256 * Math.pow(2, camera.zoom);
        centreX = x(camera.target.longitude) * scale;
        centreY = y(camera.target.latitude) * scale;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng point) {
        double dx = x(point.longitude) * scale - centreX;
        // The copy of the world nearest the centre
        dx -= Math.rint(dx / scale) * scale;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + y(point.latitude) * scale - centreY));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((centreX + point.x - width / 2.0) / scale, (centreY + point.y - height / 2.0) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        // Corners taken as for a north-up, untilted camera; the Play services projection also
        // allows for bearing and tilt.
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }

    /** World x of a longitude, 0 at -180 to 1 at 180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** World y of a latitude, 0 at the north edge (85.05) to 1 at the south edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
