package com.torvibex.dsc.mytrack.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MessageDetailActivity;
import com.torvibex.dsc.mytrack.activities.MessagesActivity;
import com.torvibex.dsc.mytrack.activities.NewMessageActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytrack.fragments.ArchiveFragment;
import com.torvibex.dsc.mytrack.fragments.NewMessagesFragment;
import com.torvibex.dsc.mytrack.fragments.SysLogFragment;
import com.torvibex.dsc.mytruck.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import rx.plugins.RxJavaErrorHandler;
import rx.plugins.RxJavaPlugins;
import stub.server.StandInServer;

/** Jobs 20-23: the message centre and its tabs, fetching, reading and writing messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {
    /**
     * Started fresh in setUp for every test, so messages dispatched or marked read in one test
     * never reach another.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
        RxJavaPlugins.getInstance().reset();
    }

    @Test
    public void centreShowsNewMessagesArchiveAndSystemLog() throws Exception {
        // The status record stored here is what the System log tab later shows as "Confirmed by
        // driver".
        Messages.serverStoredStatus(server, "CZ-1001", "SSM-2");
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        TabLayout tabs = centre.get().findViewById(R.id.mMsgTabs);
        assertEquals("New", tabs.getTabAt(0).getText());
        assertEquals("Archive", tabs.getTabAt(1).getText());
        assertEquals("System log", tabs.getTabAt(2).getText());
        // unread dispatcher messages and the change set, newest first; nothing read yet
        assertEquals(Arrays.asList("Prague - Brno|Update", "Shop Brno|Message", "Prague - Brno|Message"),
                Messages.rows(Messages.page(centre.get(), NewMessagesFragment.class)));
        assertEquals(Arrays.asList(), Messages.rows(Messages.page(centre.get(), ArchiveFragment.class)));
        // The third page is only built once its tab is selected, hence the select followed by a
        // wait of up to 5 s.
        tabs.getTabAt(2).select();
        TestEnv.waitFor(() -> Messages.page(centre.get(), SysLogFragment.class) != null, 5000);
        View sysLog = Messages.page(centre.get(), SysLogFragment.class);
        assertEquals("Prague - Brno", ((TextView) sysLog.findViewById(R.id.mName)).getText().toString());
        assertEquals("Confirmed by driver", ((TextView) sysLog.findViewById(R.id.mSt)).getText().toString());
    }

    @Test
    public void tabsOfALeftCentreNoLongerHandleMessageEvents() throws Exception {
        ActivityController<MessagesActivity> left = Messages.openCentre("CZ-1001");
        ((TabLayout) left.get().findViewById(R.id.mMsgTabs)).getTabAt(2).select();
        TestEnv.waitFor(() -> Messages.page(left.get(), SysLogFragment.class) != null, 5000);
        // Runs the centre through its full lifecycle to destruction, after which its tabs'
        // fragments must no longer react to message events.
        left.pause().resume().pause().stop().destroy();
        List<String> failed = new ArrayList<>();
        // For every Rx error, records the first stack frame from a class in a .fragments. package;
        // it is registered after the destroy, so it sees only errors raised during the later
        // refresh.
        RxJavaPlugins.getInstance().registerErrorHandler(new RxJavaErrorHandler() {
            @Override
            public void handleError(Throwable e) {
                for (StackTraceElement at : e.getStackTrace())
                    if (at.getClassName().contains(".fragments.")) {
                        failed.add(at.getClassName());
                        break;
                    }
            }
        });
        // A new centre is opened and refreshed, which raises message events; an error thrown while
        // a fragment handles them is recorded by the handler above.
        View page = Messages.page(Messages.openCentreAfterLogin("CZ-1001").get(), NewMessagesFragment.class);
        Messages.pull(page);
        // Waits for the spinner to stop, so every event of the refresh has been handled before
        // failed is checked.
        assertTrue(TestEnv.waitFor(() -> !((SwipeRefreshLayout) page.findViewById(R.id.swipeLayout)).isRefreshing(), 10000));
        assertEquals(Arrays.asList(), failed);
    }

    @Test
    public void pullToRefreshFetchesDispatchedMessage() throws Exception {
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        JsonObject sent = new JsonObject();
        sent.addProperty("driver", "novak");
        sent.addProperty("body", "Ramp 3 is closed");
        sent.addProperty("orderId", "CZ-1001-2-1");
        // The message exists only on the server until the pull; it then shows as a row named after
        // the order's basic id.
        server.getState().dispatchMessage(sent);
        View page = Messages.page(centre.get(), NewMessagesFragment.class);
        Messages.pull(page);
        assertTrue(TestEnv.waitFor(() -> Messages.rows(page).contains("OCZ100121|Message"), 10000));
    }

    @Test
    public void changeSetTextsAreBuiltFromStringResources() throws Exception {
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        // A change set removing order CZ-1001-2-2 joins the seeded one, so after the pull two rows
        // read "Prague - Brno|Update".
        server.getState().dispatchChanges(com.google.gson.JsonParser.parseString("{\"shipmentId\":\"CZ-1001\",\"changes\":"
                + "[{\"orderId\":\"CZ-1001-2-2\",\"changeType\":\"REMOVE\"}]}").getAsJsonObject());
        View page = Messages.page(centre.get(), NewMessagesFragment.class);
        Messages.pull(page);
        assertTrue(TestEnv.waitFor(() -> java.util.Collections.frequency(Messages.rows(page), "Prague - Brno|Update") == 2, 10000));
        // Rows are newest first, so row 1 is the seeded change set and row 0 the new removal.
        String html = Messages.html(Messages.open(page, 1));
        assertTrue(html, html.contains("Planned arrival : \n"));
        assertTrue(html, html.contains("Weight : \n"));
        assertTrue(html, html.contains("Contact phone : \n") && html.contains("<em>+420 555 100 300</em>"));
        assertTrue(html, html.contains("<b class=\"change\">Changed</b>"));
        // No untranslated "translate_" placeholder may be left in the page.
        assertFalse(html, html.contains("translate_"));
        html = Messages.html(Messages.open(page, 0));
        assertTrue(html, html.contains("Order CZ-1001-2-2"));
        assertTrue(html, html.contains("<span class=\"myspan\">Removed</span>"));
    }

    @Test
    public void readingMessageMarksItReadAndFetchesItsPicture() throws Exception {
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        View page = Messages.page(centre.get(), NewMessagesFragment.class);
        // At start, row 1 is "Shop Brno|Message", the seeded msg-seed-2, which carries a picture.
        MessageDetailActivity detail = Messages.open(page, 1);
        assertEquals("Eva Dispatcher\n+420 555 000 100", ((TextView) detail.findViewById(R.id.mFrom)).getText().toString());
        ImageView picture = detail.findViewById(R.id.mAttachment);
        assertTrue(TestEnv.waitFor(() -> picture.getDrawable() != null, 10000));
        assertEquals(1, ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap().getWidth()); // the server's 1x1 PNG
        // Opening the message must mark it read on the server, not only locally; after the pause
        // and resume the archive lists it.
        assertTrue(TestEnv.waitFor(() -> Messages.serverMessage(server, "msg-seed-2").get("read").getAsBoolean(), 10000));
        centre.pause().resume();
        assertEquals(Arrays.asList("Shop Brno|Message"), Messages.rows(Messages.page(centre.get(), ArchiveFragment.class)));
    }

    @Test
    public void markReadButtonMarksChangeSetRead() throws Exception {
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        // Row 0 is the seeded change set; its mark-read button hides after one click, and the read
        // flag must then reach the server.
        MessageDetailActivity detail = Messages.open(Messages.page(centre.get(), NewMessagesFragment.class), 0);
        View markRead = detail.findViewById(R.id.mMarkRead);
        assertEquals(View.VISIBLE, markRead.getVisibility());
        markRead.performClick();
        assertEquals(View.GONE, markRead.getVisibility());
        assertTrue(TestEnv.waitFor(() -> Messages.serverChangeSetRead(server, "cs-seed-1"), 10000));
    }

    @Test
    public void messageWithPictureReachesTheServer() throws Exception {
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        Messages.page(centre.get(), NewMessagesFragment.class).findViewById(R.id.mFabNewMessage).performClick();
        Intent write = shadowOf(centre.get()).getNextStartedActivity();
        NewMessageActivity writer = Robolectric.buildActivity(NewMessageActivity.class, write).setup().get();
        assertEquals(" - Prague - Brno", ((TextView) writer.findViewById(R.id.mShipmentID)).getText().toString());
        ((EditText) writer.findViewById(R.id.mMessageBody)).setText("Arrived at the ramp");
        writer.findViewById(R.id.mButtonAddAttachmentCamera).performClick();
        // The camera button starts an image capture for a result; the test answers with an 8x8
        // bitmap in the "data" extra, the thumbnail form that this action returns.
        Intent camera = shadowOf(writer).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(writer).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, writer.findViewById(R.id.mButtonPart).getVisibility());
        writer.findViewById(R.id.mButtonSend).performClick();
        // Sending asks for confirmation first; the writer finishes only after it is confirmed.
        Messages.confirm();
        assertTrue(TestEnv.waitFor(writer::isFinishing, 5000));
        View archive = Messages.page(centre.get(), ArchiveFragment.class);
        assertTrue(TestEnv.waitFor(() -> Messages.rows(archive).contains("Prague - Brno|Message"), 5000));
        assertTrue(TestEnv.waitFor(() -> Messages.serverMessageWithBody(server, "Arrived at the ramp") != null, 10000));
        JsonObject stored = Messages.serverMessageWithBody(server, "Arrived at the ramp");
        assertEquals("Prague - Brno", stored.getAsJsonObject("shipment").get("name").getAsString());
        // The attachment link is read from the stored message, and the picture upload at that
        // address must arrive too, possibly after the message itself.
        String picture = stored.getAsJsonObject("_links").getAsJsonObject("attachment").get("href").getAsString();
        assertTrue(TestEnv.waitFor(() -> Messages.serverUpload(server, picture) != null, 10000));
    }

    @Test
    public void messageAboutAnOrderIsLinkedToIt() throws Exception {
        // Opened with an order id, so the writer names the order and its stop, and the stored
        // message is linked to the order.
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001-2-1");
        Messages.page(centre.get(), NewMessagesFragment.class).findViewById(R.id.mFabNewMessage).performClick();
        NewMessageActivity writer = Robolectric.buildActivity(NewMessageActivity.class,
                shadowOf(centre.get()).getNextStartedActivity()).setup().get();
        assertEquals(" - Shop Brno", ((TextView) writer.findViewById(R.id.mStopID)).getText().toString());
        assertEquals(" - Order CZ-1001-2-1", ((TextView) writer.findViewById(R.id.mOrderID)).getText().toString());
        ((EditText) writer.findViewById(R.id.mMessageBody)).setText("Customer is closed");
        writer.findViewById(R.id.mButtonSend).performClick();
        Messages.confirm();
        assertTrue(TestEnv.waitFor(() -> Messages.serverMessageWithBody(server, "Customer is closed") != null, 10000));
        JsonObject stored = Messages.serverMessageWithBody(server, "Customer is closed");
        assertEquals("OCZ100121", stored.getAsJsonObject("order").get("basicId").getAsString());
        // No picture was added, so the stored message has no attachment link.
        assertFalse(stored.getAsJsonObject("_links").has("attachment"));
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        Messages.page(centre.get(), NewMessagesFragment.class).findViewById(R.id.mFabNewMessage).performClick();
        NewMessageActivity writer = Robolectric.buildActivity(NewMessageActivity.class,
                shadowOf(centre.get()).getNextStartedActivity()).setup().get();
        writer.findViewById(R.id.mButtonSend).performClick();
        // An empty body gives an error text with no confirmation dialog, and the writer stays
        // open; the server log still holds only its 2 seeded messages.
        assertTrue(TestEnv.waitFor(() -> Messages.shows(writer.getWindow().getDecorView(), "Please write a message first."), 3000));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(writer.isFinishing());
        assertEquals(2, server.getState().messageLog(server.getState().driverById("drv-1"), server.getBaseUrl())
                .getAsJsonObject("results").getAsJsonArray("messages").size());
    }

    @Test
    public void dispatcherTextIsShownAsTextWithItsClosingTokenTranslated() throws Exception {
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        JsonObject sent = new JsonObject();
        sent.addProperty("driver", "novak");
        // The body mixes HTML-special characters with a "translate_" token followed by a string
        // resource id.
        sent.addProperty("body", "Only <3.5 t & bring the translate_" + R.string.returnablePackages);
        sent.addProperty("orderId", "CZ-1001-2-1");
        server.getState().dispatchMessage(sent);
        View page = Messages.page(centre.get(), NewMessagesFragment.class);
        Messages.pull(page);
        assertTrue(TestEnv.waitFor(() -> Messages.rows(page).contains("OCZ100121|Message"), 10000));
        MessageDetailActivity detail = Messages.open(page, Messages.rows(page).indexOf("OCZ100121|Message"));
        String html = Messages.html(detail);
        // The characters must be escaped and the token replaced by the resource's text, and the
        // web view must have JavaScript off.
        assertTrue(html, html.contains("<body>Only &lt;3.5 t &amp; bring the " + detail.getString(R.string.returnablePackages) + "</body>"));
        assertFalse(((WebView) detail.findViewById(R.id.mMsgContentWebView)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void writerOpenedWithoutIdCloses() throws Exception {
        TestEnv.device();
        // Built with no intent extras at all, the writer has no id to write about and finishes
        // straight away.
        assertTrue(Robolectric.buildActivity(NewMessageActivity.class).setup().get().isFinishing());
    }

    @Test
    public void messageAboutShipmentNoLongerStoredIsReportedSent() throws Exception {
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        Messages.page(centre.get(), NewMessagesFragment.class).findViewById(R.id.mFabNewMessage).performClick();
        // Stored shipments are cleared after the writer's intent was started but before the writer
        // is built, so it starts with no stored shipment, yet the message must still be sent.
        AppPreferences.Companion.getInstance(centre.get()).saveShipments(new ArrayList<>(), centre.get());
        NewMessageActivity writer = Robolectric.buildActivity(NewMessageActivity.class,
                shadowOf(centre.get()).getNextStartedActivity()).setup().get();
        ((EditText) writer.findViewById(R.id.mMessageBody)).setText("Shipment done, truck empty");
        writer.findViewById(R.id.mButtonSend).performClick();
        Messages.confirm();
        assertTrue(TestEnv.waitFor(writer::isFinishing, 5000));
        assertTrue(TestEnv.waitFor(() -> Messages.serverMessageWithBody(server, "Shipment done, truck empty") != null, 10000));
    }

    @Test
    public void pictureOfAReadMessageOpenedWhileTheServerIsDownComesOnceItAnswersAgain() throws Exception {
        JsonObject read = new JsonObject();
        read.addProperty("read", true);
        // Marks msg-seed-2 read on the server before the centre opens, so it becomes row 0 of the
        // archive.
        server.getState().putMessage(Messages.driver(server), "msg-seed-2", read, true, server.getBaseUrl());
        ActivityController<MessagesActivity> centre = Messages.openCentre("CZ-1001");
        View archive = Messages.page(centre.get(), ArchiveFragment.class);
        // The server goes down before the detail opens, so the first picture fetch fails during
        // the plain 3 s pause; the picture must then arrive within 20 s of the restart.
        server.stop();
        MessageDetailActivity detail = Messages.open(archive, 0);
        TestEnv.waitFor(() -> false, 3000); // the fetch fails meanwhile
        server.start();
        ImageView picture = detail.findViewById(R.id.mAttachment);
        assertTrue(TestEnv.waitFor(() -> picture.getDrawable() != null, 20000));
    }
}
