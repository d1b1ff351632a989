// Stand-in for the Google Play services class MapFragment.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Its map exists from the start; its view is the plain surface the map draws on. */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /**
     * Never null here, where Play services gives null until the fragment's map is ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Surface(inflater.getContext(), map);
    }

    static class Surface extends FrameLayout {
        private final GoogleMap map;
        private float downX, downY;

        Surface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setWillNotDraw(false);
            map.attach(this);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            map.changed();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas);
        }

        /** A press and release without moving past the touch slop is a tap. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps reach the map; the Play services map also pans and zooms under gestures.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                map.tap(event.getX(), event.getY());
            }
            return true;
        }
    }
}
