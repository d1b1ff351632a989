/*
 * Builds the navigation drawer's contents and passes taps on them to the host activity through
 * OnDrawerFragmentInteraction. onCreateView wires the version label, the rate, feedback and
 * upgrade actions and the user view, then fills one PaneItem per selectable data-cache pane
 * through update. The activity must call setUp afterwards to attach the DrawerLayout and the
 * action-bar toggle. Until then isDrawerOpen returns false, and show, hide, onConfigurationChanged
 * and onOptionsItemSelected depend on fields that only setUp assigns. The upgrade action stays
 * hidden until the shared config reports a sync that allows or requires an upgrade; that listener
 * is registered between onAttach and onDetach.
 */
package ca.dalrerix.mobi.Fragments.Drawer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalrerix.mobi.App_Config;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.Drawer.Action;
import ca.dalrerix.mobi.Views.Drawer.PaneItem;
import ca.dalrerix.mobi.Views.Drawer.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class VP_DrawerFragment extends Fragment implements View.OnClickListener, App_Config.OnConfigSynchronized {
    private static String DEBUG_TAG = "DRAWER DEBUG";

    private OnDrawerFragmentInteraction mDrawerListener;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView mVersion;
    private Action mFeedback;
    private Action mRateApp;
    private Action mUpgrade;
    /**
     * Filled by updateButtons on its first logged-in call and keyed by pane, so onClick can map a
     * tapped view back to its pane.
     */
    private Map<VP_DataCache.VP_DATACACHE_PANE, PaneItem> mButtons = new HashMap<VP_DataCache.VP_DATACACHE_PANE, PaneItem>();
    private User mUserInfo;
    private LinearLayout mButtonHolder;

    public VP_DrawerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Initializes the new drawer upon creation.
     *  Sets the version we get from the config.
     *  Sets up the onClick listeners for the Rate App, Feedback, Upgrade and user buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer, container, false);

        // Set version number.
        mVersion = (TextView) rootView.findViewById(R.id.drawer_version);
        mVersion.setText(String.format("%s %s", getResources().getString(R.string.version), VP_Services.getConfig().getVersion()));

        mRateApp = (Action) rootView.findViewById(R.id.drawer_rate_this_app);
        mRateApp.setLabel(getString(R.string.rate_app));
        mRateApp.setIcon(getResources().getDrawable(R.drawable.ic_action_good));
        mRateApp.setOnClickListener(this);

        mFeedback = (Action) rootView.findViewById(R.id.drawer_feedback);
        mFeedback.setLabel(getString(R.string.feedback));
        mFeedback.setIcon(getResources().getDrawable(R.drawable.ic_action_chat));
        mFeedback.setOnClickListener(this);

        mUpgrade = (Action) rootView.findViewById(R.id.drawer_upgrade);
        mUpgrade.setLabel(getString(R.string.upgrade));
        mUpgrade.setIcon(getResources().getDrawable(R.drawable.ic_action_download));
        mUpgrade.setOnClickListener(this);
        // Stays hidden until onConfigSynchronized shows it.
        mUpgrade.setVisibility(View.GONE);

        mUserInfo = (User) rootView.findViewById(R.id.drawer_user);
        mUserInfo.setOnClickListener(this);

        mButtonHolder = (LinearLayout) rootView.findViewById(R.id.drawer_panebuttons);

        // Must run after mUserInfo and mButtonHolder are found, since update uses both.
        update();

        return rootView;
    }

    /* This handles the drawer layout listener and hooks it to the action bar.
    */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks up this fragment's container in the activity; isDrawerOpen checks this view
        // against the drawer layout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Set the shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_drawer,  /* icon to bind */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
                ) {

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // The toggle receives the drawer's open and close events, so its icon follows the drawer
        // state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mDrawerToggle exists only after setUp has run.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /** Lets the drawer toggle handle action bar item selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Logs the action the tap will cause: if the drawer is open now, the tap closes it, so
            // the close event is logged.
            VP_Analytics.EVENT_ACTION action = isDrawerOpen() ? VP_Analytics.EVENT_ACTION.DRAWER_CLOSED : VP_Analytics.EVENT_ACTION.DRAWER_OPENED;
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DRAWER, action, "TAPPED TOGGLE");
        }


        // The toggle consumes the home tap and opens or closes the drawer itself.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mDrawerListener = (OnDrawerFragmentInteraction) activity;
        }
        catch (ClassCastException ex) {
            throw new ClassCastException("Activity must implement OnDrawerFragmentInteraction");
        }

        // Registered here and removed in onDetach, so config callbacks arrive only while the
        // fragment is attached.
        VP_Services.getConfig().addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDrawerListener = null;
        VP_Services.getConfig().removeListener(this);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, because mDrawerLayout is null until then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void update() {
        mUserInfo.update();
        updateButtons();
    }

    public void updateButtons() {
        // Hides the pane list when the user is logged out. When logged in, PaneItems are created
        // only while mButtons is empty, so later calls reuse them and look each one up by pane.
        // Every call then marks the active pane and refreshes each pane's name and count.
        if (!VP_Services.getUser().isLoggedIn()) {
            mButtonHolder.setVisibility(View.GONE);
        } else {
            mButtonHolder.setVisibility(View.VISIBLE);

            VP_DataCache dc = VP_Services.getDataCache();

            if (mButtons.size() == 0) {
                for (VP_DataCache.VP_DATACACHE_PANE pane : VP_DataCache.getSelectablePanes()) {
                    PaneItem button = new PaneItem(getActivity());
                    button.setOnClickListener(this);

                    mButtonHolder.addView(button);
                    mButtons.put(pane, button);
                }
            }

            for (VP_DataCache.VP_DATACACHE_PANE pane : VP_DataCache.getSelectablePanes()) {
                PaneItem paneItem = mButtons.get(pane);
                paneItem.setActivated(dc.getActivePane() == pane);
                paneItem.setName(VP_DataCache.getNameForPane(pane));

                VP_CacheData cacheData = dc.getCacheData(pane);
                // The count badge is hidden for an empty cache, but setCount still runs; for
                // example, an empty pane gets a count of 0.
                paneItem.showCount(!cacheData.isEmpty());
                paneItem.setCount(cacheData.getCacheItemArrayList().size());
            }
        }
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    public void toggle() {
        if (!isDrawerOpen()) {
            show();
        } else {
            hide();
        }
    }

    /**
     * show and hide both check the current state first, and both need setUp to have assigned
     * mDrawerLayout.
     */
    public void show(){
        if (!isDrawerOpen()){
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void hide() {
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface OnDrawerFragmentInteraction {
        void onDrawerSelectUpgrade();
        void onDrawerSelectFeedback();
        void onDrawerSelectLogin();
        void onDrawerSelectLogout();
        void onDrawerSelectRate();
        void onDrawerSelectPane(VP_DataCache.VP_DATACACHE_PANE pane);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields assigned in onCreateView.
        if (v == mUpgrade) {
            mDrawerListener.onDrawerSelectUpgrade();
        } else if (v == mFeedback) {
            mDrawerListener.onDrawerSelectFeedback();
        } else if (v == mRateApp) {
            mDrawerListener.onDrawerSelectRate();
        } else if (v == mUserInfo) {
            // The user view serves as both the login and the logout control, chosen by the current
            // login state.
            if (VP_Services.getUser().isLoggedIn()) {
                mDrawerListener.onDrawerSelectLogout();
            } else {
                mDrawerListener.onDrawerSelectLogin();
            }
        } else if (mButtons.containsValue(v)) {
            // Walks the selectable panes to find the key whose button is the tapped view;
            // containsValue has already confirmed that one matches.
            for (VP_DataCache.VP_DATACACHE_PANE pane : VP_DataCache.getSelectablePanes()) {
                PaneItem paneItem = mButtons.get(pane);
                if (paneItem == v) {
                    mDrawerListener.onDrawerSelectPane(pane);
                    break;
                }
            }
        }
    }

    @Override
    public void onConfigUpdated() {

    }

    @Override
    public void onConfigSynchronized() {
        App_Config config = VP_Services.getConfig();
        mUpgrade.setVisibility(config.canUpgrade() || config.requiresUpgrade() ? View.VISIBLE : View.GONE);
    }
}
