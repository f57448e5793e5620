package com.melvovio.app.modules.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.Database2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.registrantsearch.RegistrantSearchTask;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * First step of a group chat, opened for a result by NewChatFragment: the participants are picked
 * from the suggested contacts (registrants of the user's conversations) or from a registrant search
 * ("registrant/searchChat"). "Next" opens CreateGroupFragment with them and the user; the
 * conversation it creates is handed back to NewChatFragment as the "conversationid" result.
 */
public class NewGroupChatFragment extends AbstractListFragment implements SearchMenuController.SearchTextListener {

	private static final int NEXT = 1;
	private static final int CREATE_GROUP = 2;

	/** The ids picked so far; a new search keeps them. */
	private final Set<String> selectedIds = new LinkedHashSet<>();
	private MenuItem nextItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Tracker.trackScreen(this, Tracker.createEvent("70", "detail", null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showRegistrants(false);
	}

	/**
	 * Lists the suggested contacts, or with searched the registrants of the last search, leaving
	 * out the user.
	 */
	private void showRegistrants(boolean searched) {
		Context context = getContext();
		if (context == null || rootView == null) {
			return;
		}
		String userId = SessionStore.getSession(context).getTextOrDefault("id", "");
		String eventId = EventManager.getInstance().getEventId();
		String sql = searched
				? "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS full_name"
						+ " FROM tmp_registrant AS registrant WHERE (registrant.firstname != '' OR registrant.name != '')"
						+ " AND registrant.id != ? AND registrant.eventid = ?"
						+ " AND visibleinchat = 1 AND isdeleted = 0 ORDER BY full_name"
				: "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') AS full_name"
						+ " FROM registrant JOIN conversationparticipant ON conversationparticipant.registrantid = registrant.id"
						+ " JOIN conversation ON conversationparticipant.conversationid = conversation.id"
						+ " WHERE conversationparticipant.status = 'joined' AND conversation.eventid = ?"
						+ " AND registrant.id != ? GROUP BY registrant.id ORDER BY full_name";
		String[] args = searched ? new String[]{userId, eventId} : new String[]{eventId, userId};
		List<DataRecord> rows = Database2.query(sql, args, new Database2.QueryParams("full_name", null, "imageurl"), true);
		for (DataRecord row : rows) {
			((Attendee) row).setChecked(selectedIds.contains(((Attendee) row).getId()));
		}
		Attendee.AttendeeListAdapter adapter = new Attendee.AttendeeListAdapter(context, rows);
		adapter.setCellLayout(R.layout.cell_tcobject_checkbox);
		setListAdapter(adapter);

		rootView.findViewById(R.id.emptycontainer).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) rootView.findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb(searched ? "inbox_error_no_results" : "inbox_label_start_typing"));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		if (item instanceof Attendee) {
			Attendee row = (Attendee) item;
			row.setChecked(!selectedIds.contains(row.getId()));
			if (row.isChecked()) {
				selectedIds.add(row.getId());
			} else {
				selectedIds.remove(row.getId());
			}
			((Attendee.AttendeeListAdapter) getListAdapter()).notifyDataSetChanged();
			updateNextItem();
		}
	}

	private void updateNextItem() {
		if (nextItem != null) {
			nextItem.setVisible(!selectedIds.isEmpty());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		new SearchMenuController(getContext(), this).inflateSearchMenu(menu, inflater);
		nextItem = menu.add(Menu.NONE, NEXT, Menu.NONE, LocalizationUtil.getStringFromDb("inbox_action_next"));
		nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		updateNextItem();
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Opens the naming step with the picked registrants and the user, who is a member of the group
	 * too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == NEXT && !selectedIds.isEmpty()) {
			List<String> ids = new ArrayList<>(selectedIds);
			ids.add(SessionStore.getSession(getContext()).getTextOrDefault("id", ""));
			List<Integer> participants = new ArrayList<>();
			for (String registrantId : ids) {
				try {
					participants.add(Integer.parseInt(registrantId));
				} catch (NumberFormatException e) {
					// Registrant ids are numbers; anything else can't be sent.
				}
			}
			int[] participantIds = new int[participants.size()];
			for (int i = 0; i < participantIds.length; i++) {
				participantIds[i] = participants.get(i);
			}
			Intent intent = new Intent();
			intent.putExtra("participants", participantIds);
			Navigator.openForResult(getActivity(), intent, Navigator.createGroupClassName,
					LocalizationUtil.getStringFromDb("inbox_title_new_groupchat"), CREATE_GROUP);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The created conversation goes back to the screen that opened this one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CREATE_GROUP && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("conversationid")) {
			launchActivity(Activity.RESULT_OK, data);
			Navigator.closeFragment(this);
		}
	}

	@Override
	public void onQuerySubmit(String query) {
		if (query.trim().isEmpty()) {
			showRegistrants(false);
			return;
		}
		new RegistrantSearchTask(new CompletionCallback() {
			@Override
			public void onSuccess() {
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			}

			@Override
			public void onFinish() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				showRegistrants(true);
			}

			@Override
			public void onSuccessWithMessage(String message) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		}, getActivity(), "registrant/searchChat", null).execute(query);
	}

	@Override
	public void onTextChanged(CharSequence text, int count) {
		if (text.length() == 0) {
			showRegistrants(false);
		}
	}
}
