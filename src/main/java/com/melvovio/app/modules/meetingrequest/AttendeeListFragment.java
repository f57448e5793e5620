/*
 * Shows the invitees chosen for a meeting request as a list and opens a selection screen to change
 * them. On first start it reads the event id and the comma-separated invitee ids from the fragment
 * arguments. With ids, it loads their names from the local attendees table; without any, it opens
 * the selection screen at once. New ids come back in one of two ways: through onInviteesSelected,
 * because this fragment passes itself as the "interface" extra, or through onActivityResult for
 * request 786. An empty selection is reported back as RESULT_OK and the fragment closes.
 */
package com.melvovio.app.modules.meetingrequest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.Attendee.AttendeeListAdapter;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class AttendeeListFragment extends AbstractListFragment implements AttendeeSelectFragment.InviteeCallback {

	//Variables
	private boolean waitingForInvitees;
	private String invitees;
	private String eventId;

	/**
	 * Opens the selection screen with the current ids and event under request code 786, which
	 * onActivityResult checks. The fragment itself goes in as the callback, so the screen can hand
	 * ids straight back.
	 */
	private void getGridView(){
		Intent intent = new Intent();
		intent.putExtra("invitees", invitees);
		intent.putExtra("eventid", eventId);
		intent.putExtra("interface", this);
		Navigator.openForResult(getActivity(), intent, Navigator.attendeeSelectClassName, LocalizationUtil.getStringFromDb("meetingrequest_label_invitees"), 786);

	}

	private void loadInvitees(){
		StringBuilder placeholders = new StringBuilder();
		List<String> args = new ArrayList<String>();
		args.add(eventId);
		// Each id gets its own placeholder, and "+ 0" on both sides makes SQLite compare ids as
		// numbers, so a stored 7 matches the argument "7". For invitees "12,7" this builds "? +
		// 0,? + 0" with args [eventId, "12", "7"]. The event id is added first because it fills
		// the first ?.
		for (String invitee : invitees.split(",")) {
			if (placeholders.length() > 0) placeholders.append(",");
			placeholders.append("? + 0");
			args.add(invitee);
		}
		// Rows come back sorted by the joined first and last name, ignoring case. Ids that match
		// no attendee of the event simply drop out.
		final List<DataRecord> records = DatabaseHelper.rawQueryRows("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == ? AND id + 0 IN (" + placeholders + ") ORDER BY name COLLATE NOCASE", args.toArray(new String[0]));
        List<Attendee> attendees = new ArrayList<Attendee>();
		for(DataRecord r:records){
            attendees.add(new Attendee(
                    r.getText("id"),
                    r.getText("name"),
                    null,
                    null,
                    null
            ));
		}
	    setListAdapter(new AttendeeListAdapter(getActivity(), attendees));

	}

    @Override
    public boolean canRefresh() {
		// The current invitees are handed back as RESULT_OK before the base class supplies the
		// return value.
		Intent data = new Intent();
        data.putExtra("invitees", invitees);
        launchActivity(Activity.RESULT_OK, data);
        return super.canRefresh();
    }

	//===================
	//  VIEW SETUP      
	//===================
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(DeviceUtils.isNotInViewGroup(rootView)){
	        rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup)rootView.getParent()).removeView(rootView);
        	// Marks the reuse so onActivityCreated does not reload the list into a view that
        	// already holds it.
        	viewReused = true;
		}
        return rootView;
    }
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(viewReused) return;
		
		// Set by onInviteesSelected: the ids came from the selection screen and eventId is already
		// set, so the arguments are not read again.
		if(waitingForInvitees){
		    loadInvitees();
	    }else {
			eventId = getArguments().getString("eventid");
            invitees = getArguments().getString("invitees");
            if(invitees != null && !invitees.isEmpty()){
			    loadInvitees();
			}else{
				getGridView();
			}
		}
	}

	@Override
	public void onInviteesSelected(String invitees) {
		// Only records the ids; onActivityCreated loads them when waitingForInvitees is set. An
		// empty selection reports the empty result and closes this screen right away.
		waitingForInvitees = true;
		this.invitees = invitees;
        if(invitees == null || invitees.isEmpty()){
            canRefresh();
            Navigator.closeFragment(this);
        }
	}

	//===================
	//  ACTION BAR      
	//===================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// tell framework we have menu options
		this.setHasOptionsMenu(true);
	}
	
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((TCActivity) getActivity()).getNavigationHelper().setUpEnabled(true);  
	}

	
	//===================
	//  LIST ITEM CLICK      
	//===================

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Attendee item = (Attendee) l.getItemAtPosition(position);
        Intent intent = new Intent();
		intent.putExtra("id", item.getId());
		Navigator.openActivity(getActivity(), intent, Navigator.attendeesClassName, LocalizationUtil.getStringFromDb("attendee_title_detail"));
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 18987 is the id given to the add item in onCreateOptionsMenu; it reopens the selection
		// screen with the ids shown now.
		case 18987:
			getGridView();
			break;				
		}
		return super.onOptionsItemSelected(item);
	}

	
	//=================== 
	//  ACTION BAR  
	//===================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	
    	menu.add(Menu.NONE, 18987, Menu.NONE, LocalizationUtil.getStringFromDb("meetingrequest_action_add_new")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent extras) {
    	// Cancelling the selection screen closes this list too. A result with ids reloads the
    	// list, and an empty one is reported back as RESULT_OK and closes the fragment.
    	if(requestCode == 786 && resultCode==Activity.RESULT_CANCELED) Navigator.closeFragment(this);
		if(requestCode == 786 && resultCode==Activity.RESULT_OK){
            invitees = extras.getStringExtra("invitees");
            if(invitees != null && !invitees.isEmpty()){
			    loadInvitees();
			}else{
                canRefresh();
                Navigator.closeFragment(this);
			}
		}
		super.onActivityResult(requestCode, resultCode, extras);
	}
}
