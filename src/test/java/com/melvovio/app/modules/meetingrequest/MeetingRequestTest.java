package com.melvovio.app.modules.meetingrequest;

import static com.melvovio.app.modules.chat.ChatTest.back;
import static com.melvovio.app.modules.checkin.CheckinTest.openTile;
import static com.melvovio.app.modules.checkin.CheckinTest.screen;
import static com.melvovio.app.modules.checkin.CheckinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaFragment2;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaPendingMeetingsFragment;
import com.melvovio.app.modules.chat.ChatTest;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendServer;

/**
 * Meeting requests (issue 27): a request to a seed attendee from the attendee's page, the
 * invitee's answers, and the form's checks.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingRequestTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile(ChatTest.MESSAGING_SEED);
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Picks a day and time in the date and time dialogs that the start or end field opens. */
    private void pickTime(int field, int month, int day, int hour) {
        device.tap(device.top().findViewById(field));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, month - 1, day);
        device.tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        device.tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void fillIn(String title, String location) {
        ((EditText) device.top().findViewById(R.id.title)).setText(title);
        ((EditText) device.top().findViewById(R.id.location)).setText(location);
    }

    private void submit() {
        device.tapMenu(18987);
    }

    @Test
    public void aRequestToASeedAttendeeIsSentAndListedAsPending() {
        signIn("ben@example.com", "1001");
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, BaseActivity.class).putExtra("clazz", Navigator.attendeesClassName)
                .putExtra("id", "4103").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.runUntil("the attendee", () -> device.findText("Meetings") != null);
        device.tap(device.findText("Meetings"));
        device.runUntil("the new request", () -> screen(device) instanceof AddMeetingRequestFragment);
        assertEquals("1", ((TextView) device.top().findViewById(R.id.inviteescount)).getText().toString());

        fillIn("Roadmap chat", "Lounge");
        pickTime(R.id.start, 5, 12, 14);
        pickTime(R.id.end, 5, 12, 15);
        submit();
        device.runUntil("the requests", () -> screen(device) instanceof MeetingRequestFragment && device.findText("Roadmap chat") != null);

        BackendServer.Request sent = backend.received("meeting/create").get(0);
        assertEquals("4103", sent.param("invitees"));
        assertEquals("Lounge", sent.param("location"));
        assertTrue(sent.param("starttime"), sent.param("starttime").startsWith("2031-05-12 14:00:"));
        assertTrue(sent.param("endtime"), sent.param("endtime").startsWith("2031-05-12 15:00:"));
        assertTrue(device.texts().contains("meetingrequest_label_awaiting_response"));
        // The row's day comes from the meeting's start date
        assertTrue(device.texts().toString(), device.texts().stream().anyMatch(text -> text.startsWith("2031-May-12 ")));
    }

    private static JSONObject participant(String attendeeId, String role, String status) throws Exception {
        return new JSONObject().put("attendeeid", attendeeId).put("meetingrole", role).put("meetingstatus", status).put("mandatory", "0");
    }

    /** A request of Ben to Carla, as meeting/create keeps it. */
    public static void seedRequest(BackendServer backend, String id, String name, String day, String start, String end) throws Exception {
        backend.put("meetings", new JSONObject().put("id", id).put("eventid", "1001").put("name", name).put("meeting", "1")
                .put("location", "Room 3").put("startdate", "2031-05-" + day + " " + start + ":00")
                .put("enddate", "2031-05-" + day + " " + end + ":00")
                .put("starttime", start).put("endtime", end)
                .put("participants", new JSONArray().put(participant("4102", "owner", "confirmed"))
                        .put(participant("4103", "attendee", "awaiting response"))));
    }

    /** Whether a meeting sync of the app (AgendaManager's thread, or the event start's thread that runs it) is still going. */
    private static boolean meetingSyncRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof AgendaManager.MeetingSyncThread
                || Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(EventManager.class.getName() + "$")));
    }

    @Test
    public void theInviteeConfirmsOneRequestIntoTheAgendaAndDeclinesTheOtherWithAReason() throws Exception {
        seedRequest(backend, "9001", "Design review", "12", "10:00", "10:30");
        seedRequest(backend, "9002", "Budget sync", "13", "11:00", "11:30");
        signIn("carla@example.com", "1001");
        // the agenda shows the unanswered requests
        openTile(device, "2101");
        // the meeting syncs the start and the agenda began rewrite the requests: the list opens after them
        device.runUntil("the pending requests", () -> device.findText("Pending meeting requests [2]") != null && !meetingSyncRunning());
        device.tap(device.findText("Pending meeting requests [2]"));
        device.runUntil("the pending list", () -> screen(device) instanceof AgendaPendingMeetingsFragment
                && device.findText("meeting_label_meeting: Budget sync") != null);
        assertEquals(null, device.findText("empty_label_oops"));
        back(device);
        back(device);

        openTile(device, "2108");
        device.runUntil("the requests", () -> device.findText("Budget sync") != null);

        device.tap(device.findText("Design review"));
        device.runUntil("the request", () -> screen(device) instanceof MeetingRequestDetailFragment);
        device.tap(device.top().findViewById(R.id.accept));
        device.runUntil("the confirmation", () -> device.findText("meetingrequest_label_confirmed") != null);
        assertEquals("9001", backend.received("meeting/confirm").get(0).param("meetingid"));
        back(device);

        device.runUntil("the requests", () -> device.findText("Budget sync") != null);
        device.tap(device.findText("Budget sync"));
        device.runUntil("the request", () -> screen(device) instanceof MeetingRequestDetailFragment);
        device.tap(device.top().findViewById(R.id.decline));
        device.runUntil("the decline screen", () -> screen(device) instanceof DeclineMeetingFragment);
        ((EditText) device.top().findViewById(R.id.edComment)).setText("I'm speaking then");
        device.tap(device.top().findViewById(R.id.decline));
        device.runUntil("the decline", () -> !backend.received("meeting/decline").isEmpty() && !(screen(device) instanceof DeclineMeetingFragment));
        assertEquals("I'm speaking then", backend.received("meeting/decline").get(0).param("message"));
        assertEquals("declined", backend.rows("meetings", "id", "9002").get(0).getJSONArray("participants")
                .getJSONObject(1).getString("meetingstatus"));
        back(device);
        device.runUntil("the requests without the declined one", () -> screen(device) instanceof MeetingRequestFragment
                && device.findText("Design review") != null && device.findText("Budget sync") == null);

        back(device);
        openTile(device, "2101");
        assertTrue(screen(device) instanceof AgendaFragment2);
        device.runUntil("the confirmed meeting in the agenda", () -> device.findText("meeting_label_meeting: Design review") != null);
        assertEquals(null, device.findText("meeting_label_meeting: Budget sync"));
    }

    @Test
    public void aRequestWhoseOnlyInviteeDeclinedShowsDeclinedToItsOrganizer() throws Exception {
        seedRequest(backend, "9002", "Budget sync", "13", "11:00", "11:30");
        backend.rows("meetings").get(0).getJSONArray("participants").getJSONObject(1).put("meetingstatus", "declined");
        signIn("ben@example.com", "1001");
        openTile(device, "2108");
        device.runUntil("the request", () -> device.findText("Budget sync") != null);
        assertTrue(device.texts().contains("meetingrequest_label_declined"));
    }

    @Test
    public void aRequestWithoutInviteeIsRefusedUntilOneIsPicked() {
        signIn("ben@example.com", "1001");
        openTile(device, "2108");
        device.tapMenu(1);
        device.runUntil("the new request", () -> screen(device) instanceof AddMeetingRequestFragment);
        fillIn("Coffee", "Foyer");
        submit();
        assertEquals("meetingrequest_alert_message_complete_form", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.received("meeting/create").isEmpty());

        device.tap(device.top().findViewById(R.id.invitees));
        device.runUntil("the attendees", () -> screen(device) instanceof AttendeeSelectFragment && device.findText("Carla Diaz") != null);
        device.tap(device.findText("Carla Diaz"));
        device.tapMenu(584);
        device.runUntil("the request with one invitee", () -> screen(device) instanceof AddMeetingRequestFragment);
        submit();
        device.runUntil("the sent request", () -> !backend.received("meeting/create").isEmpty());
        assertEquals("4103", backend.received("meeting/create").get(0).param("invitees"));
    }
}
