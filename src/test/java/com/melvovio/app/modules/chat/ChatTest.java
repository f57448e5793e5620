package com.melvovio.app.modules.chat;

import static com.melvovio.app.modules.checkin.CheckinTest.openTile;
import static com.melvovio.app.modules.checkin.CheckinTest.screen;
import static com.melvovio.app.modules.checkin.CheckinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;


import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.Splash;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.pushnotification.PubNubCallback;
import com.melvovio.mkusapp300000470.R;
import com.pubnub.api.PubNub;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import pubnub.PubNubServer;

/**
 * Chat over PubNub (issue 25): from the chat tile to a new conversation with a seed attendee, a
 * message sent through the PubNub stand-in and back, and messages of the other member.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** The messaging seed (accounts, launchers, messaging settings, messages) added to the event. */
    public static final String MESSAGING_SEED = "src/test/resources/seed/messaging.json";

    private BackendServer backend;
    private PubNubServer pubnub;
    private Device device;

    @Before
    public void startServers() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile(MESSAGING_SEED);
        pubnub = startPubNub();
        device = new Device(System.out);
    }

    @After
    public void stopServers() {
        stopPubNub(pubnub);
        backend.stop();
    }

    /** Starts the PubNub stand-in where the app's pubnub_origin points. */
    public static PubNubServer startPubNub() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return PubNubServer.start(Uri.parse(app.getString(R.string.pubnub_origin)).getPort());
    }

    /** Ends the app's PubNub client, which would poll the next test's stand-in, and the stand-in. */
    public static void stopPubNub(PubNubServer pubnub) {
        PubNub client = TCApplication.getPubNub();
        if (client != null) {
            client.destroy();
        }
        pubnub.stop();
    }

    /** Logs in at the login screen that the seed app, made private, asks for at its start. */
    public static void logIn(BackendServer backend, Device device, String login) throws Exception {
        backend.put("app", new JSONObject(backend.rows("app").get(0).toString()).put("permissions", "private"));
        device.launch(Splash.class);
        ViewGroup fields = device.runUntilOnTop(Login.class).findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText(login);
        ((EditText) fields.getChildAt(1)).setText("summit-2031");
        device.tap(device.top().findViewById(R.id.submit));
    }

    /** The back key on the screen on top. */
    public static void back(Device device) {
        device.top().onBackPressed();
        device.settle();
    }

    @Test
    public void aChatWithASeedAttendeeCarriesTheSentMessage() throws Exception {
        signIn("ben@example.com", "1001");
        openTile(device, "2105");
        assertTrue(String.valueOf(screen(device)), screen(device) instanceof ConversationListFragment);

        device.tapMenu(1);
        device.runUntil("the new chat screen", () -> screen(device) instanceof NewChatFragment);
        ((NewChatFragment) screen(device)).onQuerySubmit("Car");
        device.runUntil("the search result", () -> device.findText("Carla Diaz") != null);
        assertEquals(null, device.findText("Carl Hidden"));

        device.tap(device.findText("Carla Diaz"));
        device.runUntil("the conversation", () -> screen(device) instanceof ChatFragment);
        JSONObject conversation = backend.rows("conversations").get(1);
        assertEquals("[\"3102\",\"3103\"]", conversation.getJSONArray("participants").toString());

        EditText input = (EditText) device.top().findViewById(R.id.message_input);
        input.setText("   ");
        device.tap(device.top().findViewById(R.id.send));
        input.setText("See you at the keynote");
        device.tap(device.top().findViewById(R.id.send));
        device.runUntil("the sent message", () -> device.findText("See you at the keynote") != null);

        List<String> published = pubnub.messages(conversation.getString("pubnubchannelid"));
        // the blank message before it was not sent
        assertEquals(1, published.size());
        JSONObject message = new JSONObject(published.get(0));
        assertEquals("See you at the keynote", message.getString("messageBody"));
        assertEquals("3102", message.getString("messageSenderId"));
        assertEquals("Ben Okafor", message.getJSONObject("pn_apns").getJSONObject("aps").getJSONObject("alert").getString("title"));

        // a shared contact goes as a payload and shows as the attendee's card
        device.tapMenu(2);
        device.runUntil("the contact picker", () -> screen(device) instanceof ContactPickerFragment);
        device.tap(device.findText("Carla Diaz"));
        device.runUntil("the shared contact", () -> screen(device) instanceof ChatFragment && device.findText("Northwind") != null);
        assertEquals("path:launcherId:2102/detailId:4103",
                new JSONObject(pubnub.messages(conversation.getString("pubnubchannelid")).get(1)).getString("messagePayload"));
    }

    /** A message as ChatManager publishes it, from another member. */
    static String messageFrom(String senderId, String senderName, String conversationId, String text, long timestamp) throws Exception {
        JSONObject alert = new JSONObject().put("title", senderName).put("body", text).put("eventid", "1001");
        JSONObject aps = new JSONObject().put("alert", alert)
                .put("payload", new JSONObject().put("conversationid", conversationId).put("eventid", "1001"));
        return new JSONObject().put("messageBody", text).put("messageSenderId", senderId)
                .put("messageTimestamp", String.valueOf(timestamp)).put("messageConversationId", conversationId)
                .put("pn_apns", new JSONObject().put("aps", aps)).toString();
    }

    /** What the app's PubNub client gets from the stand-in: the join of its channels, live messages. */
    static class Subscription extends PubNubCallback {
        volatile boolean connected;
        volatile int messages;

        Subscription() {
            super(RuntimeEnvironment.getApplication());
            TCApplication.getPubNub().addListener(this);
        }

        @Override
        public void status(PubNub pubnub, PNStatus status) {
            connected |= status.getCategory() == PNStatusCategory.PNConnectedCategory;
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            messages++;
        }
    }

    private void seedConversationWithCarla() throws Exception {
        backend.put("conversations", new JSONObject().put("id", "7002").put("eventid", "1001").put("name", "")
                .put("pubnubchannelid", "chat-7002").put("fromorganizer", "0").put("participants", new JSONArray("[3102,3103]")));
    }

    @Test
    public void withEncryptionTheMessageTravelsEncryptedAndShowsInPlainText() throws Exception {
        seedConversationWithCarla();
        signIn("ben@example.com", "1001");
        ContentValues encryption = new ContentValues();
        encryption.put("encryptionenabled", "1");
        encryption.put("encryptionkey", "summit-secret");
        DatabaseHelper.updateWhereArgs("messagingsettings", encryption, "eventid = ?", new String[]{"1001"});
        openTile(device, "2105");
        device.runUntil("the conversation", () -> device.findText("Carla Diaz") != null);
        device.tap(device.findText("Carla Diaz"));
        device.runUntil("the conversation", () -> screen(device) instanceof ChatFragment);

        ((EditText) device.top().findViewById(R.id.message_input)).setText("Booth 12 at noon");
        device.tap(device.top().findViewById(R.id.send));
        device.runUntil("the sent message", () -> device.findText("Booth 12 at noon") != null);
        JSONObject sent = new JSONObject(pubnub.messages("chat-7002").get(0));
        assertEquals("\"Booth 12 at noon\"", TCApplication.getPubNub().decrypt(sent.getString("messageBody"), "summit-secret"));
        assertEquals("Booth 12 at noon", sent.getJSONObject("pn_gcm").getJSONObject("data").getJSONObject("alert").getString("body"));
    }

    @Test
    public void aMessageOfTheOtherMemberIsStoredNotifiedAndCountedUnread() throws Exception {
        seedConversationWithCarla();
        signIn("ben@example.com", "1001");
        Application app = RuntimeEnvironment.getApplication();
        Subscription subscription = new Subscription();
        openTile(device, "2105");
        device.runUntil("the PubNub subscription", () -> subscription.connected);
        device.runUntil("the conversation", () -> device.findText("Carla Diaz") != null);

        pubnub.publish("chat-7002", messageFrom("3103", "Carla Diaz", "7002", "Coffee after the panel?", 1900000500L), "carla-phone");
        device.runUntil("the notification", () -> shadowOf(notifications(app)).size() == 1);
        Notification notification = shadowOf(notifications(app)).getAllNotifications().get(0);
        assertEquals("Carla Diaz", shadowOf(notification).getContentTitle().toString());
        assertEquals("Coffee after the panel?", shadowOf(notification).getContentText().toString());
        device.runUntil("the last message in the list", () -> device.findText("Coffee after the panel?") != null);
        assertEquals("1", ActionBarTitles.getBadgeText(app, "101"));

        // Ben's own message from another device is stored read and not notified
        pubnub.publish("chat-7002", messageFrom("3102", "Ben Okafor", "7002", "Sure, at the bar", 1900000600L), "ben-tablet");
        device.runUntil("the own message in the list", () -> device.findText("Sure, at the bar") != null);
        assertEquals(1, shadowOf(notifications(app)).size());
        assertEquals("1", ActionBarTitles.getBadgeText(app, "101"));

        // opening the conversation marks it read
        device.tap(device.findText("Carla Diaz"));
        device.runUntil("the conversation", () -> screen(device) instanceof ChatFragment && device.findText("Coffee after the panel?") != null);
        assertEquals(null, ActionBarTitles.getBadgeText(app, "101"));

        // the attendee's "send message" opens the same one-on-one conversation
        back(device);
        app.startActivity(new Intent(app, BaseActivity.class).putExtra("clazz", Navigator.attendeesClassName)
                .putExtra("id", "4103").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.runUntil("the attendee", () -> device.findText("attendee_action_send_message") != null);
        device.tap(device.findText("attendee_action_send_message"));
        device.runUntil("the conversation", () -> screen(device) instanceof ChatFragment && device.findText("Sure, at the bar") != null);
        assertEquals(1, backend.rows("conversations", "id", "7002").size());
        assertEquals(0, backend.received("conversation/add").size());
    }

    @Test
    public void aTappedChatNotificationOpensTheConversationFromTheTileLauncher() throws Exception {
        seedConversationWithCarla();
        logIn(backend, device, "ben@example.com");
        device.runUntil("the popup of the waiting message", () -> device.dialogTexts().contains("Keynote moves to hall B."));
        device.tap(device.findText("general_alert_button_cancel"));
        device.runUntilOnTop(TileLauncher.class);
        Application app = RuntimeEnvironment.getApplication();
        Subscription subscription = new Subscription();
        device.tap(device.findText("Chat"));
        device.runUntil("the PubNub subscription", () -> subscription.connected && device.findText("Carla Diaz") != null);
        pubnub.publish("chat-7002", messageFrom("3103", "Carla Diaz", "7002", "Coffee after the panel?", 1900000500L), "carla-phone");
        device.runUntil("the notification", () -> shadowOf(notifications(app)).size() == 1);

        app.startActivity(shadowOf(shadowOf(notifications(app)).getAllNotifications().get(0).contentIntent).getSavedIntent());
        device.runUntil("the conversation", () -> device.top() instanceof BaseActivity && screen(device) instanceof ChatFragment
                && device.findText("Coffee after the panel?") != null);
    }

    @Test
    public void sendMessageOnAnAttendeesPageStartsTheConversationWithTheAttendee() throws Exception {
        backend.put("launchers", new JSONObject().put("id", "2109").put("eventid", "1001").put("moduletypeid", "64").put("title", "Inbox"));
        backend.put("attendees", new JSONObject().put("id", "4103").put("eventid", "1001").put("firstname", "Carla").put("name", "Diaz")
                .put("company", "Northwind").put("registrantid", "3103").put("allowmessaging", "1"));
        signIn("ben@example.com", "1001");
        openTile(device, "2102");
        device.runUntil("the attendees", () -> device.findText("Northwind") != null);
        device.tap(device.findText("Northwind"));
        device.runUntil("the attendee", () -> device.findText("attendee_action_send_message") != null);
        device.tap(device.findText("attendee_action_send_message"));
        device.runUntil("the conversation", () -> screen(device) instanceof ChatFragment);
        assertEquals("[\"3102\",\"3103\"]", backend.rows("conversations").get(1).getJSONArray("participants").toString());
    }

    @Test
    public void aNamedGroupIsCreatedAndMutingItSilencesItsNotifications() throws Exception {
        signIn("ben@example.com", "1001");
        Application app = RuntimeEnvironment.getApplication();
        Subscription subscription = new Subscription();
        openTile(device, "2105");
        device.tapMenu(1);
        device.runUntil("the new chat screen", () -> screen(device) instanceof NewChatFragment);
        device.tap(device.top().findViewById(R.id.group_chat_control));
        device.runUntil("the group chat screen", () -> screen(device) instanceof NewGroupChatFragment);
        ((NewGroupChatFragment) screen(device)).onQuerySubmit("Carla");
        device.runUntil("the search result", () -> device.findText("Carla Diaz") != null);
        device.tap(device.findText("Carla Diaz"));
        device.tapMenu(1);
        device.runUntil("the group name screen", () -> screen(device) instanceof CreateGroupFragment);
        ((EditText) device.top().findViewById(R.id.conversation_name)).setText("Panel crew");
        device.tapMenu(1);
        device.runUntil("the group conversation", () -> backend.rows("conversations").size() == 2 && screen(device) instanceof ChatFragment);
        JSONObject group = backend.rows("conversations").get(1);
        assertEquals("Panel crew", group.getString("name"));
        assertEquals("[\"3102\",\"3103\"]", group.getJSONArray("participants").toString());

        device.tapMenu(1);
        device.runUntil("the group settings", () -> screen(device) instanceof ConversationEditFragment && device.findText("Carla Diaz") != null);
        device.tap(device.top().findViewById(R.id.mute));
        AtomicInteger loads = new AtomicInteger();
        ChatManager.registerReceiver(app, "TC.PUBNUB.loading_channels_completed", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads.incrementAndGet();
            }
        });
        back(device);
        back(device);
        device.runUntil("the subscribed list", () -> subscription.connected && screen(device) instanceof ConversationListFragment
                && loads.get() > 0);

        pubnub.publish(group.getString("pubnubchannelid"), messageFrom("3103", "Carla Diaz @ Panel crew", group.getString("id"),
                "Slides are up", 1900000700L), "carla-phone");
        device.runUntil("the live group message in the list", () -> subscription.messages == 1
                && device.findText("Carla Diaz: Slides are up") != null);
        assertEquals(0, shadowOf(notifications(app)).size());
        assertEquals("1", ActionBarTitles.getBadgeText(app, "101"));
    }

    private static NotificationManager notifications(Application app) {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
