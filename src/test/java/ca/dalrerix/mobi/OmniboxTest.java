/*
 * Exercises the action-bar omnibox: a query expands the search item and is submitted from its
 * SearchView. A place name moves the camera to frame the place. A single address shows its map
 * summary or opens its Overview. Several matches fill a Search results pane that survives
 * switching panes, and a query with no match raises a dialog naming the query.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import ca.dalrerix.mobi.Fragments.Map.VP_MapFragment;
import ca.dalrerix.mobi.Fragments.Map.VP_MapSummary;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OmniboxTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void placeMovesTheCameraAndAnAddressShowsItsSummaryOrItsOverview() throws Exception {
        Activity activity = AppRule.launch();
        // The test holds the map fragment's own GoogleMap so it can read the camera after each
        // search.
        GoogleMap map = ((VP_MapFragment) activity.getFragmentManager().findFragmentById(R.id.vp_mapview)).getMap();
        search(activity, "Dartmouth");
        // A place search zooms out below 15 to frame the whole place rather than one property.
        AppRule.waitFor(() -> map.getCameraPosition().zoom < 15);
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        assertEquals(-63.55, map.getCameraPosition().target.longitude, 1e-6);
        // Two opposite corners lying inside the visible bounds shows the whole place is in view.
        assertTrue(visible.contains(new LatLng(44.6551, -63.5899)) && visible.contains(new LatLng(44.7199, -63.5101)));

        search(activity, "2458 Agricola");
        // An address search centres on the property at zoom 16 before the summary slides in.
        AppRule.waitFor(() -> map.getCameraPosition().zoom == 16);
        assertEquals(44.66120, map.getCameraPosition().target.latitude, 1e-9);
        VP_MapSummary summary = Ui.summary(activity);
        AppRule.waitFor(() -> summary.getTranslationY() == 0);
        assertEquals("2458 Agricola St", ((TextView) summary.findViewById(R.id.addressLineOne)).getText().toString());

        // This address is answered with the property's Overview, PID 3001, instead of a map
        // summary.
        search(activity, "Old Sambro");
        AppRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent overview = shadowOf(activity).getNextStartedActivity();
        assertEquals("3001", overview.getStringExtra("PID"));
        assertEquals("ca.dalrerix.mobi.activities.Overview", activity.getPackageManager().resolveActivity(overview, 0).activityInfo.name);
    }

    @Test
    public void severalFillSearchResultsKeptForTheDrawerAndNoMatchShowsTheDialog() throws Exception {
        Activity activity = AppRule.launch();
        VP_Services.getUser().login("jane@example.com", "harbour1");
        VP_DataCache cache = VP_Services.getDataCache();
        AppRule.waitFor(() -> cache.getSelectedPane() == VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        search(activity, "Barrington St");
        AppRule.waitFor(() -> cache.getSelectedPane() == VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS);
        // Four matches switch the cache to the search results pane, and the subtitle counts them.
        assertEquals("Search results (4 properties)", activity.getActionBar().getSubtitle().toString());
        assertEquals(4, Ui.rows(activity));
        ViewGroup panes = (ViewGroup) activity.findViewById(R.id.drawer_panebuttons);
        // The fourth pane button is the search results pane, and it shows the same count.
        assertEquals("4", ((TextView) panes.getChildAt(3).findViewById(R.id.list_pane_count)).getText().toString());

        // Switching to Following and back must bring the four results back, so the results are
        // kept rather than fetched again.
        panes.getChildAt(1).performClick();
        AppRule.waitFor(() -> cache.getSelectedPane() == VP_DATACACHE_PANE.VP_DC_FOLLOWING);
        panes.getChildAt(3).performClick();
        AppRule.waitFor(() -> cache.getSelectedPane() == VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS);
        assertEquals(4, Ui.rows(activity));

        search(activity, "Xyzzy");
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.omnibox_error_title), shadowOf(dialog).getTitle().toString());
        // The no-match message is the string resource formatted with the query that was submitted.
        assertEquals(activity.getString(R.string.omnibox_error_message, "Xyzzy"), shadowOf(dialog).getMessage().toString());
    }

    /** Taps the action bar's search item, which expands into the omnibox, and submits the query there. */
    private static void search(Activity activity, String query) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Item id 0 is the search item. Performing it expands the item so its action view exists
        // before the query is set.
        menu.performIdentifierAction(0, 0);
        ((SearchView) menu.findItem(0).getActionView()).setQuery(query, true);
    }


}
