/*
 * Runs the main screen of the app. It hosts the map, property list, drawer and search fragments
 * and listens to the shared VP_Services objects: the data cache, the user, the config and the
 * omnibox. Drawer, search and omnibox actions ask the data cache for a pane. The cache's pane and
 * item callbacks then push property lists into the map and list fragments and rebuild the action
 * bar. A handful of flags (pending pane, omnibox expanded, search form open, summary showing)
 * decide what setDefaultActionBarText shows and whether onCreateOptionsMenu adds a refresh button.
 * Data cache listeners are registered in onCreate; user and config listeners, config sync and
 * login attempts happen in onStart.
 */
package ca.dalrerix.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import ca.dalrerix.mobi.App_Config;
import ca.dalrerix.mobi.Fragments.Drawer.VP_DrawerFragment;
import ca.dalrerix.mobi.Fragments.ListView.VP_PropertyListFragment;
import ca.dalrerix.mobi.Fragments.LoginDialog;
import ca.dalrerix.mobi.Fragments.Map.VP_MapFragment;
import ca.dalrerix.mobi.Fragments.Map.VP_TileOverlay;
import ca.dalrerix.mobi.Fragments.SaveSearchDialog;
import ca.dalrerix.mobi.Fragments.Search.VP_SearchFragment;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData.CACHE_TYPE;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheDataItem;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;
import ca.dalrerix.mobi.Models.VP_OmniboxResult;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Models.VP_PropertyList.VP_PropertyList;
import ca.dalrerix.mobi.Models.VP_Search;
import ca.dalrerix.mobi.Models.VP_User;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;
import ca.dalrerix.mobi.Views.Omnibox;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Implements every listener interface of the fragments, dialogs, data cache, user, config and
 * omnibox it drives. Each callback below updates the shared flags and then, in most cases, calls
 * setDefaultActionBarText so the action bar matches the new state.
 */
