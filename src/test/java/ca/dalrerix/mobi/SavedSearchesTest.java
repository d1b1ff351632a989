/*
 * Robolectric tests of saved searches from start to finish: saving the search form's result with a
 * name and notification choices, listing saved searches on their own screen opened from the
 * drawer, changing notifications, deleting with confirmation, and running one back on the main
 * screen. The screens are driven through their views and through Robolectric's latest dialog and
 * toast, and each step waits out the server exchange before asserting. The saved-searches screen
 * is built from the intent the main activity asked to start, and its result is handed back to the
 * main activity by hand.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;
import ca.dalrerix.mobi.Fragments.SavedSearchesList.VP_SavedSearchesAdapter;
import ca.dalrerix.mobi.Models.VP_Search;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedSearchesTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void saveListNotifyDeleteAndRunASavedSearch() throws Exception {
        Activity main = AppRule.launchLoggedIn("jane@example.com", "harbour1");
        // A search from the form, saved with a name and without price and status notifications.
        search(main);
        // Row 1 is price changes, so this search saves with open houses on and price changes off.
        saveSearch(main, "Near Agricola", 1);

        // The drawer's Saved searches pane opens the saved searches screen, which lists them.
        pane(main, 4);
        AppRule.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric records the start without running it, so the screen is built from the
        // recorded intent.
        Activity screen = Ui.start(started);
        Ui.idle();
        ListView list = (ListView) screen.findViewById(R.id.vp_savedsearches);
        // This account already has one saved search on the server, listed ahead of the new one.
        assertEquals(List.of("North End under $500k", "Near Agricola"), names(list));

        // Notifications: the new search has open houses on and price changes off; turn both over.
        list.getChildAt(1).findViewById(R.id.savesearch_notificationoptions).performClick();
        Ui.idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0, open houses, starts checked and row 1 starts unchecked. Clicking both flips them,
        // and the change shows on the VP_Search held by the adapter once the server exchange ends.
        assertTrue(options.getListView().isItemChecked(0));
        assertTrue(!options.getListView().isItemChecked(1));
        shadowOf(options).clickOnItem(1);
        shadowOf(options).clickOnItem(0);
        VP_Search added = (VP_Search) ((VP_SavedSearchesAdapter) list.getAdapter()).getItem(1);
        AppRule.waitFor(() -> added.getNotificationState(VP_Search.SEARCH_NOTIFICATION.PRICE_STATUS)
                && !added.getNotificationState(VP_Search.SEARCH_NOTIFICATION.OPENHOUSE));
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Delete it, after the confirmation.
        list.getChildAt(1).findViewById(R.id.savesearch_delete).performClick();
        Ui.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the adapter drops to one item, idling lets the list re-lay out its rows, so
        // names() reads only the remaining row.
        AppRule.waitFor(() -> list.getAdapter().getCount() == 1);
        Ui.idle();
        assertEquals(List.of("North End under $500k"), names(list));

        // A tap on the other one returns it to the main screen, which runs it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver the finished screen's result, so it is passed to the main
        // activity here. Running the search must produce these five pids.
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRule.waitFor(() -> Ui.searchResultPids().equals(List.of("1001", "1002", "1004", "2001", "2003")));
    }

    @Test
    public void noSavedSearchesToastsAndTheScreenClosesWhenItsLastSearchIsDeleted() throws Exception {
        Activity main = AppRule.launchLoggedIn("omar@example.com", "bluenose2");
        pane(main, 4);
        AppRule.waitFor(() -> "You have no saved searches.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Saved now, it joins the loaded pane, so the screen lists it without asking the server.
        search(main);
        saveSearch(main, "Omar's first");
        pane(main, 4);
        AppRule.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Activity screen = Ui.start(shadowOf(main).getNextStartedActivityForResult().intent);
        Ui.idle();
        ListView list = (ListView) screen.findViewById(R.id.vp_savedsearches);
        assertEquals(List.of("Omar's first"), names(list));

        list.getChildAt(0).findViewById(R.id.savesearch_delete).performClick();
        Ui.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.waitFor(screen::isFinishing);
    }


    @Test
    public void saveSearchDialogClosesOnBackAndWhenItsSaveEndsWhileTheScreenIsStopped() throws Exception {
        // Launched through a controller so the test can drive the lifecycle itself, including the
        // stop while the save is in flight.
        ActivityController<? extends Activity> controller = host.Start.launch();
        Activity main = controller.get();
        VP_Services.getUser().login("omar@example.com", "bluenose2");
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        search(main);
        main.findViewById(R.id.mapbutton_search_save).performClick();
        Ui.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).onBackPressed();
        Ui.idle();
        // Back closes the dialog and also removes its fragment from the fragment manager.
        assertNull(main.getFragmentManager().findFragmentByTag("SAVE SEARCH DIALOG"));

        // The user saves, then switches to another app before the server answers.
        main.findViewById(R.id.mapbutton_search_save).performClick();
        Ui.idle();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.savesearch_searchname)).setText("Omar's first");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity is paused, has its state saved and is stopped before the server answers.
        // The toast must still appear, and the dialog fragment must still be removed.
        controller.pause().saveInstanceState(new Bundle()).stop();
        AppRule.waitFor(() -> "Search saved".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(main.getFragmentManager().findFragmentByTag("SAVE SEARCH DIALOG"));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        // Reads only the child views the list has laid out, so all rows must fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.savesearch_searchname)).getText().toString());
        }
        return names;
    }

    /** Runs the search form as it opens, from the drawer's empty Search results pane. */
    private static void search(Activity main) throws Exception {
        // Row 3 is the empty Search results pane, which opens the form. The wait ends when a
        // search has replaced it with results.
        pane(main, 3);
        main.findViewById(R.id.searchbutton_search).performClick();
        AppRule.waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS);
        Ui.idle();
    }

    /** Save search, with a name, the notification rows given unticked. */
    private static void saveSearch(Activity main, String name, int... untick) throws Exception {
        // Rows are clicked by position, so the numbers passed must follow the dialog's order of
        // notification options. Saving must close the dialog and show the "Search saved" toast.
        main.findViewById(R.id.mapbutton_search_save).performClick();
        Ui.idle();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.savesearch_searchname)).setText(name);
        ListView notifications = (ListView) save.findViewById(R.id.savesearch_notificationoptions);
        for (int row : untick) {
            notifications.performItemClick(notifications.getChildAt(row), row, row);
        }
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.waitFor(() -> !save.isShowing());
        assertEquals("Search saved", ShadowToast.getTextOfLatestToast());
    }


    /** Taps the drawer's pane row: 3 is Search results, 4 Saved searches. */
    private static void pane(Activity activity, int row) {
        ((ViewGroup) activity.findViewById(R.id.drawer_panebuttons)).getChildAt(row).performClick();
        // Idling after the tap lets the click's work run, such as a started screen or a toast,
        // before callers check for it.
        Ui.idle();
    }

}
