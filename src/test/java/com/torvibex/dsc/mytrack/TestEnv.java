package com.torvibex.dsc.mytrack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;
import com.birbit.android.jobqueue.JobManager;
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider;
import com.torvibex.dsc.mytruck.R;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stub.server.StandInServer;

/** The device and the server the app's tests run against, as the app's users have them. */
public final class TestEnv {
    private static StandInServer server;

    private TestEnv() {
    }

    /** A fresh stand-in server (seeded from stubs/server/data.json) on the port the app's server_url names. */
    public static StandInServer startServer() throws Exception {
        stopServer();
        server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        return server;
    }

    /** Stops the server and the job queue, which a new test's application gets anew. */
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        java.lang.reflect.Field field = JobManagerProvider.class.getDeclaredField("jobManager");
        field.setAccessible(true);
        JobManager jobs = (JobManager) field.get(JobManagerProvider.INSTANCE);
        if (jobs != null) {
            Thread stop = new Thread(() -> {
                jobs.stopAndWaitUntilConsumersAreFinished();
                jobs.destroy();
            });
            stop.start();
            stop.join(10000);
            field.set(JobManagerProvider.INSTANCE, null);
        }
    }

    /** The device: Play services of an accepted version, automatic date and time, permissions and battery exemption. */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 12451000;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA);
        PowerManager pm = (PowerManager) app.getSystemService(Application.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        return app;
    }

    /** Runs the main looper until the condition holds (background jobs and requests run meanwhile). */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Types the name and PIN into the launcher's login screen and presses the login button. */
    public static void typeLogin(Activity login, String name, String pin) {
        ((EditText) login.findViewById(R.id.editTextName)).setText(name);
        ((EditText) login.findViewById(R.id.editText)).setText(pin);
        login.findViewById(R.id.mLogin).performClick();
    }

    public static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }
}
