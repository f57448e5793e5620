package com.melvovio.app.modules.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaSeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

/** Event info and travel details (issue 17): the event info tile, add to calendar, travel details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EventInfoTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile("src/test/resources/seed/eventinfo.json");
        device = new Device(System.out);
        AgendaSeed.loadEvent();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Opens the event info tile. */
    private void openEventInfo() {
        AgendaSeed.openTile(device, "2103");
        device.runUntil("the event info", () -> device.findText("Future of Work Summit") != null);
    }

    @Test
    public void theTileShowsTheEventsNameDatesAndVenue() {
        openEventInfo();
        assertTrue(device.screen(), device.texts().containsAll(List.of("Future of Work Summit", "12-May-2031 - 13-May-2031",
                "Congress Centre\nHarbour Road 1, Rotterdam", "Two days on the future of work.", "08:30", "Doors open")));
    }

    @Test
    public void addToCalendarFiresTheCalendarIntent() throws Exception {
        openEventInfo();
        device.tap(device.findText("info_action_add_to_calendar"));

        Intent calendar = device.openedOutside().get(0);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Future of Work Summit", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Harbour Road 1, Rotterdam", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // the all-day entry takes in the last day, 13 May
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse("2031-05-14").getTime(),
                calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void travelDetailsShowTheRowsTheStandInReturnsForTheUser() {
        AgendaSeed.openTile(device, "2104");
        device.runUntil("the travel details cell", () -> device.findText("profile_action_traveldetails") != null);
        device.tap(device.findText("profile_action_traveldetails"));
        device.runUntil("the travel details", () -> device.findText("Harbour Hotel") != null);

        assertTrue(device.screen(), device.texts().containsAll(List.of("Harbour Hotel", "11-May-2031", "14-May-2031",
                "Oslo traveldetails_label_to Rotterdam", "12:30", "Nordic Air", "NA 214")));
        assertFalse(device.texts().contains("Station Inn"));
        assertEquals("3101", backend.received("traveldetail/get").get(0).param("registrantid"));
    }
}