public class MainActivity extends Activity
        implements
            App_Config.OnConfigSynchronized,
            VP_DrawerFragment.OnDrawerFragmentInteraction,
            VP_PropertyListFragment.OnPropertyListInteractionListener,
            LoginDialog.LoginDialogInterface,
            VP_MapFragment.VPMapListener,
            SaveSearchDialog.SaveSearchDialogInterface,
            VP_SearchFragment.OnSearchFragmentInteractionListener,
            VP_DataCache.OnDataCachePaneSet,
            VP_DataCache.OnDataCachePaneUpdated,
            VP_User.OnUserLoginChange,
            Omnibox.OnOmniboxListener {

    /**
     * Tag used by every Log.d call in this activity.
     */
    private static String DEBUG_TAG = "ACTIVITY DEBUG (MAIN)";
    /**
     * Created in onCreateOptionsMenu; the map callbacks call collapseActionView on it to close the
     * omnibox, so it must exist before they fire.
     */
    private MenuItem mSearchItem;
    /**
     * Assigned only when onCreateOptionsMenu decides a refresh button may show; it is not reset
     * when a later menu build leaves the button out.
     */
    private MenuItem mRefreshItem;
    /**
     * Last title and subtitle given to setActionBarText; a null argument there keeps the stored
     * value.
     */
    private String mActionBarTitle;
    private String mActionBarSubtitle;
    /**
     * True while the omnibox action view is expanded; setActionBarText then stores text but leaves
     * the action bar alone.
     */
    private boolean mIsShowingOmnibox = false;
    private VP_DrawerFragment mDrawerFragment;
    private VP_MapFragment mMapFragment;
    private VP_PropertyListFragment mListFragment;
    private SaveSearchDialog mSaveSearchDialog;
    private LoginDialog mLoginDialog;
    private Omnibox mOmnibox;
    private ImageButton mMapViewButton;
    private ImageButton mListViewButton;
    /**
     * Starts as MAP and changes only through setViewMode; onResume, onUserLogin and onUserLogout
     * read it.
     */
    private VIEWMODE mViewMode = VIEWMODE.MAP;
    private VP_SearchFragment mSearchFragment;
    /**
     * Set by onShowSearchStarted and cleared by onHideSearchStarted; while true the subtitle reads
     * "search" and no refresh button is built.
     */
    private boolean mIsShowingSearchFragment = false;
    /**
     * Set by onShowSummary and cleared by onHideSummary; it makes the subtitle show the summary
     * property's address instead of the pane count.
     */
    private boolean mIsShowingSummary = false;

    private boolean mFirstLoad = false;
    /**
     * Mirrors the working argument of the last setActionBarText call; while true
     * onCreateOptionsMenu adds no items.
     */
    private boolean mWorking = false;
    private boolean mIsLogginIn = false;
    /**
     * Non-null from onDataCachePaneSetStarted until onDataCachePaneSet or
     * onDataCachePaneSetFailed; while set, setDefaultActionBarText shows a "getting" subtitle with
     * the spinner.
     */
    private VP_DATACACHE_PANE mRequestingPane = null;
    /**
     * Pane that was selected when saved searches were requested from the drawer;
     * onDataCachePaneSet selects it again once saved searches have loaded.
     */
    private VP_DATACACHE_PANE mLastActivePane;
    private boolean mIsDoingMapRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before any VP_Services getter in this method; onStart calls it again.
        VP_Services.doBootstrap(getApplicationContext());

        // A window feature must be requested before content is added, so this comes before
        // setContentView; it enables the setProgressBarIndeterminateVisibility calls in
        // setActionBarText and the omnibox callbacks.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Get the intent, if we have it!
        Intent startedWith = getIntent();
        if ("SUMMARY".equals(startedWith.getAction())) {
            startedWith.getStringExtra("pid");
        }

        // A recreated activity (after rotation or a restored process) has new views and fragments,
        // so they are wired, and the cache listeners set, whether or not a state was saved.
        mFirstLoad = savedInstanceState == null;
        // Get the screen size in dp
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Pixels divided by density give dp: a 1080-pixel-wide screen at density 3.0 is 360 dp.
        // Only the width is logged.
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth = outMetrics.widthPixels / density;
        Log.d(DEBUG_TAG, String.format("%f", dpWidth));

        // Each button logs an analytics event with its mode name and then calls setViewMode, which
        // restyles both buttons.
        mMapViewButton = (ImageButton) findViewById(R.id.viewmode_map);
        mListViewButton = (ImageButton) findViewById(R.id.viewmode_list);

        mMapViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.MAIN, VP_Analytics.EVENT_ACTION.SET_VIEWMODE, "MAP");

                setViewMode(VIEWMODE.MAP);
            }
        });

        mListViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.MAIN, VP_Analytics.EVENT_ACTION.SET_VIEWMODE, "LIST");

                setViewMode(VIEWMODE.LIST);
            }
        });

        // The fragments are declared in the layout, so they are fetched by id rather than added
        // here; both tile overlay types are turned on from the start.
        mMapFragment = (VP_MapFragment) getFragmentManager().findFragmentById(R.id.vp_mapview);
        mMapFragment.showTileOverlay(VP_TileOverlay.TILE_TYPE.PROPERTY);
        mMapFragment.showTileOverlay(VP_TileOverlay.TILE_TYPE.MLS);
        mListFragment = (VP_PropertyListFragment) getFragmentManager().findFragmentById(R.id.vp_listview);
        mDrawerFragment = (VP_DrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer fragment needs its own id and the DrawerLayout before its toggle, hide and
        // isDrawerOpen calls below can work on it.
        mDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        mSearchFragment = (VP_SearchFragment) getFragmentManager().findFragmentById(R.id.vp_searchview);

        // Registers this activity with the data cache both through setListener and as an update
        // listener, so the PANE REQUEST and DATACACHE UPDATES callbacks below reach it.
        VP_Services.getDataCache().setListener(this);
        VP_Services.getDataCache().addOnUpdatedListener(this);
        // Restores the camera from the position kept in the config before any pane data arrives.
        mMapFragment.getMap().moveCamera(VP_Services.getConfig().getLastMapPosition());

        // Fills in the title and subtitle for the starting state, for example "login" when nobody
        // is signed in.
        setDefaultActionBarText();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the menu key is handled here; every other key goes to the default handling.
        boolean returnVal;
        // Toggle the nav drawer with the menu key
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The action is chosen from the drawer state before toggling, so an open drawer is
            // recorded as DRAWER_CLOSED.
            VP_Analytics.EVENT_ACTION action = mDrawerFragment.isDrawerOpen() ? VP_Analytics.EVENT_ACTION.DRAWER_CLOSED : VP_Analytics.EVENT_ACTION.DRAWER_OPENED;
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DRAWER, action, "WITH MENU BUTTON");

            mDrawerFragment.toggle();
            // Returning true marks the key as consumed, so the menu key never reaches the default
            // handling.
            returnVal = true;
        } else {
            returnVal = super.onKeyUp(keyCode, event);
        }

        return returnVal;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While a request is shown as working, the menu is left empty. setActionBarText calls
        // invalidateOptionsMenu whenever that state changes, so the items come back once mWorking
        // turns false.
        if (mWorking) {
            return super.onCreateOptionsMenu(menu);
        }

        // A new Omnibox is made on every menu build, so mOmnibox always refers to the one now in
        // the action bar; cancelRequest on collapse acts on that one.
        mOmnibox = new Omnibox(getApplicationContext());
        mOmnibox.setListener(this);

        // Create the Search Item
        mSearchItem = menu.add(Menu.NONE, 0, 100, getString(R.string.search));
        // Order 100 puts search before the refresh item (order 110). COLLAPSE_ACTION_VIEW lets the
        // item expand into the omnibox and collapse back.
        mSearchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        mSearchItem.setIcon(getResources().getDrawable(R.drawable.ic_action_search));
        mSearchItem.setActionView(mOmnibox);
        mSearchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The event is chosen from mIsShowingOmnibox before the expand listener flips it.
                // Returning false leaves the click unconsumed, so the normal expand handling still
                // runs.
                VP_Analytics.EVENT_ACTION action = mIsShowingOmnibox ? VP_Analytics.EVENT_ACTION.OMNIBOX_CLOSED : VP_Analytics.EVENT_ACTION.OMNIBOX_EXPANDED;
                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OMNIBOX, action);
                return false;
            }
        });

        mSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Hides the drawer and sets the omnibox flag, so action bar text changes are held
                // back while the user types.
                mDrawerFragment.hide();
                mIsShowingOmnibox = true;

                // mRefreshItem is null until a menu on a real pane has made it.
                if (VP_Services.getUser().isLoggedIn() && mRefreshItem != null) {
                    mRefreshItem.setVisible(false);
                }
                // Returning true allows the expansion to go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The flag must be cleared before setDefaultActionBarText, since setActionBarText
                // skips the action bar while it is true. invalidateOptionsMenu rebuilds the menu
                // so the refresh button comes back. cancelRequest stops any query still in flight.
                mIsShowingOmnibox = false;
                invalidateOptionsMenu();
                setDefaultActionBarText();
                mOmnibox.cancelRequest();
                return true;
            }
        });

        // Create the Refresh button if we are on a particular pane
        if (VP_Services.getDataCache().getSelectedPane() != VP_DataCache.VP_DATACACHE_PANE.VP_DC_EMPTY) {
            boolean canShowRefresh = true;
            if (VP_Services.getDataCache().getSelectedPane() == VP_DataCache.VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS) {
                if (VP_Services.getDataCache().getCacheData().getRequestedAt() != 0) {
                    canShowRefresh = true;
                } else {
                    canShowRefresh = false;
                }
            }

            if (mIsShowingSearchFragment) {
                canShowRefresh = false;
            }

            if (canShowRefresh) {
                mRefreshItem = menu.add(Menu.NONE, 1, 110, "Refresh");
                // The button is built but hidden while the pane holds no data.
                mRefreshItem.setVisible(VP_Services.getDataCache().getCacheData().isEmpty() ? false : true);
                mRefreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mRefreshItem.setIcon(getResources().getDrawable(R.drawable.ic_action_refresh));
                mRefreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // If we have a search pane... do the search, not just pane set
                        if (VP_Services.getDataCache().getSelectedPane() == VP_DataCache.VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS) {
                            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.SEARCH_REFRESHED);

                            // Re-runs the search from the form's parameters, so doSearchRequest
                            // adds the map area as it is now instead of reloading the old request.
                            doSearchRequest(mSearchFragment.getSearchParams());
                        } else {
                            // Other panes reload with their stored request.
                            VP_Services.getDataCache().reloadPane();
                            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.MAIN, VP_Analytics.EVENT_ACTION.REFRESH_PANE);
                        }

                        // Returning false leaves the click unconsumed.
                        return false;
                    }
                });
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only COMPLETE, MODERATE, RUNNING_CRITICAL and RUNNING_LOW set shouldClear. BACKGROUND,
        // RUNNING_MODERATE, UI_HIDDEN and any level not listed leave it false, and nothing is
        // freed or tracked.
        boolean shouldClear = false;
        VP_Analytics.EVENT_ACTION eventAction = VP_Analytics.EVENT_ACTION.NULL;

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                shouldClear = true;
                eventAction = VP_Analytics.EVENT_ACTION.MEMORY_COMPLETE;
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                shouldClear = true;
                eventAction = VP_Analytics.EVENT_ACTION.MEMORY_MODERATE;
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                shouldClear = true;
                eventAction = VP_Analytics.EVENT_ACTION.RUNNING_CRITICAL;
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                shouldClear = true;
                eventAction = VP_Analytics.EVENT_ACTION.RUNNING_LOW;
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                break;
        }

        if (shouldClear) {
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.MEMORY, eventAction);
            // Frees the image loader's memory cache and the data cache's in-memory pane, then asks
            // the runtime for a garbage collection.
            ImageLoader.getInstance().clearMemoryCache();
            VP_Services.getDataCache().clear(VP_DATACACHE_PANE.VP_DC_IN_MEMORY);
            System.gc();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the map or list screen from the current view mode each time the activity comes
        // to the front.
        VP_Services.getAnalytics().trackScreen(mViewMode == VIEWMODE.MAP ? VP_Analytics.SCREEN.MAP : VP_Analytics.SCREEN.LIST);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repeats the bootstrap from onCreate before the user and config objects are used here.
        VP_Services.doBootstrap(getApplicationContext());

        VP_Services.getUser().addListener(this);
        // The config listener is added before synchronize is called, so onConfigSynchronized can
        // receive that sync's result.
        VP_Services.getConfig().addListener(this);

        if (mDrawerFragment != null) {
            // Refreshes the drawer's contents for the current login and cache state.
            mDrawerFragment.update();
        }

        VP_Services.getConfig().synchronize();

        VP_User user = VP_Services.getUser();
        // A signed-in user is re-authenticated only when the user object asks for it; a failure
        // there logs out and opens the login dialog. A signed-out user gets an automatic login
        // attempt instead.
        if (user.isLoggedIn()) {
            if (user.requiresReauthentication()) {
                user.attemptLastLogin().fail(new FailCallback<VP_HttpRequestRejected>() {
                    @Override
                    public void onFail(VP_HttpRequestRejected result) {
                        VP_Services.getUser().logout();
                        showLogin();
                        setDefaultActionBarText();
                    }
                });
            }
        } else {
            // attemptLastLogin can return null, in which case no attempt is shown and the action
            // bar keeps its text. No done callback is attached in either branch.
            Promise<VP_User, VP_HttpRequestRejected, Boolean> loginPromise = user.attemptLastLogin();
            if (loginPromise != null) {
                // Show that we are logging in
                setActionBarText(null,
                        getString(R.string.login_dialog_title_loggingin).concat("..."),
                        true);

                // On failure the login dialog opens and the action bar goes back to its default
                // text, which reads "login" while signed out.
                loginPromise.fail(new FailCallback<VP_HttpRequestRejected>() {
                    @Override
                    public void onFail(VP_HttpRequestRejected result) {
                        showLogin();
                        setDefaultActionBarText();
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only an OK result from the saved searches activity. The returned id is looked up
        // in the saved searches pane, which must still hold that search.
        if (requestCode == SavedSearchesActivity.SAVED_SEARCH_ACTIVITY && resultCode == RESULT_OK) {
            String id = data.getExtras().getString(SavedSearchesActivity.SAVED_SEARCH_ID);
            final VP_Search search = (VP_Search) VP_Services.getDataCache().getCacheData(VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES).getCacheItemWithId(id);

            // Closes the form and loads the saved criteria into it, so a later refresh or edit
            // starts from them; any open summary is hidden.
            mSearchFragment.hide();
            mSearchFragment.setRequestParams(search.getCriteriaAsParams());
            mMapFragment.hideSummary();

            if (search.getSearchBounds() != null) {
                // A search with a stored region moves the camera there at once, with no padding.
                mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(search.getSearchBounds(), 0));
            }
            // Selects the search results pane with the saved criteria; the camera fit below runs
            // only when that request succeeds.
            VP_Services.getDataCache().setPane(VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS, search.getCriteriaAsParams()).done(new DoneCallback<VP_CacheData>() {
                @Override
                public void onDone(VP_CacheData result) {
                    // Set the bounds if we have no search region
                    if (search.getSearchBounds() == null) {
                        // Without a stored region, the camera fits every mappable result with 80
                        // pixels of padding. For example, 3 results with 1 unmappable fit the
                        // other 2.
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        int pitems = 0;
                        for (VP_CacheDataItem cacheDataItem : result.getCacheItemArrayList()) {
                            final VP_Property property = (VP_Property) cacheDataItem;
                            if (!property.isUnmappable()) {
                                boundsBuilder.include(property.getPosition());
                                pitems++;
                            }
                        }

                        // LatLngBounds.Builder.build throws when nothing was included, so with no
                        // mappable results the camera stays where it is.
                        if (pitems > 0) {
                            mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 80));
                        }
                    }
                }
            });

        }
    }

    //
    // CONFIG
    @Override
    public void onConfigSynchronized() {
        App_Config config = VP_Services.getConfig();
        // Shows the dialog when an upgrade is either required or available and the config reports
        // it has not been seen. For example, required false, available true, not seen: shown.
        if ((config.requiresUpgrade() || config.canUpgrade()) && !config.didSeeUpgrade()) {
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.UPGRADE, VP_Analytics.EVENT_ACTION.UPGRADE_MESSAGE_SHOWN);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.upgrade_title)
                    .setMessage(config.getUpgradeMessage())
                    .setPositiveButton(R.string.upgrade_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.UPGRADE, VP_Analytics.EVENT_ACTION.UPGRADE_MESSAGE_DOWNLOADED);
                            goToStore();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.UPGRADE, VP_Analytics.EVENT_ACTION.UPGRADE_MESSAGE_CANCELLED);
                        }
                    })
                    .create();

            dialog.show();

            // Called right after show, before the user picks a button, so cancelling still counts
            // as having seen the message.
            config.sawUpgradeMessage();
        }
    }

    @Override
    public void onConfigUpdated() {

    }

    //
    // Open the app's store page, falling back to the web store
    private void goToStore() {
        final String appPackageName = getPackageName();
        // Tries the store app's market URI first. If no activity handles it,
        // ActivityNotFoundException switches to the web store page for the same package name.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                uri);

        // NEW_DOCUMENT with MULTIPLE_TASK opens the store in a task of its own, and NO_HISTORY
        // keeps it off the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException anfe) {
            Intent goToWebStore = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));

            goToWebStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            startActivity(goToWebStore);
        }
    }

    //
    // INTENTS

    public void showOverview(VP_Property prop) {
        // Delegates to the pid overload, so both paths build the same intent.
        showOverview(prop.getPid());
    }

    public void showOverview(String pid) {
        // Builds an implicit intent from the action_overview string; the target activity is
        // whichever one declares that action, and the pid travels under the "PID" key.
        Intent overviewIntent = new Intent();
        overviewIntent.setAction(getString(R.string.action_overview));
        overviewIntent.putExtra("PID", pid);

        startActivity(overviewIntent);
        Log.d(DEBUG_TAG, "SHOWING OVERVIEW");
    }

    //
    // SEARCHING
    private void doSearchRequest(RequestParams requestParams) {
        // Always pull in the Map Parameters
        GoogleMap map = mMapFragment.getMap();
        // Seven comma-separated values: centre latitude, centre longitude, zoom, then the
        // north-east and south-west corners of the visible region. Each %f has six decimals, e.g.
        // "49.282700,-123.120700,12.000000,49.300000,-123.100000,49.260000,-123.140000", with a
        // decimal point in every device locale.
        String mapPosition = String.format(Locale.US, "%f,%f,%f,%f,%f,%f,%f",
                map.getCameraPosition().target.latitude,
                map.getCameraPosition().target.longitude,
                map.getCameraPosition().zoom,
                map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
                map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude,
                map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
                map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
        // Adds the map area to the given parameters under "search_area" just before the request.
        requestParams.put("search_area", mapPosition);

        // Only asks the cache for the search results pane; the results and any failure come back
        // through the data cache callbacks.
        VP_Services.getDataCache().setPane(VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS, requestParams, false);
    }

    /**
     * The two ways of showing results. The map fragment stays in place in both modes; LIST only
     * shows the list fragment.
     */
    private enum VIEWMODE {
        LIST,
        MAP;
    }

    /**
     * The button for the chosen mode gets its coloured icon and the selected background; the other
     * gets a grey icon on white. mViewMode is stored last.
     */
    private void setViewMode(VIEWMODE viewMode) {
        if (viewMode == VIEWMODE.LIST) {
            mListFragment.show();
            mMapViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_place_grey));
            mMapViewButton.setBackgroundColor(getResources().getColor(android.R.color.white));

            mListViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_view_as_list));
            mListViewButton.setBackgroundColor(getResources().getColor(R.color.drawer_pane_selected_bg));
        } else {
            mListFragment.hide();
            mListViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_view_as_list_grey));
            mListViewButton.setBackgroundColor(getResources().getColor(android.R.color.white));

            mMapViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_place));
            mMapViewButton.setBackgroundColor(getResources().getColor(R.color.drawer_pane_selected_bg));
        }
        mViewMode = viewMode;
    }

    //
    // LOGIN
    private void showLogin() {
        // Only the first call creates the dialog and adds it with the tag "LOGIN". Later calls
        // show the same instance again, since onLoginDialogDismissed dismisses it but keeps the
        // field.
        if (mLoginDialog != null) {
            mLoginDialog.show();
        } else {
            mLoginDialog = new LoginDialog();
            mLoginDialog.show(getFragmentManager(), "LOGIN");
        }
    }

    /**
     * A null title or subtitle keeps the stored one, but working is always replaced. For example,
     * (null, "Getting...", true) keeps the title, changes the subtitle, shows the spinner and
     * rebuilds an empty menu.
     */
    private void setActionBarText(String title, String subtitle, boolean working) {
        if (subtitle != null) {
            mActionBarSubtitle = subtitle;
        }

        if (title != null) {
            mActionBarTitle = title;
        }

        mWorking = working;

        // While the omnibox is expanded, the values are only stored; the next call after it
        // collapses applies them.
        if (!mIsShowingOmnibox) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // Both checks skip empty stored values, so the action bar keeps its earlier text
                // until a title or subtitle has been given.
                if (mActionBarTitle != null) {
                    actionBar.setTitle(mActionBarTitle);
                }
                if (mActionBarSubtitle != null) {
                    actionBar.setSubtitle(mActionBarSubtitle);
                }

                // Get the Progressbar at the top right of the screen
                setProgressBarIndeterminateVisibility(mWorking);

                // Update the Action Bar Buttons
                // (Refresh Button)
                invalidateOptionsMenu();
            }

        }

    }

    /**
     * Picks the text by priority: a pending pane request first, then the open search form, then,
     * only if the omnibox is closed, the login prompt or the pane or summary text. With the
     * omnibox open and neither of the first two true, nothing changes.
     */
    private void setDefaultActionBarText() {
        if (mRequestingPane != null) {
            String subTitle = getString(R.string.getting).concat(" ");
            // Builds the "getting" string, a space, the pane's name and three dots, shown with the
            // spinner.
            subTitle = subTitle.concat(VP_DataCache.getNameForPane(mRequestingPane).concat("..."));

            setActionBarText(null, subTitle, true);
            return;
        } else if (mIsShowingSearchFragment) {
            setActionBarText(null, getString(R.string.search), false);
            return;
        } else if (!mIsShowingOmnibox) {

            if (!VP_Services.getUser().isLoggedIn()) {
                setActionBarText(getString(R.string.app_name), getString(R.string.login), false);
            } else {
                // Set the Subtitle to be the active pane
                if (mListFragment.isShowing() || !mIsShowingSummary) {
                    VP_CacheData cacheData = VP_Services.getDataCache().getCacheData();

                    int count = cacheData.getCacheItemArrayList().size();
                    // Appends the count with a plural resource. For example, 12 items give the
                    // pane name followed by " (12 " and the plural form for 12, then ")".
                    String subTitle = VP_Services.getDataCache().getSelectedPaneName().concat(String.format(" (%d %s)", count, getResources().getQuantityString(R.plurals.properties, count)));
                    setActionBarText(getString(R.string.app_name), subTitle, false);
                } else {
                    // Not showing Property List
                    if (mIsShowingSummary) {
                        setActionBarText(getString(R.string.app_name), mMapFragment.getCurrentProperty().getAddress(), false);
                    }
                }
            }
        }
    }

    //
    // DATACACHE UPDATES
    @Override
    public void onDataCachePaneItemsAdded(VP_DATACACHE_PANE pane, List<VP_CacheDataItem> items) {
        // The drawer is updated for a change to any pane; only a change to the selected pane is
        // pushed into the map and list.
        mDrawerFragment.update();

        if (pane == VP_Services.getDataCache().getSelectedPane()) {
            // Both fragments are given the list again so they show the added items;
            // setDefaultActionBarText then refreshes the count.
            mMapFragment.setPropertyList(VP_Services.getDataCache().getCacheData().getPropertyList());
            mListFragment.setPropertyList(VP_Services.getDataCache().getCacheData().getPropertyList());
        }

        setDefaultActionBarText();
    }

    @Override
    public void onDataCachePaneItemsRemoved(VP_DATACACHE_PANE pane, List<VP_CacheDataItem> items) {
        // Same steps as for added items, so the count and both fragments drop the removed items.
        mDrawerFragment.update();

        if (pane == VP_Services.getDataCache().getSelectedPane()) {
            mMapFragment.setPropertyList(VP_Services.getDataCache().getCacheData().getPropertyList());
            mListFragment.setPropertyList(VP_Services.getDataCache().getCacheData().getPropertyList());
        }

        setDefaultActionBarText();
    }

    @Override
    public void onDataCachePaneCleared(VP_DATACACHE_PANE pane) {
        // A cleared pane only refreshes the drawer; the fragments keep their current lists.
        mDrawerFragment.update();
    }

    //
    // PANE REQUEST
    @Override
    public void onDataCachePaneSetStarted(VP_DATACACHE_PANE pane) {
        // Must be set before setDefaultActionBarText, which turns it into the "getting" subtitle
        // with working true and so an empty menu.
        mRequestingPane = pane;
        Log.d(DEBUG_TAG, "PANE SET STARTED");

        // Invalidate the ActionBar
        setDefaultActionBarText();

        // Disable any buttons in the Drawer
        mDrawerFragment.updateButtons();

        // Display the ProgressBar in the list view
        mListFragment.showLoading(true);
    }

    @Override
    public void onDataCachePaneSet(VP_DATACACHE_PANE pane, VP_CacheData cacheData) {
        // Cleared first so the text set below leaves the "getting" state.
        mRequestingPane = null;
        Log.d(DEBUG_TAG, "PANE SET COMPLETE ".concat(VP_DataCache.getNameForPane(pane)));
        // Saved searches are a side trip. The cache is set back to the pane stored in
        // mLastActivePane, then either a toast says there are none or the saved searches activity
        // opens.
        if (pane == VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES) {
            // SET THE CACHE BACK TO THE ACTIVE PANE
            VP_Services.getDataCache().setPane(mLastActivePane);

            // Save Searches pane has completed
            if (cacheData.isEmpty() || cacheData.getCacheItemArrayList().size() == 0) {
                Toast noSearches = Toast.makeText(this, getString(R.string.savesearch_none), Toast.LENGTH_SHORT);
                noSearches.show();
            } else {
                Intent savedSearchIntent = new Intent(getString(R.string.action_savedsearches));
                // Returns early when the list activity opens, so the drawer, text and fragments
                // are not updated here; its result arrives in onActivityResult.
                startActivityForResult(savedSearchIntent, SavedSearchesActivity.SAVED_SEARCH_ACTIVITY);
                return;
            }

        } else if (pane == VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS) {
            // Searches carrying "searched_from" show the full search UI
            if (VP_Services.getDataCache().getCacheData(VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS).getRequestParams().toString().contains("searched_from")) {
                // The check matches "searched_from" anywhere in the parameters' text form, so a
                // key or a value containing it both count.
                mMapFragment.showSearchUI(true, true);
            } else {
                // Other search results pass the login state as the second flag; every other pane
                // passes false for both flags.
                mMapFragment.showSearchUI(false, VP_Services.getUser().isLoggedIn());
            }
        } else {
            mMapFragment.showSearchUI(false, false);
        }

        // Closes the drawer and re-enables its buttons once the pane has arrived.
        mDrawerFragment.hide();
        mDrawerFragment.updateButtons();

        // Invalidate the search
        setDefaultActionBarText();

        // Invalidate the Options Menu so that the Refresh button updates
        invalidateOptionsMenu();

        // Only property data goes to the map and list, so a pane of another cache type leaves them
        // showing their previous lists.
        if (cacheData.getCacheType() == CACHE_TYPE.PROPERTY) {
            mMapFragment.setPropertyList(cacheData.getPropertyList());
            mListFragment.setPropertyList(cacheData.getPropertyList());
        }
    }

    @Override
    public void onDataCachePaneSetFailed(VP_DATACACHE_PANE pane, VP_HttpRequestRejected rejected) {
        // Cleared first so setDefaultActionBarText at the end shows the normal text instead of
        // "getting".
        mRequestingPane = null;
        AlertDialog.Builder builder;
        String title = null, message;
        // UNAUTHENTICATED and NETWORK_UNAVAILABLE get a title; every other reason gets only the
        // message naming the failed pane. UNAUTHENTICATED also logs the user out.
        switch (rejected.getFailedReason()) {
            case UNAUTHENTICATED:
                title = getString(R.string.logged_out);
                message = getString(R.string.please_log_in_again);
                VP_Services.getUser().logout();
                break;
            case NETWORK_UNAVAILABLE:
                title = getString(R.string.network_unavailable);
                message = getString(R.string.failed_to_retrieve_pane, VP_DataCache.getNameForPane(pane));
                break;
            default:
                message = getString(R.string.failed_to_retrieve_pane, VP_DataCache.getNameForPane(pane));
                break;
        }

        // A plain OK button with a null listener, so tapping it only dismisses the dialog.
        builder = new AlertDialog.Builder(this, R.style.VP_Theme_DialogTheme);

        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();

        // Re-enable the buttons in the Drawer
        mDrawerFragment.updateButtons();

        // Hide the ProgressBar in the list view
        mListFragment.showLoading(false);

        setDefaultActionBarText();
    }

    //
    // MAP
    @Override
    public void onStartingMapRequest() {
        // Collapsing first runs the collapse listener, which clears mIsShowingOmnibox, so the
        // "getting property" text set next is not held back.
        mSearchItem.collapseActionView();
        setActionBarText(null, getString(R.string.getting_property), true);
    }

    @Override
    public void onFailedMapRequest(VP_HttpRequestRejected requestRejected) {
        // Restores the default text, then puts back the summary address when a summary is still
        // open.
        setDefaultActionBarText();
        if (mIsShowingSummary) {
            setActionBarText(null, mMapFragment.getCurrentProperty().getAddress(), false);
        }

        // A cancelled request shows nothing. NETWORK_UNAVAILABLE shows a dialog but is not sent to
        // analytics. Every other reason is tracked and shown with the failed-property title.
        if (requestRejected.getFailedReason() == VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED) {
            // Got Cancelled, no error
        } else {
            if (requestRejected.getFailedReason() != VP_HttpRequestRejected.REQUEST_FAILED_REASON.NETWORK_UNAVAILABLE) {
                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.MAP, VP_Analytics.EVENT_ACTION.LATLNG_REQUEST_FAILED);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.VP_Theme_DialogTheme);

            builder.setIcon(R.drawable.ic_action_warning);
            builder.setTitle(requestRejected.getFailedReason() == VP_HttpRequestRejected.REQUEST_FAILED_REASON.NETWORK_UNAVAILABLE ? R.string.network_unavailable : R.string.failed_getting_property_title);
            builder.setMessage(R.string.failed_getting_property_message);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        }
    }

    @Override
    public void onShowSummary(VP_Property property) {
        // The flag is set before any text refresh so setDefaultActionBarText keeps the address
        // while the list is hidden.
        mIsShowingSummary = true;
        mSearchItem.collapseActionView();
        setActionBarText(null, property.getAddress(), false);

        // Add the item to the Recents Dataset
        VP_Services.getDataCache().addItemToPane(VP_DataCache.VP_DATACACHE_PANE.VP_DC_RECENT, property);

        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.MAP, VP_Analytics.EVENT_ACTION.SHOWED_SUMMARY, property.getAddress());
    }

    // MULTLIST
    @Override
    public void onShowSummaryMulti(VP_PropertyList propertyList, String address) {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.MAP, VP_Analytics.EVENT_ACTION.SHOWED_MULTILIST, address);

        Intent listIntent = new Intent(getString(R.string.action_list));
        // The pane is passed as its enum ordinal, so ListActivity must map the number back with
        // the same enum order; reordering the enum changes which pane it gets.
        listIntent.putExtra(ListActivity.PANE_PARAMETER_NAME, VP_DataCache.VP_DATACACHE_PANE.VP_DC_LISTPIDS.ordinal());
        listIntent.putExtra(ListActivity.TITLE_PARAMETER_NAME, address);
        startActivity(listIntent);

        setDefaultActionBarText();
    }

    @Override
    public void onHideSummary() {
        // With the flag cleared, the subtitle goes back to the pane name and count.
        mIsShowingSummary = false;
        setDefaultActionBarText();
    }

    @Override
    public void onClickSummary(VP_Property prop) {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.MAP, VP_Analytics.EVENT_ACTION.TAPPED_SUMMARY, prop.getAddress());

        showOverview(prop);
    }

    //
    // SEARCH BUTTONS
    @Override
    public void onTapFilterButton() {
        // Send Analytics
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.TAPPED_FILTER_SEARCH);

        // Show the Search Fragment
        mSearchFragment.show();
    }

    @Override
    public void onTapSaveSearchButton() {
        // Send Analytics
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH, VP_Analytics.EVENT_ACTION.TAPPED_SAVE_SEARCH);

        // Show the dialog
        if (mSaveSearchDialog == null) {
            mSaveSearchDialog = new SaveSearchDialog();
            mSaveSearchDialog.show(getFragmentManager(), "SAVE SEARCH DIALOG");
        } else {
            mSaveSearchDialog.reset();
            mSaveSearchDialog.show();
        }
    }

    //
    // LOGIN
    @Override
    public void onUserLogin(VP_User user) {
        // Replaces the "login" or "logging in" subtitle with the pane text for the signed-in user.
        setDefaultActionBarText();
        // If we have no active pane- find out where to go
        if (VP_Services.getDataCache().getActivePane() == VP_DATACACHE_PANE.VP_DC_EMPTY) {
            Log.d(DEBUG_TAG, "UPDATING PANE");
            // A user with no active pane is taken to the new-today pane.
            VP_Services.getDataCache().setPane(VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        }

        // Refresh the properties currently on screen
        RequestParams requestParams = new RequestParams();
        // Collects the summary property and, in list mode, every listed property. The summary
        // property can therefore appear twice. An empty list sends no request, and a list that
        // was never given one (list mode while logged out) has none to collect.
        List<String> pids = new ArrayList<String>();
        if (mIsShowingSummary) {
            pids.add(mMapFragment.getCurrentProperty().getPid());
        }

        // The list's properties are added only in list mode.
        if (mViewMode == VIEWMODE.LIST && mListFragment.getListAdapter().getPropertyList() != null) {
            VP_PropertyList propertyList = mListFragment.getListAdapter().getPropertyList();
            for (VP_Property property : propertyList.getAllProperties()) {
                pids.add(property.getPid());
            }
        }

        if (pids.size() != 0) {
            requestParams.put("pids", pids);

            // Uses getPane rather than setPane for the list-pids pane with the collected pids; the
            // done callback only logs.
            VP_Services.getDataCache().getPane(VP_DATACACHE_PANE.VP_DC_LISTPIDS, requestParams).done(new DoneCallback<VP_CacheData>() {
                @Override
                public void onDone(VP_CacheData result) {
                    Log.d(DEBUG_TAG, String.format("UPDATED %s", mMapFragment.getCurrentProperty().getPid()));
                }
            });
        }

        // Update the drawer
        mDrawerFragment.update();
    }

    @Override
    public void onUserLogout(VP_User user) {
        VP_DataCache dataCache = VP_Services.getDataCache();
        // The empty pane is selected and the map cleared before every cache is wiped;
        // setDefaultActionBarText then shows the login prompt.
        dataCache.setPane(VP_DATACACHE_PANE.VP_DC_EMPTY);
        mMapFragment.clear();
        dataCache.clearAll();
        setDefaultActionBarText();

        mDrawerFragment.update();
        // Closes the search form and any summary so no signed-in content stays visible.
        mSearchFragment.hide();
        mMapFragment.hideSummary();

        // Clear the list, or switch back to the map view
        if (mViewMode == VIEWMODE.MAP) {
            mListFragment.clear();
        } else {
            setViewMode(VIEWMODE.MAP);
        }

    }

    //
    // OMNIBOX
    @Override
    public void onOmniboxRequestFailed(VP_HttpRequestRejected result) {
        // Turns the spinner off whatever the reason. A cancelled request shows no error, and
        // NETWORK_UNAVAILABLE shows the error without tracking it.
        setProgressBarIndeterminateVisibility(false);
        VP_HttpRequestRejected.REQUEST_FAILED_REASON reason = result.getFailedReason();
        if (reason != VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED) {
            showOmniboxError();

            if (reason != VP_HttpRequestRejected.REQUEST_FAILED_REASON.NETWORK_UNAVAILABLE) {
                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OMNIBOX, VP_Analytics.EVENT_ACTION.OMNIBOX_REQUEST_FAILED, mOmnibox.getQueryText());
            }
        }
    }

    @Override
    public void onOmniboxRequestFinished(VP_OmniboxResult result) {
        setProgressBarIndeterminateVisibility(false);
        // Acts on the result type: a region moves the camera, one property opens its summary or
        // overview, several properties become the search results pane, and anything else shows the
        // error dialog.
        switch (result.getType()) {
            case GEOMETRY:
                Log.d(DEBUG_TAG, "GEOMETRY TYPE RETURNED FOR OMNIBOX QUERY ".concat(mOmnibox.getQuery().toString()));
                setViewMode(VIEWMODE.MAP);

                // Fits the camera to the returned region with no padding, after switching to the
                // map and hiding any summary.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(result.getGeometry(), 0);
                mMapFragment.hideSummary();
                mMapFragment.getMap().animateCamera(cameraUpdate);
                mSearchItem.collapseActionView();

                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OMNIBOX, VP_Analytics.EVENT_ACTION.OMNIBOX_GEOMETRY_REQUEST, mOmnibox.getQueryText());
                break;
            case SINGLE_PROPERTY:
                Log.d(DEBUG_TAG, "SINGLE PROPERTY TYPE RETURNED FOR OMNIBOX QUERY ".concat(mOmnibox.getQuery().toString()));

                VP_Property property = result.getProperty();
                // A property that can be placed on the map gets its summary there; an unmappable
                // one goes straight to its overview.
                if (!property.isUnmappable()) {
                    setViewMode(VIEWMODE.MAP);
                    mMapFragment.moveToPropertyAndShowSummary(property);
                } else {
                    // Just send them directly to the Overview
                    showOverview(property);
                }
                mSearchItem.collapseActionView();

                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OMNIBOX, VP_Analytics.EVENT_ACTION.OMNIBOX_SINGLE_RESULT, mOmnibox.getQueryText());
                break;
            case MULTIPLE_PROPERTIES:
                Log.d(DEBUG_TAG, "MULTIPLE PROPERTY TYPE RETURNED FOR OMNIBOX QUERY ".concat(mOmnibox.getQuery().toString()));
                // Gives the result list the default sorters and filters before it is stored as the
                // search results pane and selected.
                VP_PropertyList.addDefaultPropertyListSortersAndFilters(result.getPropertyList());
                mSearchItem.collapseActionView();

                VP_Services.getDataCache().setCacheDataForPane(result.getCacheData(), VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS);
                VP_Services.getDataCache().setPane(VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS);

                // Fit the camera to the mappable results
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                int pitems = 0;
                // Seeded with the current camera target, but it is read only when exactly one
                // mappable property replaced it.
                LatLng lastLatLng = mMapFragment.getMap().getCameraPosition().target;

                for (VP_Property prop : result.getPropertyList().getProperties()) {
                    if (!prop.isUnmappable()) {
                        pitems++;
                        lastLatLng = prop.getPosition();
                        boundsBuilder.include(prop.getPosition());
                    }
                }

                // One mappable property zooms to it at level 15. Two or more fit their bounds with
                // 50 pixels of padding; build would throw on an empty builder. With none, list
                // mode shows the results instead. For example, 4 results with 1 unmappable fit 3
                // points.
                if (pitems == 1) {
                    mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15f));
                } else if (pitems > 1) {
                    mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));
                } else {
                    setViewMode(VIEWMODE.LIST);
                }

                VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OMNIBOX, VP_Analytics.EVENT_ACTION.OMNIBOX_MULTIPLE_RESULTS, mOmnibox.getQueryText());
                mMapFragment.hideSummary();

                break;
            default:
                Log.d(DEBUG_TAG, "UNKNOWN/ERROR TYPE RETURNED FOR OMNIBOX QUERY ".concat(mOmnibox.getQuery().toString()));
                showOmniboxError();
                break;
        }
    }

    @Override
    public void onOmniboxRequestStarted() {
        // Shows the spinner directly rather than through setActionBarText, so mWorking and the
        // menu that holds the open omnibox stay as they are.
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.OMNIBOX, VP_Analytics.EVENT_ACTION.OMNIBOX_REQUESTED, mOmnibox.getQueryText());
        setProgressBarIndeterminateVisibility(true);
    }

    private void showOmniboxError() {
        // Show the omnibox error dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.VP_Theme_DialogTheme);
        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(R.string.omnibox_error_title);
        builder.setPositiveButton(R.string.ok, null);
        // The message is filled in with the omnibox's current query.
        builder.setMessage(getResources().getString(R.string.omnibox_error_message, mOmnibox.getQuery().toString()));

        builder.create().show();
    }

    //
    // PROPERTY LIST
    @Override
    public void onSelectPropertyFromList(VP_Property prop) {
        showOverview(prop);
    }

    @Override
    public boolean shouldShowPropertyListImmediately(VP_PropertyListFragment fragment) {
        // Returns false only for this activity's own list fragment, so it waits for setViewMode to
        // show it; any other list fragment shows at once.
        return fragment != mListFragment;
    }

    @Override
    public void onShowList() {
        Log.d(DEBUG_TAG, "ON SHOW LIST");
        // The subtitle now shows the pane count, since the list is visible.
        setDefaultActionBarText();
    }

    @Override
    public void onShowListStarted() {
    }

    @Override
    public void onHideList() {
        Log.d(DEBUG_TAG, "ON HIDE LIST");
        setDefaultActionBarText();

        // A signed-out user's list is emptied when it is hidden; onUserLogout relies on this when
        // it switches from list mode.
        if (!VP_Services.getUser().isLoggedIn()) {
            mListFragment.clear();
        }
    }

    @Override
    public void onHideListStarted() {
    }

    //
    // DRAWER
    @Override
    public void onDrawerSelectUpgrade() {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.UPGRADE, VP_Analytics.EVENT_ACTION.UPGRADE_FROM_DRAWER);
        // Sends the user to the store page through the same fallback as the rate entry.
        goToStore();
    }

    @Override
    public void onDrawerSelectPane(VP_DATACACHE_PANE pane) {
        VP_DataCache dataCache = VP_Services.getDataCache();
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DRAWER, VP_Analytics.EVENT_ACTION.TAPPED_PANE, VP_DataCache.getNameForPane(pane));

        // Check if we are selecting the search results pane
        if (pane == VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS && dataCache.getCacheData(pane).isEmpty()) {
            mDrawerFragment.hide();
            mSearchFragment.show();
        } else {
            // Save the active pane. So we can return after showing Saved Searches
            if (pane == VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES) {
                // Remembers the current pane so onDataCachePaneSet can select it again after the
                // saved searches list has loaded.
                mLastActivePane = dataCache.getSelectedPane();
            }
            dataCache.setPane(pane);
        }
    }

    @Override
    public void onDrawerSelectLogin() {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DRAWER, VP_Analytics.EVENT_ACTION.TAPPED_LOGIN);
        showLogin();
    }

    @Override
    public void onDrawerSelectLogout() {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DRAWER, VP_Analytics.EVENT_ACTION.TAPPED_LOGOUT);
        // The positive button gets no listener here; its handler is attached once the dialog is
        // shown.
        final AlertDialog logoutPrompt = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_action_accounts)
                .setTitle(R.string.logout_dialog_title)
                .setMessage(R.string.logout_dialog_message)
                .setPositiveButton(R.string.logout, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // getButton can return the button only once the dialog has been shown. Replacing its click
        // listener means a tap logs out first and then dismisses the dialog explicitly.
        logoutPrompt.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                logoutPrompt.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VP_Services.getUser().logout();
                        logoutPrompt.dismiss();
                    }
                });
            }
        });
        logoutPrompt.show();
    }

    @Override
    public void onDrawerSelectFeedback() {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DRAWER, VP_Analytics.EVENT_ACTION.TAPPED_FEEDBACK);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // The recipient comes from the config's EMAIL item and the subject from a string resource.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{VP_Services.getConfig().getConfigItem(App_Config.EMAIL)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_app));

        String bodyText = "";

        // The body is the device maker and model, a line break, then the Android release and a
        // fixed build number, and two line breaks. For example, "Maker Model", newline, "v4.4.2
        // (build: 12310)", newline, newline.
        bodyText = bodyText.concat(String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
        bodyText = bodyText.concat(System.getProperty("line.separator"));

        bodyText = bodyText.concat(String.format("v%s (build: %d)", Build.VERSION.RELEASE, 12310));
        bodyText = bodyText.concat(System.getProperty("line.separator"));
        bodyText = bodyText.concat(System.getProperty("line.separator"));

        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

        // A chooser lets the user pick any app that handles ACTION_SEND with plain text.
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
    }

    @Override
    public void onDrawerSelectRate() {
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.DRAWER, VP_Analytics.EVENT_ACTION.TAPPED_RATE);
        goToStore();
    }

    //
    // SAVE SEARCH
    @Override
    public void onSaveSearchDialogDismissed() {
        // Resets and dismisses the dialog, then drops the reference so the next save tap builds a
        // new dialog.
        mSaveSearchDialog.reset();
        mSaveSearchDialog.dismiss();
        getFragmentManager().beginTransaction().remove(mSaveSearchDialog);
        mSaveSearchDialog = null;
    }

    @Override
    public RequestParams getSearchRequestParamsForSaveDialog(SaveSearchDialog saveSearchDialog) {
        // Returns the search results pane's stored parameters; those made through doSearchRequest
        // include the map area.
        return VP_Services.getDataCache().getCacheData(VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS).getRequestParams();
    }

    @Override
    public void onSaveSearchSuccess(VP_Search search) {
        VP_DataCache dc = VP_Services.getDataCache();

        // If the Search is "null", we deleted the search.. clear the pane
        if (search == null) {
            // A null search means it was deleted, so the whole saved searches pane is cleared
            // rather than edited.
            dc.clear(VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES);
        } else {
            // If the Pane is not empty - add it. otherwise don't bother!
            if (!dc.getCacheData(VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES).isEmpty()) {
                dc.addItemToPane(VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES, search);
            }
        }

        // The success toast shows for saves and deletions alike.
        Toast savedSearch = Toast.makeText(this, getString(R.string.savesearch_success), Toast.LENGTH_SHORT);
        savedSearch.show();
    }

    @Override
    public void onLoginDialogSuccess(VP_User user) {
        // Only records the success.
        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.USER, VP_Analytics.EVENT_ACTION.LOGIN_REQUEST, "MAIN - SUCCESS");
    }

    @Override
    public void onLoginDialogFail(VP_HttpRequestRejected vpHttpRequestRejected) {
        VP_HttpRequestRejected.REQUEST_FAILED_REASON failedReason = vpHttpRequestRejected.getFailedReason();
        // We don't want to record "Network not found" or Cancelled responses
        if (failedReason != VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED && failedReason != VP_HttpRequestRejected.REQUEST_FAILED_REASON.NETWORK_UNAVAILABLE) {
            VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.USER, VP_Analytics.EVENT_ACTION.LOGIN_REQUEST, "MAIN - FAIL");
        }
    }

    @Override
    public void onLoginDialogDismissed() {
        // Cancels any login still in progress, then resets and dismisses the dialog but keeps it
        // for the next showLogin.
        VP_Services.getUser().cancelLogin();

        mLoginDialog.reset();
        mLoginDialog.dismiss();
    }

    //
    // SEARCH FRAGMENT CALLBACKS

    @Override
    public void onShowSearch() {
        // With no search results yet, the map is shown so the search has a map area to use.
        if (VP_Services.getDataCache().getCacheData(VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS).isEmpty()) {
            setViewMode(VIEWMODE.MAP);
        }
        VP_Services.getAnalytics().trackScreen(VP_Analytics.SCREEN.SEARCH);
    }

    @Override
    public void onHideSearch() {

    }

    @Override
    public void onShowSearchStarted() {
        // The flag is set before the text and menu refresh, so the subtitle reads "search" and no
        // refresh button is built.
        mIsShowingSearchFragment = true;
        setDefaultActionBarText();
        invalidateOptionsMenu();

        // On the search results pane, the form is filled with the last search's parameters, or
        // with null when that pane is empty.
        if (VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS) {
            VP_CacheData searchCacheData = VP_Services.getDataCache().getCacheData(VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS);
            mSearchFragment.setRequestParams(searchCacheData.isEmpty() ? null : searchCacheData.getRequestParams());
        }
    }

    @Override
    public void onHideSearchStarted() {
        // Clearing the flag lets setDefaultActionBarText and the rebuilt menu bring back the pane
        // text and refresh button.
        mIsShowingSearchFragment = false;
        setDefaultActionBarText();
        invalidateOptionsMenu();
    }

    @Override
    public void doSearch(RequestParams requestParams) {
        // HIDE the fragment
        mSearchFragment.hide();
        // Hides the form first, then runs the search with the current map area added.
        doSearchRequest(requestParams);
    }
}
