// Stand-in for the Google Play services class StreetViewPanorama.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Locale;

/** The panorama is at the position it is given; its listeners hear of changes from the main looper. */
public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaLocation location;
    private StreetViewPanoramaCamera camera = StreetViewPanoramaCamera.builder().build();
    private OnStreetViewPanoramaChangeListener changeListener;
    private OnStreetViewPanoramaCameraChangeListener cameraChangeListener;

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setPosition(LatLng position) {
        final StreetViewPanoramaLocation moved = new StreetViewPanoramaLocation(position,
                String.format(Locale.US, "%.6f,%.6f", position.latitude, position.longitude));
        location = moved;
        main.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(moved);
            }
        });
    }

    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
        main.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onStreetViewPanoramaCameraChange(camera);
            }
        });
    }

    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }
}
