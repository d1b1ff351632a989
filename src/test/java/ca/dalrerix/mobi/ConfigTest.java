/*
 * Checks the synced app config. With the backend's upgrade flag switched on, the app must show its
 * upgrade message once, link to the store from both the dialog and the drawer, and notify config
 * listeners after a sync. The rule chain writes the data copy and sets the property before AppRule
 * starts the backend, and clears the property only after AppRule has stopped it.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private static final String MESSAGE = "Dalrerix 2.1 is out: saved-search alerts and faster maps.";

    /** The backend announces an upgrade: it serves a copy of its data file with upgrade.on set. */
    @Rule
    public RuleChain rules = RuleChain.outerRule(new ExternalResource() {
        @Override
        protected void before() throws Throwable {
            // The replace must match this exact text, spacing included; if it does not match, the
            // served copy keeps the flag off.
            AppRule.serveDataWith("upgrade-data.json", "\"upgrade\": {\"on\": false", "\"upgrade\": {\"on\": true");
        }

        @Override
        protected void after() {
            System.clearProperty("backend.data");
        }
    }).around(new AppRule());

    @Test
    public void announcedUpgradeShowsOnceAndLeadsToTheStore() throws Exception {
        Activity activity = AppRule.launch();
        AppRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The email is read once the dialog is showing, which confirms the sync had filled the
        // config by then.
        assertEquals("feedback@dalrerix.example", VP_Services.getConfig().getConfigItem(App_Config.EMAIL));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MESSAGE, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper delivers the click before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=ca.dalrerix.mobi", shadowOf(activity).getNextStartedActivity().getDataString());
        View upgrade = activity.findViewById(R.id.drawer_upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        // The drawer's Upgrade row is visible after the dialog and starts the same view action.
        upgrade.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // The next start, once the sync limit has passed, syncs again but does not show it again.
        RuntimeEnvironment.getApplication().getSharedPreferences("VP_APP_CONFIG_PREFS", Context.MODE_PRIVATE)
                .edit().putLong("VP_APP_CONFIG_SYNC", System.currentTimeMillis() / 1000 - 301).commit();
        // Only statics are reset; the shared preferences persist, as they would across a real
        // process restart.
        AppRule.restartProcess();
        Activity next = AppRule.launch();
        AppRule.waitFor(() -> next.findViewById(R.id.drawer_upgrade).getVisibility() == View.VISIBLE);
        // getShownDialogs holds every dialog shown in this test, including those from the first
        // launch. A count of one therefore means the second launch showed the message again zero
        // times.
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into text instead of failing on it.
            shown += d instanceof AlertDialog && MESSAGE.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())) ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void listenersReadTheSyncedValuesWhenTold() throws Exception {
        // A one-element array lets the anonymous listener store a value that the test thread later
        // reads.
        final String[] read = {null};
        // The listener is added before launch so that the first sync's update reaches it.
        VP_Services.getConfig().addListener(new App_Config.OnConfigSynchronized() {
            @Override
            public void onConfigSynchronized() {
            }

            @Override
            public void onConfigUpdated() {
                // Reading the value inside onConfigUpdated checks that it is already stored at the
                // moment listeners are notified.
                read[0] = VP_Services.getConfig().getConfigItem(App_Config.EMAIL);
            }
        });
        AppRule.launch();
        AppRule.waitFor(() -> read[0] != null);
        assertEquals("feedback@dalrerix.example", read[0]);
    }
}
