package com.melvovio.app.modules.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.utils.Navigator;
import com.melvovio.mkusapp300000470.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Ratings and reviews (issue 21): rating a session from the ratings tile (type 106), the results. */
@RunWith(RobolectricTestRunner.class)
public class RatingReviewTest {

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

    /** Rates the session of the ratings tile with the stars and review given, and submits. */
    private void rate(float stars, String review) {
        AgendaSeed.openTile(device, "2303");
        device.runUntil("the sessions", () -> device.findText("Hybrid Work Town Hall") != null);
        device.tap(device.findText("Hybrid Work Town Hall"));
        ((RatingBar) device.top().findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) device.top().findViewById(R.id.et_review)).setText(review);
        device.tapMenu(777);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void ratingASessionSendsItAndTheResultsShowTheNewAverageAndReviews() {
        rate(5, "Clear and practical.");
        device.runUntil("the thanks", () -> device.dialogTexts().contains("rating_alert_title_thanks"));
        device.tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "general_alert_button_ok"));
        device.runUntil("the results", () -> device.findText("4.0 / 5") != null);

        BackendServer.Request sent = backend.received("rating/add").get(0);
        assertEquals("4004", sent.param("sessionid"));
        assertEquals("5.0", sent.param("score"));
        device.runUntil("the reviews", () -> device.findText("Clear and practical.") != null);
        assertNotNull(device.findText("Good pace, too short."));
    }

    @Test
    public void sessionDetailOpensTheRatingForm() {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent intent = new Intent().putExtra("id", "4004");
        Navigator.openActivity(home, intent, Navigator.sessionDetailClassName, "session_title_detail");
        device.settle();
        device.runUntil("the rating cell", () -> device.top().findViewById(R.id.view_rating) != null
                && device.top().findViewById(R.id.view_rating).getTag() != null);
        device.tap(device.top().findViewById(R.id.view_rating));
        assertTrue(((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.contentbox1)
                instanceof RatingReviewFragment);
    }

    @Test
    public void aRatingWithoutStarsIsRefused() {
        rate(0, "No stars given.");
        assertEquals("rating_error_invalid_rating", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.received("rating/add").isEmpty());
    }
}
