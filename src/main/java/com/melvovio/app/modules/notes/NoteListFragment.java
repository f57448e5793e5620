package com.melvovio.app.modules.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the notes of the local "note" table, newest first: those of one item when the arguments
 * name it ("type" such as "sessions", "speakers" or "attendees" and "typeid"), otherwise every
 * note of the event. A tap opens the note; the add item of the menu opens the editor for a new
 * note on the same item.
 */
public class NoteListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final int ADD_NOTE = 987;

	private View rootView;
	private ListView listView;
	private String eventId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Tracker.trackPage(this, Tracker.buildPage("35", "list", getArguments().getString("typeid")));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		eventId = getArguments().getString("eventid");
		if (StringUtil.isNullOrBlank(eventId)) {
			eventId = EventManager.getInstance().getEventId();
		}
		return rootView;
	}

	/**
	 * The type of item whose notes are listed, or null for all notes.
	 */
	protected String getNoteType() {
		return getArguments().getString("type");
	}

	/**
	 * Loads the list again on every resume, so notes saved in the editor show at once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		List<Attendee> items = new ArrayList<>();
		for (DataRecord note : loadNotes()) {
			items.add(new Attendee(note.getText("id"), note.getTextOrDefault("title", ""), note.getTextOrDefault("text", ""), null, null));
		}
		listView.setAdapter(new Attendee.AttendeeListAdapter(getActivity(), items));

		View empty = rootView.findViewById(R.id.emptycontainer);
		empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) rootView.findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("empty_label_nothing_found"));
	}

	private List<DataRecord> loadNotes() {
		String type = getNoteType();
		String typeId = getArguments().getString("typeid");
		String where = "eventid = ?";
		List<String> args = new ArrayList<>();
		args.add(eventId);
		if (!StringUtil.isNullOrBlank(type)) {
			where += " AND type = ?";
			args.add(type);
			if (!StringUtil.isNullOrBlank(typeId)) {
				where += " AND typeid = ?";
				args.add(typeId);
			}
		}
		return DatabaseHelper.queryRowsWithArgsOrdered("note", where, args.toArray(new String[0]), "id + 0 DESC");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof Attendee) {
			Intent intent = new Intent();
			intent.putExtra("id", ((Attendee) item).getId());
			Navigator.openActivity(getActivity(), intent, Navigator.noteDetailClassName, ((Attendee) item).getTitle());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem add = menu.add(0, ADD_NOTE, 0, LocalizationUtil.getStringFromDb("note_action_edit_note"));
		add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		add.setIcon(ViewUtils.tintDrawable(getActivity(), R.drawable.icon_notes_nav,
				LocalizationUtil.getEventInt("navigationColor")));
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The editor gets the item this list is about, so the new note belongs to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ADD_NOTE) {
			Intent intent = new Intent();
			intent.putExtra("eventid", eventId);
			intent.putExtra("type", getNoteType());
			intent.putExtra("typeid", getArguments().getString("typeid"));
			intent.putExtra("displayTitle", getArguments().getString("displayTitle"));
			intent.putExtra("moduletypeid", getArguments().getString("moduletypeid"));
			Navigator.openActivity(getActivity(), intent, Navigator.noteEditClassName,
					StringUtil.isNullOrBlank(getArguments().getString("displayTitle")) ? "" : getArguments().getString("displayTitle"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
