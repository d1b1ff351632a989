// Stand-in for the Google Play services class StreetViewPanoramaFragment.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Its panorama exists from the start; its view is a plain grey surface. */
public class StreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public StreetViewPanorama getStreetViewPanorama() {
        return panorama;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Draws no imagery, unlike Play services, which shows the panorama here.
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.GRAY);
        return view;
    }
}
