package com.torvibex.dsc.mytrack.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.LoginActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.activities.MessagesActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytrack.fragments.NewMessagesFragment;
import com.torvibex.dsc.mytrack.model.Message;
import com.torvibex.dsc.mytrack.notifications.MyFirebaseNotificationService;
import com.torvibex.dsc.mytrack.services.CheckGetJobService;
import com.torvibex.dsc.mytruck.R;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.server.StandInServer;

/** Jobs 24-26: push notifications and what they refresh, the FCM token, the unread-messages envelope. */
@RunWith(RobolectricTestRunner.class)
public class PushAndTokenTest {
    private StandInServer server;
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startServer();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.Companion.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
    }

    /** Firebase delivers a data message to the app's messaging service. */
    private void push(String type, String id) {
        // Builds the intent Firebase itself delivers: ACTION_MESSAGING_EVENT aimed at the app's
        // service, with a "from" extra and the push type. The id extra is added only when one is
        // given, so push(type, null) sends a push without it.
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(app, MyFirebaseNotificationService.class)
                .putExtra("from", "backend").putExtra("pushNotificationType", type);
        if (id != null) {
            event.putExtra("id", id);
        }
        // create() and then startCommand(0, 1) run the service's start on the test thread before
        // push returns.
        Robolectric.buildService(MyFirebaseNotificationService.class, event).create().startCommand(0, 1);
    }

    private Notification notification(int id) {
        // Returns the notification posted under that id, or null when none was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String dispatch(String body) {
        // Sends a message to novak for stop CZ-1001-1 through the server state and returns the id
        // the server gave it, which a push can then name.
        JsonObject sent = new JsonObject();
        sent.addProperty("driver", "novak");
        sent.addProperty("body", body);
        sent.addProperty("stopId", "CZ-1001-1");
        return server.getState().dispatchMessage(sent).get("id").getAsString();
    }

    private boolean startedService(Class<?> service) {
        // Each getNextStartedService call removes that intent from the queue, so this drains
        // started services until it finds the class. A second check for the same service would not
        // see the earlier start.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean stored(String messageId) {
        List<Message> messages = prefs.getMessages();
        // Before any message fetch is stored the list is null, and this returns false instead of
        // failing.
        return messages != null && messages.stream().anyMatch(m -> m.getId().equals(messageId));
    }

    @Test
    public void messagePushIsShownAndFetchesTheMessage() throws Exception {
        Messages.logIn();
        // The centre and its new-messages page exist before the push, so the test sees the open
        // list update without reopening it.
        View page = Messages.page(Messages.openCentreAfterLogin("CZ-1001").get(), NewMessagesFragment.class);
        String id = dispatch("Please call the office");
        push("MESSAGE", id);
        // The message push is expected under notification id 1 and the shipment push under id 2,
        // as the assertions below require.
        Notification shown = notification(1);
        assertEquals("New message", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You have a new message.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent inside the notification's PendingIntent, which is what a
        // tap would start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MessagesActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("mainOnBack", false));
        // The row text follows Messages.rows, so this waits for the dispatched message's row, with
        // subject "Warehouse Prague" and status "Message".
        assertTrue(TestEnv.waitFor(() -> Messages.rows(page).contains("Warehouse Prague|Message"), 10000));
        assertEquals(View.VISIBLE, page.findViewById(R.id.mNewMessages).getVisibility());
    }

    @Test
    public void shipmentPushOpensMainOnTheShipmentsAndChecksPendingJobs() throws Exception {
        Messages.logIn();
        push("SHIPMENT_SENT_TO_DRIVER", "CZ-1002");
        Notification shown = notification(2);
        assertEquals("New shipment", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Checked before MainActivity is built, because startedService consumes the queue of
        // started services.
        assertTrue(startedService(CheckGetJobService.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The tap intent must bring Main up with tab 1 selected.
        assertEquals(1, ((android.support.design.widget.TabLayout) main.findViewById(R.id.mTabs)).getSelectedTabPosition());
    }

    @Test
    public void pushOfMessageAlreadyReadIsIgnored() throws Exception {
        // The seed message is marked read on the server before login, so the login fetch stores it
        // as read and its push posts no notification at all.
        JsonObject read = new JsonObject();
        read.addProperty("read", true);
        server.getState().putMessage(Messages.driver(server), "msg-seed-1", read, true, server.getBaseUrl());
        Messages.logIn();
        push("MESSAGE", "msg-seed-1");
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void refreshedTokenIsUploadedWhileLoggedIn() throws Exception {
        Messages.logIn();
        String before = FirebaseInstanceId.getInstance().getToken();
        // Deleting the instance id makes the next getToken return a new token. The test checks
        // that it differs before waiting for it to reach prefs and then the driver's fcmToken on
        // the server.
        FirebaseInstanceId.getInstance().deleteInstanceId(); // Firebase rotates the token ...
        String now = FirebaseInstanceId.getInstance().getToken(); // ... and tells the app's token service
        assertNotEquals(before, now);
        assertTrue(TestEnv.waitWithServices(() -> now.equals(prefs.getFcmToken()), 5000));
        assertTrue(TestEnv.waitFor(() -> now.equals(Messages.driver(server).get("fcmToken").getAsString()), 10000));
    }

    @Test
    public void withoutAStoredTokenTheLoginButtonWaitsForTheNewOne() throws Exception {
        // Only the device is set up and nobody logs in, so no FCM token is stored when
        // LoginActivity starts.
        TestEnv.device();
        LoginActivity login = TestEnv.start(LoginActivity.class);
        // A connectivity broadcast is sent, then waitFor is given a condition that is never true.
        // This only lets the 100 limit pass, and its result is ignored.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestEnv.waitFor(() -> false, 100);
        View loginButton = login.findViewById(R.id.mLogin);
        // The button stays invisible until a token is stored. Once the new token is fetched and
        // saved it becomes visible, and the last assertion checks the saved token against
        // Firebase's current one.
        assertEquals(View.INVISIBLE, loginButton.getVisibility());
        assertTrue(TestEnv.waitWithServices(() -> loginButton.getVisibility() == View.VISIBLE, 10000));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getFcmToken());
    }

    @Test
    public void envelopeLightsUpWhenAnUnreadUpdateIsStored() throws Exception {
        JsonObject read = new JsonObject();
        read.addProperty("read", true);
        // Both seeded messages and the seeded change set are marked read, so the envelope starts
        // as plain ic_envelope.
        for (String id : new String[] {"msg-seed-1", "msg-seed-2"}) {
            server.getState().putMessage(Messages.driver(server), id, read, true, server.getBaseUrl());
        }
        server.getState().markChangeSet(Messages.driver(server), "cs-seed-1", read, server.getBaseUrl());
        Messages.logIn();
        MainActivity main = TestEnv.start(MainActivity.class);
        Menu menu = shadowOf(main).getOptionsMenu();
        // Another wait that is never true, used only to let 300 pass before the icon is read.
        TestEnv.waitFor(() -> false, 300);
        assertEquals(R.drawable.ic_envelope, shadowOf(menu.findItem(R.id.mMessagesIcon).getIcon()).getCreatedFromResId());
        // A change set for shipment CZ-1001 with one weight change, 120.5 on order CZ-1001-1-1.
        // The server returns its id, which the push then names.
        JsonObject change = com.google.gson.JsonParser.parseString("{\"shipmentId\":\"CZ-1001\",\"changes\":"
                + "[{\"orderId\":\"CZ-1001-1-1\",\"property\":\"weight\",\"value\":120.5}]}").getAsJsonObject();
        String id = server.getState().dispatchChanges(change).get("id").getAsString();
        push("SHIPMENT_CHANGE_SET", id);
        // Waits until the change set is stored among the messages before expecting the icon to
        // switch to ic_envelope_notif.
        assertTrue(TestEnv.waitFor(() -> stored(id), 10000));
        assertTrue(TestEnv.waitFor(() -> R.drawable.ic_envelope_notif
                == shadowOf(menu.findItem(R.id.mMessagesIcon).getIcon()).getCreatedFromResId(), 5000));
    }
}
