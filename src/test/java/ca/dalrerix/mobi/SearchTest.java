/*
 * Robolectric tests of the filter search form opened from the drawer's Search results pane. They
 * cover choosing selector values and switches, running the search over the map's visible area,
 * refreshing and moving the map, and reopening or resetting the form. Form rows are addressed by
 * adapter position: a selector row opens a choice dialog whose option is picked by its label, and
 * a switch row toggles a checkbox. Results are compared as pid lists from Ui.searchResultPids once
 * the asynchronous fetch has finished.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_CacheData.VP_CacheData;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Adapter positions of rows in search_listview. Higher positions such as FIREPLACE may be off
     * screen, which is why row() scrolls first.
     */
    private static final int BEDS = 2, BATHS = 3, TYPE = 4, FIREPLACE = 9;

    @Test
    public void filterSearchFetchesTheMatchesInTheMapAreaAndRefreshRunsItAgain() throws Exception {
        Activity activity = AppRule.launchLoggedIn("jane@example.com", "harbour1");
        searchTwoBedsWithFireplace(activity);
        // The map and the list must both show the single match.
        assertEquals(1, AppRule.markers(activity));
        assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());

        // Refresh asks the server again, and after the user moves the map east to Barrington St it
        // runs the same search in the new area.
        VP_CacheData first = VP_Services.getDataCache().getCacheData();
        // Identifier 1 is Refresh. The wait needs a new cache object, proof that the server was
        // asked again, that still holds only 1001.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(1, 0);
        AppRule.waitFor(() -> VP_Services.getDataCache().getCacheData() != first && Ui.searchResultPids().equals(List.of("1001")));
        AppRule.map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.664, -63.5905), 15f));
        // Idling lets the camera move finish before the next Refresh reads the map area. The moved
        // area adds 2003 to the results.
        Ui.idle();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(1, 0);
        AppRule.waitFor(() -> Ui.searchResultPids().equals(List.of("1001", "2003")));
        assertEquals(2, AppRule.markers(activity));
    }

    @Test
    public void formShowsTheRunningSearchAndResetClearsIt() throws Exception {
        Activity activity = AppRule.launchLoggedIn("jane@example.com", "harbour1");
        // Chooses a type, switches on fireplace, then chooses baths. The filter button must reopen
        // the form with all three kept, and reset must return the type to "Any type" and clear the
        // switch.
        ListView form = openSearchFormFromDrawer(activity);
        choose(form, TYPE, "Single family");
        tapRow(form, FIREPLACE);
        choose(form, BATHS, "2+ Baths");
        // A selector chosen after the switch keeps the switch on.
        assertTrue(checkbox(form, FIREPLACE).isChecked());
        activity.findViewById(R.id.searchbutton_search).performClick();
        AppRule.waitFor(() -> Ui.searchResultPids().equals(List.of("1001")));

        activity.findViewById(R.id.mapbutton_search_filter).performClick();
        Ui.idle();
        assertEquals("Single family", value(form, TYPE));
        assertEquals("2+ Baths", value(form, BATHS));
        assertTrue(checkbox(form, FIREPLACE).isChecked());

        activity.findViewById(R.id.searchbutton_reset).performClick();
        Ui.idle();
        assertEquals("Any type", value(form, TYPE));
        assertTrue(!checkbox(form, FIREPLACE).isChecked());
    }

    /** A device set to German writes decimal commas; the map area still goes out with decimal points. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void underADecimalCommaLocaleTheSearchKeepsToTheMapArea() throws Exception {
        // Passes only if the German-locale search still returns just 1001, which needs the map
        // area to reach the server in the form it reads.
        Activity activity = AppRule.launchLoggedIn("jane@example.com", "harbour1");
        searchTwoBedsWithFireplace(activity);
    }

    /** Searches the map area for 2+ beds with a fireplace, which only 1001 there matches. */
    private static void searchTwoBedsWithFireplace(Activity activity) throws Exception {
        // Any other search run first leaves its choices on the form, because the form keeps the
        // running search's values.
        ListView form = openSearchFormFromDrawer(activity);
        choose(form, BEDS, "2+ Beds");
        tapRow(form, FIREPLACE);
        activity.findViewById(R.id.searchbutton_search).performClick();
        AppRule.waitFor(() -> Ui.searchResultPids().equals(List.of("1001")));
    }

    /** The drawer's Search results row, empty, opens the search form. */
    private static ListView openSearchFormFromDrawer(Activity activity) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.drawer_panebuttons)).getChildAt(3).performClick();
        Ui.idle();
        return (ListView) activity.findViewById(R.id.search_listview);
    }


    private static View row(ListView list, int position) throws Exception {
        // setSelection scrolls the position into view. ListView keeps child views only for visible
        // rows, so the child index is the position minus the first visible position.
        list.setSelection(position);
        Ui.idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tapRow(ListView list, int position) throws Exception {
        // Passes the row view and its item id, as a real tap on the row does.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        Ui.idle();
    }

    private static void choose(ListView list, int position, String option) throws Exception {
        tapRow(list, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's adapter items must be strings equal to the labels. The row's value is then
        // checked so that a label that matched no option fails at once.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (option.equals(dialog.getListView().getAdapter().getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        Ui.idle();
        assertEquals(option, value(list, position));
    }

    private static String value(ListView list, int position) throws Exception {
        return ((TextView) row(list, position).findViewById(R.id.search_selector_value)).getText().toString();
    }

    private static CheckBox checkbox(ListView list, int position) throws Exception {
        return (CheckBox) row(list, position).findViewById(R.id.search_switch_checkbox);
    }

}
