/*
 * Checks the drawer's Rate, Feedback and Upgrade rows. Each has a label and an icon. Feedback
 * opens a mail chooser addressed to the synced feedback address. Rate opens the store listing
 * through its market link, or through its web address when only a browser can handle it.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerActionsTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void feedbackMailsTheSyncedAddressAndRateOpensTheStore() throws Exception {
        Activity main = AppRule.launch();
        assertEquals("Rate this app", label(main.findViewById(R.id.drawer_rate_this_app)));
        assertEquals("Feedback", label(main.findViewById(R.id.drawer_feedback)));
        assertEquals("Upgrade", label(main.findViewById(R.id.drawer_upgrade)));

        main.findViewById(R.id.drawer_feedback).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@dalrerix.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        main.findViewById(R.id.drawer_rate_this_app).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ca.dalrerix.mobi", store.getDataString());

        // On a device with no store app but a browser, Rate opens the store's web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // Registers a browser activity whose filter accepts http view intents, so only the web
        // fallback resolves.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        main.findViewById(R.id.drawer_rate_this_app).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=ca.dalrerix.mobi",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static String label(View action) {
        // Fails the test if the row's icon has no drawable, then returns the row's label text.
        assertNotNull(((ImageView) action.findViewById(R.id.drawer_action_icon)).getDrawable());
        return ((TextView) action.findViewById(R.id.drawer_action_label)).getText().toString();
    }
}
