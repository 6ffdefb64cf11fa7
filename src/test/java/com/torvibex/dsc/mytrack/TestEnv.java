/*
 * Shared helpers for the Robolectric tests. One static StandInServer is started and stopped here,
 * and stopServer also shuts down the app's JobManager so no job outlives its test. The device
 * helpers install Play services, turn on automatic time, grant permissions, and simulate location
 * fixes and network changes. waitFor, waitWithServices and logIn run the main looper in short
 * rounds, so callbacks that Retrofit posts there get run. The static block must run before
 * Retrofit's Platform is first loaded, so that it is set up for Dalvik.
 */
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider;
import com.torvibex.dsc.mytruck.R;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stub.server.StandInServer;

/** The device and the server the app's tests run against, as the app's users have them. */
public final class TestEnv {
    /**
     * At most one server at a time. fetchedShipment and uploads read it, so they need a started
     * server.
     */
    private static StandInServer server;

    private TestEnv() {
    }

    /** A fresh stand-in server (seeded from stubs/server/data.json) on the port the app's server_url names. */
    public static StandInServer startServer() throws Exception {
        // Stops any earlier server first so the fixed DEFAULT_PORT is free for the new one.
        stopServer();
        server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        return server;
    }

    /** A shipment of driver drv-1 as the server's next shipments fetch gives it. */
    public static JsonObject fetchedShipment(String shipmentId) {
        JsonObject list;
        synchronized (server.getState()) { // the server stores under this lock: a status and its upload record are seen together
            list = server.getState().shipmentList(server.getState().driverById("drv-1"), server.getBaseUrl());
        }
        // Shipments sit under _embedded.shipments. An id that is not in the list ends the test
        // with an AssertionError naming that id.
        for (JsonElement s : list.getAsJsonObject("_embedded").getAsJsonArray("shipments"))
            if (s.getAsJsonObject().get("id").getAsString().equals(shipmentId)) return s.getAsJsonObject();
        throw new AssertionError(shipmentId);
    }

    /** What the server stored in an upload collection (heartbeats, stopUpdates, ...) for driver drv-1. */
    public static List<JsonObject> uploads(String collection) {
        JsonObject list;
        // Same lock as in fetchedShipment, so the list is built while the server is not storing.
        synchronized (server.getState()) {
            list = server.getState().uploadList(server.getState().driverById("drv-1"), collection, server.getBaseUrl());
        }
        List<JsonObject> out = new ArrayList<>();
        // The collection is read from _embedded under its own name; for example,
        // uploads("heartbeats") reads _embedded.heartbeats.
        for (JsonElement e : list.getAsJsonObject("_embedded").getAsJsonArray(collection)) out.add(e.getAsJsonObject());
        return out;
    }

