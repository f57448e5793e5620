package com.melvovio.app.modules.sessiondetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melvovio.app.Device;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.utils.Navigator;
import com.melvovio.mkusapp300000470.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendServer;

/** Session detail (issue 11), opened from an agenda row or a link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SessionDetailTest {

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

    private Activity openFromAgenda(String session) {
        Activity agenda = AgendaSeed.openTile(device, "2101");
        device.runUntil("the sessions", () -> device.findText(session) != null);
        device.tap(device.findText(session));
        device.runUntil("the session detail", () -> device.top() != agenda);
        return device.top();
    }

    @Test
    public void anAgendaRowOpensTheSessionWithItsTimeLocationAndSpeakers() {
        openFromAgenda("Opening Keynote");
        List<String> shown = device.texts();
        assertTrue(shown.toString(), shown.containsAll(List.of("Opening Keynote", "12-May-2031", "09:00 - 10:00",
                "Main Hall", "Maria Lopez, Tom Ueda")));
    }

    @Test
    public void theStarAddsTheSessionToMyAgendaAndTakesItOutAgain() {
        Activity detail = openFromAgenda("Remote Teams Workshop");
        View star = detail.findViewById(R.id.iv_agenda);
        assertEquals("general_label_add_agenda", star.getContentDescription());

        device.tap(star);
        device.runUntil("the filled star", () -> "general_label_remove_agenda".equals(star.getContentDescription()));
        assertEquals("4002", backend.received("myagenda/add").get(0).param("sessionid"));

        device.tap(star);
        device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive));
        device.runUntil("the removal at the backend",
                () -> "1".equals(backend.rows("useragenda", "sessionid", "4002").get(0).optString("deleted")));
        assertEquals("general_label_add_agenda", star.getContentDescription());
        assertEquals("4002", backend.received("myagenda/remove").get(0).param("sessionid"));
    }

    @Test
    public void aSessionWithoutRowClosesTheScreen() {
        Activity detail = AgendaSeed.open(new Intent().putExtra("id", "4999"), Navigator.sessionDetailClassName);
        assertTrue(detail.isFinishing());
    }
}
