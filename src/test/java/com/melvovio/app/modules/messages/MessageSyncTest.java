package com.melvovio.app.modules.messages;

import static com.melvovio.app.modules.chat.ChatTest.back;
import static com.melvovio.app.modules.checkin.CheckinTest.openTile;
import static com.melvovio.app.modules.checkin.CheckinTest.screen;
import static com.melvovio.app.modules.checkin.CheckinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.chat.ChatTest;
import com.melvovio.app.modules.meetings.MessageSyncViewFragment;
import com.melvovio.app.receiver.NewMessageActivity;
import com.melvovio.app.utils.ActionBarTitles;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.BackendServer;

/**
 * The messages module (issue 26): the user's messages synced with message/get, listed newest first
 * with the unread ones marked, read on opening, counted on the tile; and the new-message popup.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {

    private BackendServer backend;
    private Device device;
    private Application app;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile(ChatTest.MESSAGING_SEED);
        device = new Device(System.out);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private boolean bold(String text) {
        return ((TextView) device.findText(text)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    @Test
    public void syncedMessagesListNewestFirstUnreadAndOpenRead() {
        signIn("ben@example.com", "1001");
        openTile(device, "2107");
        assertTrue(screen(device) instanceof MessageSyncViewFragment);
        device.runUntil("the synced messages", () -> device.findText("Welcome") != null);
        assertEquals(Arrays.asList("Organizer", "Room change", "2031-May-02", "Organizer", "Welcome"), device.texts().subList(0, 5));
        assertEquals(null, device.findText("Not Ben's"));
        assertTrue(bold("Organizer"));
        assertEquals("2", ActionBarTitles.getBadgeText(app, "65"));

        device.tap(device.findText("Room change"));
        device.runUntil("the message", () -> screen(device) instanceof MeetingInfo);
        assertTrue(device.texts().containsAll(Arrays.asList("Room change", "Organizer", "Keynote moves to hall B.")));
        assertEquals("1", ActionBarTitles.getBadgeText(app, "65"));

        back(device);
        device.runUntil("the list", () -> screen(device) instanceof MessageSyncViewFragment);
        assertEquals(false, ((TextView) device.top().findViewById(R.id.text)).getTypeface() == Typeface.DEFAULT_BOLD);
    }

    @Test
    public void aMessageWithoutATitleShowsItsTextAndTheOlderMessagesStayListed() throws Exception {
        backend.put("usermessages", new JSONObject().put("id", "8004").put("userid", "3102").put("eventid", "1001")
                .put("description", "Lunch is served in the foyer.").put("moduletypeid", "65").put("timestamp", "1900000400")
                .put("timestampcreated", "2031-05-04 09:00:00").put("name", "Catering"));
        signIn("ben@example.com", "1001");
        openTile(device, "2107");
        device.runUntil("the synced messages", () -> device.findText("Lunch is served in the foyer.") != null);
        assertEquals(Arrays.asList("Catering", "Lunch is served in the foyer."), device.texts().subList(0, 2));
        assertTrue(device.texts().containsAll(Arrays.asList("Room change", "Welcome")));
    }

    @Test
    public void aNewSyncedMessageShowsThePopupWhoseOkOpensIt() {
        signIn("ben@example.com", "1001");
        MessageSync.syncMessages(app);
        NewMessageActivity popup = device.runUntilOnTop(NewMessageActivity.class);
        device.runUntil("the popup of the newest message", () -> device.dialogTexts().contains("Keynote moves to hall B."));

        device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive));
        device.runUntil("the message", () -> device.top() instanceof BaseActivity && screen(device) instanceof MeetingInfo);
        assertTrue(popup.isFinishing());
        assertTrue(device.texts().contains("Keynote moves to hall B."));

        // a sync that brings nothing new shows no popup
        MessageSync.syncMessages(app);
        device.settle();
        assertTrue(screen(device) instanceof MeetingInfo);
    }

    @Test
    public void messagesWaitingAtTheLoginShowThePopup() throws Exception {
        ChatTest.logIn(backend, device, "ben@example.com");
        device.runUntil("the popup of the newest message", () -> device.dialogTexts().contains("Keynote moves to hall B."));
        device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive));
        device.runUntil("the message", () -> device.top() instanceof BaseActivity && screen(device) instanceof MeetingInfo);
        device.settle();
        assertTrue(device.texts().contains("Keynote moves to hall B."));
    }
}
