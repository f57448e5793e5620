package com.melvovio.app.modules.exhibitorpicker;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.modules.exhibitorlist.ExhibitorsFragment;
import com.melvovio.app.utils.Attendee;

/**
 * Picks one exhibitor of the event for the screen that opened it for a result: the exhibitor list
 * (with its search and categories), where a tap returns RESULT_OK with the exhibitor's "id" and
 * "name" instead of opening its detail.
 */
public class ExhibitorPickerFragment extends ExhibitorsFragment {

	@Override
	protected void openItem(Object item) {
		if (!(item instanceof Attendee) || getActivity() == null) {
			return;
		}
		Intent data = new Intent();
		data.putExtra("id", ((Attendee) item).getId());
		data.putExtra("name", ((Attendee) item).getTitle());
		data.putExtra("eventid", eventId);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
}
