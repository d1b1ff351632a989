/*
 * Exercises logging in and out through the navigation drawer's user header on a Robolectric-run
 * app. openLogin clicks the header and returns the newest dialog, and submit fills in the e-mail
 * and password and presses the positive button. Outcomes arrive later, so each check comes after
 * an AppRule.waitFor on the dialog, on the user state in VP_Services or on the map's markers.
 * Stored credentials and the last-login time in the "VP_USER_PREFS" shared preferences carry state
 * across launches, which the restart and re-authentication tests depend on.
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
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;



import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void logsInAndOutFromTheDrawer() throws Exception {
        Activity activity = AppRule.launch();
        AlertDialog login = openLogin(activity);
        TextView error = (TextView) login.findViewById(R.id.login_error);
        // A wrong password is tried first. The dialog must stay open and show an error instead of
        // logging in.
        submit(login, "jane@example.com", "harbour2");
        // The answer comes asynchronously, so the test waits for the error view to become visible
        // before reading its text.
        AppRule.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong e-mail or password", error.getText().toString());
        assertFalse(VP_Services.getUser().isLoggedIn());

        // The same dialog is used again for the right password, so a failed attempt must leave it
        // usable.
        submit(login, "jane@example.com", "harbour1");
        // Success shows up as the dialog closing and the map gaining markers. The test expects
        // markers only while someone is logged in.
        AppRule.waitFor(() -> !login.isShowing() && AppRule.markers(activity) > 0);
        assertEquals("Jane Rivers", text(activity, R.id.drawer_user_username));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_panebuttons).getVisibility());
        assertTrue(Ui.rows(activity) > 0);

        // With a user logged in, the same header click brings up a confirmation dialog, and its
        // positive button logs out.
        activity.findViewById(R.id.drawer_user).performClick();
        // Running the main looper lets work posted by the click finish, so getLatestDialog returns
        // the dialog that the click opened.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        // Logging out must undo everything the login brought: markers, list rows, the cached
        // new-today pane and property 1002 must all be gone, and the drawer must return to its
        // login prompt.
        assertFalse(VP_Services.getUser().isLoggedIn());
        assertEquals(0, AppRule.markers(activity));
        assertEquals(0, Ui.rows(activity));
        assertTrue(VP_Services.getDataCache().getCacheData(VP_DataCache.VP_DATACACHE_PANE.VP_DC_NEWTODAY).isEmpty());
        assertNull(VP_Services.getDataCache().getVPPropertyWithPid("1002"));
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_panebuttons).getVisibility());
        assertEquals(activity.getString(R.string.login_direction), text(activity, R.id.drawer_user_username));
    }

    @Test
    public void storedCredentialsLogInOnTheNextStart() throws Exception {
        Activity first = AppRule.launch();
        submit(openLogin(first), "omar@example.com", "bluenose2");
        AppRule.waitFor(() -> VP_Services.getUser().isLoggedIn());

        // No dialog is used after the restart, so a login on the new launch can only come from
        // what the app stored during the first one.
        AppRule.restartProcess();
        Activity activity = AppRule.launch();
        AppRule.waitFor(() -> VP_Services.getUser().isLoggedIn() && AppRule.markers(activity) > 0);
        assertEquals("Omar Haddad", text(activity, R.id.drawer_user_username));
    }

    @Test
    public void loginThatEndsWhileTheScreenIsStoppedClosesItsDialog() throws Exception {
        // A controller is used instead of AppRule.launch so the test can step the activity's
        // lifecycle by hand.
        ActivityController<? extends Activity> controller = host.Start.launch();
        AlertDialog login = openLogin(controller.get());
        submit(login, "omar@example.com", "bluenose2");
        // The user switches to another app before the server answers.
        controller.pause().saveInstanceState(new Bundle()).stop();
        AppRule.waitFor(() -> VP_Services.getUser().isLoggedIn() && !login.isShowing());
        // Running 600 ms of the looper lets any pending fragment removal finish before the check.
        Ui.idle();
        // The dialog must also be gone as the fragment tagged LOGIN. The FragmentManager recreates
        // dialog fragments that are still added when the activity is restored.
        assertEquals(null, controller.get().getFragmentManager().findFragmentByTag("LOGIN"));
    }

    @Test
    public void reauthenticatesAfterTheIntervalAndAsksWhenThatFails() throws Exception {
        Activity first = AppRule.launch();
        submit(openLogin(first), "jane@example.com", "harbour1");
        AppRule.waitFor(() -> VP_Services.getUser().isLoggedIn());
        SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("VP_USER_PREFS", Context.MODE_PRIVATE);
        // The value is in seconds, as the division by 1000 shows. 86401 is one second past a day
        // (86400), so the stored login counts as older than a day.
        long expired = System.currentTimeMillis() / 1000 - 86401;

        // Backdating the last login makes the next launch log in again with the stored password.
        user.edit().putLong("VP_LAST_LOGIN", expired).commit();
        AppRule.launch();
        // A newer VP_LAST_LOGIN value shows that a fresh login took place, rather than the old
        // session simply carrying on.
        AppRule.waitFor(() -> user.getLong("VP_LAST_LOGIN", 0) > expired);
        assertTrue(VP_Services.getUser().isLoggedIn());

        // This time the stored password is wrong, so the re-login must fail, leave the user logged
        // out and show the login dialog with the stored e-mail already filled in.
        user.edit().putLong("VP_LAST_LOGIN", expired).putString("VP_PASSWORD", "changed").commit();
        AppRule.launch();
        AppRule.waitFor(() -> !VP_Services.getUser().isLoggedIn());
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertEquals("jane@example.com", ((EditText) login.findViewById(R.id.login_email)).getText().toString());
    }

    /**
     * Running the main looper after the click lets posted work open the dialog before
     * getLatestDialog reads it.
     */
    private static AlertDialog openLogin(Activity activity) {
        activity.findViewById(R.id.drawer_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns without waiting for the result, so callers poll the outcome with AppRule.waitFor.
     */
    private static void submit(AlertDialog login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
