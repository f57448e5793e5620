package com.melvovio.app.modules.sessionnote;

import com.melvovio.app.modules.notes.NoteEditFragment;

/**
 * Writes a note on the session named by "typeid", or edits the note of the "id" argument.
 */
public class SessionNoteFragment extends NoteEditFragment {

	@Override
	protected String getNoteType() {
		return "sessions";
	}
}
