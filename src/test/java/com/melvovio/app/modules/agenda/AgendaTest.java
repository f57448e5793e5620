package com.melvovio.app.modules.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.Device;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Agenda (issue 10): the sessions tile with its days and filters, and my agenda. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AgendaTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void loadEvent() throws Exception {
        backend = AgendaSeed.start();
        device = new Device(System.out);
        AgendaSeed.loadEvent();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private Activity openAgenda() {
        Activity agenda = AgendaSeed.openTile(device, "2101");
        device.runUntil("the sessions", () -> texts(page(agenda, false)).contains("Closing Panel"));
        return agenda;
    }

    @Test
    public void tileShowsTheSessionsOfEachDayAndTheFiltersNarrowThem() {
        Activity agenda = openAgenda();
        assertTrue(texts(page(agenda, false)).containsAll(List.of("12-MAY-2031", "Opening Keynote", "09:00 - 10:00",
                "Main Hall", "Maria Lopez, Tom Ueda", "Remote Teams Workshop", "13-MAY-2031", "Closing Panel")));

        filterMenu("session_action_timeline");
        device.tap(device.findText("13"));
        device.runUntil("the sessions of the 13th", () -> texts(page(agenda, false)).contains("Closing Panel")
                && !texts(page(agenda, false)).contains("Opening Keynote"));

        filterMenu("session_action_track");
        device.runUntil("the sessions of the track", () -> texts(page(agenda, false)).contains("Remote Teams Workshop")
                && !texts(page(agenda, false)).contains("Closing Panel"));
        assertNotNull(device.findText("Leadership"));
    }

    @Test
    public void aSessionAddedToMyAgendaReachesTheBackendAndShowsInMyAgenda() {
        Activity agenda = openAgenda();
        device.runUntil("the empty my agenda", () -> texts(page(agenda, true)).contains("empty_label_nothing_found"));

        device.tap(star(find(page(agenda, false), "Remote Teams Workshop")));
        device.runUntil("the session in my agenda", () -> texts(page(agenda, true)).contains("Remote Teams Workshop"));
        assertEquals("4002", backend.received("myagenda/add").get(0).param("sessionid"));
        assertEquals(1, backend.rows("useragenda", "registrantid", "3101").size());
    }

    @Test
    public void aFullSessionStaysOutOfMyAgenda() throws Exception {
        backend.put("sessions", backend.rows("sessions", "id", "4003").get(0).put("maximumcapacity", "1"));
        backend.put("useragenda", new JSONObject().put("id", "90").put("sessionid", "4003")
                .put("registrantid", "3999").put("eventid", "1001"));
        Activity agenda = openAgenda();

        View star = star(find(page(agenda, false), "Closing Panel"));
        CharSequence add = star.getContentDescription();
        device.tap(star);
        device.runUntil("the refusal", () -> device.findText("The session is full") != null);
        assertEquals(add, star(find(page(agenda, false), "Closing Panel")).getContentDescription());
        assertTrue(backend.rows("useragenda", "registrantid", "3101").isEmpty());
        assertFalse(texts(page(agenda, true)).contains("Closing Panel"));
    }

    @Test
    public void anEventWithoutSessionsShowsNoContent() {
        DatabaseHelper.deleteAllRows("sessions");
        Activity agenda = AgendaSeed.openTile(device, "2101");
        device.runUntil("the empty agenda", () -> texts(page(agenda, false)).contains("empty_label_nothing_found"));
        assertTrue(texts(page(agenda, false)).contains("empty_label_oops"));
    }

    /** The view of the full agenda page or of the my agenda page. */
    static View page(Activity activity, boolean myAgenda) {
        Fragment agenda = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        for (Fragment page : agenda.getChildFragmentManager().getFragments()) {
            if (page instanceof AgendaFragment && ((AgendaFragment) page).isMyAgendaMode() == myAgenda && page.getView() != null) {
                return page.getView();
            }
        }
        return null;
    }

    /** The texts the view shows, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, new ArrayList<>(), null);
        return texts;
    }

    /** The first view in the view that shows the text. */
    static View find(View view, String text) {
        List<View> found = new ArrayList<>();
        collect(view, new ArrayList<>(), found, text);
        return found.get(0);
    }

    private static void collect(View view, List<String> texts, List<View> found, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
            if (((TextView) view).getText().toString().equals(text)) {
                found.add(view);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts, found, text);
        }
    }

    /** The my agenda star of the row that shows the view. */
    static View star(View view) {
        View star = null;
        for (View v = view; star == null; v = (View) v.getParent()) {
            star = v.findViewById(R.id.image_view_star_my_agenda);
        }
        return star;
    }

    /** Chooses the agenda's filter item of the menu and an option of the dialog it opens. */
    private void filterMenu(String option) {
        device.tapMenu(8911);
        device.tap(device.findText(option));
    }
}
