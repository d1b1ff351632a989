package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;

import ca.dalrerix.mobi.Models.VP_User;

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
}
