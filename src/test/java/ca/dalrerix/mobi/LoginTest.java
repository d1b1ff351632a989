/*
 * Logs a VP_User in against the backend that AppRule provides, then checks which account it ends
 * up as. The second test fires two logins back to back and expects one login callback and the
 * second account's name.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;

import ca.dalrerix.mobi.Models.VP_User;

import host.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void userLogsInAgainstTheBackend() throws Exception {
        AppRule.launch();
        final VP_User user = VP_Services.getUser();
        user.login("jane@example.com", "harbour1");
        AppRule.waitFor(user::isLoggedIn);
        assertEquals("Jane Rivers", user.getFullName());
    }

    @Test
    public void aSecondLoginCancelsTheFirst() throws Exception {
        AppRule.launch();
        final VP_User user = VP_Services.getUser();
        // A one-element array lets the anonymous listener bump the count, since a captured local
        // must be effectively final.
        final int[] logins = {0};
        user.addListener(new VP_User.OnUserLoginChange() {
            @Override
            public void onUserLogin(VP_User u) {
                logins[0]++;
            }

            @Override
            public void onUserLogout(VP_User u) {
            }
        });
        user.login("jane@example.com", "harbour1");
        user.login("omar@example.com", "bluenose2");
        AppRule.waitFor(user::isLoggedIn);
        // Draining pending work before asserting means a late callback from the first login would
        // still be counted.
        Start.settle();
        assertEquals(1, logins[0]);
        assertEquals("Omar Haddad", user.getFullName());
    }
}
