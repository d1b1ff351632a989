// Stand-in for the Google Play services class StreetViewPanoramaCamera.
package com.google.android.gms.maps.model;

/**
 * Holds only bearing; Play services also keeps tilt and zoom.
 */
public final class StreetViewPanoramaCamera {
    public final float bearing;

    public StreetViewPanoramaCamera(float bearing) {
        this.bearing = bearing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private float bearing;

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(bearing);
        }
    }
}
