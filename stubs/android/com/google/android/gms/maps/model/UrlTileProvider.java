// Stand-in for the Google Play services class UrlTileProvider.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {
    /**
     * Tile size ignored; Play services uses it.
     */
    public UrlTileProvider(int width, int height) {
    }

    /** x counts from the west, y from the north, 2^z tiles per axis; null means no tile. */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
