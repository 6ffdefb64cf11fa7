package com.torvibex.dsc.mytrack.messages;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MessageDetailActivity;
import com.torvibex.dsc.mytrack.activities.MessagesActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytruck.R;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stub.server.BackendState;
import stub.server.StandInServer;

/** What the message tests do as the driver, and what they read back from the stand-in server. */
final class Messages {
    private Messages() {
    }

    /** novak logs in; once the login's message fetch is stored, the message centre is opened for the given id. */
    static ActivityController<MessagesActivity> openCentre(String id) throws Exception {
        // Order matters: the centre is built only after logIn has seen the messages stored, so it
        // is created with the login's messages already in place.
        logIn();
        return openCentreAfterLogin(id);
    }

    /** The message centre as a screen of the given shipment, stop or order opens it. */
    static ActivityController<MessagesActivity> openCentreAfterLogin(String id) {
        // The id goes in as the "id" extra, and setup() takes the activity through create, start
        // and resume before it is returned.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(MessagesActivity.class, open).setup();
    }

    /** novak logs in on the login screen; returns once the login's message fetch is stored. */
    static void logIn() throws Exception {
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        AppPreferences prefs = AppPreferences.Companion.getInstance(RuntimeEnvironment.getApplication());
        // Fails the test if the stored message list is still null when TestEnv.waitFor reaches its
        // 10000 limit; a list that is not null but empty already counts as stored.
        assertTrue(TestEnv.waitFor(() -> prefs.getMessages() != null, 10000));
    }

    /** A status update of the shipment that the server got earlier. */
    static void serverStoredStatus(StandInServer server, String shipmentId, String statusId) {
        String base = server.getBaseUrl();
        JsonObject body = new JsonObject();
        body.addProperty("shipment", base + "shipments/" + shipmentId);
        body.addProperty("shipmentStatusMasterDataRecord", base + "shipmentStatusMasterDataRecords/" + statusId);
        body.addProperty("timestampDevice", BackendState.now());
        // Every call uses a fresh random UUID as the upload's key, so two calls with the same
        // shipment and status store two separate updates. Shipment and status are sent as links
        // under the server's base URL, e.g. base + "shipments/CZ-1001".
        server.getState().upload(driver(server), "shipmentUpdates", UUID.randomUUID().toString(), body, base);
    }

    static JsonObject driver(StandInServer server) {
        // Every server-side lookup in these helpers goes through this one record with id "drv-1",
        // so they all read the same driver's data.
        return server.getState().driverById("drv-1");
    }

    /** The view of the tab page showing the fragment, or null while it is not created. */
    static View page(FragmentActivity activity, Class<? extends Fragment> tab) {
        // Returns the first fragment of the given class. Its getView() stays null until the
        // fragment's view is created, so the activity must be set up first.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    static RecyclerView list(View page) {
        View list = page.findViewById(R.id.mNewMessages);
        // A page without an mNewMessages view falls back to mSysLogs; if it has neither, the
        // result is null and the caller fails when it uses it.
        return (RecyclerView) (list != null ? list : page.findViewById(R.id.mSysLogs));
    }

    /** "subject|status" of each row the page shows. */
    static List<String> rows(View page) {
        RecyclerView list = list(page);
        List<String> out = new ArrayList<>();
        // getChildCount counts only the rows the RecyclerView has laid out as child views, so rows
        // outside the laid-out area are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each entry joins subject and status with a bar: a row with subject "Warehouse
            // Prague" and status "Message" gives "Warehouse Prague|Message".
            out.add(((TextView) row.findViewById(R.id.mSubject)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.mStatus)).getText());
        }
        return out;
    }

    /** The driver pulls the page's list down to refresh it. */
    static void pull(View page) throws Exception {
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipeLayout);
        // setRefreshing(true) only shows the spinner and does not call the refresh listener. The
        // private mListener field is therefore read by reflection and its onRefresh is called
        // directly, as a swipe would call it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Taps the row and opens the message detail it starts. */
    static MessageDetailActivity open(View page, int row) {
        // The click must start the detail activity as the next started activity, because the
        // intent taken from the shadow application's queue is the one used to build the detail.
        list(page).getChildAt(row).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MessageDetailActivity.class, next).setup().get();
    }

    /** The HTML the message detail shows in its web view. */
    static String html(MessageDetailActivity detail) {
        WebView web = detail.findViewById(R.id.mMsgContentWebView);
        // Only the data of the most recent loadDataWithBaseURL call is seen; content loaded
        // another way is not returned here.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Presses OK in the dialog the app shows last. */
    static void confirm() {
        // The latest dialog is cast to the support AlertDialog, so the dialog to confirm must be
        // the last one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Whether a view under root shows the text. */
    static boolean shows(View root, String text) {
        // contentEquals compares the text char by char whatever its CharSequence type. isShown
        // also needs every ancestor to be visible, so hidden text does not count.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return true;
        }
        // Searches depth first and stops at the first match.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<JsonObject> serverMessages(StandInServer server) {
        List<JsonObject> out = new ArrayList<>();
        // The message log is read fresh from the server on each call, under results.messages.
        // serverMessage and serverMessageWithBody scan this list and return the first match, or
        // null.
        for (JsonElement e : server.getState().messageLog(driver(server), server.getBaseUrl())
                .getAsJsonObject("results").getAsJsonArray("messages")) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    static JsonObject serverMessage(StandInServer server, String id) {
        for (JsonObject m : serverMessages(server)) {
            if (m.get("id").getAsString().equals(id)) {
                return m;
            }
        }
        return null;
    }

    static JsonObject serverMessageWithBody(StandInServer server, String body) {
        for (JsonObject m : serverMessages(server)) {
            if (m.get("body").getAsString().equals(body)) {
                return m;
            }
        }
        return null;
    }

    static boolean serverChangeSetRead(StandInServer server, String id) {
        for (JsonElement e : server.getState().changeSetList(driver(server), server.getBaseUrl())
                .getAsJsonObject("_embedded").getAsJsonArray("shipmentChangeSets")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject().get("read").getAsBoolean();
            }
        }
        // An id missing from the change-set list also gives false, the same result as an unread
        // one.
        return false;
    }

    /** The picture uploaded to messageAttachments under the link's id, or null. */
    static String serverUpload(StandInServer server, String link) {
        try {
            // The id is the text after the last '/', so "messageAttachments/abc" gives "abc"; a
            // link with no '/' is used whole. The upload's full.content is returned.
            return server.getState().uploadById(driver(server), "messageAttachments",
                    link.substring(link.lastIndexOf('/') + 1), server.getBaseUrl())
                    .getAsJsonObject("full").get("content").getAsString();
        } catch (BackendState.ApiError notStored) {
            return null;
        }
    }
}
