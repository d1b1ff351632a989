// Stand-in for the Google Play services class CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** A null target or a NaN zoom keeps the camera's own; bounds, when given, decide both. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a map of width x height pixels. */
    CameraPosition apply(CameraPosition camera, int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : camera.target, Float.isNaN(zoom) ? camera.zoom : zoom);
        }
        double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
        // Pixels per world width that fit the bounds inside the padded view.
        double scale = Math.min(Math.max(width - 2 * padding, 1) / (east - west), Math.max(height - 2 * padding, 1) / (south - north));
        return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), (float) (Math.log(scale / 256) / Math.log(2)));
    }
}
