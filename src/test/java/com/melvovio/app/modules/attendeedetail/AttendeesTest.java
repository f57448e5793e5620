package com.melvovio.app.modules.attendeedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.PeopleApp;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.lists.GroupChoiceFragment;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.Navigator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

/**
 * Attendees (issue 13): the attendees tile, its search and categories, the attendee detail and
 * the actions it offers as the event's modules allow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeopleApp.NavigateUp.class)
public class AttendeesTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(PeopleApp.SEED);
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void tileListsTheAttendeesAndSearchFoldsAccents() {
        PeopleApp.start(device, null);
        AttendeeListFragment list = (AttendeeListFragment) PeopleApp.open(device, "Attendees");
        device.runUntil("the attendees", () -> PeopleApp.rows(list).size() == 3);
        assertEquals(Arrays.asList("Maria", "Tom", "José"), PeopleApp.rows(list));

        list.searchMenu.getSearchView().setQuery("jose", false);
        device.runUntil("the search result", () -> PeopleApp.rows(list).equals(Collections.singletonList("José")));
    }

    @Test
    public void searchFindsLastNamesAndCompaniesAlsoWhenAnAttendeeHasNoFirstName() throws Exception {
        backend.put("attendees", new JSONObject("{id: 4004, eventid: 1001, name: Lund, company: Fjord}"));
        PeopleApp.start(device, null);
        AttendeeListFragment list = (AttendeeListFragment) PeopleApp.open(device, "Attendees");
        device.runUntil("the attendees", () -> PeopleApp.rows(list).size() == 4);

        list.searchMenu.getSearchView().setQuery("clark", false);
        device.runUntil("the last name's result", () -> PeopleApp.rows(list).equals(Collections.singletonList("Tom")));
        list.searchMenu.getSearchView().setQuery("nordlys", false);
        device.runUntil("the company's result", () -> PeopleApp.rows(list).equals(Collections.singletonList("Maria")));
    }

    @Test
    public void rowOpensTheDetailWhoseActionsAskForALogin() {
        PeopleApp.start(device, null);
        PeopleApp.open(device, "Attendees");
        device.runUntil("the attendees", () -> device.findText("Nordlys") != null);
        PeopleApp.open(device, "Nordlys");

        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Maria Berg", "Nordlys", "maria@nordlys.example", "Norway", "Notes")));
        assertFalse(texts.contains("attendee_action_send_message"));

        device.tap(device.findText("Notes"));
        device.runUntilOnTop(Login.class);
    }

    @Test
    public void actionsShowWhereTheEventHasTheirModule() throws Exception {
        backend.put("launchers", new JSONObject("{id: 2111, eventid: 1001, moduletypeid: 95, title: Meetings, icon: m.png}"));
        backend.put("launchers", new JSONObject("{id: 2112, eventid: 1001, moduletypeid: 64, title: Inbox, icon: i.png}"));
        backend.put("attendees", new JSONObject("{id: 4002, eventid: 1001, firstname: Maria, name: Berg, company: Nordlys, allowmessaging: 1}"));
        PeopleApp.start(device, null);
        PeopleApp.open(device, "Attendees");
        device.runUntil("the attendees", () -> device.findText("Nordlys") != null);

        PeopleApp.open(device, "Nordlys");
        assertTrue(device.texts().containsAll(Arrays.asList("Meetings", "attendee_action_send_message")));
        device.top().onBackPressed();
        device.settle();
        PeopleApp.open(device, "Acme");
        assertTrue(device.texts().contains("Meetings"));
        assertFalse(device.texts().contains("attendee_action_send_message"));
    }

    @Test
    public void meetingEventSearchesTheAttendeesOnTheServer() throws Exception {
        backend.put("launchers", new JSONObject("{id: 2111, eventid: 1001, moduletypeid: 95, title: Meetings, icon: m.png}"));
        PeopleApp.start(device, null);
        AttendeeListFragment list = (AttendeeListFragment) PeopleApp.open(device, "Attendees");
        device.runUntil("the attendees", () -> PeopleApp.rows(list).size() == 3);

        list.searchMenu.getSearchView().setQuery("jose", true);
        device.runUntil("the search result", () -> PeopleApp.rows(list).equals(Collections.singletonList("José")));
        List<BackendServer.Request> searches = backend.received("attendees/search");
        assertEquals("jose", searches.get(searches.size() - 1).param("search"));
    }

    @Test
    public void detailOfAnAttendeeNotYetStoredFetchesItFirst() throws Exception {
        PeopleApp.start(device, null);
        backend.put("attendees", new JSONObject("{id: 4004, eventid: 1001, firstname: Nina, name: Lund, company: Fjord}"));
        Navigator.openActivity((FragmentActivity) device.top(), new Intent().putExtra("id", "4004"), Navigator.attendeesClassName, "");
        device.runUntil("the fetched attendee", () -> device.findText("Nina Lund") != null);
        assertEquals("4004", backend.received("attendees/get").get(0).param("attendeeid"));
    }

    @Test
    public void categoryNarrowsTheList() {
        PeopleApp.start(device, null);
        PeopleApp.open(device, "Attendees");
        device.tapMenu(0);
        GroupChoiceFragment categories = (GroupChoiceFragment) PeopleApp.content(device);
        assertEquals(Collections.singletonList("Press"), PeopleApp.rows(categories));

        device.tap(device.findText("Press"));
        device.tapMenu(64);
        AttendeeListFragment list = (AttendeeListFragment) PeopleApp.content(device);
        device.runUntil("the attendees of the category", () -> PeopleApp.rows(list).equals(Collections.singletonList("Tom")));
    }

    @Test
    public void registrantDetailShowsTheScannedRegistrant() throws Exception {
        PeopleApp.start(device, null);
        // stored as a scanned lead's registrant is
        JsonSyncParser.parseRegistrant(new JSONObject("{id: 3102, eventid: 1001, firstname: Ines, name: Roth, company: Fabrik, "
                + "function: Buyer, email: ines@fabrik.example}"));
        Intent intent = new Intent().putExtra("id", "3102");
        Navigator.openActivity((FragmentActivity) device.top(), intent, Navigator.registrantDetailClassName, "Lead");
        device.settle();
        assertTrue(device.texts().containsAll(Arrays.asList("Ines Roth", "Buyer, Fabrik", "ines@fabrik.example")));
    }
}
