// Stand-in for the Google Play services class TileOverlayOptions.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private boolean visible = true;
    private UrlTileProvider tileProvider;

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Accepts only UrlTileProvider, where Play services takes any TileProvider.
     */
    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }
}
