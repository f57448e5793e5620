/*
 * Lets the user pick a person to start a chat with, or open the group chat screen. When the view
 * is created, the list is filled from a local query of people in the current event's joined
 * conversations. A submitted search either reloads that list, when the query is empty, or runs a
 * RegistrantSearchTask and then lists rows from tmp_registrant. Tapping an Attendee row opens a
 * direct chat through ChatManager. The group chat screen is opened for result with request code 1,
 * and onActivityResult turns its returned conversation id into an opened conversation. All view
 * work goes through the retained rootView.
 */
package com.melvovio.app.modules.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.Attendee.AttendeeListAdapter;
import com.melvovio.app.utils.Database2;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.registrantsearch.RegistrantSearchTask;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.SearchMenuController;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;

public class NewChatFragment extends AbstractListFragment implements SearchMenuController.SearchTextListener {
	/**
	 * Rebuilt on every onCreateOptionsMenu call, with this fragment as listener, so search submits
	 * and text changes arrive at onQuerySubmit and onTextChanged.
	 */
	private SearchMenuController chatMenu;
	
	
	public NewChatFragment() {
		super();
		new ArrayList<>();
	}

	/**
	 * Hides the no-content panel and shows the separator, so a list that was empty before does not
	 * stay covered when new rows arrive.
	 */
	private void getGridView() {
		rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
		rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.VISIBLE);
	}

    /**
     * Shows the start-typing prompt with the search placeholder image and hides the separator. The
     * current list adapter is left as it is.
     */
    private void showEmptyState() {
        rootView.findViewById(R.id.suggestedContactsSeparator).setVisibility(View.GONE);
        ViewUtils3.setLocalizedText(rootView, R.id.no_content_text, "inbox_label_start_typing");
        ((ImageView) rootView.findViewById(R.id.no_content_img)).setImageResource(R.drawable.placeholder_search_contacts);
        rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
    }

	/**
	 * Lists search results from tmp_registrant, filled by the search task before onFinish calls
	 * this. Rows need a first name or a name, must belong to the current event, be visible in chat
	 * and not deleted, and must not be the session user. The user's id falls back to "" when the
	 * session has none. A null context does nothing.
	 */
	private void loadRegistrants(Context context) {

		if (context != null) {
			getGridView();
			Separator separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
			((Separator) rootView.findViewById(R.id.suggestedContactsSeparator)).setText(
					LocalizationUtil.getStringFromDb("inbox_label_suggested_contacts"));

			String eventId = EventManager.getInstance().getEventId();

			Database2.QueryParams queryParams = new Database2.QueryParams("full_name", null, "imageurl");
			// Nulls become empty strings before joining, so firstname "Ana" with a null name gives
			// full_name "Ana ", which is also the sort key.
			String sql = "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name" +
					" FROM tmp_registrant as registrant" +
					" WHERE (registrant.firstname != '' OR registrant.name != '')" +
					" AND id != '" + SessionStore.getSession(context).getTextOrDefault("id", "") + "'" +
					" AND eventid = '" + eventId + "'" + " AND visibleinchat = 1" +
					" AND isdeleted = 0" +
					" ORDER BY full_name";
			final List<DataRecord> results = Database2.query(sql, queryParams, false);

			//empty state message
			if (results.size() == 0) {
				// Unlike the suggested list, an empty search result also shows a message dialog
				// before the empty state.
				DialogHelper.showMessage(getActivity(), false, "", LocalizationUtil.getStringFromDb("inbox_error_no_results"));
				showEmptyState();
			}
			else {
				// Each result row uses the compact cell layout.
				AttendeeListAdapter attendeeListAdapter = new AttendeeListAdapter(context, results);
				attendeeListAdapter.setItemLayout(R.layout.cell_tcobject_compact);
				setListAdapter(attendeeListAdapter);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The inflated view is kept across view recreation. A reused view is detached from its old
		// parent first, because Android refuses to add a view that already has a parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_message_new_chat, container, false);
		}
		else {
			// Marks the view as reused for code that reads this flag.
			viewReused = true;
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}



    /**
     * Suggests people who have joined any conversation in the current event, excluding the session
     * user. GROUP BY gives someone in several conversations a single row. Rows are sorted by name,
     * then first name, and capped at 15. An empty result shows only the empty state, with no
     * dialog.
     */
    private void loadSuggestedContacts(Context context) {

        if (context != null) {
            getGridView();
            Separator separator = (Separator) rootView.findViewById(R.id.suggestedContactsSeparator);
            ((Separator) rootView.findViewById(R.id.suggestedContactsSeparator)).setText(
                    LocalizationUtil.getStringFromDb("inbox_label_suggested_contacts"));

            String eventId = EventManager.getInstance().getEventId();

            Database2.QueryParams queryParams = new Database2.QueryParams("full_name", null, "imageurl");
            String sql = "SELECT registrant.*, IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name" +
                    " FROM registrant" +
                    " JOIN conversationparticipant ON conversationparticipant.registrantid = registrant.id" +
                    " JOIN conversation ON conversationparticipant.conversationid = conversation.id" +
                    " WHERE conversationparticipant.status = 'joined'" +
                    " AND conversation.eventid = '" + eventId + "'" +
                    " AND registrant.id != '" + SessionStore.getSession(context).getTextOrDefault("id", "") + "'" +
                    " GROUP BY registrant.id ORDER BY registrant.name, registrant.firstname LIMIT 15";
            final List<DataRecord> results = Database2.query(sql, queryParams, false);

            //empty state message
            if (results.size() == 0) {
                showEmptyState();
            }
            else {
                AttendeeListAdapter attendeeListAdapter = new AttendeeListAdapter(context, results);
                attendeeListAdapter.setItemLayout(R.layout.cell_tcobject_compact);
                setListAdapter(attendeeListAdapter);
            }
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		chatMenu = new SearchMenuController(getContext(), this);
		chatMenu.inflateSearchMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Records a screen view for tracking when the view is ready.
		Tracker.trackScreen(this, Tracker.createEvent("70", "detail", null));
		Context context = getContext();
		if (context != null) {
			loadSuggestedContacts(context);
			//set icon color of new group chat button
			if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
				ViewUtils.tintDrawableMultiply(context, R.drawable.icon_group_chat, LocalizationUtil.getEventInt("navigationColor"));
			}
			else {
				ViewUtils.tintDrawableMultiply(context, R.drawable.icon_group_chat, LocalizationUtil.getEventInt("navbarColor"));
			}
		}

		ViewUtils3.setLocalizedText(view, R.id.group_chat_control_text, "inbox_action_new_groupchat");
		//set color of new group chat button
		if (LocalizationUtil.getEventInt("navbarColor") == Color.WHITE) {
			ViewUtils.setTextViewColor(R.id.group_chat_control_text, LocalizationUtil.getEventInt("navigationColor"), view);
		}
		else {
			ViewUtils.setTextViewColor(R.id.group_chat_control_text, LocalizationUtil.getEventInt("navbarColor"), view);
		}
		View groupContent = view.findViewById(R.id.group_chat_control);
		// Opens the new group chat screen with request code 1, which onActivityResult checks. A
		// detached fragment, with no activity, does nothing.
		groupContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				Intent intent = new Intent();
				if (activity != null) {
					Navigator.openForResult(activity, intent, Navigator.newGroupChatClassName,
							LocalizationUtil.getStringFromDb("inbox_title_new_groupchat"), 1);
				}
			}
		});
	}

	@Override
	public void onQuerySubmit(String query) {
		// An empty query reloads the local suggestions without starting a search task.
		if (query.equals("")) {
			//no search text entered
            loadSuggestedContacts(getContext());
		}
		else {
			// The task runs with the query against "registrant/searchChat". onSuccess shows the
			// loading dialog if it is hidden, and onSuccessWithMessage only hides it. onFinish
			// hides it and then reads the results that loadRegistrants lists.
			new RegistrantSearchTask( new CompletionCallback() {
                @Override
                public void onSuccess() {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }

				@Override
				public void onFinish() {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadRegistrants(getContext());
				}
				@Override
				public void onSuccessWithMessage(String successMessage) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
			}, getActivity(), "registrant/searchChat", null).execute(query);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK. Only a successful result that carries a conversation id leads
		// anywhere.
		if (requestCode == 1) {// new group chat screen
			if (resultCode == -1 && data.hasExtra("conversationid")) {

				String mConversationId = data.getStringExtra("conversationid");
				FragmentActivity activity = getActivity();
				if (activity != null) {
					Intent intent = new Intent();
					intent.putExtra("id", mConversationId);
					// This fragment is closed before the conversation opens, so going back skips
					// the picker. The conversation's title comes from its stored row.
					Navigator.closeFragment(this);
					DataRecord mConversation = DatabaseHelper.
							getFirstRow("conversation", "id", mConversationId);
					Navigator.openActivity(activity, intent,
							Navigator.conversationClassName, StringUtil.getRegistrantName(mConversation));
				}
			}

		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object listItem = l.getItemAtPosition(position);
		// Only Attendee items open a direct chat; any other item type is ignored.
		if (listItem instanceof Attendee) {
			String attendeeId = ((Attendee) listItem).getId();
			ChatManager.openDirectChat(getActivity(), attendeeId, loadingDialog, this);
		}
	}



    @Override
    public void onTextChanged(CharSequence text, int count) {
        String searchQuery = text.toString();
        if (searchQuery.equals("")) {
            showEmptyState();
        }
    }
}
