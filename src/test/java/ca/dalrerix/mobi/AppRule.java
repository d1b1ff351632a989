/*
 * JUnit rule that a test wraps around itself. before starts a backend process through host.Start
 * and resets the app's statics, and after kills that process and destroys the image loader. The
 * static helpers reach the app's singletons through VP_Services and through reflection.
 * restartProcess nulls static fields and rebuilds VP_API, launch and launchLoggedIn bring up the
 * main activity, and waitFor drives the main looper until a condition holds. serveDataWith has to
 * run before before, because it only sets a system property that is read when the backend next
 * starts.
 */
package ca.dalrerix.mobi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import ca.dalrerix.mobi.Fragments.Map.VP_MapFragment;
import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache.VP_DATACACHE_PANE;

import com.google.android.gms.maps.GoogleMap;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import host.Start;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the backend stand-in for each test, as the host does, and resets the app's static
 * services, which Robolectric keeps from one test to the next.
 */
public class AppRule extends ExternalResource {
    private Process backend;

    @Override
    protected void before() throws Throwable {
        backend = Start.startBackend();
        // Resetting at the start of every test means no singleton carries over from the previous
        // test.
        restartProcess();
    }

    @Override
    protected void after() {
        try {
            // InterruptedException from the wait is wrapped, because after cannot throw checked
            // exceptions.
            stopBackend();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Destroying the ImageLoader singleton clears its configuration, so the next test does not
        // inherit it.
        ImageLoader.getInstance().destroy();
    }

    public void stopBackend() throws InterruptedException {
        backend.destroy();
        // waitFor blocks until the process has exited, so the next test's backend start does not
        // overlap this one.
        backend.waitFor();
    }

    /** Points the next backend start at a copy of the stand-in's data file with one text replaced. */
    public static void serveDataWith(String fileName, String target, String replacement) throws IOException {
        // The copy is written under target with the given file name, and each call overwrites an
        // earlier copy of that name.
        Path copy = Paths.get("target", fileName);
        String data = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        // String.replace swaps every occurrence of target. If target is absent, the copy is
        // identical to the original data.
        Files.write(copy, data.replace(target, replacement).getBytes(StandardCharsets.UTF_8));
        // The property stays set for the rest of the JVM until it is cleared; ConfigTest clears it
        // in its own after.
        System.setProperty("backend.data", copy.toString());
    }

    /** As after the process ends: the app's singletons go, its preferences stay. */
    public static void restartProcess() throws Exception {
        for (String name : new String[]{"ca.dalrerix.mobi.VP_Services", "ca.dalrerix.mobi.App_Config",
                "ca.dalrerix.mobi.Models.VP_User", "ca.dalrerix.mobi.VP_LocationManager",
                "ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache", "ca.dalrerix.mobi.Libraries.VP_Analytics"}) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                // Only static, non-final reference fields other than String are nulled. Primitives
                // cannot hold null, a static final field cannot be set this way, and String
                // constants are left as they are.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive() && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // VP_API sets up its client (cookie store, User-Agent) only in its constructor.
        set(VP_Services.class, "localCtx", RuntimeEnvironment.getApplication());
        set(VP_Services.class, "config", App_Config.getConfig());
        set(VP_API.class, "httpClient", null);
        // The context and config are restored, and httpClient cleared, before the constructor is
        // called, so the new VP_API sets up its client again.
        Constructor<VP_API> constructor = VP_API.class.getDeclaredConstructor();
        // setAccessible lets the constructor be called whatever its declared visibility.
        constructor.setAccessible(true);
        set(VP_API.class, "api", constructor.newInstance());
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, so a misspelt or
        // inherited name throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static GoogleMap map(Activity activity) {
        // Fails with a ClassCastException or NullPointerException if the activity has no
        // VP_MapFragment under vp_mapview.
        return ((VP_MapFragment) activity.getFragmentManager().findFragmentById(R.id.vp_mapview)).getMap();
    }

    /** The pins on the main screen's map. */
    public static int markers(Activity activity) throws Exception {
        // Reads GoogleMap's private markers list by reflection and returns its size.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return ((List<?>) markers.get(map(activity))).size();
    }

    /** Starts the app and logs in through the drawer's login dialog; New today comes up. */
    public static Activity launchLoggedIn(String email, String password) throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.drawer_user).performClick();
        // Waits for the dialog that the drawer click opens, then fills in and submits it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Login counts as complete once the data cache has switched to the New today pane.
        waitFor(() -> VP_Services.getDataCache().getSelectedPane() == VP_DATACACHE_PANE.VP_DC_NEWTODAY);
        return activity;
    }

    public static Activity launch() throws Exception {
        return Start.launch().get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds of nanoTime from now. Each pass idles the looper for 50 ms
        // and sleeps 20 ms of real time, so replies handled on other threads get a chance to
        // arrive between checks.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            // idleFor advances the looper's clock and runs the tasks that fall due, so delayed
            // posts and animations also move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives work on background threads time to finish, which idling the
            // looper alone does not do.
            Thread.sleep(20);
        }
    }
}
