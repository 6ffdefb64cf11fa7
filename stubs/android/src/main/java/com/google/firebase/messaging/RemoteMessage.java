/*
 * STAND-IN for com.google.firebase.messaging.RemoteMessage (Firebase cannot be used in this build; see
 * stubs/android). Written from the app's call sites and the public API docs.
 * A message is read from the extras of a MESSAGING_EVENT intent: "from" is the sender, "collapse_key"
 * and "google.message_id" are metadata, every other String extra is a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    /** The data payload (real name of the call site's {@code b()}); never null, may be empty. */
    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("collapse_key") || key.equals("message_type")) {
                    continue;
                }
                Object value = bundle.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** The sender (real name of the call site's {@code c()}, which is only logged). */
    public String getFrom() {
        return bundle.getString("from");
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + getFrom() + ", data=" + getData() + "}";
    }
}
