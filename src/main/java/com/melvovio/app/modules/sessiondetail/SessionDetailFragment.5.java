package com.melvovio.app.modules.sessiondetail;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.voting.PollRefreshListener;
import com.melvovio.app.utils.AskQuestionStrings;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.RoundedLabelView;
import com.melvovio.mkusapp300000470.R;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment
		implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollRefreshListener {
	private boolean isInAgenda;
	DataRecord session;
	private String pendingStatus;
	
	View roomButton;
	private boolean fromAgenda;
	
	private int availableColor = Color.rgb(243, 156, 18);
	private int fullColor = Color.rgb(231, 76, 60);
	private int accentColor = Color.rgb(46, 204, 113);
	
	public void loadSession(Object object, Object object2){

		DataRecord session1 = (DataRecord) object;
		DataRecord agendaSession = (DataRecord) object2;
		
		List<ParcelableNameValuePair> params = new ArrayList<ParcelableNameValuePair>();
		params.add(new ParcelableNameValuePair("eventid", session.getText("eventid")));
		params.add(new ParcelableNameValuePair("sessionid", session1.getText("id")));

		AgendaRequestObject reqobj = new AgendaRequestObject(params, false);
		
		if(agendaSession != null)
			reqobj.setQuery(agendaSession.getText("id"));

		AsyncInputOperations data = new AsyncInputOperations(100021, reqobj);
		Bundle bundle = new Bundle();
		bundle.putParcelable("agendaRequestObject", data);
		// Reuse the existing loader if there is one, otherwise create it
		if (getActivity().getSupportLoaderManager().getLoader(100021) != null) {
			getActivity().getSupportLoaderManager().restartLoader(100021, bundle, this).forceLoad();
		} else {
			getActivity().getSupportLoaderManager().initLoader(100021, bundle, this).forceLoad();
		}
	}
	
	private volatile String sessionId;
	private String agendaIds;
	private String cacheKey = AskQuestionStrings.attendeeRole;
	
	private SessionLoadTask loadTask;

	// Cancels a running load task before starting a new one
	private void startLoadTask(String key, String param) {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadTask = new SessionLoadTask(this, key);
		loadTask.execute(param);
	}

	/**
	 * Shows the add button and hides the remove button, then makes sure the first label reads the
	 * registration-required text, either by adding a new label or by relabelling a "registered"
	 * one.
	 */
	private void showNotRegistered(TextView addButton, TextView removeButton, LinearLayout labels) {
		addButton.setVisibility(View.VISIBLE);
		removeButton.setVisibility(View.GONE);
		labels.removeAllViews();
		TextView firstLabel = (TextView) labels.getChildAt(0);
		if (firstLabel == null) {
			FragmentActivity activity = getActivity();
			String text = Localization.getStringFromDb("session_label_registrationrequired");
			labels.addView(new RoundedLabelView(activity, text, availableColor, availableColor, true));
			return;
		}
		// Localized strings are compared ignoring case, so label text differing only in case still
		// counts as the same state.
		if (Localization.getStringFromDb("session_label_registered")
				.equalsIgnoreCase(firstLabel.getText().toString())) {
			firstLabel.setText(Localization.getStringFromDb("session_label_registrationrequired"));
		} else {
			// A label that already says registration required is left alone, so repeated calls do
			// not stack duplicate labels.
			if (Localization.getStringFromDb("session_label_registrationrequired")
					.equalsIgnoreCase(firstLabel.getText().toString())) {
				return;
			}
			FragmentActivity activity = getActivity();
			String text = Localization.getStringFromDb("session_label_registrationrequired");
			labels.addView(new RoundedLabelView(activity, text, availableColor, availableColor, true));
		}
	}

	/**
	 * Mirrors showNotRegistered for the registered state. When the session is full, the red "full"
	 * label is added first, so it becomes the first child checked below.
	 */
	private void showRegistered(TextView addButton, TextView removeButton, LinearLayout labels, boolean full) {
		addButton.setVisibility(View.GONE);
		removeButton.setVisibility(View.VISIBLE);
		labels.removeAllViews();
		if (full) {
			FragmentActivity activity = getActivity();
			String text = Localization.getStringFromDb("session_label_full");
			labels.addView(new RoundedLabelView(activity, text, fullColor, fullColor, true));
		}
		// After the full label is added, the first child is that label, and its text is not the
		// registered text, so a green registered label is appended after it.
		TextView firstLabel = (TextView) labels.getChildAt(0);
		if (firstLabel == null) {
			FragmentActivity activity = getActivity();
			String text = Localization.getStringFromDb("session_label_registered");
			labels.addView(new RoundedLabelView(activity, text, accentColor, accentColor, true));
			return;
		}
		if (firstLabel.getText().toString()
				.equalsIgnoreCase(Localization.getStringFromDb("session_label_registrationrequired"))) {
			firstLabel.setText(Localization.getStringFromDb("session_label_registered"));
		} else {
			if (firstLabel.getText().toString()
					.equalsIgnoreCase(Localization.getStringFromDb("session_label_registered"))) {
				return;
			}
			FragmentActivity activity = getActivity();
			String text = Localization.getStringFromDb("session_label_registered");
			labels.addView(new RoundedLabelView(activity, text, accentColor, accentColor, true));
		}
	}
	
	/**
	 * Resolves which session record the menu is built for. From the agenda, it comes from the
	 * agenda query. Otherwise it is looked up by id in the sessions table.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (fromAgenda) {
				// Both ids must be non-blank before the agenda query runs. Otherwise session keeps
				// its previous value.
				if((!StringUtil.isNullOrBlank(sessionId) && !StringUtil.isNullOrBlank(agendaIds))){
					List<DataRecord> list = DatabaseHelper
							.rawQueryAll(agendaIds);
					if (list.size() > 0) {
						session = list.get(0);

						// The flag only changes for "0" or "1". A null or other value leaves
						// isInAgenda unchanged.
						if (session.getText("ismyagenda") != null) {
							if (session.getText("ismyagenda").equalsIgnoreCase("0"))
								isInAgenda = false;
							else if (session.getText("ismyagenda")
									.equalsIgnoreCase("1"))
								isInAgenda = true;
						}
					}
				}
				

		} else {
			session = DatabaseHelper.getFirstRow("sessions", "id", sessionId);
		}
		
		// The share action is only offered for events "10" and "107", and only when the session's
		// meeting field is missing or "0".
		if (LauncherModules.isEqual("10", session.getText("eventid")) || LauncherModules.isEqual("107", session.getText("eventid"))) {
			if(session.getTextOrDefault("meeting", "0").equals("0")){
				// Item id 498 identifies this share action for menu selection handling.
				MenuItem item = menu.add(0, 498, 0, Localization.getStringFromDb("session_action_share"));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(ViewUtils.tintDrawableMultiply(getActivity(), R.drawable.icon_share, Localization.getEventInt("navigationColor")));
			}
		}
	}

	
}
