package com.melvovio.app.modules.leaderboard;

import static com.melvovio.app.modules.checkin.CheckinTest.openTile;
import static com.melvovio.app.modules.checkin.CheckinTest.screen;
import static com.melvovio.app.modules.checkin.CheckinTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.checkin.CheckinTest;
import com.melvovio.mkusapp300000470.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.BackendServer;

/** Leaderboard (issue 29): the ranking of the seed attendees by points, and a user's detail. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile(CheckinTest.STAFF_SEED);
        device = new Device(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void openLeaderboard() {
        signIn("sam@example.com", "1001");
        openTile(device, "2115");
        assertTrue(String.valueOf(screen(device)), screen(device) instanceof LeaderboardFragment);
        device.runUntil("the ranking", () -> device.findText("Tom Weber") != null);
    }

    private String shown(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    @Test
    public void theLeaderboardRanksUsersByPointsAndARowOpensTheUser() {
        openLeaderboard();
        assertEquals("Lena Fischer", shown(R.id.tv_name1));
        assertEquals("120pt", shown(R.id.tv_point1));
        assertEquals("Mia Chen", shown(R.id.tv_name2));
        assertEquals("Omar Haddad", shown(R.id.tv_name3));
        String ranking = String.join(" | ", device.texts());
        assertTrue(ranking, ranking.contains("4 | SO | Sam Ortiz | 40 | 5 | TW | Tom Weber | 10 | 6 | A | Anna | 0"));

        device.tap(device.findText("Tom Weber"));
        device.runUntil("the user's detail", () -> screen(device) instanceof UserDetailFragment
                && device.findText("Litware") != null);
        assertEquals("3205", backend.received("leaderboard/registrant").get(0).param("id"));
        assertTrue(device.texts().containsAll(Arrays.asList("TW", "Tom Weber", "general_label_reportuser")));
    }

    /** The signed-in user's own detail offers no report. */
    @Test
    public void theUsersOwnDetailHasNoReport() {
        openLeaderboard();
        device.tap(device.findText("Sam Ortiz"));
        device.runUntil("the own detail", () -> screen(device) instanceof UserDetailFragment
                && device.findText("Summit Org") != null);
        assertEquals(null, device.findText("general_label_reportuser"));
    }
}
