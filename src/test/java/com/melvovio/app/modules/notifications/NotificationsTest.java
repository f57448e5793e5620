package com.melvovio.app.modules.notifications;

import static com.melvovio.app.modules.chat.ChatTest.back;
import static com.melvovio.app.modules.checkin.CheckinTest.openTile;
import static com.melvovio.app.modules.checkin.CheckinTest.screen;
import static com.melvovio.app.modules.checkin.CheckinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.chat.ChatTest;
import com.melvovio.app.modules.meetingrequest.MeetingRequestTest;
import com.melvovio.app.utils.Navigator;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;
import pubnub.PubNubServer;

/**
 * The notification centre and the notifications tile (issue 26): the organizer's messages on the
 * event's PubNub conversation, notifications and inbox messages apart, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private BackendServer backend;
    private PubNubServer pubnub;
    private Device device;

    @Before
    public void startServers() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile(ChatTest.MESSAGING_SEED);
        pubnub = ChatTest.startPubNub();
        device = new Device(System.out);
    }

    @After
    public void stopServers() {
        ChatTest.stopPubNub(pubnub);
        backend.stop();
    }

    /** A message of the organizer on the event's conversation, as the platform publishes it. */
    private void organizerSends(String text, String isNotification, long timestamp) throws Exception {
        organizerSends(text, isNotification, timestamp, null);
    }

    private void organizerSends(String text, String isNotification, long timestamp, String payload) throws Exception {
        JSONObject alert = new JSONObject().put("title", "Future of Work Summit").put("body", text).put("eventid", "1001");
        JSONObject aps = new JSONObject().put("alert", alert)
                .put("payload", new JSONObject().put("conversationid", "7001").put("eventid", "1001"));
        pubnub.publish("inbox-1001", new JSONObject().put("messageBody", text).put("messageSenderId", "1")
                .put("messageTimestamp", String.valueOf(timestamp)).put("messageConversationId", "7001")
                .put("isNotification", isNotification).put("messagePayload", payload).put("pn_apns", new JSONObject().put("aps", aps)).toString(), "organizer");
    }

    private boolean unread(String text) {
        View row = (View) device.findText(text).getParent().getParent();
        return row.findViewById(R.id.unreadIndicator).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theNotificationCentreListsTheEventsMessagesNewestFirstAndOpensOne() throws Exception {
        organizerSends("Doors open at 8", "1", 1900000100L);
        organizerSends("Your badge is ready at desk A", "0", 1900000150L);
        organizerSends("Keynote starts in 10 minutes", "1", 1900000200L);
        signIn("ben@example.com", "1001");
        Application app = RuntimeEnvironment.getApplication();

        // as a tap on a notification of the event's conversation opens it (NotificationLaunchFragment)
        app.startActivity(new Intent(app, BaseActivity.class).putExtra("clazz", Navigator.NOTIFICATION_CENTER)
                .putExtra("fromNotification", true).putExtra("isNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.runUntil("the notifications", () -> device.findText("Doors open at 8") != null);
        List<String> texts = device.texts();
        assertTrue(texts.indexOf("Keynote starts in 10 minutes") < texts.indexOf("Doors open at 8"));
        assertEquals(-1, texts.indexOf("Your badge is ready at desk A"));
        assertTrue(unread("Doors open at 8"));
        assertEquals(2, ConversationMessageQueries.countUnreadNotifications());

        device.tap(device.top().findViewById(R.id.tab_messages));
        device.runUntil("the inbox", () -> device.findText("Your badge is ready at desk A") != null);
        assertEquals(null, device.findText("Doors open at 8"));
        // (the list takes taps a second after the last one, counted from the device's start)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.tap(device.findText("Your badge is ready at desk A"));
        device.runUntil("the message", () -> screen(device) instanceof MessageDetailFragment);
        device.runUntil("its text", () -> device.findText("Your badge is ready at desk A") != null);
        assertEquals(0, ConversationMessageQueries.countUnreadMessages());

        // leaving the centre marks the notifications seen there read
        back(device);
        back(device);
        assertEquals(0, ConversationMessageQueries.countUnreadNotifications());

        // the notifications tile lists them as well
        openTile(device, "2106");
        assertTrue(screen(device) instanceof MessageListFragment);
        device.runUntil("the notifications", () -> device.findText("Keynote starts in 10 minutes") != null);
        assertEquals(false, unread("Keynote starts in 10 minutes"));
    }

    @Test
    public void aNotificationWithoutSenderOrTimeIsListedWithTheOthers() throws Exception {
        backend.put("conversationmessage", new JSONObject().put("id", "7101").put("eventid", "1001").put("conversationid", "7001")
                .put("messagebody", "Lunch is served in the foyer").put("isnotification", "1").put("isdeleted", "0").put("read", "0"));
        organizerSends("Doors open at 8", "1", 1900000100L);
        signIn("ben@example.com", "1001");
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, BaseActivity.class).putExtra("clazz", Navigator.NOTIFICATION_CENTER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.runUntil("the notifications", () -> device.findText("Doors open at 8") != null);
        assertTrue(device.texts().contains("Lunch is served in the foyer"));
    }

    @Test
    public void aNotificationOfAMeetingRequestOpensTheMeeting() throws Exception {
        MeetingRequestTest.seedRequest(backend, "9001", "Design review", "12", "10:00", "10:30");
        organizerSends("Ben Okafor invites you to Design review", "1", 1900000300L, "path:launcherId:2108/detailId:9001");
        signIn("carla@example.com", "1001");
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, BaseActivity.class).putExtra("clazz", Navigator.NOTIFICATION_CENTER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.runUntil("the notification", () -> device.findText("Ben Okafor invites you to Design review") != null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.tap(device.findText("Ben Okafor invites you to Design review"));
        device.runUntil("the meeting", () -> !(screen(device) instanceof NotificationsFragment) && device.findText("Design review") != null);
        assertTrue(device.texts().contains("inbox_action_accept"));
        assertTrue(backend.received("meeting/get").stream().anyMatch(call -> call.param("mId").equals("9001")));
    }
}
