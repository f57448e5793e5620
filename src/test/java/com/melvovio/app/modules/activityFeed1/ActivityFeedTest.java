package com.melvovio.app.modules.activityFeed1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaSeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/** Activity feed (issue 19): posts, likes, comments, a new post, reports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ActivityFeedTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void loadEvent() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile("src/test/resources/seed/feed.json");
        device = new Device(System.out);
        AgendaSeed.loadEvent();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void tileListsThePosts() {
        AgendaSeed.openTile(device, "2402");
        device.runUntil("the posts", () -> device.findText("Great panel on hybrid work") != null);
        System.out.println(device.screen());
    }
}
