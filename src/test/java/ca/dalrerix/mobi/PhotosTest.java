/*
 * Robolectric tests of the photo viewer that opens from a property's overview screen: the masthead
 * image, the grid of photos, the paging view, and how the viewer ends. Each test opens the
 * overview at fixed map coordinates through Ui.fromMap. It then waits on view state that
 * animations and downloads change asynchronously (alpha, scale, visibility, a loaded bitmap)
 * before asserting. Two tests read private state by reflection: the viewer fragment's
 * visibilityListeners list and the Robolectric controller behind the overview.
 */
package ca.dalrerix.mobi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalrerix.mobi.Fragments.PhotoViewer.PhotoViewer;
import ca.dalrerix.mobi.Fragments.PhotoViewer.PhotoViewer_View;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.activities.Overview;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void mastheadOpensTheViewersGridAndPagerWithThePropertysPhotos() throws Exception {
        Overview overview = Ui.fromMap(44.66120, -63.59680);
        ImageView masthead = overview.findViewById(R.id.overview_thumb);
        // An alpha of 1 marks the end of the masthead's fade-in. The photo the backend serves is
        // expected to decode 640 pixels wide.
        AppRule.waitFor(() -> masthead.getAlpha() == 1f);
        assertEquals(640, ((BitmapDrawable) masthead.getDrawable()).getBitmap().getWidth());

        masthead.performClick();
        GridView grid = waitForView(overview, R.id.photoviewer_gridview);
        // Waits for all three cells, with the last one holding a bitmap, before checking the title
        // and the "3 photos" subtitle.
        AppRule.waitFor(() -> grid.getChildCount() == 3 && loaded(grid.getChildAt(2)));
        assertEquals("2458 Agricola St, Halifax", ((TextView) overview.findViewById(R.id.photoviewer_title)).getText());
        assertEquals("3 photos", ((TextView) overview.findViewById(R.id.photoviewer_subtitle)).getText());

        grid.getChildAt(1).performClick();
        ViewPager pager = overview.findViewById(R.id.photviewer_viewpager);
        // A scale of 1 marks the end of the pager's zoom-in. The pager must open at position 1,
        // the cell that was tapped.
        AppRule.waitFor(() -> pager.getScaleX() == 1f && pager.getCurrentItem() == 1 && loaded(page(pager, 1)));
        assertEquals(3, pager.getAdapter().getCount());

        overview.findViewById(R.id.photoviewer_backtogridview).performClick();
        // Back to grid hides the pager, and the back press then fades the whole viewer container
        // out to alpha 0.
        AppRule.waitFor(() -> pager.getVisibility() == View.GONE);
        overview.onBackPressed();
        AppRule.waitFor(() -> overview.findViewById(R.id.photoviewer_container).getAlpha() == 0f);
    }

    @Test
    public void fetchingThePhotosAgainKeepsOneOfEach() throws Exception {
        // A copy of the first URL list is kept. The wait ends once getPhotos has replaced the list
        // or changed its size, and the result must equal the first list, so the second fetch adds
        // no duplicates.
        Ui.fromMap(44.66120, -63.59680);
        VP_Property property = VP_Services.getDataCache().getVPPropertyWithPid("1001");
        AppRule.waitFor(property::hasDownloadedPhotoUrls);
        List<String> urls = property.getPhotoUrls(), first = new ArrayList<String>(urls);
        property.getPhotos();
        AppRule.waitFor(() -> property.getPhotoUrls() != urls || urls.size() != first.size());
        assertEquals(first, property.getPhotoUrls());
    }

    @Test
    public void turningTheScreenLeavesOnlyTheNewGridAndPagerListening() throws Exception {
        Overview overview = Ui.fromMap(44.66120, -63.59680);
        overview.findViewById(R.id.overview_thumb).performClick();
        GridView grid = waitForView(overview, R.id.photoviewer_gridview);
        AppRule.waitFor(() -> grid.getChildCount() == 3);
        PhotoViewer viewer = (PhotoViewer) overview.getFragmentManager().findFragmentById(R.id.overview_wrapper);
        overview.recreate();
        Ui.idle();
        Field listeners = PhotoViewer.class.getDeclaredField("visibilityListeners");
        listeners.setAccessible(true);
        assertEquals(3, ((List<?>) listeners.get(viewer)).size());
    }

    @Test
    public void leavingWhileTheViewerSlidesInEndsQuietly() throws Exception {
        Overview overview = Ui.fromMap(44.66120, -63.59680);
        overview.findViewById(R.id.overview_thumb).performClick();
        overview.getFragmentManager().executePendingTransactions();
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(overview), "controller");
        controller.pause().stop().destroy();
        Ui.idle();
    }

    private static <T extends View> T waitForView(Overview overview, int id) throws Exception {
        // The id exists only once the viewer has added its views, so it is polled before the typed
        // lookup.
        AppRule.waitFor(() -> overview.findViewById(id) != null);
        return overview.findViewById(id);
    }

    /** The pager's page for the position (its pages are added in the order it makes them). */
    private static View page(ViewPager pager, int position) {
        // Pages are matched by their left offset rather than by child index. For example, in a
        // pager 1080 wide, position 1 is the child at left 1080. Returns null when that page is
        // not laid out.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == position * pager.getWidth()) {
                return child;
            }
        }
        return null;
    }

    private static boolean loaded(View photo) {
        // Only a BitmapDrawable in the cell's mPhotoView counts as loaded. No drawable, or one of
        // any other type, does not.
        return photo != null && ((PhotoViewer_View) photo).mPhotoView.getDrawable() instanceof BitmapDrawable;
    }
}
