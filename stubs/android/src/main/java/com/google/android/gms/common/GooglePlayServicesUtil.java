/*
 * STAND-IN for com.google.android.gms.common.GooglePlayServicesUtil (the Play services client cannot run
 * under Robolectric; see stubs/android). Written from the app's call sites and the public API docs.
 * Availability is decided from the com.google.android.gms package as PackageManager reports it, so a
 * test installs (or not) a package of that name with the version it wants.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    /** The Play services version this client needs: the app's own minimum (10.0.84). */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 10084000;

    private GooglePlayServicesUtil() {}

    /** SUCCESS, SERVICE_MISSING, SERVICE_DISABLED or SERVICE_VERSION_UPDATE_REQUIRED. */
    public static int isGooglePlayServicesAvailable(Context context) {
        PackageInfo info;
        try {
            // Any package with this name counts here; the real check also verifies the package's
            // signing certificate and reports SERVICE_INVALID on a mismatch.
            info = context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return ConnectionResult.SERVICE_DISABLED;
        }
        if (info.versionCode < GOOGLE_PLAY_SERVICES_VERSION_CODE) {
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
        return ConnectionResult.SUCCESS;
    }
}
