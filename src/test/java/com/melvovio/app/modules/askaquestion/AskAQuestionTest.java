package com.melvovio.app.modules.askaquestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.utils.Navigator;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Ask a question (issue 20): the sessions of tile type 102, asking, voting, moderating, answering. */
@RunWith(RobolectricTestRunner.class)
public class AskAQuestionTest {

    private static final String QUESTION = "Will the slides be shared?";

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

    private void openSessionQuestions() {
        AgendaSeed.openTile(device, "2302");
        device.runUntil("the sessions", () -> device.findText("Hybrid Work Town Hall") != null);
        device.tap(device.findText("Hybrid Work Town Hall"));
        device.runUntil("the questions", () -> device.findText(QUESTION) != null);
    }

    /** The menu's ask action opens the form; its send action (9000) sends what is typed. */
    private void ask(String text) {
        device.tapMenu(9101);
        ((EditText) device.top().findViewById(R.id.tv_question)).setText(text);
        device.tapMenu(9000);
    }

    /** The user's role, seeded at the stand-in as the app reads it and downloaded with the event again. */
    private void role(String role) throws Exception {
        backend.put("registrant", new JSONObject(backend.rows("registrant", "id", "3101").get(0).toString())
                .put("reg_roles", new JSONArray().put(role)));
        AgendaSeed.loadEvent();
    }

    private View rowControl(int id) {
        return device.findText(QUESTION).getRootView().findViewById(id);
    }

    @Test
    public void askingAQuestionListsIt() {
        openSessionQuestions();
        ask("How do hybrid teams keep their rituals?");
        device.runUntil("the new question in the list", () -> device.screen().startsWith("BaseActivity > QuestionListFragment")
                && device.findText("How do hybrid teams keep their rituals?") != null);
        BackendServer.Request sent = backend.received("question/add").get(0);
        assertEquals("4004", sent.param("sessionid"));
        assertEquals("How do hybrid teams keep their rituals?", sent.param("description"));
    }

    /** The form shows the user's picture, in a view sized by its frame (match_parent). */
    @Test
    public void theFormShowsTheUsersPicture() throws Exception {
        backend.put("registrant", new JSONObject(backend.rows("registrant", "id", "3101").get(0).toString())
                .put("imageurl", "android.resource://com.melvovio.mkusapp300000470/drawable/empty_state_no_content"));
        AgendaSeed.loadEvent();
        openSessionQuestions();
        device.tapMenu(9101);
        device.runUntil("the user's picture", () -> ((ImageView) device.top().findViewById(R.id.rounded_image_attendee)).getDrawable() != null);
    }

    @Test
    public void anEmptyQuestionIsRefused() {
        openSessionQuestions();
        ask("   ");
        assertNotNull(device.findText("ask_a_question_error_fill_in_question"));
        assertTrue(backend.received("question/add").isEmpty());
    }

    @Test
    public void aLikeRaisesTheCount() {
        openSessionQuestions();
        device.tap(rowControl(R.id.iv_like_question_attendee));
        device.runUntil("the like at the stand-in", () -> !backend.received("question/addlike").isEmpty());
        assertEquals("5501", backend.received("question/addlike").get(0).param("questionid"));
        assertEquals("1", ((TextView) rowControl(R.id.tv_likeCount_question_attendee)).getText().toString());
        assertEquals("1", backend.rows("questionvotes").size() + "");
    }

    @Test
    public void aModeratorApprovesAPendingQuestion() throws Exception {
        backend.put("questionsettings", new JSONObject(backend.rows("questionsettings", "id", "5401").get(0).toString()).put("moderation", "twostep"));
        backend.put("questions", new JSONObject(backend.rows("questions", "id", "5501").get(0).toString()).put("status", "pending"));
        role("moderator");
        openSessionQuestions();
        assertNotNull(device.findText("ask_a_question_label_status_pending"));
        device.tap(rowControl(R.id.rel_approve_question_moderator));
        device.runUntil("the approval at the stand-in", () -> !backend.received("question/approve").isEmpty());
        assertNotNull(device.findText("ask_a_question_label_status_approved"));
        assertEquals("approved", backend.rows("questions", "id", "5501").get(0).getString("status"));
    }

    @Test
    public void aSpeakerAnswersAQuestion() throws Exception {
        role("speaker");
        openSessionQuestions();
        device.tap(rowControl(R.id.relative_layout_question_top));
        ((EditText) device.top().findViewById(R.id.edit_text_answer)).setText("Yes, after the session.");
        device.tapMenu(9012);
        device.runUntil("the answer at the stand-in", () -> !backend.received("question/answer").isEmpty());
        device.runUntil("the answered question", () -> "1".equals(backend.rows("questions", "id", "5501").get(0).optString("isanswered")));
        assertEquals("Yes, after the session.", backend.received("question/answer").get(0).param("answer"));
    }

    @Test
    public void theSelfServiceCheckinStaysOnceTheUsersQuestionIsListed() throws Exception {
        backend.seed("{\"launchers\": [{\"id\": \"2305\", \"eventid\": \"1001\", \"moduletypeid\": \"93\", \"title\": \"Check-in\"}],"
                + " \"checkinsettings\": [{\"id\": \"5002\", \"eventid\": \"1001\", \"selfservicesessioncheckin\": \"1\"}]}");
        backend.put("registrant", new JSONObject(backend.rows("registrant", "id", "3101").get(0).toString()).put("scancode", "usr3101"));
        backend.put("questions", new JSONObject(backend.rows("questions", "id", "5501").get(0).toString()).put("registrantid", "3101"));
        AgendaSeed.loadEvent();
        openSessionQuestions();
        AgendaSeed.open(device, new Intent().putExtra("id", "4004"), Navigator.sessionDetailClassName);
        device.runUntil("the check-in cell", () -> device.findText("checkin_label_check_in") != null);
    }

    @Test
    public void anAnsweredQuestionShowsTheQuestionWithItsAnswer() throws Exception {
        backend.put("questions", new JSONObject(backend.rows("questions", "id", "5501").get(0).toString())
                .put("isanswered", "1").put("answer", "Yes, after the session."));
        openSessionQuestions();
        device.tap(rowControl(R.id.relative_layout_question_top));
        device.runUntil("the answer", () -> device.findText("Yes, after the session.") != null);
        assertNotNull(device.findText(QUESTION));
    }

    @Test
    public void anAttendeeIsListedOnlyTheirOwnUnmoderatedQuestions() throws Exception {
        backend.put("questions", new JSONObject().put("id", "5502").put("eventid", "1001").put("sessionid", "4004").put("registrantid", "3999")
                .put("description", "Is the bar open late?").put("status", "pending").put("timestampcreated", "2031-05-13 09:00:00"));
        backend.put("questions", new JSONObject().put("id", "5503").put("eventid", "1001").put("sessionid", "4004").put("registrantid", "3101")
                .put("description", "Where are the slides?").put("status", "pending").put("timestampcreated", "2031-05-13 09:10:00"));
        openSessionQuestions();
        assertNotNull(device.findText("Where are the slides?"));
        assertNull(device.findText("Is the bar open late?"));
    }

    @Test
    public void theInfoItemOpensTheHelpOfTheRole() {
        openSessionQuestions();
        device.tapMenu(9105);
        device.runUntil("the attendee's help", () -> device.findText("ask_a_question_info_label_like_a_question") != null);
        assertNotNull(device.findText("ask_a_question_info_label_dislike_a_question"));
    }
}
