/*
 * Tests the street view button on a property's Overview screen. streetViewChecked opens the
 * Overview by tapping the map at the given coordinates, waits until the button's background
 * changes, and then taps it. A property near a panorama must open StreetViewActivity facing the
 * property. A property with no panorama nearby must show the unavailable dialog and start nothing.
 * The lookup must also still succeed when the default locale writes decimals with a comma.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import ca.dalrerix.mobi.activities.Overview;
import ca.dalrerix.mobi.activities.StreetViewActivity;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StreetViewTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void panoramaNearThePropertyTurnsToFaceIt() throws Exception {
        Overview overview = streetViewChecked(44.66120, -63.59680);
        StreetViewActivity streetView = Ui.open(overview);
        StreetViewPanoramaFragment fragment = (StreetViewPanoramaFragment) streetView.getFragmentManager().findFragmentById(R.id.streetviewpanorama);
        StreetViewPanorama panorama = fragment.getStreetViewPanorama();
        // The bearing is 0 until the panorama turns, so waiting for any other value waits for that
        // turn.
        AppRule.waitFor(() -> panorama.getPanoramaCamera().bearing != 0);
        assertEquals("pano-agricola-2458", panorama.getLocation().panoId);
        // The expected heading runs from the point the test takes as the panorama's position to
        // the property, slightly north and west of it. computeHeading gives about -59 degrees for
        // these two points.
        double heading = SphericalUtil.computeHeading(new LatLng(44.66112, -63.59661), new LatLng(44.66120, -63.59680));
        assertEquals(heading, panorama.getPanoramaCamera().bearing, 0.01);
        // An alpha of exactly 1 means the panorama's view is fully shown and not left faded out.
        assertEquals(1f, fragment.getView().getAlpha(), 0f);
        assertEquals("2458 Agricola St, Halifax", streetView.getActionBar().getSubtitle());
    }

    @Test
    public void withoutAPanoramaNearTheOverviewShowsTheDialog() throws Exception {
        // These coordinates are expected to have no panorama nearby. The tap must therefore show
        // the unavailable dialog, and no activity may be started.
        Overview overview = streetViewChecked(44.65980, -63.59950);
        assertEquals(overview.getString(R.string.streetview_unavailable_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(overview).getNextStartedActivity());
    }

    @Test
    public void aCommaDecimalLocaleStillFindsThePanorama() throws Exception {
        Locale locale = Locale.getDefault();
        // CANADA_FRENCH formats decimals with a comma, yet the lookup must still find the
        // panorama. The finally block restores the previous default so later tests keep their
        // locale.
        Locale.setDefault(Locale.CANADA_FRENCH);
        try {
            Overview overview = streetViewChecked(44.66120, -63.59680);
            Intent started = shadowOf(overview).getNextStartedActivity();
            // The test only resolves the started intent rather than building the activity.
            // Reaching StreetViewActivity shows that a panorama was found.
            assertEquals(StreetViewActivity.class.getName(), overview.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Opens the property's overview and, once it knows whether street view is there, taps its button. */
    private static Overview streetViewChecked(double lat, double lng) throws Exception {
        Overview overview = Ui.fromMap(lat, lng);
        View button = overview.findViewById(R.id.overview_streetviewbutton);
        // The background is replaced once the Overview knows whether street view is available.
        // Comparing against the first background waits for that change, whichever drawable it
        // turns out to be.
        Drawable laidOut = button.getBackground();
        AppRule.waitFor(() -> button.getBackground() != laidOut);
        button.performClick();
        return overview;
    }
}
