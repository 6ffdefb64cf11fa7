/*
 * STAND-IN (not Firebase's code): the real Firebase SDK cannot be used here (only AndroidX builds are
 * served and none has FirebaseInstanceIdService). This helper only finds the application Context for the
 * other Firebase stand-ins, so the app builds and runs under Robolectric.
 */
package com.google.firebase;

import android.content.Context;

/** Where the Firebase stand-ins get their Context from: the current Application, else one set by a stand-in service. */
public final class StandInContext {
    private static volatile Context appContext;

    private StandInContext() {}

    /** Called by the stand-in services when they are created (and usable by tests). */
    public static void set(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /**
     * The current Application (android.app.ActivityThread.currentApplication(), found by reflection, so a
     * test runner that makes a new Application per test is followed), else the remembered context.
     */
    public static Context get() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Context) return (Context) app;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // fall through
        }
        Context c = appContext;
        if (c != null) return c;
        throw new IllegalStateException("No application context: no stand-in service was created and "
                + "ActivityThread.currentApplication() gave none");
    }
}
