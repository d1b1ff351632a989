/*
 * Drives directions from a property's overview. A simulated GPS fix at one point and the property
 * at another must become a route drawn on the map, with a list of its steps. Other tests switch
 * both location providers off, ask for a property id the server does not know, re-add a location
 * listener after a failed connection, and run under a German locale. route keeps feeding fixes
 * until the map's polylines appear, and polylines reads them by reflection.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import ca.dalrerix.mobi.activities.DirectionsActivity;
import ca.dalrerix.mobi.activities.Overview;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Shadow of the application's LocationManager; the tests switch providers on and off and
     * inject fixes through it.
     */
    private final ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

    @Test
    public void routeFromTheDeviceToThePropertyOnTheMapWithItsSteps() throws Exception {
        // The route must end at these coordinates.
        Overview overview = Ui.fromMap(44.66120, -63.59680);
        overview.findViewById(R.id.overview_directionsbutton).performClick();
        DirectionsActivity directions = Ui.open(overview);
        List<Polyline> lines = route(directions);
        List<LatLng> route = lines.get(0).getOptions().getPoints();
        // The route starts at the simulated fix and ends at the property, each within 1e-5
        // degrees.
        assertEquals(44.65000, route.get(0).latitude, 1e-5);
        assertEquals(-63.58000, route.get(0).longitude, 1e-5);
        assertEquals(44.66120, route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(-63.59680, route.get(route.size() - 1).longitude, 1e-5);

        // Tapping the header opens the step list, and the wait then expects exactly two step rows.
        directions.findViewById(R.id.directionslist_header).performClick();
        ListView steps = directions.findViewById(R.id.directionslist_list);
        AppRule.waitFor(() -> steps.getChildCount() == 2);
        String text = Ui.text(steps);
        assertTrue(text, text.contains("Head north-west"));
        assertTrue(text, text.contains("Continue to 2458 Agricola St, Halifax"));
    }

    @Test
    public void withLocationServicesOffTheOverviewShowsTheToast() throws Exception {
        // With both providers off, the overview has no way to get a location.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Overview overview = Ui.fromMap(44.66120, -63.59680);
        overview.findViewById(R.id.overview_directionsbutton).performClick();
        assertEquals(overview.getString(R.string.map_locationservices_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(overview).getNextStartedActivity());
    }

    /** A location listener told that the connection failed is heard once it is added again. */
    @Test
    public void aLocationListenerWhoseConnectionFailedCanBeAddedAgain() throws Exception {
        final boolean[] off = {true};
        // The wrapper returns no location service while off[0] is true, so the manager's
        // connection fails for the first listener.
        VP_LocationManager manager = VP_LocationManager.getLocationManager(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return off[0] && Context.LOCATION_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        });
        Heard heard = new Heard();
        manager.addLocationListener(heard, LocationRequest.create());
        shadowOf(Looper.getMainLooper()).idle();
        // A single failure callback arrives once the looper has run.
        assertEquals(1, heard.failures);

        off[0] = false;
        // The service is back on. A different listener is added first, then heard is added again,
        // which checks that a listener which failed before is accepted a second time.
        manager.addLocationListener(new Heard(), LocationRequest.create());
        manager.addLocationListener(heard, LocationRequest.create());
        shadowOf(Looper.getMainLooper()).idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        // One fix is sent after both listeners are registered, so heard must count exactly one.
        gps.simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.fixes);
    }

    /** Counts what a location listener hears. */
    private static class Heard implements VP_LocationManager.OnVPLocationListener {
        int fixes;
        int failures;

        @Override
        public void onVPLocationChanged(Location location) {
            // Each counter records one kind of callback, so the test can check how many times each
            // was called.
            fixes++;
        }

        @Override
        public void onVPLocationFailed(ConnectionResult connectionResult) {
            failures++;
        }

        @Override
        public void onVPLocationStopped(int i) {
        }
    }

    @Test
    public void withLocationServicesOffTheDirectionsItemStaysForARetry() throws Exception {
        AppRule.launch();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Starts DirectionsActivity by its action with property id 1001, after AppRule.launch and
        // with both providers off.
        DirectionsActivity directions = Ui.start(new Intent(directionsAction()).putExtra(DirectionsActivity.PID_PARAM, "1001"));
        AppRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(directions.getString(R.string.map_locationservices_disabled), ShadowToast.getTextOfLatestToast());
        Menu menu = new RoboMenu(directions);
        // onCreatePanelMenu fills a RoboMenu the way the framework would. Item 0 must stay visible
        // so a retry is still possible.
        directions.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.getItem(0).isVisible());
    }

    @Test
    public void aPidTheServerDoesNotKnowShowsTheFailureDialog() throws Exception {
        AppRule.launch();
        // The backend does not know id 9999, so loading the property fails and the activity shows
        // its failure message.
        Ui.start(new Intent(directionsAction()).putExtra(DirectionsActivity.PID_PARAM, "9999"));
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Property 9999 could not be loaded. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** A device set to German writes decimal commas; the route still comes, and leaving stops the location updates. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void underADecimalCommaLocaleTheRouteComesAndLeavingStopsTheUpdates() throws Exception {
        Overview overview = Ui.fromMap(44.66120, -63.59680);
        // Counts the registered location listeners before directions start, so the count can be
        // compared after the activity is destroyed.
        int listening = gps.getLocationUpdateListeners().size();
        overview.findViewById(R.id.overview_directionsbutton).performClick();
        // Builds the activity from the intent the overview started, under a controller, so it can
        // later be paused, stopped and destroyed.
        ActivityController<DirectionsActivity> directions = Robolectric.buildActivity(DirectionsActivity.class, shadowOf(overview).getNextStartedActivity()).setup();
        route(directions.get());
        directions.pause().stop().destroy();
        // Equal counts mean that every listener the activity added was removed again when it left.
        assertEquals(listening, gps.getLocationUpdateListeners().size());
    }

    /** Gives the device a fix until the activity's route is drawn; its lines. */
    private List<Polyline> route(DirectionsActivity directions) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.65000);
        here.setLongitude(-63.58000);
        here.setTime(System.currentTimeMillis());
        // This is the map's own list, so it fills in place while the route is drawn.
        List<Polyline> lines = polylines(directions);
        AppRule.waitFor(() -> {
            // The fix is sent again on every pass, so it arrives whenever the activity starts
            // listening.
            gps.simulateLocation(here);
            return !lines.isEmpty();
        });
        return lines;
    }

    private static String directionsAction() {
        return RuntimeEnvironment.getApplication().getString(R.string.action_directions);
    }

    /** The lines drawn on the activity's map. */
    @SuppressWarnings("unchecked")
    private static List<Polyline> polylines(Activity activity) throws Exception {
        // polylines is a private field of GoogleMap. The map comes from the directions_map
        // fragment, and its live list is returned.
        Field field = GoogleMap.class.getDeclaredField("polylines");
        field.setAccessible(true);
        return (List<Polyline>) field.get(((MapFragment) activity.getFragmentManager().findFragmentById(R.id.directions_map)).getMap());
    }
}
