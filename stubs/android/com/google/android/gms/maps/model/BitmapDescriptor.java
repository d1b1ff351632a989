// Stand-in for the Google Play services class BitmapDescriptor.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** The drawable the map draws for a marker with this icon. */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
