package com.melvovio.app.modules.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.Device;
import com.melvovio.app.TestBackend;
import com.melvovio.app.modules.agenda.AgendaSeed;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.EventLaunchRouter;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import backend.BackendServer;

/** Forms (issue 23): the form of tile type 44, sending it, required fields, the offline queue. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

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

    private void openForm() {
        AgendaSeed.openTile(device, "2304");
        device.runUntil("the fields", () -> device.findText("Your company*") != null);
    }

    /** The input of the form field whose label shows the text. */
    private EditText input(String label) {
        View view = device.findText(label);
        while (!(view instanceof FormFieldView)) {
            view = (View) view.getParent();
        }
        return find((ViewGroup) view);
    }

    private static EditText find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static String value(JSONArray fields, String fieldId) {
        for (int i = 0; i < fields.length(); i++) {
            if (fieldId.equals(fields.optJSONObject(i).optString("formfieldid"))) {
                return fields.optJSONObject(i).optString("value");
            }
        }
        return null;
    }

    @Test
    public void tileShowsTheFormFields() {
        openForm();
        assertNotNull(device.findText("About you"));
        assertNotNull(device.findText("What should we improve?"));
    }

    @Test
    public void sendingTheFormReachesTheBackendWithTheValues() throws Exception {
        openForm();
        input("Your company*").setText("Northwind");
        input("What should we improve?").setText("Longer breaks");
        device.tap(device.top().findViewById(R.id.bt_submit));
        device.runUntil("the confirmation", () -> device.findText("Thank you for your feedback.") != null);

        JSONArray fields = new JSONArray(backend.received("form/submit").get(0).param("fields"));
        assertEquals("Northwind", value(fields, "5821"));
        assertEquals("Longer%20breaks", value(fields, "5822")); // the app sends text URL-encoded
        assertEquals(1, backend.rows("formsubmissions").size());
    }

    @Test
    public void choiceFieldsShowTheirOptions() {
        openForm();
        List<String> texts = device.texts();
        assertTrue(device.screen(), texts.indexOf("Workshops") >= 0 && texts.indexOf("Workshops") < texts.indexOf("Talks"));
        assertTrue(texts.contains("Remote teams"));
        device.tap(input("Your role"));
        assertTrue(device.dialogTexts().contains("Exhibitor"));
    }

    @Test
    public void anEmptyRequiredFieldStopsTheSubmit() {
        openForm();
        View submit = device.top().findViewById(R.id.bt_submit);
        assertFalse(submit.isEnabled());
        input("Your company*").setText("Contoso");
        assertTrue(submit.isEnabled());
        input("Your company*").setText("");
        assertFalse(submit.isEnabled());
    }

    @Test
    public void offlineTheSubmissionWaitsAndGoesWhenTheNetworkReturns() throws Exception {
        openForm();
        setOnline(false);
        input("Your company*").setText("Contoso");
        device.tap(device.top().findViewById(R.id.bt_submit));
        device.runUntil("the queued submission", () -> DatabaseHelper.countRowsWhere("formsubmissionV1", "submitted", "0") == 1);
        assertTrue(device.dialogTexts().contains("form_alert_message_offline"));
        assertTrue(backend.received("form/submit").isEmpty());
        // the list of submissions shows it waiting, and the submission its answers
        Navigator.openActivity((FragmentActivity) device.top(), new Intent(), Navigator.formSubmitClassName, "Submissions");
        device.settle();
        device.tap(device.findText("Session Feedback"));
        assertNotNull(device.findText("Contoso"));
        assertNotNull(device.findText("form_alert_message_offline"));

        setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.runUntil("the queued form at the stand-in", () -> !backend.received("form/submit").isEmpty());
        assertEquals("Contoso", value(new JSONArray(backend.received("form/submit").get(0).param("fields")), "5821"));
        device.runUntil("the queue emptied", () -> DatabaseHelper.countRowsWhere("formsubmissionV1", "submitted", "0") == 0);
    }

    @Test
    public void choicesTickedOnTheLastScreenAreStillTickedAfterBackAndNextAndAreSent() throws Exception {
        backend.put("formscreens", new JSONObject("{id: 5812, eventid: 1001, formid: 5801, title: 'Your visit', order_value: 1, sortorder: 1}"));
        backend.put("formfields", new JSONObject("{id: 5826, eventid: 1001, formscreenid: 5812, formfieldtypeid: 1, label: 'Your city', "
                + "required: no, order_value: 1, sortorder: 1}"));
        AgendaSeed.loadEvent();
        AgendaSeed.openTile(device, "2304");
        device.runUntil("the first screen", () -> device.findText("Your city") != null);
        device.tap(device.top().findViewById(R.id.bt_next));
        device.runUntil("the last screen", () -> device.findText("Your company*") != null);
        input("Your company*").setText("Northwind");
        device.tap(device.findText("Workshops"));
        device.tap(device.findText("Remote teams"));

        device.tap(device.top().findViewById(R.id.bt_prev));
        device.tap(device.top().findViewById(R.id.bt_next));
        assertTrue("Workshops and Remote teams ticked", ticked("Workshops") && ticked("Remote teams"));
        device.tap(device.top().findViewById(R.id.bt_submit));
        device.runUntil("the confirmation", () -> device.findText("Thank you for your feedback.") != null);
        JSONArray fields = new JSONArray(backend.received("form/submit").get(0).param("fields"));
        assertEquals("Workshops", value(fields, "5823"));
        assertEquals("Remote teams", value(fields, "5824"));
    }

    /** Whether the box of the option that shows the text is ticked. */
    private boolean ticked(String option) {
        return ((View) device.findText(option).getParent()).findViewById(R.id.cb_field).isSelected();
    }

    @Test
    public void aDataCaptureFormComesBeforeTheLauncherUntilItIsSent() {
        ContentValues dataCapture = new ContentValues();
        dataCapture.put("moduletypeid", "99");
        DatabaseHelper.updateWhereArgs("launchers", dataCapture, "id = ?", new String[]{"2304"});
        EventLaunchRouter.openEventWithDefaults(Robolectric.buildActivity(FragmentActivity.class).setup().get(), new Intent(), AgendaSeed.EVENT);
        device.settle();
        device.runUntil("the form", () -> device.findText("Your company*") != null);
        input("Your company*").setText("Northwind");
        device.tap(device.top().findViewById(R.id.bt_submit));
        device.runUntil("the confirmation", () -> device.findText("Thank you for your feedback.") != null);

        EventLaunchRouter.openEventWithDefaults(Robolectric.buildActivity(FragmentActivity.class).setup().get(), new Intent(), AgendaSeed.EVENT);
        device.runUntilOnTop(TileLauncher.class);
    }
}
