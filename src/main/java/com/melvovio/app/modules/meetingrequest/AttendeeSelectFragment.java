/*
 * Lets the user tick attendees to invite and returns the ticked ids as one comma-separated string.
 * The arguments give the event id, the ids already chosen (which start out ticked) and an optional
 * callback. With an event, names come from the local attendees table and the search box filters
 * them there. Without one, the list stays empty until a search is submitted; that search deletes
 * cached attendees not already chosen and fetches matches from the server on a background thread,
 * after which a Handler message reloads the list. Tapping a row toggles its id, and the Done item
 * marks the selection as submitted so canRefresh returns it.
 */
package com.melvovio.app.modules.meetingrequest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.EmailSettings;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeSelectFragment extends AbstractListFragment {

    private SearchMenuController searchMenu;
    /**
     * Ids ticked so far, kept in tap order. The adapter reads this list to set each checkbox, and
     * canRefresh joins it with commas.
     */
    private ArrayList<String> selectedInvitees = new ArrayList<>();
    private String eventId, invitees;
    private boolean submitted;
    private InviteeCallback callback;
    /**
     * True until the first server search. While it is true and there is no event id,
     * searchAttendees shows nothing instead of querying.
     */
    private boolean allowEmptyQuery = true;
    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * fragment. The search thread posts message 1 here so the list is rebuilt on that thread
     * rather than on the worker.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // process incoming messages here
            switch (msg.what) {
                case 1: {
                        // sendEmptyMessage carries no bundle, so the default applies and the
                        // search term is "", which matches every attendee.
                        String search = msg.getData().getString("KEY", "");
                        searchAttendees(search);
                    }
                   
                break;
            }
        }
    };
    
    /**
     * Loads the event's attendees whose first or last name contains s and shows them. The term is
     * wrapped as "%s%", so "an" matches both "Ann" and "Dean", and "" matches all. The signed-in
     * user is left out in SQL when the user id is known, and again in showAttendees.
     */
    private void searchAttendees(String s){
    	// get all attendees from DB with that word (only if s has a value this is if we select a subset of an earlier query)
		List<DataRecord> records; 
		// Before any server search, with no event, an empty list is shown, which puts up the
		// start-typing hint.
		if(StringUtil.isNullOrEmpty(eventId) && allowEmptyQuery){
			records = new ArrayList<DataRecord>();
		}else{
			String userId = SessionStore.getUserId(getContext());
			if(userId != null){
				records = DatabaseHelper.rawQueryRows("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? AND id !=? "
				+ " AND  (firstname  LIKE ? OR name  LIKE ? )"
				+ "ORDER BY name COLLATE NOCASE", new String[]{eventId, userId, "%" + s + "%", "%" + s + "%"});
			}else{
				records = DatabaseHelper.rawQueryRows("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? "
				+ " AND  (firstname  LIKE ? OR name  LIKE ? )"
				+ "ORDER BY name COLLATE NOCASE", new String[]{eventId, "%" + s + "%", "%" + s + "%"});
			}
		}
		showAttendees(records);
	}
    
    /**
     * Hands the selection back. It returns RESULT_OK with the comma-joined ids only after Done was
     * tapped, otherwise RESULT_CANCELED. The callback, when one was passed, gets invitees, which is
     * still the string from the arguments when nothing was submitted.
     */
    @Override
    public boolean canRefresh() {
    	if (submitted){
			Intent data = new Intent();
			invitees = TextUtils.join(",", selectedInvitees);
	    	data.putExtra("invitees", invitees);
	    	launchActivity(Activity.RESULT_OK, data);
		}else{
			launchActivity(Activity.RESULT_CANCELED, null);
		}
		// Only a screen that passed itself as "interface" gets the callback; the others read the
		// result.
		if (callback != null) callback.onInviteesSelected(invitees);
    	return false;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 584:
			// Set before going back so that canRefresh, when it runs, reports the ticked ids as
			// RESULT_OK instead of RESULT_CANCELED.
			submitted = true;
			getActivity().onBackPressed();			
			break;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Extends Serializable so the implementing fragment can travel as the "interface" extra and be
     * read back from the arguments in onActivityCreated.
     */
    interface InviteeCallback extends Serializable {
        public void onInviteesSelected(String callback);
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setHasOptionsMenu(true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps one inflated view across recreations. A reused view is detached from its old
        // parent, and viewReused makes onActivityCreated skip reloading.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (viewReused) return;

        eventId = getArguments().getString("eventid");
        invitees = getArguments().getString("invitees");
        // The callback is optional; canRefresh calls it only when it is set.
        callback = (InviteeCallback) getArguments().get("interface");
        // Pre-ticks the ids that came in, so "3,9" gives [3, 9]. Wrapping them in a new ArrayList
        // lets taps add and remove entries.
        selectedInvitees = new ArrayList<>(Arrays.asList(TextUtils.split(invitees, ",")));
        // Without an event there is nothing local to list, so only the hint is shown, enlarged,
        // and the image is hidden.
        if(StringUtil.isNullOrEmpty(eventId)){
        	getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
    		getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
    		((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("attendees_label_start_typing"));
    		((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
		}else{
			searchAttendees("");
        }
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((TCActivity) getActivity()).getNavigationHelper().setUpEnabled(true);  
	}
    

    //===================
    //  ACTION BAR
    //===================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	
    	// Item 584 is the Done action handled in onOptionsItemSelected.
    	menu.add(0, 584, 0, LocalizationUtil.getStringFromDb("meetingrequest_action_done")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	
    	searchMenu = new SearchMenuController(this);
    	searchMenu.inflateSearchMenu(menu, inflater);

    	// create search view and set up submit listener
		
        searchMenu.getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // show items from all subgroups again
                for (int i = 0; i < menu.size(); i++){
                    menu.getItem(i).setVisible(true);
                }

                // without an event, search the server
                if(StringUtil.isNullOrEmpty(eventId)){
                	// From now on an empty event id no longer short-circuits searchAttendees, so
                	// the reload after the fetch runs the local query.
                	allowEmptyQuery = false;
                	loadingDialog.show();
                	//delete other attendees then the listed one
                	if(!invitees.isEmpty()){
                		// Builds one ? per chosen id; for example, "5,8" gives "?,?". The DELETE
                		// therefore keeps the rows of attendees already chosen and clears every
                		// other cached attendee before new matches arrive.
                		String inviteeString = "";
                		List<String> inviteeArgs = new ArrayList<String>();
                		for (String invitee : invitees.split(",")) {
                			if(!inviteeString.isEmpty()) inviteeString += ",";
                			inviteeString += "?";
                			inviteeArgs.add(invitee);
                		}
                		DatabaseHelper.rawQueryRows("DELETE FROM attendees WHERE id NOT IN ("+inviteeString+");", inviteeArgs.toArray(new String[0]));
                		
                	}
                	// The request runs off the UI thread. The dialog shown above stays up until
                	// showAttendees dismisses it after message 1.
                	new Thread(new Runnable() {
                		@Override
        				public void run() {
    	        			List<NameValuePair> newNameValuePairs = new ArrayList<NameValuePair>();
    	        			newNameValuePairs.add(new BasicNameValuePair("eventid", eventId));
    	        			newNameValuePairs.add(new BasicNameValuePair("search", newText));
    	        			final String lang = EmailSettings.resolveLanguage(getContext(),eventId);
    	        			newNameValuePairs.add(new BasicNameValuePair("lang", lang));
    	        			// The session key is sent as the userid parameter, while the local
    	        			// queries use SessionStore.getUserId.
    	        			final String userid = SessionStore.getSessionKey(getContext());
    	        			newNameValuePairs.add(new BasicNameValuePair("userid", userid));
    	        			
    	                    String response = ApiClient.requestWithContext("attendees/search", newNameValuePairs, getContext());

    	        			try {
                                // An empty response skips parsing. A failure on one attendee is
                                // logged and the rest are still stored, and a failure on the whole
                                // body is logged too. In every case message 1 is sent afterwards,
                                // so the list reloads.
                                if(!response.isEmpty()){
                                    JSONObject ev = new JSONObject(response);
                                    final JSONArray jsonAttendees = ev.getJSONObject("data").getJSONArray("attendees");
                                    for (int n = 0; n < jsonAttendees.length(); n++) {
                                        try {
                                            JsonSyncParser.parseAttendee(jsonAttendees.getJSONObject(n), false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
    	                    } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            handler.sendEmptyMessage(1);
                		}
                	}).start();
                } else {
    	            // get userid
    	            String userId = SessionStore.getUserId(getContext());
    	            
    	            //check if query is empty = reset
    	            if (!StringUtil.isNullOrBlank(newText)){
    		            // get all attendees from DB with that word (only if newText has a value this is if we select a subset of an earlier query)
    					List<DataRecord> records; 
    					// Same filter as searchAttendees, run inline with the submitted text.
    					if(userId != null){
    						records = DatabaseHelper.rawQueryRows("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =? AND id !=?"
    						+ " AND (firstname  LIKE ? " +
    						"OR name LIKE ?) " +
    								"ORDER BY name COLLATE NOCASE", new String[]{eventId, userId, "%" + newText + "%", "%" + newText + "%"});
    					}else{
    						records = DatabaseHelper.rawQueryRows("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid =?"
    						+ " AND (firstname  LIKE ? " +
    						"OR name LIKE ?) " +
    								"ORDER BY name COLLATE NOCASE", new String[]{eventId, "%" + newText + "%", "%" + newText + "%"});
    					}
    					showAttendees(records);
    	            }else{
    					searchAttendees("");
    	            }
                }
                // Returning false lets the SearchView also carry out its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                //make sure that when changing the query, all items are visible
                for (int i = 0; i < menu.size(); i++){
                    menu.getItem(i).setVisible(true);
                }
                return false;
            }
        });
    }
    
    /**
     * Renders each attendee as a name with a checkbox whose state mirrors selectedInvitees.
     */
    private class CheckableAttendeeAdapter extends ArrayAdapter<Attendee> {

        public CheckableAttendeeAdapter(Context context, List<Attendee> t) {
            super(context, 0, t);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                		R.layout.cell_tcobject_checkbox, parent, false);
                
                // The extra fields are hidden only when a row is inflated. Recycled rows keep them
                // hidden, so only the name and checkbox are set for each position.
                convertView.findViewById(R.id.initial).setVisibility(View.GONE);
                convertView.findViewById(R.id.icon).setVisibility(View.GONE);
    			convertView.findViewById(R.id.sub1).setVisibility(View.GONE);
    			convertView.findViewById(R.id.sub2).setVisibility(View.GONE);
            }

            Attendee item = getItem(position);
            TextView name = (TextView) convertView.findViewById(R.id.text);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.checkbox);
            
            name.setText(item.getName());
            // The checkbox ignores touches so taps reach onListItemClick, which keeps the list and
            // the box in step. Its state is read from selectedInvitees on every bind, so recycled
            // rows show the right tick.
            check.setClickable(false);
            check.setChecked(selectedInvitees.contains(item.getId()));
            return convertView;
        }
    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Attendee selectedAttendee = (Attendee) l.getItemAtPosition(position);
        CheckBox check = (CheckBox) v.findViewById(R.id.checkbox);
        // Toggles the id: a ticked attendee is unticked and removed, and an unticked one is added.
        // The visible box is set directly, matching what getView will draw on the next bind.
        if (selectedInvitees.contains(selectedAttendee.getId())){
            selectedInvitees.remove(selectedAttendee.getId());
            check.setChecked(false);
        } else {
            selectedInvitees.add(selectedAttendee.getId());
            check.setChecked(true);
        }
    }
    
    /**
     * Turns rows into attendees, skipping the signed-in user; nobody is skipped when no user id is
     * stored. It then installs a fresh adapter, sets the empty view and closes the loading dialog
     * if a server search left it open.
     */
    private void showAttendees(List<DataRecord> records){
    	List<Attendee> attendees = new ArrayList<Attendee>();
        String userId = SessionStore.getUserId(getContext());

		for(DataRecord r:records){
			//put attendees without the current user on the list
			if(!r.getText("id").equals(userId)){
                attendees.add(new Attendee(
                        r.getText("id"),
                        r.getText("name"),
                        null, null, null));
    		}
		}
		
        setListAdapter(new CheckableAttendeeAdapter(getActivity(), attendees));
        
        // With no rows, the empty message is the enlarged start-typing hint when there is no
        // event, and the no-items text otherwise.
        if (attendees.size() == 0) {
        	if(StringUtil.isNullOrEmpty(eventId)){
	    		((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("attendees_label_start_typing"));
	    		((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
    		}else{
    			((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("attendee_label_no_items"));
    		}
    		getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
    		getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
    		if(StringUtil.isNullOrEmpty(eventId)){
	    		((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("attendees_label_start_typing"));
	    		((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
    		}else{
    			((TextView) getView().findViewById(R.id.empty)).setText(LocalizationUtil.getStringFromDb("attendee_label_no_items"));
    		}
        }else{
    		getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
    	}
        
		// cancel loading dialog        
		if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }
}
