/*
 * Shows one list of saved items, either a conference bag or a personal programme, from an adapter
 * handed in by newInstance together with the item and list kinds. A tap on a row opens the
 * matching detail screen. A long press asks for confirmation, then removes the item from the local
 * database, from the adapter and through an analytics event. onCreateView keeps one root view
 * across view recreation. onActivityCreated attaches the adapter and the empty-state text, while
 * onResume and onPause set and clear the empty-state image.
 */
package com.melvovio.app.modules.conferencebag;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.EventPreferences;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

public class FavoritesListFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

	/**
	 * Picks the detail screen opened on tap, and the table name or id column used when an item is
	 * removed.
	 */
	private ItemType itemType;
	/**
	 * ConferenceBag removal marks rows in "personal" and starts a sync; PersonalProgram removal
	 * deletes rows from "persprog".
	 */
	private FavoritesType listType;
	/**
	 * Can be null; onActivityCreated then treats the list as empty.
	 */
	private Attendee.AttendeeListAdapter adapter;
	private View rootView;

	@Override
	public void onPause() {
		super.onPause();
		// Relies on rootView from onCreateView; the image is set again in onResume only while the
		// adapter has no rows.
		ImageView imgEmpty = (ImageView) rootView.findViewById(R.id.emptyimg);
		imgEmpty.setImageDrawable(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// With a null adapter the empty container still shows, but no image is set here.
		if (adapter != null && adapter.getCount() == 0) {
			ImageView imgEmpty = (ImageView) rootView.findViewById(R.id.emptyimg);
			imgEmpty.setImageResource(listType == FavoritesType.ConferenceBag ? R.drawable.empty_conf_bag : R.drawable.empty_pers_prog);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgEmpty.getLayoutParams();
			// Both sides are fixed at 200 dp, converted to pixels for the current screen.
			params.height = (int) DensityUtils.dpToPx(200, getActivity());
			params.width = (int) DensityUtils.dpToPx(200, getActivity());
			imgEmpty.setLayoutParams(params);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(this);
		// Null and zero rows are handled alike: the empty container is shown with localized text.
		if (adapter == null || adapter.getCount() == 0) {
			getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.empty))
					.setText(LocalizationUtil.getStringFromDb("favorites_alert_message_add_content"));
		}
	}

	/**
	 * The three values are assigned directly to the new instance's fields before it is attached.
	 */
	public static FavoritesListFragment newInstance(Attendee.AttendeeListAdapter adapter, ItemType itemType, FavoritesType favoritesType) {
		FavoritesListFragment fragment = new FavoritesListFragment();
		fragment.adapter = adapter;
		fragment.itemType = itemType;
		fragment.listType = favoritesType;
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A root view that is still attached is detached from its parent and reused; returning it
		// while attached would make the framework throw when adding it again.
		if (DeviceUtils.isNotInViewGroup(rootView)) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// Check if rows are converted into Attendee. Otherwise ignore click.
		if (l.getItemAtPosition(position) instanceof Attendee) {

			final Attendee item = (Attendee) l.getItemAtPosition(position);
			final String itemid = item.getId();
			Intent intent = new Intent();

			// Every handled type passes the row id as "id"; Agenda has no case, so tapping such a
			// row does nothing.
			switch (itemType) {
			case Session:
				intent.putExtra("id", itemid);
				// Both branches open session detail; the launcher check only adds the isFromAgenda
				// flag.
				if (LauncherModules.hasLauncherInCurrentEvent("107")) {
					intent.putExtra("isFromAgenda", true);
					Navigator.openActivity(getActivity(), intent, Navigator.sessionDetailClassName,
							LocalizationUtil.getStringFromDb("session_title_detail"));
				} else {
					Navigator.openActivity(getActivity(), intent, Navigator.sessionDetailClassName,
							LocalizationUtil.getStringFromDb("session_title_detail"));
				}

				break;

			case Exhibitor:
				intent.putExtra("id", itemid);
				Navigator.openActivity(getActivity(), intent, Navigator.exhibitorDetailClassName,
						LocalizationUtil.getStringFromDb("exhibitor_title_detail"));
				break;

			case Attendee:
				intent.putExtra("id", itemid);
				Navigator.openActivity(getActivity(), intent, Navigator.attendeesClassName,
						LocalizationUtil.getStringFromDb("attendee_title_detail"));
				break;

			case Catalog:
				intent.putExtra("id", itemid);
				Navigator.openActivity(getActivity(), intent, Navigator.exhibitorsClassName,
						LocalizationUtil.getStringFromDb("catalog_title_detail"));
				break;

			case Other:
				// Unknown content is read from its "personal" row, whose "extra" column becomes
				// the web view's url, titled with the item's title.
				DataRecord row = DatabaseHelper.getFirstRow("personal", "id", itemid);
				intent.putExtra("url", row.getText("extra"));
				Navigator.openActivity(getActivity(), intent, Navigator.webViewClassName, item.getTitle());
				break;

			}
		}
	}

	/**
	 * Gives the table_value that conference bag rows are matched on, and the base of the analytics
	 * label; Agenda shares "sessions".
	 */
	private String getTableName(ItemType I) {
		switch (I) {
		case Session:
			return "sessions";
		case Exhibitor:
			return "exhibitors";
		case Attendee:
			return "attendees";
		case Catalog:
			return "catalog";
		case Other:
			return "other";
		case Agenda:
			return "sessions";
		}

		// Reached only by a constant with no case above, which is then named as itself.
		return I.toString();
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Rows that are not Attendee objects get no dialog, but the press is still reported as
		// handled.
		final Object obj = parent.getItemAtPosition(position);
		if (obj instanceof Attendee) {
			// For the personal programme check if deleting is possible
			if (listType == FavoritesType.PersonalProgram && itemType == ItemType.Session) {
				// A session is locked when its persprog row has mandatory "1" or the event
				// settings have myagendareadonly "1"; missing values count as "0".
				DataRecord rec = DatabaseHelper.getFirstRow("persprog", "sessionid", ((Attendee) obj).getId());
				DataRecord settings = DatabaseHelper.getFirstRow("personalsettings", "eventid", EventManager.getInstance()
						.getEventId());
				if (rec.getTextOrDefault("mandatory", "0").equals("1") || settings.getTextOrDefault("myagendareadonly", "0").equals("1")) {
					// Returning false leaves the long press unhandled and shows no dialog.
					return false;
				}
			}
			final Attendee item = (Attendee) obj;
			// Runs only on the Yes button; No has a null listener.
			final InfoDialog.PositiveClickListener listener = new InfoDialog.PositiveClickListener() {
				@Override
				public void onPositiveClick(final View v, final InfoDialog dialog) {
					dialog.dismiss();

					// If it's conference bag
					if (listType == FavoritesType.ConferenceBag) {
						// Conference bag items are marked deleted and unsynced rather than
						// removed, and a personal programme sync is started afterwards.
						final ContentValues values = new ContentValues();
						values.put("deleted", "1");
						values.put("synced", "0");

						// Quotes in the id are doubled so the value stays inside the SQL literal
						String escapedId = String.valueOf(item.getId()).replace("'", "''");

						// If it has unknown content, delete by id
						if (itemType == ItemType.Other) {
							// Other items match on the row id. Other kinds match on tableid plus
							// table name; for example, Exhibitor id 12 matches tableid '12' and
							// table_value 'exhibitors'.
							DatabaseHelper.updateWhere("personal", values, "type == 'confbag' AND id =='" + escapedId + "'");
						} else {
							// It's a known tableid, delete by tableid AND table_value
							DatabaseHelper.updateWhere("personal", values, "type == 'confbag' AND " + "tableid =='" + escapedId
									+ "' AND table_value == '" + getTableName(itemType) + "'");
						}
						ApiClient.syncPersonalProgramme(getActivity(), null);
					} else {

						// If it's personal program

						String typeLowered = itemType.toString().toLowerCase();
						// The column is the lowercased type plus "id": Session gives "sessionid",
						// Attendee gives "attendeeid", and Exhibitor, after this rename, gives
						// "exhibitorsid".
						if (typeLowered.equals("exhibitor")) {
							typeLowered = "exhibitors";
						}

						DatabaseHelper.deleteRows("persprog", typeLowered + "id", item.getId());

						// Receives the plain lowercased type, without the exhibitor rename applied
						// above.
						EventPreferences.saveSelection(getActivity(), EventManager.getInstance().getEventId(), itemType.toString()
								.toLowerCase(), item.getId());
					}
					// The adapter changes only after the database step, so the list matches the
					// stored state.
					adapter.remove(item);
					adapter.notifyDataSetChanged();

					if (listType == FavoritesType.ConferenceBag) {
						// The category is the singular form of the table name from getTableName.
						Analytics.instance.track("removeconfbag", StringUtil.singularize(getTableName(itemType)), item.getId());
					} else if (listType == FavoritesType.PersonalProgram) {
						Analytics.instance.track("removepersprog", "persprog", item.getId());
					}
				}
			};
			DialogHelper.showConfirmDialog(
					getActivity(),
					false,
					"",
					LocalizationUtil.getStringFromDb("favorites_alert_message_are_you_sure_delete"),
					LocalizationUtil.getStringFromDb("general_alert_button_yes"),
					LocalizationUtil.getStringFromDb("general_alert_button_no"),
					listener,
					null);
		}
		return true;
	}

	/**
	 * Agenda is not handled on tap but maps to the "sessions" table on removal.
	 */
	public enum ItemType {
		Session, Exhibitor, Attendee, Catalog, Other, Agenda
	}

	public enum FavoritesType {
		ConferenceBag, PersonalProgram
	}

}
