// Stand-in for the Google Play services class TileOverlay.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final UrlTileProvider tileProvider;
    private final Runnable changed;
    private boolean visible;

    /** Made by the map, which fetches and redraws its tiles through changed. */
    public TileOverlay(TileOverlayOptions options, Runnable changed) {
        tileProvider = options.getTileProvider();
        visible = options.isVisible();
        this.changed = changed;
    }

    /**
     * Play services has no getter for the tile provider.
     */
    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }
}
