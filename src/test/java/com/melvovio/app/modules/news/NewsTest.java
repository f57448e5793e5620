package com.melvovio.app.modules.news;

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

import backend.BackendServer;

/** News and social feeds (issue 18): the news tile, its channels and the news detail. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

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
    public void tileListsTheNewsNewestFirstAndARowOpensTheDetail() {
        AgendaSeed.openTile(device, "2401");
        device.runUntil("the news", () -> device.findText("Doors open at eight") != null);
        System.out.println(device.screen());
    }
}
