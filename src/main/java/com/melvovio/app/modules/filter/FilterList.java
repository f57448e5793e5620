package com.melvovio.app.modules.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.MultipleChoiceAdapter;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the categories a screen shows: the names handed in under the extra "null" with a check box
 * each, those under "checkeditems" ticked. "Done" returns RESULT_OK with the ticked names, in list
 * order, under RESULT_ITEMS; leaving otherwise returns nothing and keeps the caller's selection.
 */
public class FilterList extends AbstractListFragment {

	/** Extra of the result that holds the ticked names. */
	public static final String RESULT_ITEMS = "checkeditems";

	private static final int MENU_DONE = 64;

	private final ArrayList<String> selected = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DeviceUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
			viewReused = true;
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (viewReused) {
			return;
		}
		Bundle args = getArguments();
		ArrayList<String> names = args == null ? null : args.getStringArrayList("null");
		ArrayList<String> checked = args == null ? null : args.getStringArrayList("checkeditems");

		List<Object> items = new ArrayList<>();
		if (names != null) {
			for (String name : names) {
				items.add(new Attendee(name, name, null, null, null));
			}
		}
		MultipleChoiceAdapter adapter = new MultipleChoiceAdapter(getActivity(), items, new MultipleChoiceAdapter.OnSelectionChangeListener() {
			@Override
			public void onSelectionChanged(List<String> selectedItems) {
				selected.clear();
				selected.addAll(selectedItems);
			}
		}, false);
		if (checked != null) {
			adapter.restoreSelection(checked);
			for (Object item : items) {
				if (((Attendee) item).isChecked()) {
					selected.add(((Attendee) item).getKey());
				}
			}
		}
		setListAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, MENU_DONE, Menu.NONE, "Done")
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_DONE && getActivity() != null) {
			Intent data = new Intent();
			data.putStringArrayListExtra(RESULT_ITEMS, new ArrayList<>(selected));
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
