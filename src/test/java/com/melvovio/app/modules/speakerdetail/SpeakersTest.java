package com.melvovio.app.modules.speakerdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.PeopleApp;
import com.melvovio.app.modules.ratings.RatingReviewFragment;
import com.melvovio.app.modules.sessiondetail.SessionDetailFragment;
import com.melvovio.app.modules.sessions.SessionListFragment;
import com.melvovio.app.modules.speakers.SpeakerListFragment;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.BackendServer;

/**
 * Speakers (issue 14): the speakers tile, the speaker detail with bio and sessions, following a
 * speaker, and rating one.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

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
    public void tileListsSpeakersAndADetailShowsBioAndSessions() {
        PeopleApp.start(device, null);
        SpeakerListFragment list = (SpeakerListFragment) PeopleApp.open(device, "Speakers");
        assertEquals(Arrays.asList("Lena Fischer", "Omar Haddad"), PeopleApp.rows(list));

        PeopleApp.open(device, "Lena Fischer");
        assertTrue(device.texts().containsAll(Arrays.asList("Lena Fischer", "Researcher, Klarheit")));
        WebView bio = (WebView) ((View) device.top().findViewById(R.id.description)).findViewById(R.id.webview);
        assertTrue(shadowOf(bio).getLastLoadDataWithBaseURL().data.contains("Lena studies hybrid teams."));
        // following needs a login
        assertEquals(View.GONE, device.top().findViewById(R.id.tv_status).getVisibility());

        SessionListFragment sessions = (SessionListFragment) PeopleApp.open(device, "speaker_action_show_session");
        assertEquals(Arrays.asList("Hybrid teams that work", "Trust at a distance"), PeopleApp.rows(sessions));
        assertTrue(PeopleApp.open(device, "Trust at a distance") instanceof SessionDetailFragment);
    }

    @Test
    public void speakerWithOneSessionOpensItsDetail() {
        PeopleApp.start(device, null);
        PeopleApp.open(device, "Speakers");
        PeopleApp.open(device, "Omar Haddad");
        assertTrue(PeopleApp.open(device, "speaker_action_show_session") instanceof SessionDetailFragment);
    }

    @Test
    public void followSendsTheRequestAndFlipsTheButton() throws Exception {
        backend.put("app", new JSONObject("{id: 300000470, name: \"Melvovio Events\", permissions: private}"));
        backend.put("accounts", new JSONObject("{login: anna@example.com, userid: 3101, userregistrantid: 3101}"));
        backend.put("registrant", new JSONObject("{id: 3101, eventid: 1001, firstname: Anna, name: Berg}"));
        backend.put("launchers", new JSONObject("{id: 2110, eventid: 1001, moduletypeid: 103, title: Feed, icon: f.png}"));
        backend.put("activityfeedsettings", new JSONObject("{id: 2301, eventid: 1001, allowspeakerfollowings: 1}"));
        PeopleApp.start(device, "anna@example.com");
        PeopleApp.open(device, "Speakers");
        PeopleApp.open(device, "Lena Fischer");
        TextView follow = device.top().findViewById(R.id.tv_status);
        assertEquals("activityfeed_action_follow", follow.getText().toString());

        device.tap(follow);
        device.runUntil("the speaker followed", () -> "activityfeed_action_unfollow".equals(follow.getText().toString()));
        BackendServer.Request sent = backend.received("speaker/follow").get(0);
        assertEquals(Arrays.asList("5001", "3101"), Arrays.asList(sent.param("speakerid"), sent.param("registrantid")));

        // a refused unfollow leaves the button as it is
        backend.on("speaker/unfollow", request -> BackendServer.error(500, "refused"));
        device.tap(follow);
        device.runUntil("the unfollow sent", () -> !backend.received("speaker/unfollow").isEmpty());
        device.settle();
        assertEquals("activityfeed_action_unfollow", follow.getText().toString());
    }

    @Test
    public void ratingCellOpensTheRatingForm() throws Exception {
        backend.put("launchers", new JSONObject("{id: 2113, eventid: 1001, moduletypeid: 106, title: Ratings, icon: r.png}"));
        backend.put("ratingsnreviewssettings", new JSONObject("{id: 2401, eventid: 1001, allowspeakerratings: 1, anonymous: 1, showratings: 1}"));
        backend.put("speakers", new JSONObject("{id: 5002, eventid: 1001, firstname: Omar, name: Haddad, allowspeakerrating: 1}"));
        PeopleApp.start(device, null);
        PeopleApp.open(device, "Speakers");
        PeopleApp.open(device, "Omar Haddad");
        View rating = device.top().findViewById(R.id.view_rating);
        device.runUntil("the speaker's rating", () -> rating.getVisibility() == View.VISIBLE && rating.hasOnClickListeners());
        assertEquals("5002", backend.received("rating/results").get(0).param("speakerid"));

        device.tap(rating);
        device.runUntil("the rating form", () -> PeopleApp.content(device) instanceof RatingReviewFragment);
    }
}