    /** Stops the server and the job queue, which a new test's application gets anew. */
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        // JobManagerProvider keeps its manager in a private field named jobManager. Reflection
        // reads it here and later sets it to null, so the next test's application gets a new
        // manager.
        java.lang.reflect.Field field = JobManagerProvider.class.getDeclaredField("jobManager");
        field.setAccessible(true);
        JobManager jobs = (JobManager) field.get(JobManagerProvider.INSTANCE);
        if (jobs != null) {
            // Waiting for consumers can block, so stop and destroy run on their own thread with a
            // 10 s limit instead of on the test thread.
            Thread stop = new Thread(() -> {
                jobs.stopAndWaitUntilConsumersAreFinished();
                jobs.destroy();
            });
            stop.start();
            stop.join(10000);
            // a status job that resends in a loop (BaseApiJob) would go on with this test's application
            // and tokens in the next test: its consumer is woken from the resend delay, so the queue stops
            if (stop.isAlive()) {
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (t.getThreadGroup() != null && "JobConsumers".equals(t.getThreadGroup().getName())) t.interrupt();
                // A second wait of up to 10 s after the interrupts. The field is cleared whether
                // or not the thread has ended.
                stop.join(10000);
            }
            field.set(JobManagerProvider.INSTANCE, null);
        }
    }

    /** The device: Play services of an accepted version, automatic date and time, permissions and battery exemption. */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        playServicesAndAutoTime(app, 12451000);
        // Location (fine, coarse and background) and camera are granted, so no permission prompt
        // or denied path is hit.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA);
        PowerManager pm = (PowerManager) app.getSystemService(Application.POWER_SERVICE);
        // Marks the app as exempt from battery optimisations for its own package name.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        return app;
    }

    /** Installs Play services of the given version and turns automatic date and time on. */
    public static void playServicesAndAutoTime(Application app, int playServicesVersion) {
        // Installs a PackageInfo for com.google.android.gms with the given versionCode, so any
        // version check against Play services reads that number.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = playServicesVersion;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        // AUTO_TIME and AUTO_TIME_ZONE are both set to 1, meaning on.
        for (String key : new String[] {Settings.Global.AUTO_TIME, Settings.Global.AUTO_TIME_ZONE}) {
            Settings.Global.putInt(app.getContentResolver(), key, 1);
            // a device answers Settings.System reads of these keys from Settings.Global; the host does not
            Settings.System.putInt(app.getContentResolver(), key, 1);
        }
    }

    /** Runs the main looper until the condition holds (background jobs and requests run meanwhile). */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls in rounds. Each round runs every task queued on the main looper, then tests the
        // condition. After the deadline one last idle and check follow, so a condition met by the
        // final tasks still counts. With millis 5000 there are at most about 250 rounds of 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives other threads time to finish work and post results for the next
            // idle.
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Types the name and PIN into the launcher's login screen and presses the login button. */
    public static void typeLogin(Activity login, String name, String pin) {
        ((EditText) login.findViewById(R.id.editTextName)).setText(name);
        ((EditText) login.findViewById(R.id.editText)).setText(pin);
        // performClick runs the click listener at once on this thread. Waiting for what it starts
        // is up to the caller, as logIn does.
        login.findViewById(R.id.mLogin).performClick();
    }

    /**
     * Builds the activity without an intent and runs setup, so it is created, resumed and visible
     * when returned.
     */
    public static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** A fresh stand-in server whose seed data (stubs/server/data.json) is first changed by edit. */
    public static StandInServer startServer(java.util.function.Consumer<com.google.gson.JsonObject> edit) throws Exception {
        stopServer();
        // The seed file path is relative to the working directory, so this overload works only
        // when tests run from the module root.
        com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(new String(
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data.json")), "UTF-8")).getAsJsonObject();
        // edit changes the parsed object in place. The result goes to a new temp file, and the
        // server is seeded from that file, so the seed on disk stays unchanged.
        edit.accept(data);
        java.nio.file.Path file = java.nio.file.Files.createTempFile("data", ".json");
        java.nio.file.Files.write(file, data.toString().getBytes("UTF-8"));
        server = new StandInServer(StandInServer.DEFAULT_PORT, file).start();
        return server;
    }

    /** Logs in on the launcher's login screen and waits until the first data sync has opened Main. */
    public static void logIn(String name, String pin) throws InterruptedException {
        // LoginActivity is started directly, not through the launch intent.
        Activity login = start(com.torvibex.dsc.mytrack.activities.LoginActivity.class);
        typeLogin(login, name, pin);
        // Success is read from the queue of started activities: an intent for a class ending in
        // .MainActivity means login finished. 20 s leaves room for the first sync.
        if (!waitFor(() -> {
            android.content.Intent next = shadowOf(login).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith(".MainActivity");
        }, 20000)) {
            throw new AssertionError("login of " + name + " did not reach MainActivity");
        }
        // Clearing the queue means later peekNextStartedActivity checks see only what the test
        // itself sets off.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Starts, as Android would, every service the app asked to start since the last call. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        android.content.Intent intent;
        // Each queued start intent builds a new service from the class its component names, then
        // calls onCreate and one onStartCommand with flags 0 and startId 1. Running instances are
        // not reused, unlike Background.runStartedServices.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends android.app.Service> cls =
                    (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /** Like waitFor, and meanwhile starts, as Android would, the services that the app and its libraries start. */
    public static boolean waitWithServices(BooleanSupplier condition, long millis) throws InterruptedException {
        // The services are started inside the condition, so each polling round first starts
        // whatever was asked for since the last round. A failing start ends the wait with an
        // AssertionError.
        return waitFor(() -> {
            try {
                runStartedServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        }, millis);
    }

    /** The device's location providers report a position fix. */
    public static void locationFix(double latitude, double longitude) {
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The fix names GPS as its provider and the current time. simulateLocation hands it to the
        // registered listeners, such as LocServiceForeground, and idle runs what they posted.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's network goes down or comes back; the app's registered network callbacks hear of it. */
    public static void network(boolean connected) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Connected sets an active, connected Wi-Fi NetworkInfo. Disconnected sets none, so
        // getActiveNetworkInfo returns null.
        shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
        // Both going down and coming back report the same Network with id 1, so a lost network
        // matches the one reported as available.
        android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(1);
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (connected) callback.onAvailable(network); else callback.onLost(network);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Retrofit picks its platform once, from java.vm.name: on a device ("Dalvik") Call.enqueue calls back on the
    // main thread, as the app expects; on the host's JVM it would call back on OkHttp's thread.
    static {
        // Class.forName with initialize true loads Platform while the property reads Dalvik. The
        // finally block restores the real value, so only that one initialisation sees it.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestEnv.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
