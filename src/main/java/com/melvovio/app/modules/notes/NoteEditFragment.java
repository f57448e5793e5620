package com.melvovio.app.modules.notes;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

/**
 * Writes a note of the local "note" table: the note of the "id" argument, or a new one on the
 * item named by "type" and "typeid" (a note of the event when there is none). Saving stores the
 * title and text and closes the screen; an empty note is not stored.
 */
public class NoteEditFragment extends BaseFragment {

	private static final int SAVE = 989;

	private EditText titleInput;
	private EditText textInput;
	private String noteId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Tracker.trackPage(this, Tracker.buildPage("35", "edit", getArguments().getString("id")));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note_edit, container, false);
		titleInput = (EditText) view.findViewById(R.id.editText);
		textInput = (EditText) view.findViewById(R.id.editText_note);
		titleInput.setTextColor(LocalizationUtil.getEventInt("textcolor"));
		textInput.setTextColor(LocalizationUtil.getEventInt("textcolor"));

		noteId = getArguments().getString("id");
		if (!StringUtil.isNullOrBlank(noteId)) {
			DataRecord note = DatabaseHelper.getFirstRow("note", "id", noteId);
			titleInput.setText(note.getTextOrDefault("title", ""));
			textInput.setText(note.getTextOrDefault("text", ""));
		} else {
			// A new note on an item starts with the item's name as its title.
			titleInput.setText(StringUtil.isNullOrBlank(getArguments().getString("displayTitle")) ? "" : getArguments().getString("displayTitle"));
		}
		return view;
	}

	/**
	 * The type of item a new note belongs to, or null for a note of the event.
	 */
	protected String getNoteType() {
		return getArguments().getString("type");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem save = menu.add(0, SAVE, 0, LocalizationUtil.getStringFromDb("general_button_save"));
		save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SAVE) {
			if (saveNote() && getActivity() != null) {
				getActivity().finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the note; a new note takes the next local id (the highest numeric id plus one).
	 * Returns false when title and text are both empty.
	 */
	boolean saveNote() {
		String title = titleInput.getText().toString().trim();
		String text = textInput.getText().toString().trim();
		if (title.isEmpty() && text.isEmpty()) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("text", text);
		if (!StringUtil.isNullOrBlank(noteId)) {
			DatabaseHelper.updateWhereArgs("note", values, "id = ?", new String[]{noteId});
			return true;
		}

		String eventId = getArguments().getString("eventid");
		String moduleTypeId = getArguments().getString("moduletypeid");
		noteId = String.valueOf(DatabaseHelper.queryInt("SELECT IFNULL(MAX(id + 0), 0) + 1 FROM note", null));
		values.put("id", noteId);
		values.put("eventid", StringUtil.isNullOrBlank(eventId) ? EventManager.getInstance().getEventId() : eventId);
		if (!StringUtil.isNullOrBlank(getNoteType()) && !StringUtil.isNullOrBlank(getArguments().getString("typeid"))) {
			values.put("type", getNoteType());
			values.put("typeid", getArguments().getString("typeid"));
		}
		values.put("moduletypeid", StringUtil.isNullOrBlank(moduleTypeId) ? "35" : moduleTypeId);
		DatabaseHelper.insertRow("note", values);
		return true;
	}
}
