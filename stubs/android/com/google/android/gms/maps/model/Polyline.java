// Stand-in for the Google Play services class Polyline.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> owner;
    private final Runnable redraw;

    /** Made by the map, which keeps it in owner and redraws through redraw. */
    public Polyline(PolylineOptions options, List<Polyline> owner, Runnable redraw) {
        this.options = options;
        this.owner = owner;
        this.redraw = redraw;
    }

    /**
     * Play services has no getOptions; its Polyline has getPoints instead.
     */
    public PolylineOptions getOptions() {
        return options;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
