/*
 * A search panel that slides up from below its laid-out position, listing selector and switch rows
 * from a SearchAdapter above search, cancel and reset buttons. On its first layout pass it
 * measures its own height and parks itself that far down, and show() and hide() animate
 * translationY between that height and zero. Tapping a selector row opens a single-choice dialog
 * whose answer is written back into the adapter, while switch rows toggle in place. The host
 * activity must implement OnSearchFragmentInteractionListener, which gets start and finish
 * callbacks for each slide and the adapter's RequestParams when a search is run.
 */
package ca.dalrerix.mobi.Fragments.Search;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ca.dalrerix.mobi.Libraries.Animation.Easing;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.SearchSwitch;

import com.loopj.android.http.RequestParams;

/**
 * The fragment is its own listener for button clicks, dialog choices, list taps and layout passes,
 * and the two onClick overloads are told apart by their parameter types.
 */
public class VP_SearchFragment extends Fragment implements DialogInterface.OnClickListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener {
    /**
     * DEBUG TAG
     */
    private static String DEBUG_TAG = "SEARCH FRAGMENT";
    /**
     * Duration of the animation in milliseconds
     */
    private static int ANIMATION_DURATION = 500;
    /**
     * Path for the animation
     */
    private static TimeInterpolator ANIMATION_EASING = Easing.Quint.easeInOut;

    /**
     * Listener object
     */
    private OnSearchFragmentInteractionListener mListener;

    /**
     * ListView for the fragment
     */
    private AbsListView mSearchOptions;
    /**
     * Required to populate the listview
     */
    private SearchAdapter mSearchAdapter;
    /**
     * Search button
     */
    private Button mSearchButton;
    /**
     * Cancel button
     */
    private Button mCancelButton;
    /**
     * Reset button
     */
    private Button mResetButton;
    /**
     * Keep track of the currently clicked selector for setting it in the dialog onClick
     */
    private SearchAdapter.SELECTOR mSelectorForCurrentDialog;

    /**
     * Height of the view, measured on the first layout pass
     */
    private int mHeight = 0;

    /**
     * True while the hide animation is running
     */
    private boolean mIsHiding = false;

    /**
     * True while the show animation is running
     */
    private boolean mIsShowing = false;
    /**
     * Used to determine if we are visible, set once an animation has finished
     */
    private boolean mIsVisible = false;

