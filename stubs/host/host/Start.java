// Stands in for the device that hosts the app: under Robolectric it starts the backend stand-in,
// creates the Application named in the manifest and the launcher activity from its intent
// filter, lets the main looper and the network settle, and writes a PNG of the screen to target/.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Process backend = startBackend();
        try {
            Activity activity = launch().get();
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + file);
        } finally {
            backend.destroy();
            backend.waitFor();
        }
    }

    /**
     * Runs the backend stand-in in its own process, with a fresh copy of its data: the file named
     * by -Dbackend.data, else stubs/backend/data.json.
     */
    public static Process startBackend() throws Exception {
        Process backend = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "backend.Backend", System.getProperty("backend.data", "stubs/backend/data.json"))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.equals("backend ready")) {
            System.out.println(line);
        }
        Thread printer = new Thread(() -> out.lines().forEach(System.out::println));
        printer.setDaemon(true);
        printer.start();
        return backend;
    }

    /** Starts the launcher activity of the manifest, as a device's home screen does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper for a while of real time, so that network replies arrive. */
    public static void settle() throws InterruptedException {
        // Unlike a device, whose main looper runs all the time, here the looper only moves in
        // these 40 rounds of 50 ms of looper time each, with 25 ms of real sleep between them, so
        // about 1 s of real time in all; replies that come later are not handled before the screen
        // is drawn.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }
}
