package com.melvovio.app.modules.sessions;

import com.melvovio.app.modules.notes.NoteListFragment;

/**
 * The notes taken on sessions: all session notes of the event, or those of the session named by
 * "typeid".
 */
public class SessionNotesFragment extends NoteListFragment {

	@Override
	protected String getNoteType() {
		return "sessions";
	}
}
