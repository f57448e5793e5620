/*
 * Shows one note from the local database, chosen by the "id" fragment argument, with its title,
 * its body text and a subtitle naming the record it is linked to, and offers edit and share
 * actions in the options menu. onCreate reads the id and tracks the page view. onCreateView
 * inflates the layout into rootView8. onResume colours the views and then reloads the note into
 * the note field, which shareNote later reads. Both menu methods must use the same item ids: 987
 * for edit and 988 for share.
 */
package com.melvovio.app.modules.notedetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

public class NoteDetailFragment extends BaseFragment {

	private String noteId;
	private View rootView8;
	private DataRecord note;

	private void populateViews() {
		// Reloaded on every resume, so changes saved from the editor appear when the fragment
		// comes back to the foreground.
		note = DatabaseHelper.getFirstRow("note", "id", noteId);
		((TCActivity) getActivity()).getSupportActionBar().setTitle(note.getText("title"));

		TextView title = (TextView) rootView8.findViewById(R.id.tvTitle);
		title.setText(note.getText("title"));
		title.setTextColor(LocalizationUtil.getEventInt("textcolor"));

		TextView text = (TextView) rootView8.findViewById(R.id.tvText);

		// Only notes whose module type id is "100" have their text URL-decoded, and if decoding
		// throws, the raw text is shown instead.
		if (note.hasValue("moduletypeid") && "100".equals(note.getText("moduletypeid"))) {
			try {
				String text3 = note.getText("text");
				text.setText(StringUtil.urlDecode(text3));
			} catch (Exception e) {
				text.setText(note.getText("text"));
			}
		} else {
			text.setText(note.getText("text"));
		}

		text.setTextColor(LocalizationUtil.getEventInt("textcolor"));
		// Opaque blue in ARGB form, used for links inside the note text.
		text.setLinkTextColor(0xff0000ff);

		if (note.hasValue("type")) {
			TextView sub = (TextView) rootView8.findViewById(R.id.tvSub);
			sub.setTextColor(LocalizationUtil.getEventInt("textcolor"));

			String type = note.getText("type");
			// The plural "registrants" is changed to the singular name before lookup, and every
			// other type value is used as the table name as it stands.
			if ("registrants".equals(type))
				type = "registrant";

			DataRecord notetype = DatabaseHelper.getFirstRow(type, "id", note.getText("typeid"));

			String name = "";
			// For speakers, the first name and the name are joined with a space. For other types,
			// name is used, then title, then an empty string.
			if ("speakers".equalsIgnoreCase(type)) {
				name = StringUtil.joinWithSpace(new String[] { notetype.getText("firstname"), notetype.getText("name") });
			} else {
				name = notetype.getTextOrDefault("name", notetype.getTextOrDefault("title", ""));
			}
			sub.setText(name);

			sub.setVisibility(View.GONE);
		}
	}

	/**
	 * onResume calls this before populateViews, which then sets the title and the text back to
	 * "textcolor". So these colours last only for tvSub, and only when the note has no type.
	 */
	private void applyTextColors() {
		((TextView) rootView8.findViewById(R.id.tvTitle)).setTextColor(LocalizationUtil.getEventInt("titleFontColor"));
		((TextView) rootView8.findViewById(R.id.tvSub))
				.setTextColor(LocalizationUtil.getEventInt("separatorTextColor"));
		((TextView) rootView8.findViewById(R.id.tvText)).setTextColor(LocalizationUtil.getEventInt("textcolor"));
	}

	public void openEditor() {
		if (noteId != null) {
			// Fetches a fresh copy of the note rather than using the field, so this works even
			// before populateViews has run.
			DataRecord note = DatabaseHelper.getFirstRow("note", "id", noteId);
			// A note linked to another record passes that link to the editor. Any other note sends
			// only its id and event id.
			if (note.hasValue("typeid") && note.hasValue("type") && !note.getText("type").equals("eventid")) {
				Intent data = new Intent();
				data.putExtra("id", noteId);
				data.putExtra("type", note.getText("type"));
				data.putExtra("typeid", note.getText("typeid"));
				data.putExtra("eventid", note.getText("eventid"));
				Navigator.openActivity(getActivity(), data, Navigator.noteEditClassName,
						"");
			} else {
				Intent data = new Intent();
				data.putExtra("id", noteId);
				data.putExtra("eventid", note.getText("eventid"));
				Navigator.openActivity(getActivity(), data, Navigator.noteEditClassName,
						"");
			}
		}
	}

	public void shareNote() {
		// Title and text are joined with a newline when both exist, and either one is used alone
		// otherwise. When neither exists, the method logs and returns without sharing. It reads
		// the field set by populateViews, so it needs onResume to have run first.
		String txt = "";
		if (note.hasValue("title"))
			if (note.hasValue("text"))
				txt = note.getText("title") + "\n" + note.getText("text");
			else
				txt = note.getText("title");
		else if (note.hasValue("text"))
			txt = note.getText("text");
		else {
			AppConfig.DebugLog.log("Note", "Data not available");
			return;
		}

		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, EventManager.getInstance().getAppName(getActivity()));
		i.putExtra(android.content.Intent.EXTRA_TEXT, txt);

		// ShareHelper receives the composed text and the localised share label.
		ShareHelper.share(getActivity(), txt, null, LocalizationUtil.getStringFromDb("note_action_share"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The edit item takes SHARE - 1 (987), and onOptionsItemSelected must keep the same pair
		// of ids.
		final int SHARE = 988;
		MenuItem itemEdit = menu.add(0, SHARE - 1, 0, LocalizationUtil.getStringFromDb("note_action_edit_note"));
		itemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemEdit.setIcon(ViewUtils.tintDrawable(getActivity(), R.drawable.icon_notes_nav,
				LocalizationUtil.getEventInt("navigationColor")));

		// The share item is added only when launcher "35" is enabled for the current event.
		if (LauncherModules.hasLauncher("35", EventManager.getInstance().getEventId())) {
			MenuItem itemShare = menu.add(0, SHARE, 0, LocalizationUtil.getStringFromDb("note_action_share"));
			itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			itemShare.setIcon(ViewUtils.tintDrawable(getActivity(), R.drawable.icon_share,
					LocalizationUtil.getEventInt("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is read here so the tracked page can include it, before any view exists.
		noteId = getArguments().getString("id");
		Tracker.trackPage(this, Tracker.buildPage("35", "detail", noteId));
	}

	@Override
	public void onResume() {
		super.onResume();

		applyTextColors();
		populateViews();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Set before the super call so that this fragment adds its items to the activity's options
		// menu.
		setHasOptionsMenu(true);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int SHARE = 988;

		// Handle item selection
		switch (item.getItemId()) {
		case (SHARE - 1):
			openEditor();
			break;
		case SHARE:
			shareNote();
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in rootView8 so the other methods can find the child views. The container attaches
		// the view itself, hence false.
		rootView8 = inflater.inflate(R.layout.note_detail, container, false);
		noteId = getArguments().getString("id");
		return rootView8;
	}
}
