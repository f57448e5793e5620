/*
 * Shows a list of titled on/off switches, one row per Item, and passes each toggle to the subclass
 * through onItemChecked with the row view and the item's id. showLoading and showSwitch swap a row
 * between a loading indicator and its switch and disable or enable the row. A subclass can use
 * them to block input while work started by a toggle runs, then restore the row.
 */
package com.melvovio.app.utils.switchview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SwitchAdapter extends ArrayAdapter<SwitchAdapter.Item> {

	public static class Item {

		/**
		 * Sets the switch state only when a row is bound, and toggling the switch leaves this
		 * field unchanged, since the new state reaches the subclass through onItemChecked.
		 */
		private boolean checked;
		private String id, title;

		public Item(String id, String title, boolean checked) {
			this.id = id;
			this.title = title;
			this.checked = checked;
		}

		public String getTitle() {
			return title;
		}

		public String getId() {
			return id;
		}

	}

	/**
	 * Keeps the row view and item id so the subclass learns which row changed and can pass that
	 * view to showLoading or showSwitch.
	 */
	protected class CheckedListener implements CompoundButton.OnCheckedChangeListener {

		private String eventId;
		private View view;

		public CheckedListener(View view, String eventId) {
			super();
			this.view = view;
			this.eventId = eventId;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onItemChecked(view, eventId, isChecked);
		}

	}

	private List<Item> objects = new ArrayList<Item>();

	public SwitchAdapter(Context context, List<Item> objects) {
		// The given list is the adapter's data, so getItem and the row count come from it.
		super(context, R.layout.cell_switchview, objects);

	}

	/**
	 * Allow interaction with the event once it has been loaded.
	 */
	public void showSwitch(View view) {
		// Both this and showLoading expect a view inflated from cell_switchview, since they look
		// up loadingIndicator and switchView inside it.
		view.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
		view.findViewById(R.id.switchView).setVisibility(View.VISIBLE);

		// Allow interaction with the cell
		view.setEnabled(true);
		view.setClickable(true);
	}

	/**
	 * Disable interaction with the event while it is loading
	 */
	public void showLoading(View view) {
		// Deactivate the cell while loading
		view.setEnabled(false);
		view.setClickable(false);
		view.findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
		view.findViewById(R.id.switchView).setVisibility(View.GONE);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// convertView is replaced by a fresh inflation on every call, so a listener from an
		// earlier row is never carried over.
		convertView = inflater.inflate(R.layout.cell_switchview, null);

		Object obj = getItem(pos);

		if (obj instanceof Item) {
			Item item = (Item) obj;

			TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(item.getTitle());

			SwitchCompat select = (SwitchCompat) convertView.findViewById(R.id.switchView);
			// The checked state is set before the listener is attached, so binding a row never
			// triggers onItemChecked.
			select.setChecked(item.checked);
			select.setOnCheckedChangeListener(new CheckedListener(convertView, item.getId()));

			return convertView;
		}
		// An entry that is not an Item produces an empty placeholder View.
		return new View(getContext());
	}

	protected abstract void onItemChecked(View view, String eventId, boolean isChecked);

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
