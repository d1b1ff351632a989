/*
 * Helpers shared by the Robolectric tests. They send synthetic touches and menu selections into
 * real views, turn intents recorded by Robolectric's shadows into built activities, and read back
 * what screens show. fromMap chains tapMap, touch, open and loaded into the usual path from the
 * main map to a property's Overview. Waiting goes through AppRule.waitFor with a condition. idle
 * and drawUntil run the main looper or draw the screen so that those conditions can become true.
 */
package ca.dalrerix.mobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ca.dalrerix.mobi.Fragments.ListView.VP_PropertyListFragment;
import ca.dalrerix.mobi.Fragments.Map.VP_MapFragment;
import ca.dalrerix.mobi.Fragments.Map.VP_MapSummary;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;
import ca.dalrerix.mobi.Models.VP_Property;
import ca.dalrerix.mobi.activities.Overview;

import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Drives the app's screens as a user would: taps, menus, started activities, and what they show. */
final class Ui {
    private Ui() {
    }

    /** Starts the app, taps the map at the point, then taps the summary that shows. */
    static Overview fromMap(double lat, double lng) throws Exception {
        Activity main = AppRule.launch();
        VP_MapFragment map = tapMap(main, lat, lng);
        VP_MapSummary summary = find(map.getView(), VP_MapSummary.class);
        // The summary's translationY reaches 0 once it has moved fully into place, and only a
        // current property makes the tap meaningful.
        AppRule.waitFor(() -> map.getCurrentProperty() != null && summary.getTranslationY() == 0);
        // The coordinates are relative to the summary itself, because touch dispatches straight to
        // that view. This taps its centre.
        touch(summary, summary.getWidth() / 2f, summary.getHeight() / 2f);
        // The tap starts the Overview. open builds it, and loaded waits until its content is fully
        // visible.
        return loaded(open(main));
    }

    static VP_MapFragment tapMap(Activity main, double lat, double lng) {
        VP_MapFragment map = (VP_MapFragment) main.getFragmentManager().findFragmentById(R.id.vp_mapview);
        // The projection turns the coordinates into pixels on the map surface. The surface belongs
        // to the fragment at R.id.map, so the touch is sent to that fragment's view at that pixel.
        Point p = map.getMap().getProjection().toScreenLocation(new LatLng(lat, lng));
        touch(main.getFragmentManager().findFragmentById(R.id.map).getView(), p.x, p.y);
        return map;
    }

    /** Builds the activity that the given one started. */
    static <T extends Activity> T open(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the recorded queue, so each started
        // activity can be opened only once.
        return start(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Builds the activity the intent resolves to, as the system does, from a copy, so the intent
     * still matches the one its starter keeps for a result.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        // The class is found through the package manager from the manifest, so intents given an
        // action instead of a class also resolve.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views are laid out when it is returned.
        return (T) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(intent)).setup().get();
    }

    /** The property summary over the main screen's map. */
    static VP_MapSummary summary(Activity main) {
        return find(main.getFragmentManager().findFragmentById(R.id.vp_mapview).getView(), VP_MapSummary.class);
    }

    /** The rows of the main screen's property list. */
    static int rows(Activity main) {
        // The count comes from the list adapter, so it includes rows that have not been drawn.
        return ((VP_PropertyListFragment) main.getFragmentManager().findFragmentById(R.id.vp_listview)).getListAdapter().getCount();
    }

    /** The pids in Search results, while it is the selected pane. */
    static List<String> searchResultPids() {
        List<String> pids = new ArrayList<String>();
        // When any other pane is selected, the list comes back empty.
        if (VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_SEARCHRESULTS) {
            for (VP_Property property : VP_Services.getDataCache().getCacheData().getPropertyList().getProperties()) {
                pids.add(property.getPid());
            }
        }
        return pids;
    }

    /** Lets the main looper run 600 ms of its time (animations, posted work). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static Overview loaded(Overview overview) throws Exception {
        // The container's alpha must be exactly 1, so a fade that is still running does not count
        // as loaded.
        AppRule.waitFor(() -> overview.findViewById(R.id.overview_container).getAlpha() == 1f);
        return overview;
    }

    /** Waits for the condition while the screen draws its frames, as a display does. */
    static void drawUntil(Activity activity, Callable<Boolean> condition) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // One bitmap the size of the decor view is reused for every frame. The view must already
        // be laid out, because createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        AppRule.waitFor(() -> {
            // Drawing runs the views' draw code. Some views do work there that the condition may
            // be waiting for; the map, for example, requests its tiles while drawing.
            screen.draw(new Canvas(bitmap));
            return condition.call();
        });
    }

    /** A finger's press and release at a point of the view. */
    static void touch(View view, float x, float y) {
        // Both events share the same down time, and the up follows 50 ms later. That is well under
        // the long-press timeout, so the pair counts as a tap. Coordinates are in the receiving
        // view's own space.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks the options menu item with that title. */
    static void select(Activity activity, int title) {
        // The activity fills a fresh RoboMenu through its own onCreatePanelMenu, so its items can
        // be found without opening an options menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by their displayed text, and the first match is selected.
            if (item.getTitle().toString().equals(activity.getString(title))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        // If no item matches, the test fails at once instead of carrying on as if the selection
        // had happened.
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** The texts of the view's visible text views, one a line. */
    static String text(View view) {
        // A view that is not visible adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Any TextView subclass, such as a Button, counts as text, and its own children are
            // not searched further.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        // A view that is not a ViewGroup fails the loop condition at once, so it adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Searches depth-first, checking the view itself before its children and the children in
     * order. It returns the first match, or null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
