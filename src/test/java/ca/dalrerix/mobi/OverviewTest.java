/*
 * Opens the Overview activity from the map, the omnibox, a building's unit list and direct
 * intents, then checks what it shows. Sections that need a signed-in user show a login prompt
 * until the login dialog succeeds, and show it again after logout. The menu scrolls to each
 * section, and the agent's call and email buttons start the matching intents. When a property
 * fails to load, the overview shows a dialog, finishes once it is closed, and reports the failure
 * to the server. report() finds that report by reading the sequence of log messages.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;

import ca.dalrerix.mobi.Fragments.LoginDialog;
import ca.dalrerix.mobi.Fragments.Map.VP_MapFragment;
import ca.dalrerix.mobi.Fragments.Map.VP_MapSummary;
import ca.dalrerix.mobi.Views.AsyncImageView.AsyncImageView;
import ca.dalrerix.mobi.Views.Overview.MLSHistoryListItem;
import ca.dalrerix.mobi.activities.Overview;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void mapSummaryOpensTheOverviewWithItsSectionsAgentAndMap() throws Exception {
        // Ui.fromMap taps the map at these coordinates and opens the Overview for the property
        // found there.
        Overview overview = Ui.fromMap(44.66120, -63.59680);
        String text = Ui.text(overview.findViewById(R.id.overview_container));
        // Ui.text flattens the views into newline-separated text, so each snippet checks its
        // labels and values in order. Without a login, the assessment and both histories show only
        // their prompts.
        for (String shown : new String[]{"New Price - $449,000\n2458 Agricola St, Halifax\nPID - 1001\n3\nbeds\n2\nbaths\n", "days on market",
                "Claire Boudreau", "SPECIFICATIONS\nType\nSingle family", "DETAILS\nHeating\nForced air, oil",
                "DESCRIPTION\nBright North End home", "ROOMS\nMain - Living room\n14' x 12'",
                "Estimated assessment", "Log in to see the assessment", "MLS HISTORY (2)\nLog in to see the history",
                "PROVINCIAL HISTORY (2)\nLog in to see the history", "MAP"}) {
            assertTrue(shown, text.contains(shown));
        }
        MapFragment map = (MapFragment) overview.getFragmentManager().findFragmentById(R.id.overview_map_fragment);
        LatLng centre = map.getMap().getCameraPosition().target;
        assertEquals(44.66120, centre.latitude, 1e-9);
        assertEquals(-63.59680, centre.longitude, 1e-9);
        // The embedded map keeps a height of 0.625 times its width; a view 800 pixels wide, for
        // example, is 500 tall.
        assertEquals(Math.round(map.getView().getWidth() * .625), map.getView().getHeight());

        overview.findViewById(R.id.pipeliner_call).performClick();
        // Calling asks for confirmation first. The call intent is started only after the positive
        // button and an idle main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(overview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:902-555-0142", call.getDataString());
        overview.findViewById(R.id.pipeliner_email).performClick();
        // Email goes through a chooser, so the mail intent is read from the started intent's
        // EXTRA_INTENT.
        Intent mail = shadowOf(overview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("claire@harbourrealty.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("2458 Agricola St, Halifax (1001)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void loggingInFromTheTaxesLoadsTheChartAndTheHistoriesUntilLogout() throws Exception {
        Overview overview = Ui.fromMap(44.66120, -63.59680);
        // The taxes section's own button opens the login dialog, which is looked up by its LOGIN
        // tag once shown.
        Button login = Ui.find(overview.findViewById(R.id.overview_taxes), Button.class);
        login.performClick();
        AppRule.waitFor(() -> overview.getFragmentManager().findFragmentByTag("LOGIN") != null);
        AlertDialog dialog = (AlertDialog) ((LoginDialog) overview.getFragmentManager().findFragmentByTag("LOGIN")).getDialog();
        ((EditText) dialog.findViewById(R.id.login_email)).setText("jane@example.com");
        ((EditText) dialog.findViewById(R.id.login_password)).setText("harbour1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImageView chart = overview.findViewById(R.id.taxes_graph);
        // The chart image arriving is the signal that the signed-in data has loaded.
        AppRule.waitFor(() -> chart.getDrawable() != null);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.GONE, login.getVisibility());
        String text = Ui.text(overview.findViewById(R.id.overview_container));
        for (String shown : new String[]{"$313,000", "$301,200\n+4.1%",
                "MLS HISTORY (2)\nFor Sale $449,000", "Price changed from $459,000 to $449,000",
                "PROVINCIAL HISTORY (2)\nSold on 15 Jun 2009", "Purchase price $262,000"}) {
            assertTrue(shown, text.contains(shown));
        }
        // After login no section may still show a login prompt.
        assertFalse(text, text.contains("Log in to see"));
        Field url = AsyncImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        String chartUrl = (String) url.get(chart);
        // The chart image's address is read from the private mUrl field. The axis range and the
        // data scale must match, so the values plot against the labelled axis.
        assertTrue(chartUrl, chartUrl.contains("&chxr=0,248400,331320&") && chartUrl.contains("&chds=248400,331320&"));
        List<Integer> fills = new ArrayList<Integer>();
        ViewGroup mls = overview.findViewById(R.id.overview_mls_history);
        for (int i = 0; i < mls.getChildCount(); i++) {
            // Only MLSHistoryListItem children are cards. The fill of each card's history-item
            // layer gives its status colour: for sale first, then another status.
            if (mls.getChildAt(i) instanceof MLSHistoryListItem) {
                LayerDrawable card = (LayerDrawable) mls.getChildAt(i).getBackground();
                fills.add(((GradientDrawable) card.findDrawableByLayerId(R.id.shape_history_item)).getColor().getDefaultColor());
            }
        }
        assertEquals(Arrays.asList(overview.getColor(R.color.status_forsale), overview.getColor(R.color.status_other)), fills);

        VP_Services.getUser().logout();
        // After logout and settling, the taxes section must show its prompt again and hide the
        // assessed values and the year rows.
        Start.settle();
        text = Ui.text(overview.findViewById(R.id.overview_taxes));
        assertTrue(text, text.contains("Log in to see the assessment"));
        assertFalse(text, text.contains("$301,200") || text.contains("Year"));
    }

    @Test
    public void menuItemsScrollToTheirSections() throws Exception {
        Overview overview = Ui.fromMap(44.66120, -63.59680);
        ScrollView scroll = overview.findViewById(R.id.container_scrollview);
        // The furthest the scroll view can move is its content height minus its own height.
        int max = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        int masthead = overview.findViewById(R.id.overview_thumb).getHeight();
        int[][] items = {{R.string.overviewmenu_agent, R.id.overview_pipeliner}, {R.string.overview_details, R.id.overview_specifications_list},
                {R.string.overview_description, R.id.overview_description}, {R.string.overviewmenu_assessmenthistory, R.id.overview_taxes},
                {R.string.overviewmenu_saleshistory, R.id.overview_mls_history}, {R.string.overviewmenu_map, R.id.overview_map_area}};
        for (int[] item : items) {
            Ui.select(overview, item[0]);
            // The expected scroll is the masthead height plus the section's offset, capped at the
            // maximum. With content 3000 and a viewport of 800, the maximum is 2200, so a section
            // at 2100 under a masthead of 300 gives 2400, capped to 2200.
            int target = Math.min(max, Math.round(masthead + overview.findViewById(item[1]).getY()));
            // Ui.drawUntil keeps drawing the activity, so an animated scroll can reach its target.
            Ui.drawUntil(overview, () -> scroll.getScrollY() == target);
        }
    }

    @Test
    public void omniboxAndListOpenOverviewsOfPropertiesNotYetLoaded() throws Exception {
        Activity main = AppRule.launch();
        SearchView omnibox = (SearchView) shadowOf(main).getOptionsMenu().getItem(0).getActionView();
        // Submitting a PID opens that property's Overview even though it was never loaded on the
        // map.
        omnibox.setQuery("3001", true);
        AppRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Ui.open starts the activity from the pending intent, and Ui.loaded waits until its
        // property has loaded.
        Overview overview = Ui.loaded(Ui.open(main));
        assertEquals("For Sale $89,000", overview.getActionBar().getTitle());
        assertEquals(View.GONE, overview.findViewById(R.id.overview_map_area).getVisibility());

        Ui.tapMap(main, 44.66400, -63.59050);
        AppRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity list = Ui.open(main);
        ListView rows = Ui.find(list.getWindow().getDecorView(), ListView.class);
        // Clicking the first row of the building's list opens a unit whose subtitle ends with the
        // building's address.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Overview unit = Ui.loaded(Ui.open(list));
        assertTrue(unit.getActionBar().getSubtitle().toString().endsWith("2200 Barrington St, Halifax"));
    }

    @Test
    public void aVpPropertyForSaleHasTheVpPinOnItsMap() throws Exception {
        Activity main = AppRule.launch();
        ((SearchView) shadowOf(main).getOptionsMenu().getItem(0).getActionView()).setQuery("1010", true);
        VP_MapSummary summary = Ui.summary(main);
        AppRule.waitFor(() -> summary.getTranslationY() == 0);
        Ui.touch(summary, summary.getWidth() / 2f, summary.getHeight() / 2f);
        Overview overview = Ui.loaded(Ui.open(main));
        GoogleMap map = ((MapFragment) overview.getFragmentManager().findFragmentById(R.id.overview_map_fragment)).getMap();
        // The map's markers are read from a private list, and the test waits until one has been
        // added.
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        List<?> markers = (List<?>) field.get(map);
        AppRule.waitFor(() -> !markers.isEmpty());
        // The first marker uses the blue VP pin drawable.
        assertEquals(R.drawable.__pin_blue_vp, ((Marker) markers.get(0)).getOptions().getIcon().resourceId);
    }

    @Test
    public void aPropertyTheServerCannotGiveShowsTheDialogAndReportsIt() throws Exception {
        AppRule.launch();
        // The Overview is started directly with a PID the server cannot give.
        Overview overview = Ui.start(new Intent("ca.dalrerix.mobi.action.OVERVIEW").putExtra("PID", "9999"));
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Property 9999 could not be loaded. Please try again.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the dialog finishes the activity, and the error report is checked only after
        // that.
        AppRule.waitFor(overview::isFinishing);
        AppRule.waitFor(() -> report() != null);
        assertTrue(report(), report().contains("Failed to load overview for PID: 9999"));
    }

    @Test
    public void anOverviewTheServerFailsOnIsReportedWhenItsDialogIsClosed() throws Throwable {
        // The stand-in's copy of its data names an agent it lacks, so 1001's overview answers 500.
        app.stopBackend();
        // The rewritten data file is named through the backend.data system property. The rule's
        // setup then runs again, and clearing the property in finally keeps later tests on the
        // normal data even if setup throws.
        AppRule.serveDataWith("no-agent-data.json", "\"agent\": \"a1\"", "\"agent\": \"none\"");
        try {
            app.before();
        } finally {
            System.clearProperty("backend.data");
        }
        AppRule.launch();
        Overview overview = Ui.start(new Intent("ca.dalrerix.mobi.action.OVERVIEW").putExtra("PID", "1001"));
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.waitFor(overview::isFinishing);
        AppRule.waitFor(() -> report() != null);
        assertTrue(report(), report().contains("Failed to load overview for PID: 1001"));
    }

    @Test
    public void leavingAndComingBackWhileItLoadsKeepsThePropertysCallbacks() throws Exception {
        Activity main = AppRule.launch();
        VP_MapFragment map = Ui.tapMap(main, 44.66120, -63.59680);
        VP_MapSummary summary = Ui.summary(main);
        // The touch waits until the fragment holds a current property and the summary is fully
        // shown, so it opens that property.
        AppRule.waitFor(() -> map.getCurrentProperty() != null && summary.getTranslationY() == 0);
        Ui.touch(summary, summary.getWidth() / 2f, summary.getHeight() / 2f);
        // Pausing and resuming at once interrupts the activity while its property is still
        // loading.
        Overview overview = Robolectric.buildActivity(Overview.class, shadowOf(main).getNextStartedActivity()).setup().pause().resume().get();
        View button = overview.findViewById(R.id.overview_streetviewbutton);
        Drawable laidOut = button.getBackground();
        // The street view button's background changing from its laid-out drawable shows the load's
        // callback still reached the resumed activity.
        AppRule.waitFor(() -> button.getBackground() != laidOut);
    }

    /** The parameters of the error report the app sent, once the server's reply has resolved its request. */
    private static String report() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // The loop starts at 1 and stops while i + 2 is still inside the list, so both the entry
        // before and the one two after exist. For example, with the logs success, error-report
        // address, reply and parameters, i is 1 and the parameters are returned.
        for (int i = 1; i + 2 < logs.size(); i++) {
            if (logs.get(i).msg.endsWith("/user/android_error.json") && logs.get(i - 1).msg.equals("DEFAULT HANDLER SUCCESS")) {
                return logs.get(i + 2).msg;
            }
        }
        // Null means no matching report has been logged yet; callers poll until it appears.
        return null;
    }
}
