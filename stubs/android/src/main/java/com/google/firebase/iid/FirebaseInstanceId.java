/*
 * STAND-IN for com.google.firebase.iid.FirebaseInstanceId (Firebase cannot be used in this build; see
 * stubs/android). Written from the app's call sites and the public API docs, not from Firebase's source.
 * The instance token is created locally (random-UUID based) and kept in the app's SharedPreferences.
 * Like the device's Firebase, a newly created token is announced to the app's service that the manifest
 * registers for com.google.firebase.INSTANCE_ID_EVENT.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import com.google.firebase.StandInContext;
import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    static final String PREFS = "com.google.firebase.iid.standin";
    static final String KEY_ID = "instance_id";
    static final String KEY_TOKEN = "token";
    static final String TOKEN_REFRESH_ACTION = "com.google.firebase.INSTANCE_ID_EVENT";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The instance for the application (real name of the call site's {@code FirebaseInstanceId.c()}). */
    public static synchronized FirebaseInstanceId getInstance() {
        Context ctx = StandInContext.get();
        if (instance == null || instance.context != ctx) {
            instance = new FirebaseInstanceId(ctx);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stable instance id; created with the first token. */
    private synchronized String getId() {
        String id = prefs().getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs().edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    /**
     * The instance's token (real name of the call sites' {@code .d()}). Created and stored on first use,
     * and created anew after {@link #deleteInstanceId()}.
     */
    public synchronized String getToken() {
        // Unlike Firebase, whose getToken() can return null until its servers have issued a token,
        // this stub never returns null: a missing token is made at once.
        String token = prefs().getString(KEY_TOKEN, null);
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString(KEY_TOKEN, token).commit();
            announceTokenRefresh();
        }
        return token;
    }

    /** Starts the app's INSTANCE_ID_EVENT service(s), whose onTokenRefresh then reads the new token. */
    private void announceTokenRefresh() {
        Intent event = new Intent(TOKEN_REFRESH_ACTION).setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(event, 0)) {
            context.startService(new Intent(event).setClassName(context, service.serviceInfo.name));
        }
    }

    /** Deletes the instance id and its token; the next getToken() makes new ones. */
    public synchronized void deleteInstanceId() throws IOException {
        // This only clears local preferences, with no network call. Firebase's deleteInstanceId is
        // a blocking network request that throws IOException when its server cannot be reached.
        if (!prefs().edit().remove(KEY_TOKEN).remove(KEY_ID).commit()) {
            throw new IOException("could not delete the instance id");
        }
    }
}
