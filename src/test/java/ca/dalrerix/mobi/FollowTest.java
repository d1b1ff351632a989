/*
 * Logs in, taps a property on the map and works the follow star on its summary. Following and then
 * unfollowing must change both the local Following pane and what the server returns on reload. A
 * second test ends the session on the server first, so a tap on the star must ask the user to log
 * in and leave the star unselected.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ca.dalrerix.mobi.Fragments.Map.VP_MapSummary;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;
import ca.dalrerix.mobi.Models.VP_User;

import com.loopj.android.http.PersistentCookieStore;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.cookie.Cookie;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void starFollowsAndUnfollowsOnTheServerAndInTheFollowingPane() throws Exception {
        Activity main = loggedIn();
        ViewGroup panes = main.findViewById(R.id.drawer_panebuttons);
        // Clicks the drawer pane button whose text starts with the Following label.
        for (int i = 0; i < panes.getChildCount(); i++) {
            if (Ui.text(panes.getChildAt(i)).startsWith(main.getString(R.string.following))) {
                panes.getChildAt(i).performClick();
            }
        }
        // Waits until Following is the active pane and its cache holds the two properties that are
        // already followed.
        AppRule.waitFor(() -> VP_Services.getDataCache().getActivePane() == VP_DATACACHE_PANE.VP_DC_FOLLOWING && following().getCacheItemArrayList().size() == 2);
        View star = summaryStar(main, 44.65850, -63.59390);
        assertEquals(View.VISIBLE, star.getVisibility());

        star.performClick();
        // The test tracks the follow state through the star's selected state.
        AppRule.waitFor(star::isSelected);
        assertNotNull(following().getCacheItemWithId("1003"));
        // refreshedFollowing reloads the pane from the server, so this checks that the follow was
        // stored there and not only in the cache.
        assertNotNull(refreshedFollowing().getCacheItemWithId("1003"));
        star.performClick();
        AppRule.waitFor(() -> !star.isSelected());
        assertNull(following().getCacheItemWithId("1003"));
        // After unfollowing, the server's list is back to the original two.
        assertEquals(2, refreshedFollowing().getCacheItemArrayList().size());
    }

    @Test
    public void aSessionTheServerEndedAsksToLogIn() throws Exception {
        Activity main = loggedIn();
        View star = summaryStar(main, 44.65850, -63.59390);
        // Each stored cookie is sent to logout over a plain connection outside the app. The server
        // ends the session while the app's client still holds the cookie.
        for (Cookie cookie : new PersistentCookieStore(main).getCookies()) {
            HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1/v1/user/logout.json").openConnection();
            logout.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            assertEquals(200, logout.getResponseCode());
        }
        star.performClick();
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Please log in to follow properties", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(!star.isSelected());
    }

    private static Activity loggedIn() throws Exception {
        Activity main = AppRule.launch();
        VP_User user = VP_Services.getUser();
        // Logs in directly through the user object instead of the drawer dialog.
        user.login("jane@example.com", "harbour1");
        AppRule.waitFor(user::isLoggedIn);
        return main;
    }

    /** Taps the map at the point and gives the follow star of the summary that shows. */
    private static View summaryStar(Activity main, double lat, double lng) throws Exception {
        View map = Ui.tapMap(main, lat, lng).getView();
        VP_MapSummary summary = Ui.find(map, VP_MapSummary.class);
        // The summary slides in; a translationY of zero means the slide has finished.
        AppRule.waitFor(() -> summary.getTranslationY() == 0);
        return summary.findViewById(R.id.followStar);
    }

    private static VP_CacheData following() {
        return VP_Services.getDataCache().getCacheData(VP_DATACACHE_PANE.VP_DC_FOLLOWING);
    }

    /** Reloads the Following pane from the server, as its Refresh does. */
    private static VP_CacheData refreshedFollowing() throws Exception {
        // Keeps a reference to the pane data from before the reload; waiting until following()
        // returns a different object shows the reload has finished.
        VP_CacheData before = following();
        VP_Services.getDataCache().reloadPane();
        AppRule.waitFor(() -> following() != before);
        return following();
    }
}
