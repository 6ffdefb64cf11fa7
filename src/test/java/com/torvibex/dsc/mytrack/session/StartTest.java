/*
 * Drives the launcher screen through each of its start-up checks under Robolectric, one test per
 * check. Each test prepares a single condition on the shadowed device before the login activity is
 * created, because the checks run as the screen starts or resumes: a removed package, a settings
 * value, a power manager flag, or denied permissions. Helpers from SessionTestBase and TestEnv
 * build the device, open activities, read the top dialog and take the next started intent. The
 * last test follows the whole chain from a typed login through the location disclosure and both
 * permission requests to Main.
 */
package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.CheckBox;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.LoginActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 1: the launcher and its gates (Play services, automatic time, battery optimisation, location). */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends SessionTestBase {

    @Test
    public void launcherShowsTheLoginWhenEveryGatePasses() throws Exception {
        TestEnv.startServer();
        Application app = TestEnv.device();
        // The launch intent is resolved through the package manager, so this passes only while the
        // manifest names LoginActivity as the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = open(LoginActivity.class, launch);
        assertTrue(login.findViewById(R.id.editTextName).isShown());
        assertTrue(login.findViewById(R.id.editText).isShown());
        assertTrue(login.findViewById(R.id.mLogin).isShown());
        // With every check passing, the market button stays hidden, no dialog is up and no other
        // activity has been started.
        assertFalse(login.findViewById(R.id.mMarketButton).isShown());
        assertNull(dialog());
        assertNull(nextStarted());
    }

    @Test
    public void missingOrOldPlayServicesOfferTheMarketInsteadOfTheLogin() throws Exception {
        Application app = TestEnv.device();
        // Removing the package makes the Play services check fail before the screen is built.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        LoginActivity login = TestEnv.start(LoginActivity.class);
        assertFalse(login.findViewById(R.id.mLogin).isShown());
        login.findViewById(R.id.mMarketButton).performClick();
        // The market button starts an intent whose data is the market details URI for that
        // package.
        assertEquals("market://details?id=com.google.android.gms", nextStarted().getDataString());

        // The package is set up again with the value 10083999, and the login button still stays
        // hidden while the market button shows, so this value fails the check as well.
        TestEnv.playServicesAndAutoTime(app, 10083999);
        login = TestEnv.start(LoginActivity.class);
        assertFalse(login.findViewById(R.id.mLogin).isShown());
        assertTrue(login.findViewById(R.id.mMarketButton).isShown());
    }

    @Test
    public void withoutAutomaticTimeTheLoginSendsToTheDateSettingsOrCloses() throws Exception {
        Application app = TestEnv.device();
        // Both settings tables get 0 under the auto time zone key before the screen starts, so the
        // check sees automatic time as off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        TestEnv.start(LoginActivity.class);
        assertEquals(app.getString(R.string.bad_time_setting_title), dialogText(R.id.alertTitle));
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button opens the system date settings.
        assertEquals(Settings.ACTION_DATE_SETTINGS, nextStarted().getAction());

        // A second, fresh screen shows the dialog again, and its positive button finishes the
        // activity.
        LoginActivity login = TestEnv.start(LoginActivity.class);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void batteryOptimisationExemptionIsAskedForOnEveryResumeUntilGranted() throws Exception {
        Application app = TestEnv.device();
        PowerManager pm = (PowerManager) app.getSystemService(Application.POWER_SERVICE);
        // The package is not exempt, so the screen asks for the exemption.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        // setup() runs create, start and resume, so the first request comes from the first resume.
        // The controller is kept so that pause and resume can be repeated.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent asked = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        login.pause().resume();
        // Each resume asks again while the flag stays false.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted().getAction());

        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        login.pause().resume();
        // Once the exemption is granted, a resume starts nothing.
        assertNull(nextStarted());
    }

    @Test
    public void afterLoginTheLocationDisclosureLeadsToBothPermissionRequestsThenTheSync() throws Exception {
        TestEnv.startServer();
        Application app = TestEnv.device();
        // Both location permissions start out denied, so the flow must ask for each of them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LoginActivity login = TestEnv.start(LoginActivity.class);
        TestEnv.typeLogin(login, "novak", "1234");
        // The login response arrives asynchronously, so the test polls for up to 10000 ms until
        // the disclosure dialog appears.
        assertTrue(TestEnv.waitFor(() -> dialog() != null, 10000));
        ((CheckBox) dialog().findViewById(R.id.remember_decision)).setChecked(true);
        dialog().findViewById(R.id.ok).performClick();
        // Ticking the remember box before OK stores the decision in the persistent preferences
        // under this key.
        assertTrue(app.getSharedPreferences("persistent_preferences", 0)
                .getBoolean("remembered_location_prominent_decision", false));

        // Robolectric records the last requestPermissions call, and the fine location request is
        // the one that comes first.
        ShadowActivity.PermissionsRequest fine = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, fine.requestedPermissions[0]);
        // Robolectric does not answer permission requests. The permission is granted on the shadow
        // and the result is then delivered by hand, so that a later permission check agrees with
        // the result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        login.onRequestPermissionsResult(fine.requestCode, fine.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.PermissionsRequest background = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, background.requestedPermissions[0]);
        // A short 500 ms wait that finds no Main shows the sync does not start while the
        // background request is still open.
        assertNull(awaitStarted(MainActivity.class, 500));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        login.onRequestPermissionsResult(background.requestCode, background.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Main starts only after both grants.
        assertNotNull(awaitStarted(MainActivity.class, 10000));
    }
}
