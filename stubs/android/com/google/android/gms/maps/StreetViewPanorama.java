// Stand-in for the Google Play services class StreetViewPanorama.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** The panorama is the one nearest the position it is given; its listeners hear of changes from the main looper. */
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

    /** Moves to the panorama nearest the position within 50 m, found through the street-view metadata service; none gives a null location. */
    public void setPosition(LatLng position) {
        new Thread(() -> {
            StreetViewPanoramaLocation found = null;
            try (InputStream in = new URL(String.format(Locale.US, "https://cbks0.googleapis.com/cbk?output=json&ll=%f,%f&radius=50",
                    position.latitude, position.longitude)).openStream()) {
                JSONObject at = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("Location");
                if (at != null) {
                    found = new StreetViewPanoramaLocation(new LatLng(at.getDouble("lat"), at.getDouble("lng")), at.getString("panoId"));
                }
            } catch (Exception e) {
                // no panorama there
            }
            final StreetViewPanoramaLocation moved = found;
            main.post(() -> {
                location = moved;
                if (changeListener != null) {
                    changeListener.onStreetViewPanoramaChange(moved);
                }
            });
        }).start();
    }

    /**
     * The duration is ignored and the camera changes at once, where Play services animates to it
     * over that time.
     */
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
