/*
 * Exercises list mode: switching from map to list, row contents, the filter and sort dialogs,
 * opening an overview from a row, and advert rows spread through a longer result list. Other tests
 * check switching modes while leaving the screen, after the screen is recreated, and while logging
 * in. Each test starts the main activity against the backend that AppRule runs. drag feeds raw
 * touch events so that the list's scroll handling sees a drag that ends at rest.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.dalrerix.mobi.Fragments.ListView.VP_PropertyListFragment;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.Views.AdView;


import host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListModeTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void listShowsRowsSortsFiltersAndOpensTheOverview() throws Exception {
        Activity main = AppRule.launchLoggedIn("jane@example.com", "harbour1");
        main.findViewById(R.id.viewmode_list).performClick();
        Ui.idle();
        // The list fragment reports it is showing after the mode button is clicked.
        assertTrue(listFragment(main).isShowing());
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // New today: four properties, so no advert rows; the first row with its price and photo.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.list_loading).getVisibility());
        View first = list.getChildAt(0);
        VP_Property property = (VP_Property) list.getAdapter().getItem(0);
        assertEquals(property.getFormattedPrice(), ((TextView) first.findViewById(R.id.statusPrice)).getText().toString());
        ImageView photo = (ImageView) first.findViewById(R.id.thumbnail);
        // Waits for the thumbnail to load and for its alpha to reach 1.
        AppRule.waitFor(() -> photo.getDrawable() != null && photo.getAlpha() == 1f);

        // Filter out the new listings, then sort by price, high to low.
        main.findViewById(R.id.property_list_filter_button).performClick();
        Ui.idle();
        AlertDialog filters = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first filter item names a status together with its count, two of the four
        // properties.
        assertEquals("New Listing (2)", filters.getListView().getAdapter().getItem(0));
        shadowOf(filters).clickOnItem(0);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.property_list_sorter_view_wrap).performClick();
        Ui.idle();
        AlertDialog sorters = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Price: high to low", sorters.getListView().getAdapter().getItem(0));
        shadowOf(sorters).clickOnItem(0);
        sorters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("Price: high to low", ((TextView) main.findViewById(R.id.property_list_sorter_how)).getText().toString());
        // Filtering out the two new listings leaves two rows, now ordered by price from highest to
        // lowest.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("$512,000", ((TextView) list.getChildAt(0).findViewById(R.id.statusPrice)).getText().toString());
        assertEquals("$449,000", ((TextView) list.getChildAt(1).findViewById(R.id.statusPrice)).getText().toString());

        // Clicking row 0 starts the overview action with that property's id in the PID extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent overview = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.action_overview), overview.getAction());
        assertEquals("1003", overview.getStringExtra("PID"));

        main.findViewById(R.id.viewmode_map).performClick();
        Ui.idle();
        assertFalse(listFragment(main).isShowing());
    }

    @Test
    public void everyFifthRowOfALongListIsAnAdvertThatOpensItsLink() throws Exception {
        Activity main = AppRule.launchLoggedIn("jane@example.com", "harbour1");
        // A form search for any status: eight properties in the map area, so ten rows with the adverts.
        ((ViewGroup) main.findViewById(R.id.drawer_panebuttons)).getChildAt(3).performClick();
        Ui.idle();
        ListView form = (ListView) main.findViewById(R.id.search_listview);
        // setSelection brings row 5 on screen. Views exist only for visible rows, so the child
        // index subtracts the first visible position.
        form.setSelection(5);
        Ui.idle();
        form.performItemClick(form.getChildAt(5 - form.getFirstVisiblePosition()), 5, 5);
        Ui.idle();
        // In the dialog opened for that form row, the item at index 1 is chosen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        main.findViewById(R.id.searchbutton_search).performClick();
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS);
        main.findViewById(R.id.viewmode_list).performClick();
        Ui.idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Eight properties with an advert after every four gives ten rows: positions 4 and 9 are
        // adverts, and the other eight are properties.
        assertEquals(10, list.getAdapter().getCount());

        // The user scrolls down to the first advert; it loads when the list stops.
        drag(list, 700);
        Ui.idle();
        // Position 4 is the first advert, after property rows 0 to 3; the child index is again
        // offset by the first visible position.
        AdView ad = (AdView) list.getChildAt(4 - list.getFirstVisiblePosition());
        // Waits for the advert's image and for its scaleX to reach 1.
        AppRule.waitFor(() -> ad.getDrawable() != null && ad.getScaleX() == 1f);
        ad.performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://advertiser.example/mortgage-rates", link.getDataString());

        // The row below the advert is the fifth property.
        drag(list, 200);
        Ui.idle();
        // Position 5 is the row just after the advert, so it shows the fifth property, whose id is
        // expected in the started intent.
        int position = 5 - list.getFirstVisiblePosition();
        assertEquals("2781 Robie St", ((TextView) list.getChildAt(position).findViewById(R.id.addressLineOne)).getText().toString());
        list.performItemClick(list.getChildAt(position), 5, 5);
        assertEquals("1005", shadowOf(main).getNextStartedActivity().getStringExtra("PID"));
    }

    @Test
    public void leavingWhileTheListSlidesInEndsQuietly() throws Exception {
        // Leaving right after the tap, before the list has finished sliding in, and then idling
        // runs any pending callbacks against the destroyed activity. The test passes as long as
        // nothing throws.
        ActivityController<? extends Activity> controller = Start.launch();
        controller.get().findViewById(R.id.viewmode_list).performClick();
        controller.pause().stop().destroy();
        Ui.idle();
    }

    @Test
    public void afterTheScreenIsRecreatedLoginAndTheListButtonWork() throws Exception {
        // recreate rebuilds the activity as a configuration change would. The new instance must
        // still react to login and to the list button.
        Activity main = Start.launch().recreate().get();
        VP_Services.getUser().login("jane@example.com", "harbour1");
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_NEWTODAY && Ui.rows(main) == 4);
        main.findViewById(R.id.viewmode_list).performClick();
        Ui.idle();
        assertTrue(listFragment(main).isShowing());
    }

    @Test
    public void loggingInInListModeShowsTheDrawersPanes() throws Exception {
        Activity main = AppRule.launch();
        main.findViewById(R.id.viewmode_list).performClick();
        // Logs in while the list is showing, without going through the drawer dialog.
        VP_Services.getUser().login("jane@example.com", "harbour1");
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        // The drawer must reveal its pane buttons and the user's name even though the list was on
        // screen during login.
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_panebuttons).getVisibility());
        assertEquals("Jane Rivers", ((TextView) main.findViewById(R.id.drawer_user_username)).getText().toString());
    }

    private static VP_PropertyListFragment listFragment(Activity main) {
        return (VP_PropertyListFragment) main.getFragmentManager().findFragmentById(R.id.vp_listview);
    }

    /** A finger dragging the list up by distance px, slowly, then lifting: the scroll ends idle. */
    private static void drag(ListView list, int distance) {
        // All events share the down time t, and each move is stamped 20 ms after the previous one.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++) {
            // With distance 700, each step moves about 23.3 px and reaches the full 700 at step
            // 30. Steps 31 to 40 stay put, so the finger rests before lifting.
            float to = y - Math.min(distance, i * distance / 30f);
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, to, 0));
        }
        // The lift comes at the final position, 20 ms after the last resting move, so no fling
        // follows and the list's scroll ends idle.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 820, MotionEvent.ACTION_UP, x, y - distance, 0));
    }

}
