/*
 * Shows inbox messages loaded from the local database with a caller-supplied SQL query, and when
 * one is tapped marks it read and opens its detail screen. On each resume, loadMessages runs the
 * query with the session user id, current event id and app id. It turns every row into an Attendee
 * holding a sender, title and display date, and hands the list to MessageAdapter. selectPosition
 * sets the adapter's cell layout, and loadMessages reapplies it on each reload. In the checkbox
 * layout, toggling rows fills selectedIds, which every reload resets to empty.
 */
package com.melvovio.app.modules.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.TimeFormatter;
import com.melvovio.app.utils.DensityUtils;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MessageListFragment extends ListFragment {
	private MessageAdapter adapter;
	private String query;
	private View rootView;

	/**
	 * The query must take three placeholders in this order: user id, event id, app id.
	 */
	public static MessageListFragment newInstance(String query) {
		MessageListFragment f = new MessageListFragment();
		f.query = query;
		return f;
	}

	/**
	 * Holds "messages:<id>" strings for checked rows; it is null until loadMessages has run once.
	 */
	public ArrayList<String> getSelectedIds() {
		return selectedIds;
	}
	
	private ArrayList<String> selectedIds;
	/**
	 * Does nothing while detached. Rows parsed before a database error are still handed to the
	 * adapter, because the error is only logged.
	 */
	public void loadMessages() {
		if (getActivity() == null) {
			return;
		}

		selectedIds = new ArrayList<String>();

		//list from DB
		SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		dbFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
String language = EmailSettings.resolveLanguage(getActivity(), EventManager.getInstance().getEventId());
		
		String sessionUserId = SessionStore.getUserId(getActivity());
		// "-1" stands in when there is no session, so the query still gets all three arguments.
		if (sessionUserId == null) {
			sessionUserId = "-1";
		}
		List<Attendee> attendees = new ArrayList<Attendee>();
		Cursor c;
		try {
			c = DatabaseHelper.getDatabase().rawQuery(query, new String[]{sessionUserId, EventManager.getInstance().getEventId(), AppConfig.appId });

			if (c.moveToFirst()) {
				int timestampcreatedIndex = c.getColumnIndex("timestampcreated");
				int titleIndex = c.getColumnIndex("title");
				int meetingconfirmedIndex = c.getColumnIndex("meetingconfirmed");
				int descriptionIndex = c.getColumnIndex("description");
				int idIndex = c.getColumnIndex("id");
				int nameIndex = c.getColumnIndex("name");
				int sendernameIndex = c.getColumnIndex("senderusername");
int eventIdIndex = c.getColumnIndex("eventid");
				
				do {
					Date msgDate=null;
					String dateString = "";

					try {
						msgDate = dbFormat.parse(c.getString(timestampcreatedIndex));
						// Messages from today show only a time, older ones a date. If parsing
						// fails, dateString stays empty and the row is still added.
						if(DateUtils.isToday(msgDate.getTime())) {
							dateString = TimeFormatter.formatTimeWithPattern(getActivity(), msgDate,language);
						} else {
							dateString = TimeFormatter.formatDateWithPattern(getActivity(), msgDate,language);
						}
					} catch (Exception e) {
e.printStackTrace();
					}

					String from = null;

					// Sender falls back from name, to a non-empty senderusername, to title. A name
					// that is empty but not null is still taken.
					if(c.getString(nameIndex) != null){
						from = c.getString(nameIndex);
					} else if(c.getString(sendernameIndex) != null && ! c.getString(sendernameIndex).isEmpty()){
						from = c.getString(sendernameIndex);
					} else if(c.getString(titleIndex) != null){
						from = c.getString(titleIndex);
					}

					// A missing or "Push" sender is replaced by the name of the message's event
					// row, or of the app row when eventid is null, defaulting to the app_name
					// string.
					if (from == null || from.equals("Push")) {

String messageEventId = c.getString(eventIdIndex);
if (messageEventId == null) {
	from = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId).getTextOrDefault("name", this.getString(R.string.app_name));
} else {
	from = DatabaseHelper.getFirstRow("events", "id", messageEventId).getTextOrDefault("name", this.getString(R.string.app_name));
	
}
					}

					String title = c.getString(titleIndex);

					MeetingInfo.Confirmation meetingConfirmation = new MeetingInfo.Confirmation(getActivity(), c.getString(meetingconfirmedIndex));
					
										// A confirmed meeting gets its label appended, e.g. title
										// "Lunch" with label "Confirmed" becomes "Lunch
										// (Confirmed)".
										if (meetingConfirmation.isConfirmed()) {
										title = title + String.format(" (%1$s)", meetingConfirmation.getLabel());
									}
					
					// Empty or "Push" titles fall back to the message description.
					if (title == null || title.equals("") || title.equals("Push")) title = c.getString(descriptionIndex);
					
					// The "messages:" prefix lets onListItemClick and getView split the id into a
					// table name and a row id.
					attendees.add(new Attendee("messages:" + c.getString(idIndex), meetingConfirmation.getIcon(), from, title, dateString, null));
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			AppConfig.DebugLog.log("MessageList", "Error while parsing the DB data : " + e.getMessage());
		}

		//list to adapter
		adapter = new MessageAdapter(attendees);
		// Reapplies a layout chosen through selectPosition, since every reload builds a new
		// adapter.
		if(selectedPosition != -1){
			adapter.setCellLayout(selectedPosition);
		}
		setListAdapter(adapter);
	}
	
	   
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		com.melvovio.app.utils.Tracker.track(this, com.melvovio.app.utils.Tracker.screen("65", "list", null));
	}



	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume picks up new messages and read flags changed in the detail
		// screen.
		loadMessages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The inflated view is kept across view recreation. A view can have only one parent, so it
		// is detached from the old container before being returned again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {

			//if this view is already in a container, then we have to remove it first
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		return rootView;
	}
	
	private int selectedPosition = -1;
	
	/**
	 * Needs loadMessages to have run first, or adapter is null. The value goes straight into the
	 * adapter's cell layout, and resetting the adapter redraws the rows.
	 */
	public void selectPosition(int position) {
		adapter.setCellLayout(position);
		setListAdapter(adapter);
		selectedPosition = position;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Ids have the form "<table>:<rowid>", and the part before the colon names the table whose
		// read column is updated.
		Attendee attendee = (Attendee) l.getItemAtPosition(position);
		
		String msgType = attendee.getId().split(":")[0];
		String msgID = attendee.getId().split(":")[1];
		
		ContentValues cv = new ContentValues();
		cv.put("read", "1");
		DatabaseHelper.updateWhere(msgType, cv, "id == '" + msgID + "'");
		
		// A "push" item opens the detail screen with its title text, while a "messages" item
		// passes its row id for the detail screen to load.
		if(msgType.equals("push")){
			Intent intent = new Intent();
			intent.putExtra("text", attendee.getTitle());
			Navigator.openActivity(getActivity(), intent,Navigator.detailClassName, LocalizationUtil.getStringFromDb("inbox_title_detail"));
		} else if(msgType.equals("messages")){
			Intent messageDetailIntent = new Intent();
			messageDetailIntent.putExtra("id", msgID);
			Navigator.openActivity(getActivity(), messageDetailIntent,Navigator.detailClassName,attendee.getTitle());
		}
		
		// Tells listeners for the package-prefixed update action that module "65" changed.
		Bundle extras = new Bundle();
		extras.putString("MODULE_TYPE_ID", "65");
		BroadcastHelper.sendBroadcast(this.getContext(), this.getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", extras);
	}

	private class MessageAdapter extends ArrayAdapter {
		
		public void setCellLayout(int mCellLayout){
			cellLayout = mCellLayout;
		}
		
		/**
		 * Replaced by setCellLayout. getView compares it against the checkbox layout.
		 */
		private int cellLayout = R.layout.cell_tcobject_time_old;
		private int textColor;
		private LayoutInflater inflater;
	
		public MessageAdapter(List objects) {
			super(getActivity(), 0, objects);

			// The text colour is read once per adapter, so it updates only on the next
			// loadMessages.
			textColor = LocalizationUtil.getEventInt("textcolor");
			inflater = LayoutInflater.from(getActivity());
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object presObj = getItem(position);
	
			// Items that are not Attendee get an empty placeholder view.
			if (presObj.getClass() == Attendee.class) {
				final Attendee attendee = (Attendee) presObj;
	
				// A recycled view keeps the layout it was first inflated with, even if cellLayout
				// has changed since.
				View v = convertView != null?convertView: inflater.inflate(cellLayout, null);
				
				ViewUtils.applyFont((TextView) v.findViewById(R.id.text));
				ViewUtils.applyFont((TextView) v.findViewById(R.id.sub1));
				ViewUtils.applyFont((TextView) v.findViewById(R.id.sub2));
	
				TextView tv1 = (TextView) v.findViewById(R.id.text);
				TextView tv2 = (TextView) v.findViewById(R.id.sub1);
				TextView tv3 = (TextView) v.findViewById(R.id.sub2);
	
				View i = v.findViewById(R.id.icon);
				i.setVisibility(View.GONE);
	
				tv1.setTextColor(textColor);
				tv2.setTextColor(textColor);
				tv3.setTextColor(textColor);
				
				try {
					if (attendee.getTitle() == null) {
						tv1.setVisibility(View.GONE);
					} else {
						tv1.setText(DensityUtils.cleanText(Html.fromHtml(attendee.getTitle()).toString()));
					}
					
					// The read flag is looked up in the database on every bind. A missing row or
					// column counts as read, and unread titles are drawn bold.
					String read = DatabaseHelper.getFirstRow(attendee.getId().split(":")[0], "id", attendee.getId().split(":")[1]).getTextOrDefault("read", "1");
					if(read.equals("0")){tv1.setTypeface(Typeface.DEFAULT_BOLD);} else {tv1.setTypeface(Typeface.DEFAULT);}
		
					if (attendee.getSubtitle() != null) {
						tv2.setText(DensityUtils.cleanText(Html.fromHtml(attendee.getSubtitle()).toString()));
						tv2.setVisibility(View.VISIBLE);
					} else {
						tv2.setVisibility(View.GONE);
						LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)tv1.getLayoutParams();
						layoutParams.setMargins(10, 15, 10, 15);
						tv1.setLayoutParams(layoutParams);
					}
		
					if (attendee.getDetail() == null) {
						tv3.setVisibility(View.GONE);
					} else {
						tv3.setText(attendee.getDetail());
					}
					
	
					// The checkbox is visible only for already-checked rows. The listener is
					// replaced on every bind so a recycled checkbox reports for the row now shown.
					// Checking adds the id to selectedIds, and unchecking removes one occurrence.
					if (cellLayout ==  R.layout.cell_tcobject_checkbox) {
						CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
						
						if (attendee.checked) {
							checkbox.setVisibility(View.VISIBLE);
						} else {
							checkbox.setVisibility(View.INVISIBLE);
						}
						checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									selectedIds.add(attendee.getId());
									attendee.setChecked(true);
								} else {
									selectedIds.remove(attendee.getId());
									attendee.setChecked(false);
								}
							}
						});
						checkbox.setChecked(attendee.isChecked());
					}
				} catch (Exception e) {

					e.printStackTrace();
					// Any failure while binding, such as an id without a colon, yields an empty
					// view instead of a crash.
					return new View(getContext());
				}
				
				return v;
			}
				
			return new View(getContext());
		}
	}
}
