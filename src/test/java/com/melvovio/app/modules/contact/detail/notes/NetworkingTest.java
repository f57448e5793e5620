package com.melvovio.app.modules.contact.detail.notes;

import static com.melvovio.app.modules.checkin.CheckinTest.openTile;
import static com.melvovio.app.modules.checkin.CheckinTest.screen;
import static com.melvovio.app.modules.checkin.CheckinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.viewids.ViewIds;

import com.google.firebase.messaging.RemoteMessage;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.fcm.FCMFirebaseMessagingService;
import com.melvovio.app.modules.checkin.CheckinTest;
import com.melvovio.app.modules.contacts.ContactDetailFragment;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import backend.BackendServer;

/**
 * Networking (issue 28): discovering attendees from the networking tile, contact requests and
 * their notification actions, the contact list's export, and discoverability.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the device printed: the screens, and the intents that leave the app. */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile(CheckinTest.STAFF_SEED);
        device = new Device(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                System.out.write(b);
                printed.write(b);
            }
        }, true));
        // The view model factory and FileProvider keep the first app they served; each test has its
        // own app
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Draws the screen on top once, as the display does each frame (so animations move on). */
    private void frame() {
        View window = device.top().getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /** The user's networking tile, then the discover panel, to the discovered attendees. */
    private void discover(String login) {
        signIn(login, "1001");
        openTile(device, "2114");
        device.runUntil("the discover info", () -> device.top().findViewById(ViewIds.contactsDiscoverInfo).isShown());
        device.tap(device.top().findViewById(ViewIds.discoverInfoButton));
        device.runUntil("the discovered attendees", () -> {
            frame();
            return screen(device) instanceof DiscoverContactsFragment;
        });
    }

    /** The view of the row that shows the text. */
    private View inRow(String text, int id) {
        View row = device.findText(text);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    @Test
    public void discoverListsTheDiscoverableAttendees() {
        discover("sam@example.com");
        assertTrue(device.texts().containsAll(java.util.Arrays.asList("Lena Fischer", "Buyer, Northwind", "Robotics", "Mia Chen")));
        for (String hidden : new String[]{"Omar Haddad", "Tom Weber", "Anna", "Sam Ortiz"}) {
            assertEquals(hidden, null, device.findText(hidden));
        }
        assertEquals("3201", backend.received("networking/discover").get(0).param("registrantid"));
    }

    /** Back from the nearby attendees (Lena stands where Sam does), the discovered attendees show their header once. */
    @Test
    public void backFromTheNearbyAttendeesTheDiscoveredListHasOneHeader() throws Exception {
        backend.put("networkinglocations", new JSONObject().put("id", "3201").put("lat", "52.52").put("lng", "13.40"));
        backend.put("networkinglocations", new JSONObject().put("id", "3202").put("lat", "52.52").put("lng", "13.40"));
        discover("sam@example.com");
        Object discovered = screen(device);
        device.runUntil("the nearby badge", () -> device.top().findViewById(ViewIds.viewNearByContact).isShown());
        device.tap(device.top().findViewById(ViewIds.viewNearByContact));
        device.runUntil("the nearby attendees", () -> screen(device) != discovered);
        device.top().onBackPressed();
        device.runUntil("the discovered attendees again", () -> screen(device) == discovered && device.findText("Mia Chen") != null);
        RecyclerView list = device.top().findViewById(ViewIds.recyclerViewDiscoveredContact);
        int headers = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findIn(list.getChildAt(i), "networking_title_discovered_contacts") != null) {
                headers++;
            }
        }
        assertEquals(1, headers);
    }

    /**
     * A request sent from discover reaches the other attendee, as a pending request on the tile and
     * as a push whose accept action connects the two.
     */
    @Test
    public void aRequestReachesTheOtherUserWhoAcceptsItFromTheNotification() throws Exception {
        discover("sam@example.com");
        device.tap(inRow("Lena Fischer", R.id.ivConnect));
        device.runUntil("the request", () -> !backend.received("networking/request").isEmpty());
        assertEquals("3202", backend.received("networking/request").get(0).param("contactid"));
        device.backOutOfApp();

        signIn("lena@example.com", "1001");
        openTile(device, "2114");
        device.runUntil("the pending request", () -> device.top().findViewById(ViewIds.viewContactRequest).isShown());
        device.tap(device.top().findViewById(ViewIds.viewContactRequest));
        device.runUntil("the requests", () -> screen(device) instanceof ContactRequestsFragment
                && device.findText("Sam Ortiz") != null);

        // The platform pushes the request; its notification carries the accept and deny actions
        JSONObject request = backend.rows("networkingrequests").get(0);
        JSONObject alert = new JSONObject().put("title", "Networking").put("body", "Sam Ortiz wants to connect")
                .put("eventid", "1001").put("requestid", request.getString("id")).put("registrantid", request.getString("registrantid"));
        Robolectric.buildService(FCMFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").addData("alert", alert.toString()).build());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sam Ortiz wants to connect", shadowOf(notification).getContentText().toString());

        notification.actions[0].actionIntent.send();
        device.runUntil("the acceptance", () -> !backend.received("networking/accept").isEmpty());
        assertEquals("3201", backend.received("networking/accept").get(0).param("contactid"));
        assertEquals("3202", backend.received("networking/accept").get(0).param("registrantid"));
        device.runUntil("the connection", () -> "connected".equals(backend.rows("networkingrequests").get(0).optString("status")));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** Once Sam's request (with his picture) is answered, Mia's request in its row shows no picture of Sam. */
    @Test
    public void theRequestInTheAnsweredRequestsRowShowsItsOwnPicture() throws Exception {
        backend.put("registrant", new JSONObject(backend.rows("registrant", "id", "3201").get(0).toString())
                .put("imageurl", "android.resource://com.melvovio.mkusapp300000470/drawable/empty_state_no_content"));
        for (String from : new String[]{"3201", "3204"}) {
            backend.put("networkingrequests", new JSONObject().put("id", from + "_3202").put("registrantid", from)
                    .put("contactid", "3202").put("status", "pending").put("timestamp", "1900000000"));
        }
        signIn("lena@example.com", "1001");
        openTile(device, "2114");
        device.runUntil("the pending requests", () -> device.top().findViewById(ViewIds.viewContactRequest).isShown());
        device.tap(device.top().findViewById(ViewIds.viewContactRequest));
        device.runUntil("Sam's picture", () -> device.findText("Mia Chen") != null
                && ((ImageView) inRow("Sam Ortiz", R.id.contactImageView)).getDrawable() != null);
        device.tap(inRow("Sam Ortiz", R.id.ivConnect));
        device.runUntil("the answered request gone", () -> device.findText("Sam Ortiz") == null);
        Drawable picture = ((ImageView) inRow("Mia Chen", R.id.contactImageView)).getDrawable();
        assertTrue(String.valueOf(picture), picture instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) picture).getBitmap()).getCreatedFromResId() == R.drawable.ic_no_profile_picture);
    }

    /** Sam's contact list, where Mia is a contact. */
    private void openContacts() throws Exception {
        backend.put("networkingrequests", new JSONObject().put("id", "3204_3201").put("registrantid", "3204")
                .put("contactid", "3201").put("status", "connected").put("timestamp", "1900000000"));
        signIn("sam@example.com", "1001");
        openTile(device, "2114");
        device.runUntil("the contacts", () -> device.findText("Mia Chen") != null);
    }

    /** The contact list is shared as a CSV file of the contacts, by e-mail. */
    @Test
    public void theContactListIsExportedForEmail() throws Exception {
        openContacts();

        device.tapMenu(((ContactListFragment) screen(device)).getExportAction());
        device.tap(findIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "networking_label_export_email"));
        device.runUntil("the shared file", () -> printed.toString().contains(
                "(opens outside the app: Intent { act=android.intent.action.SEND typ=text/csv"));
        String csv = new String(Files.readAllBytes(new File(app.getCacheDir(), "contacts.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("\"Mia\",\"Chen\",\"Fabrikam\""));
    }

    /** A contact opens with its details, and the user's note on it is kept and sent. */
    @Test
    public void aContactsDetailKeepsTheUsersNote() throws Exception {
        openContacts();
        device.tap(device.findText("Mia Chen"));
        device.runUntil("the contact", () -> screen(device) instanceof ContactDetailFragment
                && device.findText("Fabrikam") != null);
        ((EditText) device.top().findViewById(R.id.editText_note)).setText("Follow up on the pilot");
        device.tapMenu(1);
        device.runUntil("the note sent", () -> !backend.received("note/add").isEmpty());

        BackendServer.Request sent = backend.received("note/add").get(0);
        assertEquals("Follow up on the pilot", sent.param("text"));
        assertEquals("3204", sent.param("typeid"));
        assertEquals(1, DatabaseHelper.countRowsWhere("note", "typeid", "3204"));
    }

    private static View findIn(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findIn(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Discoverability turned off in the settings hides the user from the others' discover. */
    @Test
    public void turningDiscoverabilityOffHidesTheUser() {
        signIn("sam@example.com", "1001");
        app.startActivity(new Intent(app, BaseActivity.class).putExtra("clazz", Navigator.settingsClassName)
                .putExtra("title", "Settings").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.runUntilOnTop(BaseActivity.class);
        CompoundButton discoverable = device.top().findViewById(R.id.switchDiscoverable);
        assertTrue(discoverable.isChecked());
        device.tap(discoverable);
        device.runUntil("the setting", () -> !backend.received("networking/settings").isEmpty());
        assertEquals("0", backend.received("networking/settings").get(0).param("isdiscoverable"));
        device.backOutOfApp();

        discover("lena@example.com");
        assertTrue(device.texts().contains("Mia Chen"));
        assertEquals(null, device.findText("Sam Ortiz"));
    }
}
