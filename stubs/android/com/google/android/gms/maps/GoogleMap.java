// Stand-in for the Google Play services class GoogleMap.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain renderer: tiles, then polylines as lines, then markers as their icons (or dots), on the
 * surface of its MapFragment. Taps on the surface become marker or map clicks.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final ExecutorService FETCHER = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "map tiles");
        thread.setDaemon(true);
        return thread;
    });

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<TileOverlay> overlays = new ArrayList<TileOverlay>();
    /** Fetched tiles by overlay and z/x/y; null while fetching or when there is none. */
    private final Map<String, Bitmap> tiles = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 256;
        }
    });
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private View view;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;

    void attach(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, this::redraw);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, this::changed);
        overlays.add(overlay);
        changed();
        return overlay;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves at once; the camera-change listener hears of it from the main looper, as from a real map. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.apply(camera, width(), height());
        // Only target and zoom are kept. The library's camera also carries bearing and tilt.
        camera = new CameraPosition(moved.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom)));
        changed();
        main.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(camera);
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        // There is no animation: the camera jumps at once, whereas the library moves it over time.
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    /** Before the surface is laid out, the display's size stands for it. */
    private int width() {
        // The library instead throws IllegalStateException for a bounds update before the map has
        // a size. Here a bounds camera update works before layout.
        return view != null && view.getWidth() > 0 && view.getHeight() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view != null && view.getWidth() > 0 && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** The camera, the size or the overlays changed: ask for the tiles now in view, then redraw. */
    void changed() {
        drawTiles(null);
        redraw();
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    void draw(Canvas canvas) {
        // No base map is drawn, unlike the library: each map type gets a flat background colour,
        // and only added tile overlays, polylines and markers appear on it.
        canvas.drawColor(mapType == MAP_TYPE_HYBRID ? Color.rgb(58, 74, 58) : mapType == MAP_TYPE_TERRAIN ? Color.rgb(220, 227, 200) : Color.rgb(237, 233, 224));
        drawTiles(canvas);
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline polyline : polylines) {
            Path path = new Path();
            for (LatLng point : polyline.getOptions().getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(polyline.getOptions().getColor());
            paint.setStrokeWidth(polyline.getOptions().getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Marker marker : markers) {
            Rect rect = markerRect(projection, marker);
            Drawable icon = icon(marker);
            if (icon != null) {
                icon.setBounds(rect);
                icon.draw(canvas);
            } else {
                // A marker without an icon is drawn as a red dot 16 dp across, where the library
                // draws its default pin.
                canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), rect.width() / 2f, paint);
            }
        }
    }

    /** A tap on a marker's icon clicks the marker (and centres on it unless the listener says it handled it); elsewhere it clicks the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        int slop = (int) (8 * Resources.getSystem().getDisplayMetrics().density);
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Rect rect = markerRect(projection, marker);
            rect.inset(-slop, -slop);
            if (rect.contains((int) x, (int) y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    // This only centres the camera. The library's default for an unhandled marker
                    // click also opens the marker's info window.
                    animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN, null, 0));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private Drawable icon(Marker marker) {
        if (marker.getOptions().getIcon() == null || view == null) {
            return null;
        }
        return view.getContext().getDrawable(marker.getOptions().getIcon().resourceId);
    }

    private Rect markerRect(Projection projection, Marker marker) {
        Point point = projection.toScreenLocation(marker.getPosition());
        Drawable icon = icon(marker);
        int dot = (int) (16 * Resources.getSystem().getDisplayMetrics().density);
        int width = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : dot;
        int height = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : dot;
        int left = point.x - Math.round(marker.getOptions().getAnchorU() * width);
        int top = point.y - Math.round(marker.getOptions().getAnchorV() * height);
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Walks the tiles in view at the camera's whole zoom (2^z per axis, x from the west, y from
     * the north) of each visible overlay, drawing those fetched when given a canvas and fetching
     * those not yet asked for.
     */
    private void drawTiles(Canvas canvas) {
        int width = width(), height = height();
        int z = (int) Math.floor(camera.zoom), n = 1 << z;
        double size = 256 * Math.pow(2, camera.zoom - z);
        double left = Projection.x(camera.target.longitude) * n * size - width / 2.0;
        double top = Projection.y(camera.target.latitude) * n * size - height / 2.0;
        for (int i = 0; i < overlays.size(); i++) {
            if (!overlays.get(i).isVisible()) {
                continue;
            }
            for (int y = Math.max(0, (int) Math.floor(top / size)); y <= Math.min(n - 1, (int) Math.floor((top + height) / size)); y++) {
                for (int x = (int) Math.floor(left / size); x <= (int) Math.floor((left + width) / size); x++) {
                    Bitmap tile = tile(i, Math.floorMod(x, n), y, z);
                    if (canvas != null && tile != null) {
                        canvas.drawBitmap(tile, null, new RectF((float) (x * size - left), (float) (y * size - top), (float) ((x + 1) * size - left), (float) ((y + 1) * size - top)), null);
                    }
                }
            }
        }
    }

    private Bitmap tile(int overlay, int x, int y, int z) {
        String key = overlay + ":" + z + "/" + x + "/" + y;
        synchronized (tiles) {
            if (tiles.containsKey(key)) {
                return tiles.get(key);
            }
            tiles.put(key, null);
        }
        URL url = overlays.get(overlay).getTileProvider().getTileUrl(x, y, z);
        if (url != null) {
            FETCHER.execute(() -> {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.w("GoogleMap", "tile " + url + ": " + e);
                }
                tiles.put(key, bitmap);
                main.post(this::redraw);
            });
        }
        return null;
    }
}
