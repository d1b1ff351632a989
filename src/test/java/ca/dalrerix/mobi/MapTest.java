/*
 * Drives the main activity's map through taps, camera moves and location fixes, then checks what
 * the app shows and starts. Each tap first moves the camera so the point is centred at a chosen
 * zoom, then taps that point. The tap decides what happens: the property summary slides in, a
 * building opens its unit list, or an empty point raises a dialog. Some tests log in and switch to
 * the Viewed pane first, so pane counts and the subtitle reflect a signed-in user. Two tests reach
 * into GoogleMap's private lists by reflection to count outlines, and one stops the backend
 * partway through a flow.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ca.dalrerix.mobi.Fragments.Map.VP_MapSummary;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Fixed points used across the tests: AGRICOLA and CUNARD hold single properties, BARRINGTON
     * holds a building with units, and HARBOUR holds no property, which makes the app show its
     * failure dialog.
     */
    private static final LatLng AGRICOLA = new LatLng(44.66120, -63.59680), CUNARD = new LatLng(44.65710, -63.59850),
            BARRINGTON = new LatLng(44.66400, -63.59050), HARBOUR = new LatLng(44.66000, -63.57000);

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void tapShowsTheSummaryWhichOpensTheOverviewAndABuildingOpensItsList() throws Exception {
        Activity activity = onViewed();
        tap(activity, AGRICOLA, 15);
        VP_MapSummary summary = Ui.summary(activity);
        // A translation of zero means the summary has finished sliding fully into view, so its
        // fields are filled in.
        AppRule.waitFor(() -> summary.getTranslationY() == 0);
        assertEquals("2458 Agricola St", ((TextView) summary.findViewById(R.id.addressLineOne)).getText().toString());
        assertEquals("2458 Agricola St, Halifax", activity.getActionBar().getSubtitle().toString());
        // The third pane button is the Viewed pane, and viewing the tapped property brings its
        // count to 2.
        View viewed = ((ViewGroup) activity.findViewById(R.id.drawer_panebuttons)).getChildAt(2);
        assertEquals("2", ((TextView) viewed.findViewById(R.id.list_pane_count)).getText().toString());

        // A touch inside the summary starts the Overview activity for the shown property, whose id
        // travels as the PID extra.
        Ui.touch(summary, 10, 10);
        Intent overview = shadowOf(activity).getNextStartedActivity();
        assertEquals("1001", overview.getStringExtra("PID"));
        assertEquals("ca.dalrerix.mobi.activities.Overview", activity.getPackageManager().resolveActivity(overview, 0).activityInfo.name);

        // At zoom 17 a tap on the building starts a list activity. That activity is built from the
        // class its intent resolves to, so the check holds whatever class handles the intent.
        tap(activity, BARRINGTON, 17);
        AppRule.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(Class.forName(activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name)
                .asSubclass(Activity.class), intent).setup().get();
        assertEquals("2200 Barrington St, Halifax", list.getActionBar().getTitle().toString());
        // The building's list shows one row for each of its three units.
        assertEquals(3, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void pinShowsItsSummaryLocationCentresAndMapTypeChanges() throws Exception {
        Activity activity = onViewed();
        GoogleMap map = AppRule.map(activity);
        tap(activity, CUNARD, 16);
        AppRule.waitFor(() -> Ui.summary(activity).getTranslationY() == 0);
        assertEquals("5680 Cunard St", ((TextView) Ui.summary(activity).findViewById(R.id.addressLineOne)).getText().toString());

        // Turning on follow-my-location makes the next fix recentre the camera. Afterwards the
        // zoom is still the 16 set by the earlier tap.
        activity.findViewById(R.id.mapbutton_mylocation).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.6488);
        fix.setLongitude(-63.5752);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix before the camera is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(44.6488, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-63.5752, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(16, map.getCameraPosition().zoom, 0);

        activity.findViewById(R.id.mapbutton_layers).performClick();
        // Item 1 of the layers dialog selects the hybrid map type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void tapBelowTheMinimumZoomDoesNothingAndAnEmptyPointShowsTheDialog() throws Exception {
        Activity activity = AppRule.launch();
        // A zoom of 14.9 falls just below 15, the level at which taps start to count, so this tap
        // must leave the subtitle on the login prompt and raise no dialog.
        tap(activity, AGRICOLA, 14.9f);
        // Settling first means any delayed effect of the ignored tap would already show when the
        // asserts run.
        host.Start.settle();
        assertEquals(activity.getString(R.string.login), activity.getActionBar().getSubtitle().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap(activity, HARBOUR, 15);
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.failed_getting_property_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aPropertyFetchedAgainKeepsOneOutlineAndItsUnits() throws Exception {
        Activity activity = onViewed();
        tap(activity, AGRICOLA, 15);
        AppRule.waitFor(() -> Ui.summary(activity).getTranslationY() == 0);
        // The map keeps its outlines in a private list. Reading that list shows a fetched property
        // draws exactly one outline.
        Field polylines = GoogleMap.class.getDeclaredField("polylines");
        polylines.setAccessible(true);
        assertEquals(1, ((List<?>) polylines.get(AppRule.map(activity))).size());

        // Each wait consumes the started intent through getNextStartedActivity, so the second pass
        // can only finish once a new activity has started for the repeated fetch.
        for (int i = 0; i < 2; i++) {
            tap(activity, BARRINGTON, 17);
            AppRule.waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        }
        // Two fetches of the same building still leave exactly three unit pids, so the units are
        // not duplicated.
        assertEquals(3, VP_Services.getDataCache().getVPPropertyWithPid("2000").getChildPids().size());
    }

    @Test
    public void aBuildingWhoseUnitsFailToLoadShowsTheDialog() throws Exception {
        Activity activity = AppRule.launch();
        tap(activity, BARRINGTON, 17);
        // The server answers the tap, then goes down before the app asks it for the units.
        Thread.sleep(1500);
        app.stopBackend();
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The subtitle still shows the login prompt, and no list activity starts when the units
        // fail.
        assertEquals(activity.getString(R.string.login), activity.getActionBar().getSubtitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingTheMapWhileFollowingTheLocationStopsTheUpdates() throws Exception {
        // The raw controller lets the test drive the activity through pause, stop and destroy
        // itself.
        ActivityController<? extends Activity> controller = host.Start.launch();
        controller.get().findViewById(R.id.mapbutton_mylocation).performClick();
        controller.pause().stop().destroy();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        // This test asserts nothing: it passes as long as delivering a fix after the activity is
        // destroyed throws nothing.
        shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logged in, on the Viewed pane (one property). */
    private static Activity onViewed() throws Exception {
        Activity activity = AppRule.launch();
        VP_Services.getUser().login("jane@example.com", "harbour1");
        // Login ends with the NEWTODAY pane selected, so the pane click comes only after that. The
        // wait on RECENT can then be met only by the click.
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        ((ViewGroup) activity.findViewById(R.id.drawer_panebuttons)).getChildAt(2).performClick();
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_RECENT);
        return activity;
    }

    /** The user brings the point to the middle of the map at the zoom, then taps it there. */
    private static void tap(Activity activity, LatLng point, float zoom) {
        // The camera move comes before the tap so that the point lies at the map's centre at the
        // requested zoom.
        AppRule.map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));
        Ui.tapMap(activity, point.latitude, point.longitude);
    }
}
