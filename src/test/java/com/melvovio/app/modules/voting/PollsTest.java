package com.melvovio.app.modules.voting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.modules.webmodules.VotingWebModuleFragment;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;

import backend.BackendServer;

/** Live polls (issue 22): the poll list of tile type 105, voting, the results, web voting. */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {

    private BackendServer backend;
    private Device device;

    @Before
    public void loadEvent() throws Exception {
        backend = TestBackend.start(TestBackend.SEED).seedFile("src/test/resources/seed/interaction.json");
        device = new Device(System.out);
        AgendaSeed.loadEvent();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void openPolls() {
        AgendaSeed.openTile(device, "2301");
        device.runUntil("the polls", () -> device.findText("Best Workplace Trend") != null);
    }

    /** An open poll offers the vote, a closed one its results, a hidden one is left out. */
    @Test
    public void tileListsThePolls() {
        openPolls();
        assertEquals(java.util.Arrays.asList("actvityfeed_label_live_voting", "Best Workplace Trend", "voting_label_poll_open",
                "voting_label_vote_now", "actvityfeed_label_live_voting", "Commute Survey", "voting_label_poll_closed",
                "voting_label_view_results", "Live Polls"), device.texts());
        assertNull(device.findText("Draft Poll"));
    }

    @Test
    public void votingSendsTheAnswerAndTheResultsCountIt() {
        openPolls();
        device.tap(device.findText("voting_label_vote_now"));
        device.runUntil("the question", () -> device.findText("Which trend matters most?") != null);
        device.tap(device.findText("Remote work"));
        device.tap(device.findText("voting_action_vote"));
        device.runUntil("the results", () -> device.findText("2 voting_label_total_votes") != null);

        BackendServer.Request vote = backend.received("voting/answerpollquestion").get(0);
        assertEquals("5201", vote.param("votingpollquestionid"));
        assertEquals("5301", vote.param("votingpollquestionanswerid"));
        assertEquals("50%", DatabaseHelper.getFirstRow("votingpollquestionoptions", "id", "5301").getText("percentage"));
    }

    @Test
    public void votingWithNoOptionChosenIsRefused() {
        openPolls();
        device.tap(device.findText("voting_label_vote_now"));
        device.runUntil("the question", () -> device.findText("Which trend matters most?") != null);
        device.tap(device.findText("voting_action_vote"));
        assertNotNull(device.findText("voting_alert_message_empty_vote"));
        assertTrue(backend.received("voting/answerpollquestion").isEmpty());
    }

    /** Results left on the last question follow a timed reload that has fewer questions. */
    @Test
    public void resultsOnALaterQuestionFollowAReloadWithFewerQuestions() throws Exception {
        backend.put("votingpollquestions", new JSONObject().put("id", "5211").put("votingpollid", "5102")
                .put("name", "How do you get here?").put("sortorder", "1"));
        backend.put("votingpollquestions", new JSONObject().put("id", "5212").put("votingpollid", "5102")
                .put("name", "How long does it take?").put("sortorder", "2"));
        openPolls();
        device.tap(device.findText("voting_label_view_results"));
        device.runUntil("the results", () -> device.findText("How do you get here?") != null);
        device.tap(device.top().findViewById(R.id.button_next));
        assertNotNull(device.findText("2 voting_label_of 2"));

        backend.put("votingpollquestions", new JSONObject().put("id", "5212").put("votingpollid", "5199")
                .put("name", "How long does it take?").put("sortorder", "2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        device.runUntil("the reloaded results", () -> device.findText("1 voting_label_of 1") != null);
        assertNotNull(device.findText("How do you get here?"));
    }

    /** With a web voting launcher (type 110) the vote opens its page, whose bridge marks the poll voted. */
    @Test
    public void webVotingOpensThePollPageAndKeepsItsVote() throws Exception {
        ContentValues launcher = new ContentValues();
        launcher.put("id", "2305");
        launcher.put("eventid", AgendaSeed.EVENT);
        launcher.put("moduletypeid", "110");
        launcher.put("title", "Web Voting");
        launcher.put("mobileurl", "https://voting.example.com/event/1001?app=1");
        DatabaseHelper.insertRow("launchers", launcher);
        openPolls();
        device.tap(device.findText("voting_label_vote_now"));

        FragmentActivity page = (FragmentActivity) device.top();
        VotingWebModuleFragment fragment = (VotingWebModuleFragment) page.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        WebView web = fragment.getView().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl()
                .startsWith("https://voting.example.com/event/1001/votenow/5101?app=1"));
        Object bridge = shadowOf(web).getJavascriptInterface("androidJsInterface");
        Method submitted = bridge.getClass().getMethod("voteSubmitted", String.class);
        submitted.setAccessible(true);
        submitted.invoke(bridge, "{\"obj\":{\"id\":\"5101\"}}");
        assertEquals("1", DatabaseHelper.getFirstRow("votingpolls", "id", "5101").getText("isvotesubmitted"));

        AgendaSeed.openTile(device, "2305");
        assertTrue(((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.contentbox1)
                instanceof VotingWebModuleFragment);
    }
}
