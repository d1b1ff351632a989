/*
 * Shows the saved searches in a fragment declared in the layout and hands a chosen search back to
 * the caller as an activity result. The activity and the fragment's list adapter both listen to
 * the shared data cache. The saved-searches pane drives the action bar count, and clearing that
 * pane closes the screen. Both listeners are added during creation and fragment attachment and are
 * removed in onDestroy.
 */
package ca.dalrerix.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ca.dalrerix.mobi.Fragments.SavedSearchesList.VP_SavedSearchesFragment;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheDataItem;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Models.VP_Search;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import java.util.List;

/**
 * SavedSearchesActivity provides the dedicated screen for the list of saved searches
 */
public class SavedSearchesActivity extends Activity
    implements VP_SavedSearchesFragment.OnSavedSearchesFragmentInteractionListener,
    VP_DataCache.OnDataCachePaneUpdated
{
    private static String DEBUG_TAG = "ACTIVITY DEBUG (SAVEDSEARCHES)";

    /**
     * Extra key under which onSavedSearchSelected returns the chosen search id in the result
     * intent.
     */
    public static String SAVED_SEARCH_ID = "SAVED_SEARCH_ID";
    public static int SAVED_SEARCH_ACTIVITY = 10;

    private VP_SavedSearchesFragment mSavedSearchesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Services are bootstrapped before super.onCreate and before any VP_Services getter below
        // is used.
        VP_Services.doBootstrap(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_savedsearches);

        // The fragment comes from the inflated layout, so this lookup must follow setContentView;
        // it is kept so onDestroy can unregister its adapter.
        mSavedSearchesFragment = (VP_SavedSearchesFragment)getFragmentManager().
            findFragmentById(R.id.vp_savedsearches);

        ActionBar actionBar = getActionBar();

        if (actionBar != null)
        {
            actionBar.setTitle(getString(R.string.saved_searches));
        }

        // Registered here, before the count, and removed in onDestroy.
        VP_Services.getDataCache().addOnUpdatedListener(this);

        // With zero saved searches this clears the pane, and onDataCachePaneCleared then finishes
        // the screen.
        updateActionBarCount();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        VP_Services.getAnalytics().trackScreen(VP_Analytics.SCREEN.SAVED_SEARCHES);
    }

    /**
     * Reads the size of the saved-searches pane, then shows it as the subtitle, e.g. 3 gives "3 "
     * followed by the quantity string for 3. With no action bar nothing happens, including the
     * clear on zero. On zero the subtitle is still set after the clear.
     */
    private void updateActionBarCount()
    {
        ActionBar actionBar = getActionBar();

        if (actionBar != null)
        {
            int numSearches = VP_Services.getDataCache().getCacheData(
                VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES).
                getCacheItemArrayList().size();

            // If we've loaded and there are no saved searches then we should leave
            if (numSearches == 0)
            {
                VP_Services.getDataCache().clear(VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES);
            }

            actionBar.setSubtitle(String.format("%d %s", numSearches,
                getResources().getQuantityString(R.plurals.searches, numSearches)));
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);

        Log.d(DEBUG_TAG, "ATTACHING FRAGMENT");

        // Only the saved-searches fragment's adapter is registered, so it receives the same cache
        // updates as this activity.
        if (fragment instanceof VP_SavedSearchesFragment)
        {
            VP_Services.getDataCache().addOnUpdatedListener(
                ((VP_SavedSearchesFragment)fragment).getListAdapter());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Returns the id with RESULT_OK, records the run-saved-search event, then closes so the caller
     * gets the result.
     */
    @Override
    public void onSavedSearchSelected(VP_Search savedSearch)
    {
        Intent resultIntent = new Intent();

        resultIntent.putExtra(SAVED_SEARCH_ID, savedSearch.getSearchId());
        setResult(RESULT_OK, resultIntent);

        VP_Services.getAnalytics().trackEvent(VP_Analytics.EVENT_CATEGORY.SEARCH,
            VP_Analytics.EVENT_ACTION.RAN_SAVED);

        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Undoes the registration made in onCreate; the adapter registered in onAttachFragment is
        // removed through the stored fragment, when one was found.
        VP_Services.getDataCache().removeOnUpdatedListener(this);

        if (mSavedSearchesFragment != null)
        {
            VP_Services.getDataCache().removeOnUpdatedListener(mSavedSearchesFragment.getListAdapter());
        }
    }

    @Override
    public void onDataCachePaneItemsRemoved(VP_DataCache.VP_DATACACHE_PANE pane,
        List<VP_CacheDataItem> departingItems)
    {
        // Changes to other panes do not affect the count.
        if (pane == VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES)
        {
            updateActionBarCount();
        }
    }

    @Override
    public void onDataCachePaneItemsAdded(VP_DataCache.VP_DATACACHE_PANE pane,
        List<VP_CacheDataItem> arrivingItems)
    {
        if (pane == VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES)
        {
            updateActionBarCount();
        }
    }

    @Override
    public void onDataCachePaneCleared(VP_DataCache.VP_DATACACHE_PANE pane)
    {
        // Finishing here sets no result, so the caller receives Android's default RESULT_CANCELED.
        if (pane == VP_DataCache.VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES)
        {
            finish();
        }
    }
}
