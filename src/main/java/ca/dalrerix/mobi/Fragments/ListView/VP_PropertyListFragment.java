/*
 * Hosts the property list in a panel that slides vertically, switches between list, empty and
 * loading states, offers filter and sort dialogs, and loads images only for visible rows. onAttach
 * builds the adapter with no list and requires the activity to implement
 * OnPropertyListInteractionListener; onCreateView then wires the views, and setPropertyList later
 * hands data to the adapter. show and hide animate translationY between 0 and the measured height.
 * mIsShowing and mIsHiding mark a running animation, while mIsVisible records the last finished
 * one, and the host is told when each transition starts and ends. Images load through
 * updateImagesInView: when scrolling stops, when an animation ends, after a new list is laid out,
 * and after filter or sort changes.
 */
package ca.dalrerix.mobi.Fragments.ListView;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.Animation.Easing;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Models.VP_ListViewAd;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyList;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyListFilter;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyListSorter;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.AdView;
import ca.dalrerix.mobi.Views.PropertyView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activities that contain this fragment must implement the
 * {@link OnPropertyListInteractionListener} interface
 * to handle interaction events.
 *
 */
public class VP_PropertyListFragment extends Fragment implements
        View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private static String DEBUG_TAG = "PROPERTY LIST FRAGMENT DEBUG";

    /**
     * Duration in milliseconds for both the show and hide slides.
     */
    private static int ANIMATION_DURATION = 500;
    private static TimeInterpolator ANIMATION_EASING = Easing.Quint.easeInOut;

    /**
     * Measured panel height, used as the offscreen translation for hide; 0 means not yet measured,
     * which lets onGlobalLayout run its setup only once.
     */
    private int mHeight = 0;
    /**
     * True only while a hide animation runs; set when it starts and cleared when it ends or is
     * cancelled.
     */
    private boolean mIsHiding = false;
    private boolean mIsShowing = false;
    /**
     * Changes only when an animation ends, so it still reports the old state while a slide is in
     * progress.
     */
    private boolean mIsVisible = false;

    private AbsListView mListView;

    private OnPropertyListInteractionListener mListener;
    private VP_PropertyListArrayAdapter mAdapter;
    private TextView mEmptyList;
    private ProgressBar mLoadingIndicator;
    private RelativeLayout mSorterView;
    private ImageButton mFilterButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(DEBUG_TAG, "SETTING LIST ADAPTER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created before onCreateView runs, in onAttach, the adapter is attached to the list view
        // below; getListAdapter later reads it back from the list view.
        final View v = inflater.inflate(R.layout.fragment_propertylist, container, false);

        // Returning true consumes every touch on the panel background, so touches do not fall
        // through to views behind it.
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        if (v != null) {


            mListView = (AbsListView) v.findViewById(android.R.id.list);
            mListView.setOnItemClickListener(this);
            mEmptyList = (TextView) v.findViewById(R.id.list_nothing);
            mLoadingIndicator = (ProgressBar) v.findViewById(R.id.list_loading);
            mListView.setAdapter(mAdapter);


            mFilterButton = (ImageButton) v.findViewById(R.id.property_list_filter_button);
            mFilterButton.setOnClickListener(this);

            mSorterView = (RelativeLayout) v.findViewById(R.id.property_list_sorter_view_wrap);

            mSorterView.setOnClickListener(this);

            // When the host returns true, the panel stays invisible until its first layout, when
            // onGlobalLayout can measure its height and place it offscreen.
            if (mListener.shouldShowPropertyListImmediately(this)) {
                v.setVisibility(View.INVISIBLE);
                v.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }


        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts without a list, so the panel opens in the empty state until
        // setPropertyList supplies data.
        showEmpty(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mAdapter = new VP_PropertyListArrayAdapter(activity, R.layout.view_property, null);

        try {
            // mListener is used unguarded in onCreateView, show, hide and the animation start
            // callbacks, so an activity without the interface fails here instead.
            mListener = (OnPropertyListInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPropertyListInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so late callbacks, such as an animation ending after detach, can tell there is
        // no host left.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mListener != null) {
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.LIST, VP_Analytics.EVENT_ACTION.TAPPED_PROPERTY);
            // The position is the raw list position, and the adapter's getItem converts it to a
            // property index.
            mListener.onSelectPropertyFromList((VP_Property) mListView.getAdapter().getItem(position));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mListView.setOnScrollListener(this);
    }

    @Override
    public void onGlobalLayout() {
        View v = getView();

        // Runs once: setting mHeight stops later layouts from moving the view again. Translating
        // by its own height puts the panel just below its visible area before it is made visible.
        if (v != null && mHeight == 0) {
            mHeight = v.getHeight();

            v.setTranslationY(mHeight);
            v.setVisibility(View.VISIBLE);

            // Older platforms only have the deprecated removal method
            try {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } catch (NoSuchMethodError e) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

    /**
     * Shows the property list
     */
    public void show() {

        // isShowing() only turns true after a show animation ends. mIsShowing keeps a show that is
        // already in progress from restarting; a hide in progress is turned back.
        if ((!isShowing() || mIsHiding) && !mIsShowing) {

            animateTranslation(0);
            mListener.onShowListStarted();
        }
    }

    /**
     * Hides the property list
     */
    public void hide() {

        // mIsHiding keeps a hide that is already in progress from restarting; a show in progress
        // is turned back.
        if ((isShowing() || mIsShowing) && !mIsHiding) {
            // Slides the panel down by its full measured height, out of view.
            animateTranslation(mHeight);

            mListener.onHideListStarted();
        }
    }

    /**
     * Updates the animation of the translation in the view
     *
     * @param translation - translation to pass to the view
     */
    private void animateTranslation(final int translation) {
        final View v = getView();


        if (v != null) {

            // Stops any slide still running, so a new show or hide takes over from the current
            // position instead of waiting for the old one to finish.
            v.animate().cancel();

            v.animate()
                    .translationY(translation)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(ANIMATION_EASING).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Exactly one flag is set, from the target: 0 means a show, anything else a
                    // hide.
                    mIsShowing = translation == 0;
                    mIsHiding = translation != 0;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The visible state is fixed from the target only on completion, and images
                    // are loaded then, because rows may have been hidden offscreen until now.
                    mIsVisible = translation == 0;
                    updateImagesInView();
                    mIsShowing = false;
                    mIsHiding = false;

                    // Detached while the animation ran: there is no host left to tell.
                    if (mListener == null) {
                        return;
                    }

                    // Reads mIsVisible, just set above, to choose which end callback the host
                    // receives.
                    if (isShowing()) {
                        mListener.onShowList();
                    } else {
                        mListener.onHideList();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // Clearing both flags lets the next show or hide start without being blocked
                    // by a slide that never finished.
                    mIsShowing = false;
                    mIsHiding = false;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // Do nothing.....
                }
            }).start();
        }
    }

    public boolean isShowing() {
        return mIsVisible;
    }

    /**
     * Used once per new list: added in setPropertyList before the adapter changes, it fires on the
     * next list layout, loads images if there are rows, and then removes itself.
     */
    private AbsListView.OnLayoutChangeListener mLayoutChangeListener = new AbsListView.OnLayoutChangeListener() {


        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            if (mListView.getAdapter().getCount() != 0) {
                Log.d(DEBUG_TAG, "UPDATING IMAGES");
                updateImagesInView();
            }

            mListView.removeOnLayoutChangeListener(this);
        }
    };

    /**
     * Iterates through the visible views and loads the images
     */
    public void updateImagesInView() {

        Log.d(DEBUG_TAG, "UPDATING IMAGES");

        // Child views are indexed from the first visible row, so child i is adapter position first
        // + i. Example: first 7 and last 10 give i from 0 to 3 and positions 7 to 10, where
        // position 9 is an ad cell.
        for (int i = 0; i <= mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition(); i++) {
            View view = mListView.getChildAt(i);
            int adapterPosition = mListView.getFirstVisiblePosition() + i;

            if (view instanceof AdView) {

                AdView adView = (AdView) view;
                VP_ListViewAd ad = ((VP_PropertyListArrayAdapter) mListView.getAdapter()).getAdAtPosition(adapterPosition);

                // Only ad cells with no cached ad start a load; cached ads were already bound in
                // getView.
                if (ad == null) {
                    adView.load();
                }


            } else if (view instanceof PropertyView) {
                PropertyView propertyView = (PropertyView) view;


                //Protect against a list that no longer has this item


                VP_PropertyList propertyList = getListAdapter().getPropertyList();


                // A row whose property is no longer in the current list ends the whole pass, so
                // later visible rows are skipped too.
                if (propertyList != null && getListAdapter().getPropertyList().containsProperty(propertyView.getProperty())) {
                    propertyView.updatePhoto();
                } else {
                    //We've lost the data. Stop trying to load.
                    return;
                }

            }
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                // Paired with the adapter's deferred thumbnails, photos load only after scrolling
                // comes to rest, not during a drag or fling.
                updateImagesInView();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
        }
    }

    /**
     * Returns the adapter for the list
     *
     * @return VP_PropertyListArrayAdapter
     */
    public VP_PropertyListArrayAdapter getListAdapter() {
        // This is the adapter created in onAttach, read back through the list view; the cast
        // relies on onCreateView having set it.
        return (VP_PropertyListArrayAdapter) mListView.getAdapter();
    }

    /**
     * Tells the list adapter to scroll to the top (index 0)
     */
    public void scrollToTop() {
        mListView.setSelection(0);
    }

    /**
     * Handles the showing of the empty text view and loading indicator
     *
     * @param show - show or hide indicator
     */
    private void showEmpty(boolean show) {
        View v = getView();

        if (show) {
            // The empty state hides the filter and sorter controls too, since there is nothing to
            // filter or sort.
            mListView.setVisibility(View.GONE);
            mLoadingIndicator.setVisibility(View.GONE);
            mEmptyList.setVisibility(View.VISIBLE);
            mSorterView.setVisibility(View.GONE);
            mFilterButton.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mLoadingIndicator.setVisibility(View.GONE);
            mEmptyList.setVisibility(View.GONE);

            // In the list state, whether the filter button and sorter show depends on the current
            // list.
            updateFilterAndSorter();
        }
    }

    public void showLoading(boolean loading) {

        if (loading) {
            // INVISIBLE rather than GONE keeps the space the controls occupy, so the header does
            // not shift while loading.
            mSorterView.setVisibility(View.INVISIBLE);
            mFilterButton.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.GONE);
            mLoadingIndicator.setVisibility(View.VISIBLE);
            mEmptyList.setVisibility(View.GONE);
        } else {
            // No list yet, or none since clear(), counts as empty.
            showEmpty(getListAdapter().getPropertyList() == null || getListAdapter().getPropertyList().getProperties().size() == 0);
            mLoadingIndicator.setVisibility(View.GONE);
        }
    }

    public void clear() {
        setPropertyList(null);
        showEmpty(true);
    }

    /**
     * Set a property list to the list adapter
     *
     * @param propertyList - List of properties
     */
    public void setPropertyList(VP_PropertyList propertyList) {

        Log.d(DEBUG_TAG, "SETTING PROPERTY LIST");

        // Read before the adapter changes, so it holds the row count of the previous list; a
        // scroll to the top is only needed if that list had rows.
        int lastIndex = getListAdapter().getCount();

        // Shown first, then updateFilterAndSorter below hides it again if the new list has no
        // sorters.
        getView().findViewById(R.id.property_list_sorter_view_wrap).setVisibility(View.VISIBLE);


        if ((isShowing() || mIsShowing) && propertyList != null) {

            // Registered only while the panel is shown or sliding in, before the adapter swap, so
            // the layout caused by the new data loads that list's images.
            mListView.addOnLayoutChangeListener(mLayoutChangeListener);

        }

        // Needs the view from onCreateView; getView() above would be null before then.
        getListAdapter().setPropertyList(propertyList);


        updateFilterAndSorter();

        if (propertyList != null && propertyList.getProperties().size() != 0) {
            showEmpty(false);

            if (lastIndex != 0) {
                scrollToTop();
            }
        } else {
            showEmpty(true);
        }
    }

    /**
     * Shows the menu for filtering the response
     */
    private void showFilterMenu() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());



        // Reached from the filter button, which updateFilterAndSorter shows only when the list
        // exists and has filters.
        final VP_PropertyList propertyList = getListAdapter().getPropertyList();
        final ArrayList<VP_PropertyListFilter> filters = propertyList.getFilters();
        final CharSequence[] aFilters = new CharSequence[filters.size()];
        final boolean[] aFilterStates = new boolean[filters.size()];


        int i = 0;

        for(VP_PropertyListFilter filter : filters){
            // Each label pairs the filter name with the total count that
            // getTotalCountAfterApplyingFilter gives for that filter.
            String filterName = String.format("%s (%d)", filter.getFilterName(), propertyList.getTotalCountAfterApplyingFilter(filter));
            // Filling a one-element range just sets index i; labels and states stay parallel to
            // the filters list.
            Arrays.fill(aFilters, i, i + 1, filterName);
            Arrays.fill(aFilterStates, i, i + 1, filter.isActive());
            i++;
        }


        alert.setMultiChoiceItems(aFilters, aFilterStates, new DialogInterface.OnMultiChoiceClickListener() {



            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.LIST, VP_Analytics.EVENT_ACTION.FILTERED, propertyList.getFilterAtIndex(which).getFilterName());


                // The dialog stays open across taps, so each toggle takes effect immediately, and
                // the filter button icon is refreshed after it.
                propertyList.getFilterAtIndex(which).setState(isChecked);




                updateFilterAndSorter();
            }
        });

        alert.setIcon(getResources().getDrawable(R.drawable.ic_filter));
        alert.setTitle(getString(R.string.filter_properties));
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Closing the dialog by cancel or by Done reloads images for the rows that are now
                // visible.
                updateImagesInView();
            }
        });
        alert.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateImagesInView();
            }
        });
        alert.create().show();
    }


    /**
     * Shows the property list sorter menu
     */
    private void showSorterMenu() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        final VP_PropertyList propertyList = getListAdapter().getPropertyList();



        final ArrayList<VP_PropertyListSorter> sorters = propertyList.getSorters();
        final CharSequence[] sorterNames = new CharSequence[sorters.size()];


        int i = 0;

        for(VP_PropertyListSorter sorter : sorters){
            String sorterName = sorter.getSorterName();
            Arrays.fill(sorterNames, i, i + 1, sorterName);
            i++;
        }

        // If the active sorter is not in the list, indexOf gives -1 and the dialog opens with no
        // item checked.
        final int sorterPos = sorters.indexOf(propertyList.getActiveSorter());

        alert.setSingleChoiceItems(sorterNames, sorterPos, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.LIST, VP_Analytics.EVENT_ACTION.SORTED, propertyList.getSorters().get(which).getSorterName());


                // Sorting happens on each tap while the dialog stays open, and the sorter label is
                // updated to match.
                propertyList.sortListUsingSorterAtIndex(which);
                updateFilterAndSorter();
            }
        });
        alert.setIcon(getResources().getDrawable(R.drawable.ic_sort));
        alert.setTitle(getString(R.string.sort_properties));
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                updateImagesInView();
            }
        });
        alert.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateImagesInView();
            }
        });
        alert.create().show();
    }

    /**
     * Attempts to update the list view so that the user realizes he/she
     * has filtered/sorted the list of properties
     */
    private void updateFilterAndSorter() {
        VP_PropertyList propertyList = getListAdapter().getPropertyList();

        if (propertyList != null && propertyList.hasFilters()) {
            mFilterButton.setVisibility(View.VISIBLE);

            if (propertyList.hasActiveFilters()) {
                // The selected icon signals that at least one filter is narrowing the list.
                mFilterButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_selected));
            } else {
                mFilterButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter));
            }
        } else {
            mFilterButton.setVisibility(View.GONE);
        }

        if (propertyList != null && propertyList.hasSorters()) {
            mSorterView.setVisibility(View.VISIBLE);

            TextView sorterTextView = (TextView) mSorterView.findViewById(R.id.property_list_sorter_how);
            // Assumes a list with sorters always has an active sorter, since its name is read
            // without a null check.
            sorterTextView.setText(propertyList.getActiveSorter().getSorterName());
        } else {
            mSorterView.setVisibility(View.GONE);
        }

        // Filtering or sorting can change which rows are visible, so their images are requested
        // again.
        updateImagesInView();
    }

    @Override
    public void onClick(View v) {
        // The sorter is matched by id and the filter button by identity; both were registered in
        // onCreateView.
        if (v.getId() == R.id.property_list_sorter_view_wrap) {
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.LIST, VP_Analytics.EVENT_ACTION.TAPPED_SORTLIST);
            showSorterMenu();
        } else if (v == mFilterButton) {
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.LIST, VP_Analytics.EVENT_ACTION.TAPPED_FILTERLIST);
            showFilterMenu();
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnPropertyListInteractionListener {
        /**
         * Called for the parent to decide if the property list should be shown offscreen immediately
         *
         * @param fragment - this fragment
         * @return - true: list is shown offscreen
         */
        public boolean shouldShowPropertyListImmediately(VP_PropertyListFragment fragment);

        /**
         * Called when the fragment is shown in it's entirety
         */
        public void onShowList();

        /**
         * Called when the fragment is hidden in it's entirety
         */
        public void onHideList();

        /**
         * Called when the fragment starts to show (transition beginning)
         */
        public void onShowListStarted();

        /**
         * Called when the fragment starts to hide (transition starting, going away)
         */
        public void onHideListStarted();

        /**
         * The click on item in the list handled here
         *
         * @param property
         */
        public void onSelectPropertyFromList(VP_Property property);
    }
}
