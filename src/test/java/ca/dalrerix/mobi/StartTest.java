/*
 * Checks that the launcher starts MainActivity under ViewPointApp. It also checks that the
 * fragments with ids map, vp_mapview, vp_listview, vp_searchview and navigation_drawer all exist
 * once launch returns; findFragmentById gives null for any fragment that is missing.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ca.dalrerix.mobi.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void launcherIsMainActivityWithItsFragments() throws Exception {
        Activity activity = AppRule.launch();
        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.getApplication() instanceof ViewPointApp);
        for (int id : new int[]{R.id.map, R.id.vp_mapview, R.id.vp_listview, R.id.vp_searchview, R.id.navigation_drawer}) {
            assertNotNull(activity.getFragmentManager().findFragmentById(id));
        }
    }
}
