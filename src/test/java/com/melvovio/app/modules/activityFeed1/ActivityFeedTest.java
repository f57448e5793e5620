package com.melvovio.app.modules.activityFeed1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** Activity feed (issue 19): the posts of tile type 103, likes, comments, a new post, reports. */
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

    private Activity openFeed() {
        Activity feed = AgendaSeed.openTile(device, "2402");
        device.runUntil("the posts", () -> device.findText("Great panel on hybrid work") != null);
        return feed;
    }

    @Test
    public void tileListsThePostsNewestFirst() {
        openFeed();
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.indexOf("Coffee is served in the foyer") < texts.indexOf("Great panel on hybrid work"));
        assertTrue(texts.contains("Ben Okafor"));
        assertEquals("1001", backend.received("activityFeed/listPosts").get(0).param("eventid"));
    }

    @Test
    public void aNewPostWithAMentionAndAPhotoIsSentAndShownInTheList() throws Exception {
        Activity feed = openFeed();
        device.tap(device.findText("activityfeed_label_on_your_mind"));
        Activity composer = device.runUntilOnTop(BaseActivity.class);
        EditText text = composer.findViewById(R.id.et_post_text);
        text.getText().append("Thanks @Be");
        device.runUntil("the suggestions", () -> device.findText("Ben Okafor") != null);
        device.tap(device.findText("Ben Okafor"));
        text.getText().append(" for the talk");

        device.tap(composer.findViewById(R.id.iv_picture));
        device.tap(ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(1));
        File picture = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(composer).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        device.runUntil("the picture preview", () -> composer.findViewById(R.id.rl_post_image).getVisibility() == View.VISIBLE);

        device.tapMenu(0);
        device.runUntil("the new post in the feed", () -> device.top() == feed && device.findText("Thanks @Ben_Okafor for the talk") != null);
        BackendServer.Request post = backend.received("activityFeed/addPost").get(0);
        assertEquals("picture", post.param("type"));
        assertEquals("3102", post.param("mentions"));
        assertTrue(post.param("image").length() > 0);
        assertEquals(1, backend.rows("activityfeedposts", "type", "picture").size());
    }

    @Test
    public void anEmptyPostIsRefused() {
        openFeed();
        device.tap(device.findText("activityfeed_label_on_your_mind"));
        Activity composer = device.runUntilOnTop(BaseActivity.class);
        device.tapMenu(0);
        assertEquals("activityfeed_alert_message_empty_post", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.received("activityFeed/addPost").isEmpty());
        assertTrue(device.top() == composer);
    }

    @Test
    public void likingChangesTheCountAndTheLikeList() {
        Activity feed = openFeed();
        View row = row(device.findText("Great panel on hybrid work"));
        device.tap(row.findViewById(R.id.view_like));
        device.runUntil("the like count", () -> "1".contentEquals(((TextView) row.findViewById(R.id.tv_like)).getText()));
        assertEquals("2801", backend.received("activityFeed/addlike").get(0).param("postid"));
        device.tap(row.findViewById(R.id.view_like));
        device.runUntil("the like taken back", () -> !backend.received("activityFeed/removelike").isEmpty()
                && "0".contentEquals(((TextView) row.findViewById(R.id.tv_like)).getText()));
        device.tap(row.findViewById(R.id.view_like));
        device.runUntil("the like count", () -> "1".contentEquals(((TextView) row.findViewById(R.id.tv_like)).getText()));

        device.tap(device.findText("Great panel on hybrid work"));
        device.runUntil("the post detail", () -> device.top() != feed && device.findText("Agreed, very useful") != null);
        device.tap(device.top().findViewById(R.id.tv_like));
        device.runUntil("the like list", () -> device.findText("Anna Berg") != null);
    }

    @Test
    public void aCommentIsSentAndShownWithThePost() {
        Activity feed = openFeed();
        device.tap(device.findText("Great panel on hybrid work"));
        device.runUntil("the post detail", () -> device.top() != feed && device.findText("Agreed, very useful") != null);
        Activity detail = device.top();
        device.tap(detail.findViewById(R.id.view_reply));
        device.runUntil("the comment composer", () -> device.top() != detail);
        Activity composer = device.top();
        ((EditText) composer.findViewById(R.id.et_post_text)).setText("Slides please");
        device.tapMenu(0);
        device.runUntil("the comment in the post", () -> device.top() == detail && device.findText("Slides please") != null);
        assertEquals("2801", backend.received("activityFeed/addComment").get(0).param("parentpostid"));
        detail.onBackPressed();
        device.runUntil("the feed's reply count", () -> device.top() == feed
                && "2".contentEquals(((TextView) row(device.findText("Great panel on hybrid work")).findViewById(R.id.tv_reply)).getText()));
    }

    @Test
    public void reportSendsTheAbuseRequest() {
        openFeed();
        View row = row(device.findText("Coffee is served in the foyer"));
        device.tap(row.findViewById(R.id.iv_report_abuse_post));
        assertTrue(device.dialogTexts().contains("general_alert_button_reportabuse"));
        device.tap(ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(0));
        device.runUntil("the confirmation", () -> device.dialogTexts().contains("general_alert_message_reportabuse"));
        assertEquals("2802", backend.received("abusement/markAbuse").get(0).param("postid"));
        assertEquals(1, backend.rows("abuse").size());
    }

    @Test
    public void aNewPostSharedOnSocialMediaOpensTheShareScreenAndTheChooser() throws Exception {
        openFeed();
        device.tap(device.findText("activityfeed_label_on_your_mind"));
        Activity composer = device.runUntilOnTop(BaseActivity.class);
        ((EditText) composer.findViewById(R.id.et_post_text)).getText().append("Join us at the booth");
        device.tap(composer.findViewById(R.id.iv_share_post_on_social_media));
        device.tapMenu(0);
        device.runUntil("the share screen", () -> device.top() != composer && device.findText("Join us at the booth") != null);
        assertTrue(device.screen(), device.screen().contains("ShareFragment"));

        // The device keeps its public pictures on external storage, which the file provider shares
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field providerRoots = FileProvider.class.getDeclaredField("sCache");
        providerRoots.setAccessible(true);
        ((Map<?, ?>) providerRoots.get(null)).clear();
        device.tapMenu(77);
        Intent chooser = null;
        for (int i = 0; i < 300 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            chooser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join us at the booth", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withSpeakerFollowingTheTileFirstOffersTheSpeakersAndAFollowIsSent() {
        setting("allowspeakerfollowings", "1");

        AgendaSeed.openTile(device, "2402");
        device.runUntil("the speakers", () -> device.findText("Omar Haddad") != null);
        View card = device.findText("Omar Haddad");
        while (card.findViewById(R.id.tv_status) == null) {
            card = (View) card.getParent();
        }
        View button = card.findViewById(R.id.tv_status);
        device.tap(button);
        device.runUntil("the followed speaker", () -> "activityfeed_action_unfollow".contentEquals(((TextView) button).getText()));
        assertEquals("2902", backend.received("speaker/follow").get(0).param("speakerid"));

        device.tapMenu(111);
        device.runUntil("the posts", () -> device.findText("Great panel on hybrid work") != null);
        device.backOutOfApp();
        AgendaSeed.openTile(device, "2402");
        device.runUntil("the posts", () -> device.findText("Great panel on hybrid work") != null);
    }

    @Test
    public void speakerAndTopicSetupIsOfferedOnceAndOnlyWithSomeoneOrSomethingToFollow() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityFeedManager manager = new ActivityFeedManager();
        setting("allowspeakerfollowings", "1");
        DatabaseHelper.deleteRows("speakers", "id", "2901");
        ContentValues me = new ContentValues();
        me.put("registrantid", "3101");
        DatabaseHelper.updateWhereArgs("speakers", me, "id=?", new String[]{"2902"});
        assertEquals(Navigator.activityFeedClassName, manager.getSpeakerFollowRestriction(app));

        setting("allowspeakerfollowings", "0");
        assertEquals(Navigator.activityFeedClassName, manager.getSpeakerFollowRestriction(app));

        ContentValues topic = new ContentValues();
        topic.put("id", "3001");
        topic.put("eventid", "1001");
        topic.put("name", "Hybrid work");
        DatabaseHelper.insertRow("Topics", topic);
        assertEquals(Navigator.topicFollowClassName, manager.getSpeakerFollowRestriction(app));
        assertEquals(Navigator.activityFeedClassName, manager.getSpeakerFollowRestriction(app));
    }

    @Test
    public void theFeedSettingsHideLikesAndCommentsAndHoldNewPostsForModeration() {
        setting("disable_likes", "1");
        setting("disable_comments", "1");
        setting("moderation", "1");
        Activity feed = openFeed();
        View row = row(device.findText("Great panel on hybrid work"));
        assertEquals(View.GONE, row.findViewById(R.id.view_like).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.view_reply).getVisibility());

        device.tap(device.findText("activityfeed_label_on_your_mind"));
        Activity composer = device.runUntilOnTop(BaseActivity.class);
        ((EditText) composer.findViewById(R.id.et_post_text)).setText("Awaiting approval");
        device.tapMenu(0);
        device.runUntil("the moderation notice", () -> device.dialogTexts().contains("actvityfeed_alert_message_moderation"));
        assertEquals(1, backend.received("activityFeed/addPost").size());
        device.tap(findIn(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "general_alert_button_ok"));
        device.runUntil("the feed", () -> device.top() == feed);
        assertNull(device.findText("Awaiting approval"));
    }

    private static void setting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(name, value);
        DatabaseHelper.updateWhereArgs("activityfeedsettings", values, "eventid=?", new String[]{"1001"});
    }

    private static View findIn(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = findIn(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The post row that shows the view. */
    private static View row(View view) {
        View v = view;
        while (v.findViewById(R.id.view_like) == null) {
            v = (View) v.getParent();
        }
        return v;
    }
}
