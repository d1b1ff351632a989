/*
 * Robolectric tests that tap the main screen's drawer pane buttons and check that each pane's data
 * reaches the map markers, the property list and the action-bar subtitle together. Each test logs
 * in through VP_Services, taps a child of the drawer_panebuttons group by position, and then waits
 * on the shared data cache's selected or active pane before asserting, because pane data arrives
 * asynchronously from the backend that AppRule runs. A lost session is simulated by emptying the
 * cookie store of VP_API's static HTTP client, reached by reflection. A failing server is
 * simulated by stopping the backend, after which the error dialog's text is checked.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.dalrerix.mobi.Fragments.ListView.VP_PropertyListFragment;
import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;

import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PanesTest {
    /**
     * Child positions in the drawer's pane button group. Position 3, the search results pane, is
     * not used here, which is why SAVED_SEARCHES is 4.
     */
    private static final int NEW_TODAY = 0, FOLLOWING = 1, VIEWED = 2, SAVED_SEARCHES = 4;

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void drawerPanesFillTheMapAndTheList() throws Exception {
        Activity activity = loggedIn();
        VP_DataCache cache = VP_Services.getDataCache();
        assertShows(activity, "New today", 4);

        select(activity, FOLLOWING, VP_DATACACHE_PANE.VP_DC_FOLLOWING);
        assertShows(activity, "Following", 2);
        // The selected pane's button is activated, and its count badge shows the same 2 that the
        // subtitle shows.
        assertTrue(pane(activity, FOLLOWING).isActivated());
        assertEquals("2", ((TextView) pane(activity, FOLLOWING).findViewById(R.id.list_pane_count)).getText().toString());

        select(activity, VIEWED, VP_DATACACHE_PANE.VP_DC_RECENT);
        assertShows(activity, "Viewed", 1);
        // The current cache object is kept so the refresh can be detected by identity.
        // Options-menu identifier 1 is Refresh, and the wait ends once getCacheData returns a
        // different object.
        VP_CacheData viewed = cache.getCacheData();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(1, 0);
        AppRule.waitFor(() -> cache.getCacheData() != viewed);
        assertShows(activity, "Viewed", 1);

        // Saved searches are fetched for their own screen; the map and list stay on Viewed.
        pane(activity, SAVED_SEARCHES).performClick();
        // Saved searches starts a screen for result with the action_savedsearches action, and
        // caches its single entry under its own pane key rather than replacing the shown pane.
        AppRule.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(activity.getString(R.string.action_savedsearches), shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(1, cache.getCacheData(VP_DATACACHE_PANE.VP_DC_SAVEDSEARCHES).getCacheItemArrayList().size());
        // Both the selected and the active pane must settle back on RECENT, or the map and list
        // would no longer show Viewed.
        AppRule.waitFor(() -> cache.getSelectedPane() == VP_DATACACHE_PANE.VP_DC_RECENT && cache.getActivePane() == VP_DATACACHE_PANE.VP_DC_RECENT);
        assertShows(activity, "Viewed", 1);

        select(activity, NEW_TODAY, VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        assertShows(activity, "New today", 4);
    }

    @Test
    public void expiredSessionLogsInAgainElseItAndADownServerShowTheErrorDialog() throws Exception {
        // First drop: the stored password lets the app log in again unseen, so Following loads and
        // no dialog appears. Second drop: the password is removed, so the logged_out dialog
        // appears and the user is logged out. Last, the stopped backend makes Viewed fail with a
        // message that names the pane.
        Activity activity = loggedIn();

        dropSessionCookie();
        select(activity, FOLLOWING, VP_DATACACHE_PANE.VP_DC_FOLLOWING);
        assertShows(activity, "Following", 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        dropSessionCookie();
        // commit() writes the removal before the tap that follows, so the re-login finds no
        // password.
        RuntimeEnvironment.getApplication().getSharedPreferences("VP_USER_PREFS", Context.MODE_PRIVATE).edit().remove("VP_PASSWORD").commit();
        pane(activity, VIEWED).performClick();
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.logged_out), shadowOf(expired).getTitle().toString());
        assertFalse(VP_Services.getUser().isLoggedIn());
        expired.dismiss();

        VP_Services.getUser().login("jane@example.com", "harbour1");
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        app.stopBackend();
        pane(activity, VIEWED).performClick();
        // getLatestAlertDialog keeps returning the dismissed dialog, so the wait compares against
        // it rather than against null.
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != expired);
        assertEquals(activity.getString(R.string.failed_to_retrieve_pane, "Viewed"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void newTodayFailingRightAfterLoginShowsTheErrorAndStopsLoading() throws Exception {
        Activity activity = AppRule.launch();
        VP_Services.getUser().login("jane@example.com", "harbour1");
        // The server answers the login, then goes down before the app asks it for New today.
        while (cookies().getCookies().isEmpty()) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        app.stopBackend();
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.failed_to_retrieve_pane, "New today"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure the loading indicator is gone and the subtitle no longer shows
        // progress text starting with "Getting".
        assertEquals(View.GONE, activity.findViewById(R.id.list_loading).getVisibility());
        assertFalse(activity.getActionBar().getSubtitle().toString().startsWith("Getting"));
        // Logged in on an empty pane, the omnibox opens though no Refresh item was made yet.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(0, 0);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(0).isActionViewExpanded());
    }

    private static Activity loggedIn() throws Exception {
        // The app selects New today by itself after login, so waiting for that pane means the
        // login and the first fetch are done.
        Activity activity = AppRule.launch();
        VP_Services.getUser().login("jane@example.com", "harbour1");
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        return activity;
    }

    private static void select(Activity activity, int index, VP_DATACACHE_PANE pane) throws Exception {
        // The position and the expected pane must name the same button, or the wait never ends.
        pane(activity, index).performClick();
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == pane);
    }

    private static View pane(Activity activity, int index) {
        // Depends on the order of children in drawer_panebuttons, which the position constants
        // follow.
        return ((ViewGroup) activity.findViewById(R.id.drawer_panebuttons)).getChildAt(index);
    }

    /** The pane's pins on the map, its rows in the list, its name and count in the action bar. */
    private static void assertShows(Activity activity, String name, int count) throws Exception {
        // The map's marker count, the adapter's row count and the number in the subtitle must all
        // agree.
        assertEquals(count, AppRule.markers(activity));
        VP_PropertyListFragment list = (VP_PropertyListFragment) activity.getFragmentManager().findFragmentById(R.id.vp_listview);
        assertEquals(count, list.getListAdapter().getCount());
        // For example, ("Viewed", 1) expects "Viewed (1 property)" and ("Following", 2) expects
        // "Following (2 properties)".
        assertEquals(String.format("%s (%d %s)", name, count, count == 1 ? "property" : "properties"), activity.getActionBar().getSubtitle().toString());
    }

    /** The server forgets the session: the app's next request carries no session cookie. */
    private static void dropSessionCookie() throws Exception {
        cookies().clear();
    }

    private static CookieStore cookies() throws Exception {
        // httpClient is a private static field, hence get(null). The cookie store in its HTTP
        // context is the one the app's requests use, so clearing it removes the session cookie.
        Field client = VP_API.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        return (CookieStore) ((AsyncHttpClient) client.get(null)).getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
    }
}
