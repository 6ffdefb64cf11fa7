/*
 * STAND-IN for com.google.android.gms.common.api.GoogleApiClient (the Play services client cannot run
 * under Robolectric; see stubs/android). Written from the app's call sites and the public API docs.
 * connect() checks GooglePlayServicesUtil.isGooglePlayServicesAvailable and then calls, on the calling
 * thread, onConnected(null) of every ConnectionCallbacks, or onConnectionFailed(result) of every
 * OnConnectionFailedListener.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract boolean isConnected();

    /** The application context the client was built with. */
    public abstract Context getContext();

    public static final class Builder {
        private final Context context;
        private final Set<Api<?>> apis = new LinkedHashSet<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) throw new NullPointerException("context");
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            if (api == null) throw new NullPointerException("api");
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            if (listener == null) throw new NullPointerException("listener");
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            if (listener == null) throw new NullPointerException("listener");
            failedListeners.add(listener);
            return this;
        }

        /** Real name of the call site's {@code Builder.d()}. */
        public GoogleApiClient build() {
            if (apis.isEmpty()) throw new IllegalStateException("must call addApi() to add at least one API");
            return new Client(context, apis, callbacks, failedListeners);
        }
    }

    private static final class Client extends GoogleApiClient {
        private final Context context;
        private final Set<Api<?>> apis;
        private final List<ConnectionCallbacks> callbacks;
        private final List<OnConnectionFailedListener> failedListeners;
        private volatile boolean connected;
        private volatile boolean connecting;

        Client(Context context, Set<Api<?>> apis, List<ConnectionCallbacks> callbacks,
               List<OnConnectionFailedListener> failedListeners) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
            this.apis = Collections.unmodifiableSet(new LinkedHashSet<>(apis));
            this.callbacks = new ArrayList<>(callbacks);
            this.failedListeners = new ArrayList<>(failedListeners);
        }

        /** Real name of the call site's {@code d()}. */
        @Override
        public void connect() {
            synchronized (this) {
                if (connected || connecting) return;
                connecting = true;
            }
            int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            synchronized (this) {
                connecting = false;
                // A failed connect leaves both flags false, so a later connect() checks again.
                // onConnectionSuspended is never called here, whereas the real client calls it
                // when its service connection drops.
                connected = code == ConnectionResult.SUCCESS;
            }
            // Listeners run before connect() returns, so anything the caller sets after connect()
            // is not yet set when onConnected runs; the real client returns first and reports
            // later through its looper.
            if (code == ConnectionResult.SUCCESS) {
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
            } else {
                ConnectionResult result = new ConnectionResult(code);
                for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) l.onConnectionFailed(result);
            }
        }

        /** Real name of the call site's {@code i()}. */
        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public Context getContext() {
            return context;
        }
    }
}
