/*
 * Lists the app's events, each with a switch for its push notifications, and sends each toggle to
 * the server in a background task. A switch starts from the enabled column of the event's
 * pushtoken row and defaults to on. A toggle shows a loading state on its row, then performTask
 * runs off the main thread: it makes sure a token exists, sends push/enable or push/disable, and
 * stores the server's isdisabled flag. postTask, or cancelTask if the task is cancelled, then
 * shows the switch again.
 */
package com.melvovio.app.modules.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.switchview.SwitchAdapter;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSettingsFragment extends AbstractListFragment implements BackgroundTaskUtil.TaskCallback {

	private PushToggleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		List<DataRecord> events = DatabaseHelper.queryRowsOrdered("events", "appid", AppConfig.appId,
			"name COLLATE NOCASE");
		List<SwitchAdapter.Item> data = new ArrayList<SwitchAdapter.Item>();
		for (DataRecord e : events) {
			boolean enabled;
			DataRecord row = DatabaseHelper.getFirstRow("pushtoken", "eventid", e.getText("id"));
			DataRecord dset = row;
			// A pushtoken row with no enabled value counts as enabled.
			if (dset.getTextOrDefault("enabled", "1").equals("1")) {
				enabled = true;
			} else {
				enabled = false;
			}
			// The item id is the event id, which comes back as id in onItemChecked and ends up in
			// ToggleState.eventId.
			data.add(new SwitchAdapter.Item(e.getText("id"), e.getText("name"), enabled));
		}
		adapter = new PushToggleAdapter(getContext(), data);
		setListAdapter(adapter);

	}

	@Override
	public void cancelTask(String s, Object o) {
		// On cancel the switch is shown again so the row does not stay stuck in its loading state.
		if ("checked_changed".equals(s) && o instanceof ToggleState) {
			ToggleState state = (ToggleState) o;
			adapter.showSwitch(state.view);
		}
	}

	@Override
	public Object performTask(String s, Object o) {
		if ("checked_changed".equals(s) && o instanceof ToggleState) {
			ToggleState state = (ToggleState) o;
			// state.enabled is the new switch value, so turning the switch on sends push/enable.
			String method = state.enabled ? "push/enable" : "push/disable";

			DataRecord dset = DatabaseHelper.getFirstRow("events", "id", state.eventId);

			DataRecord row = DatabaseHelper.getFirstRow("pushtoken", "eventid", state.eventId);
			String appId = dset.getText("appid");

			// Register a push token for this event first if none is stored yet
			if (!row.hasValue("token")) {
				PushUtil.registerEventIfNew(getContext(), appId, state.eventId);
				// The row is read again so the request carries the id of the token row that was
				// just registered.
				row = DatabaseHelper.getFirstRow("pushtoken", "eventid", state.eventId);
			}

			RequestBuilder rb = new RequestBuilder(getContext(), method);
			rb.addParam("id", row.getText("id"));
			rb.addParam("appid", appId);
			rb.addParam("eventid", state.eventId);
			rb.addParam("deviceid", EmailSettings.getDeviceId(getContext()));
			rb.addParam("os", "android");

			rb.setCallback(new RequestBuilder.RequestCallback() {

				@Override
				protected void onJsonObjectReceived(JSONObject o) throws JSONException {
					super.onJsonObjectReceived(o);
					
					// The local flag is updated only when the reply has both id and isdisabled; an
					// isdisabled of 1 stores false, and any other number stores true.
					if (o.has("id")) {
						String id = o.getString("id");
						if (o.has("isdisabled")) {
							int disabled = o.getInt("isdisabled");
							ContentValues cv = new ContentValues();
							cv.put("enabled", disabled != 1);
							DatabaseHelper.updateWhere("pushtoken", cv, "id = " + DatabaseUtils.sqlEscapeString(id));
						}
					}					
				}
			});
			// Runs synchronously because this method already executes off the main thread and must
			// finish before postTask restores the switch.
			rb.runSync();
		}

		// Returns the same ToggleState so that postTask gets the view it must restore.
		return o;
	}

	@Override
	public void postTask(String s, Object o) {
		if ("checked_changed".equals(s) && o instanceof ToggleState) {
			ToggleState state = (ToggleState) o;
			adapter.showSwitch(state.view);
		}
	}

	@Override
	public void preTask(String s) {
	}

	/**
	 * Carries the toggled row's view, its event id and the new switch value from the UI thread to
	 * the background task and back.
	 */
	private class ToggleState {
		private String eventId;
		private boolean enabled;
		private View view;

		public ToggleState(View view, String eventId, boolean enabled) {
			this.eventId = eventId;
			this.enabled = enabled;
			this.view = view;
		}
	}

	private class PushToggleAdapter extends SwitchAdapter {

		public PushToggleAdapter(Context context, List<Item> data) {
			super(context, data);
		}

		@Override
		protected void onItemChecked(View view, String id, boolean b) {
			// The loading state must be shown before the task starts; "checked_changed" is the key
			// each callback checks for.
			showLoading(view);

			BackgroundTaskUtil.runTaskObserved(PushSettingsFragment.this, PushSettingsFragment.this, "checked_changed",
					new ToggleState(view, id, b));
		}
	}
}
