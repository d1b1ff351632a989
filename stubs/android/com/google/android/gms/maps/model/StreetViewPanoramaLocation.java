// Stand-in for the Google Play services class StreetViewPanoramaLocation.
package com.google.android.gms.maps.model;

/**
 * No links to neighbouring panoramas, unlike Play services.
 */
public final class StreetViewPanoramaLocation {
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }
}
