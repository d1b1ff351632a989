/*
 * Shows a directions leg as a panel that slides up from the bottom of its parent. It has three
 * positions: fully below the parent, only the header strip showing, or fully open. onCreateView
 * inflates the panel invisible and registers onGlobalLayout, which on the first layout records the
 * panel height, moves the panel down by that height, makes it visible and applies the stored mode.
 * setViewMode then animates translationY between that height, that height minus the header height,
 * and zero. Tapping the header switches between the strip and the full list, and tapping a row
 * passes its step to the attached activity through OnSelectStep.
 */
package ca.dalrerix.mobi.Fragments.DirectionsList;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Models.Directions.DirectionsLeg;
import ca.dalrerix.mobi.Models.Directions.DirectionsStep;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.Directions.DirectionsHeader;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

public class DirectionsList extends Fragment implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static String DEBUG_TAG = "DIRECTIONS LIST FRAGMENT DEBUG";
    /**
     * Shared by the static formatters; it is set in onAttach and nulled in onDestroy, so those
     * formatters have no context to read resources from outside that window.
     */
    private static Context localCtx;
    private DirectionsHeader mDirectionsHeader;
    private AbsListView mDirectionsListView;
    /**
     * NONE falls through setViewMode's switch to y = mHeight, which keeps the panel fully below
     * its parent.
     */
    private VIEWMODE mViewMode = VIEWMODE.NONE;
    private OnSelectStep mListener;
    /**
     * Panel height, measured once in onGlobalLayout; 0 means not yet measured, and that check is
     * what makes the setup in onGlobalLayout run only once.
     */
    private int mHeight = 0;
    /**
     * Last seen header height, kept current by the header's layout listener and used as the HEADER
     * offset in setViewMode.
     */
    private int mHeaderHeight = 0;
    private boolean canDraggingBegin = false;
    private boolean isDragging = false;
    private float touchStartY = 0;

    public DirectionsList() {
        // Required empty public constructor
    }

    /**
     * Treats the argument as seconds and drops leftover seconds. For example,
     * 90061 gives 1 day, 25 - 24 = 1 hour and 1501 - 1500 = 1 minute. Under 60 gives "", and
     * non-empty results end with a space.
     */
    public static String getDurationFromLong(long seconds) {
        String duration = "";
        int days = (int) TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (days * 24);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);

        if (days > 0) {
            duration += String.format("%d %s ", days, localCtx.getResources().getQuantityString(R.plurals.days, days));
        }

        if (hours > 0) {
            duration += String.format("%d %s ", hours, localCtx.getResources().getQuantityString(R.plurals.hours, (int) hours));
        }

        if (minutes > 0) {
            duration += String.format("%d %s ", minutes, localCtx.getResources().getQuantityString(R.plurals.minutes, (int) minutes));
        }

        return duration;
    }

    /**
     * Formats a distance in metres with exactly one decimal and switches to kilometres only above
     * 1000, so 1500 gives 1.5 with the kilometre unit while exactly 1000 stays 1000.0 with the
     * metre unit. The number follows the default locale and is placed with the unit into the
     * directions_distance string resource.
     */
    public static String getDistanceFromLong(long distance) {
        NumberFormat distanceFormat = NumberFormat.getInstance();
        distanceFormat.setMaximumFractionDigits(1);
        distanceFormat.setMinimumFractionDigits(1);
        distanceFormat.setMinimumIntegerDigits(1);

        double distanceToUse = distance;
        String distanceUnit = localCtx.getResources().getString(R.string.directions_units_metres);

        if (distance > 1000) {
            distanceToUse = distance / 1000.0;
            distanceUnit = localCtx.getResources().getString(R.string.directions_units_kilometres);
        }

        return localCtx.getResources().getString(R.string.directions_distance, distanceFormat.format(distanceToUse), distanceUnit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_directions_list, container, false);
        rootView.setBackgroundColor(Color.parseColor("#ccffffff"));
        rootView.setOnTouchListener(this);

        mDirectionsHeader = (DirectionsHeader) rootView.findViewById(R.id.directionslist_header);
        mDirectionsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From HEADER a tap opens the full list and logs the show event; from FULL or NONE
                // it goes to the header strip and logs the hide event, before the mode changes.
                DirectionsList.VIEWMODE mode = VIEWMODE.HEADER;

                if (mViewMode == VIEWMODE.HEADER) {
                    mode = VIEWMODE.FULL;
                    VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DIRECTIONS, VP_Analytics.EVENT_ACTION.DIRECTIONS_SHOWLIST);
                } else {
                    VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DIRECTIONS, VP_Analytics.EVENT_ACTION.DIRECTIONS_HIDELIST);
                }

                setViewMode(mode);
            }
        });
        // This listener stays registered. When the header's height changes, in HEADER mode it
        // re-applies the position so the visible strip tracks the header's current height; an
        // unchanged height returns at once, as setViewMode itself relays out the header.
        mDirectionsHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mDirectionsHeader.getHeight() == mHeaderHeight) return;
                mHeaderHeight = mDirectionsHeader.getHeight();
                if (mViewMode == VIEWMODE.HEADER) {
                    DirectionsList.this.setViewMode(VIEWMODE.HEADER);
                }
            }
        });

        mDirectionsListView = (AbsListView) rootView.findViewById(R.id.directionslist_list);
        mDirectionsListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // The adapter starts with no leg, so the list stays empty until setDirectionsLeg is
        // called.
        mDirectionsListView.setAdapter(new DirectionsListArrayAdapter(getActivity(), R.layout.view_directions_listitem, null));
        mDirectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mListener comes from onAttach; the step is read through the adapter's getItem
                // for the tapped row.
                mListener.onSelectStep((DirectionsStep) mDirectionsListView.getAdapter().getItem(position));
            }
        });

        // Kept invisible until onGlobalLayout has measured the panel and moved it down, so it
        // never appears at its laid-out position first.
        rootView.setVisibility(View.INVISIBLE);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        return rootView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        View rootView = getView();
        // Runs only while mHeight is 0. Shifting the panel by its own height puts it just below
        // its parent before it becomes visible, and setViewMode then animates to the stored mode,
        // which is still NONE if every earlier setViewMode call came before the view existed.
        if (rootView != null && mHeight == 0) {
            mHeight = rootView.getHeight();
            rootView.setTranslationY(mHeight);
            rootView.setVisibility(View.VISIBLE);
            setViewMode(mViewMode);

            // Remove the listener when we're done using it.
            try {
                // removeOnGlobalLayoutListener does not exist on older platform levels; the
                // NoSuchMethodError falls back to the deprecated name.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } catch (java.lang.NoSuchMethodError ex) {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast checks the OnSelectStep contract at attach time instead of at the first row
            // tap.
            mListener = (OnSelectStep) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement OnSelectStep Interface", activity.toString()));
        }
        // The activity also serves as the static context for the formatters.
        localCtx = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localCtx = null;
    }

    /**
     * Needs onCreateView to have run, since the header and adapter are created there; the adapter
     * refreshes only when a different leg object is passed.
     */
    public void setDirectionsLeg(DirectionsLeg directionsLeg) {
        mDirectionsHeader.setDirectionsLeg(directionsLeg);
        ((DirectionsListArrayAdapter)mDirectionsListView.getAdapter()).setDirectionsLeg(directionsLeg);
    }

    /**
     * Stores the mode and animates translationY over 250 ms to one of three targets: mHeight hides
     * the panel (NONE), mHeight minus the header height leaves only the header strip showing
     * (HEADER), and 0 opens it fully (FULL). For example, a 1000 px panel with a 120 px header
     * rests at 880 in HEADER. With no view the call does nothing, and the mode is not stored
     * either.
     */
    public void setViewMode(VIEWMODE mode) {
        View rootView = getView();
        if (rootView != null) {
            mViewMode = mode;

            int y = mHeight;

            switch (mode) {
                case HEADER:
                    y = mHeight - mHeaderHeight;
                    mDirectionsHeader.setState(DirectionsHeader.STATE.MAP);
                    break;
                case FULL:
                    // The list jumps back to its first step each time it opens fully.
                    mDirectionsListView.setSelection(0);
                    y = 0;
                    mDirectionsHeader.setState(DirectionsHeader.STATE.LIST);
                    break;
            }
            rootView.animate().translationY(y).setDuration(250).start();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consume all touches so they don't reach views underneath.
        return true;
    }

    public enum VIEWMODE {
        HEADER, FULL, NONE
    }

    public interface OnSelectStep {
        public void onSelectStep(DirectionsStep step);
    }
}
