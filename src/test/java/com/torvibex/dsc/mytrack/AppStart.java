/*
 * Smoke-tests a cold start. The launcher class is read from the package manager's launch intent
 * instead of being named, and the main looper runs until the login button is shown. The test then
 * prints the visible texts and any activity the launcher asked to start. It draws the decor view
 * into a PNG next to the test classes and checks that the name field, PIN field and login button
 * are shown.
 */
package com.torvibex.dsc.mytrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.torvibex.dsc.mytruck.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: Robolectric creates App and the launcher activity the manifest declares, with the
 * stand-in server on loopback, on a device that has Play services and automatic date and time; prints the first
 * screen's texts and writes it to screenshots/start.png in the build directory. Run: mvn -B -ntp test -Dtest=AppStart
 * (-Drobolectric.graphicsMode=NATIVE draws the picture with Android's own graphics, which Robolectric has on x86_64).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Runs even when the test fails, so the server port and the job queue are freed for the next
     * test.
     */
    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
    }

    @Test
    public void start() throws Exception {
        TestEnv.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Without this setup the app would see a device without Play services or automatic time.
        TestEnv.playServicesAndAutoTime(app, 12451000);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher comes from the manifest's launch intent, so the test follows whichever
        // activity the manifest names.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, resume and visible, so the views are laid out and have a
        // size before they are drawn.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // The result of waitFor is not checked; the asserts at the end fail if the button never
        // showed.
        TestEnv.waitFor(() -> screen.findViewById(R.id.mLogin).isShown(), 5000);

        View root = screen.getWindow().getDecorView();
        System.out.println("Launcher: " + launcher.getName());
        printTexts(root);
        // peekNextStartedActivity leaves the intent queued. Null means the launcher started no
        // other activity.
        Intent next = shadowOf(screen).peekNextStartedActivity();
        System.out.println("Asked the system for: " + (next == null ? "nothing" : next));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // robolectric.properties sits in the test classes directory. Its parent is the build
        // directory, so the PNG lands in screenshots under it.
        File classes = new File(AppStart.class.getResource("/robolectric.properties").toURI()).getParentFile();
        File png = new File(classes.getParentFile(), "screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);

        assertTrue(screen.findViewById(R.id.editTextName).isShown());
        assertTrue(screen.findViewById(R.id.editText).isShown());
        assertTrue(screen.findViewById(R.id.mLogin).isShown());
    }

    /**
     * Walks the view tree depth first and skips hidden subtrees. EditText and Button are
     * TextViews, so the login fields and button are printed too.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead. A view with neither text nor hint prints
            // nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