    /**
     * The framework recreates fragments through this no-argument constructor, so nothing may be
     * passed in here.
     */
    public VP_SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time makes a host without the interface fail at once, with a
            // message naming the activity, instead of at the first callback.
            mListener = (OnSearchFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSearchFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // Prepare the list of options
        mSearchOptions = (ListView) view.findViewById(R.id.search_listview);
        // The list checks no rows itself; every chosen value is kept in the adapter.
        mSearchOptions.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mSearchOptions.setOnItemClickListener(this);
        mSearchAdapter = new SearchAdapter(getActivity());
        mSearchOptions.setAdapter(mSearchAdapter);

        // Put the view out of view
        view.setVisibility(View.INVISIBLE);
        // Register for the global layout change so we can log the height and translate it out of view
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Set up the buttons
        mSearchButton = (Button) view.findViewById(R.id.searchbutton_search);
        mSearchButton.setOnClickListener(this);
        mCancelButton = (Button) view.findViewById(R.id.searchbutton_cancel);
        mCancelButton.setOnClickListener(this);
        mResetButton = (Button) view.findViewById(R.id.searchbutton_reset);
        mResetButton.setOnClickListener(this);

        // The view is still invisible and untranslated here; onGlobalLayout finishes placing it
        // once its height is known.
        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter's view type, not the row view, decides whether the tap opens a dialog or
        // flips a switch.
        int viewType = mSearchAdapter.getItemViewType(position);
        if (viewType == SearchAdapter.VIEWTYPE_SELECTOR) {
            SearchAdapter.SELECTOR selector = SearchAdapter.SELECTOR.values()[position];
            showDialogForSelector(selector);
        } else if (viewType == SearchAdapter.VIEWTYPE_SWITCH) {
            // The label is read before toggle(), so a switch that is checked now logs "OFF", the
            // state it is about to take.
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.TAPPED_CHECKBOX, ((SearchSwitch) view).isChecked() ? "OFF" : "ON");
            ((SearchSwitch) view).toggle();
            // Rows list every SELECTOR value first and SWITCH values after, so with 4 selectors
            // position 5 maps to SWITCH index 5 - 4 = 1.
            mSearchAdapter.setSwitch(SearchAdapter.SWITCH.values()[position - SearchAdapter.SELECTOR.values().length], ((SearchSwitch) view).isChecked());
        }
    }


    /**
     * Sets the height of the fragment and translates it to out of view
     */
    @Override
    public void onGlobalLayout() {

        View view = getView();
        // Measuring only while mHeight is 0 makes this run once; a pass that reports height 0
        // leaves the listener in place to try again.
        if (view != null && mHeight == 0) {
            mHeight = view.getHeight();
            // Shifting down by its own height puts the panel just below its laid-out spot before
            // it is made visible, so it never flashes in place.
            view.setTranslationY(mHeight);
            view.setVisibility(View.VISIBLE);
            // Fall back to the deprecated method where removeOnGlobalLayoutListener is missing
            try {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } catch (NoSuchMethodError e) {
                // Older platforms lack removeOnGlobalLayoutListener and throw NoSuchMethodError,
                // so the older-named method is used there.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

    public void show() {
        // isShowing() covers a finished show and mIsShowing covers one in progress; a show during
        // a hide still passes and replaces the hide.
        if (!isShowing() && !mIsShowing) {
            mListener.onShowSearchStarted();
            animateTranslation(0);
        }
    }

    public void hide() {
        // A hide during a show animation is ignored, since mIsVisible stays false until that show
        // ends.
        if (isShowing() && !mIsHiding) {
            mListener.onHideSearchStarted();
            animateTranslation(mHeight);
        }
    }

    private void animateTranslation(final int translation) {
        View view = getView();

        if (view != null) {
            // Stopping any running slide first lets the new one start from wherever translationY
            // currently is.
            view.animate().cancel();

            view.animate()
                    .translationY(translation)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(ANIMATION_EASING)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // A target of 0 means showing and any other target means hiding;
                            // opening also scrolls the list back to its first row.
                            mIsShowing = (translation == 0);
                            mIsHiding = (translation != 0);
                            if (translation == 0) {
                                mSearchOptions.setSelection(0);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // mIsVisible changes only when a slide completes, so a cancelled slide
                            // leaves the previous state standing.
                            mIsVisible = (translation == 0);
                            if (mIsVisible) {
                                mListener.onShowSearch();
                            } else {
                                mListener.onHideSearch();
                            }
                            mIsShowing = false;
                            mIsHiding = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mIsShowing = false;
                            mIsHiding = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
        }
    }

    public boolean isShowing() {
        return mIsVisible;
    }

    private void showDialogForSelector(SearchAdapter.SELECTOR selector) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(mSearchAdapter.getTitleForSelector(selector));
        // Passing this as the item listener sends each tapped option's index to
        // onClick(DialogInterface, int).
        alert.setSingleChoiceItems(
                mSearchAdapter.getOptionsForSelector(selector),
                mSearchAdapter.getSelectedIndexForSelector(selector),
                this
        );
        // The OK button has no listener and only closes the dialog, keeping the current choice.
        alert.setPositiveButton(R.string.ok, null);
        // Toggle the list visibility once the dialog is shown to force it to redraw
        final AlertDialog alertDialog = alert.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getListView().setVisibility(View.INVISIBLE);
                alertDialog.getListView().setVisibility(View.VISIBLE);
            }
        });
        alertDialog.show();
        // Only the latest dialog's selector is kept, and onClick reads it to know which selector
        // the chosen index belongs to.
        mSelectorForCurrentDialog = selector;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // which is the index into the options array given to the dialog, and choosing closes the
        // dialog at once.
        mSearchAdapter.setSelectedIndexForSelector(mSelectorForCurrentDialog, which);
        dialogInterface.dismiss();
        // The adapter is refreshed so the selector row redraws with its new choice.
        mSearchAdapter.notifyDataSetChanged();
        // The label reads as "title - option" for the selector just changed.
        String selectorEventValue = String.format("%s - %s", mSearchAdapter.getTitleForSelector(mSelectorForCurrentDialog), mSearchAdapter.getSelectedOptionForSelector(mSelectorForCurrentDialog));
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.UPDATED_SELECTOR, selectorEventValue);
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by reference against the fields set in onCreateView.
        if (view == mCancelButton) {
            hide();
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.CANCELLED);
        } else if (view == mSearchButton) {
            // Searching does not hide the panel; the host receives the params and decides what
            // follows.
            mListener.doSearch(mSearchAdapter.getRequestParams());
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.RAN);
        } else if (view == mResetButton) {
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.RESET_FORM);
            // Reset logs first, then hands null to the adapter as its new params.
            setRequestParams(null);
        }
    }

    public RequestParams getSearchParams() {
        // Reads the same adapter state that the search button sends.
        return mSearchAdapter.getRequestParams();
    }

    public void setRequestParams(RequestParams requestParams) {
        // mSearchAdapter exists only after onCreateView, so this must not be called before the
        // view is created.
        mSearchAdapter.setRequestParams(requestParams);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSearchFragmentInteractionListener {

        /**
         * Called as a show slide is requested, before it runs; onShowSearch follows only if that
         * slide ends without being cancelled.
         */
        public void onShowSearchStarted();

        public void onShowSearch();

        /**
         * Called as a hide slide is requested; onHideSearch follows only if that slide completes.
         */
        public void onHideSearchStarted();

        public void onHideSearch();

        /**
         * Receives the adapter's params each time the search button is tapped.
         */
        public void doSearch(RequestParams requestParams);
    }

}
