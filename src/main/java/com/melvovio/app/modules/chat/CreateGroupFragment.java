/*
 * Creates a group conversation from registrant ids passed in the fragment arguments, lists those
 * registrants as invitees, and shows a save action only while a name is typed. onCreate copies the
 * ids into participantIds, and onViewCreated wires the name field and fills the list from the
 * local registrant table. Selecting the save item (menu id 1) posts the name, ids and a new
 * channel id to "conversation/add". The response is stored and subscribed to, then returned to the
 * caller as "conversationid" before the fragment closes. Save-item visibility is checked both when
 * the menu is built and on each edit, because the menu and the view may be created in either
 * order.
 */
package com.melvovio.app.modules.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.app.AbstractListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.Database2;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ViewUtils3;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.Separator;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupFragment extends AbstractListFragment
{
    /**
     * Created in onCreateOptionsMenu; until then it is null and updateSaveItemVisibility returns
     * without effect.
     */
    private MenuItem saveItem;
    private EditText nameField;

    /**
     * Filled once in onCreate and read by both the invitee query and the save request; duplicate
     * ids from the arguments are kept.
     */
    private List<Integer> participantIds = new ArrayList<>();

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch(itemId)
        {
            // Matches the id 1 given to saveItem in onCreateOptionsMenu.
            case 1:
                EventManager.getInstance().getEventId();
                final Context context = this.getContext();
                if(context != null)
                {
                    // Builds bracketed array text, e.g. ids 5 and 9 give "[5,9]" and an empty list
                    // gives "[]".
                    String commaSeparatedRegistrants = "";
                    for(int member : participantIds)
                    {
                        if(commaSeparatedRegistrants.equals(""))
                        {
                            commaSeparatedRegistrants += member;
                        }
                        else
                        {
                            commaSeparatedRegistrants += "," + member;
                        }
                    }
                    commaSeparatedRegistrants = "[" + commaSeparatedRegistrants + "]";

                    RequestBuilder requestBuilder = new RequestBuilder(context, "conversation/add");
                    requestBuilder.addParam("eventid", EventManager.getInstance().getEventId());
                    requestBuilder.addParam("name", nameField.getText().toString());
                    requestBuilder.addParam("registrants", commaSeparatedRegistrants);
                    // A new random UUID is proposed on every save; the callback subscribes to the
                    // channel id the server returns, not to this value.
                    requestBuilder.addParam("pubnubchannelid", UUID.randomUUID().toString());
                    // The inherited loadingDialog is handed to the request.
                    requestBuilder.setProgressDialog(this.loadingDialog);
                    requestBuilder.setCallback(new RequestBuilder.RequestCallback()
                    {
                        @Override
                        protected void onJsonObjectReceived(JSONObject response) throws JSONException
                        {
                            super.onJsonObjectReceived(response);

                            // Stores the returned conversation locally for the current user before
                            // the result is passed on.
                            JsonSyncParser.parseConversation(response, SessionStore.getCurrentUserId(CreateGroupFragment.this.getContext()));

                            String conversationId = null;
                            if(response.has("id"))
                            {
                                // The numeric id becomes a string, e.g. 42 gives "42"; without an
                                // "id" key the fragment stays open and no result is set.
                                conversationId = response.getInt("id") + "";
                            }

                            String pubNubChannelId = null;
                            if(response.has("pubnubchannelid"))
                            {
                                pubNubChannelId = response.getString("pubnubchannelid");
                            }
                            // Runs whether or not "pubnubchannelid" was present, so it can receive
                            // null.
                            ChatManager.subscribeToChannel((TCActivity)CreateGroupFragment.this.getActivity(), pubNubChannelId);
                            if(conversationId != null)
                            {
                                Intent result = new Intent();
                                result.putExtra("conversationid", conversationId);
                                // Hands RESULT_OK and an intent carrying the conversation id to
                                // the inherited launchActivity, then closes this fragment.
                                CreateGroupFragment.this.launchActivity(Activity.RESULT_OK, result);
                                Navigator.closeFragment(CreateGroupFragment.this);
                            }
                        }
                    });
                    requestBuilder.execute();
                }
                break;
            default:

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView survives view recreation; a reused view is detached from its old parent first,
        // because Android throws IllegalStateException when a view that already has a parent is
        // added again.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_create_group, container, false);

        }
        else
        {
            // Records the reuse in the inherited flag.
            viewReused = true;
            if(rootView.getParent() != null)
            {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        }

        // With a white navbar the icon is tinted with navigationColor, so it does not take the
        // navbar's white.
        if(LocalizationUtil.getEventInt("navbarColor") == Color.WHITE)
        {
            ViewUtils.tintDrawableMultiply(getContext(), R.drawable.icon_group_chat, LocalizationUtil.getEventInt("navigationColor"));
        }
        else
        {
            ViewUtils.tintDrawableMultiply(getContext(), R.drawable.icon_group_chat, LocalizationUtil.getEventInt("navbarColor"));
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        nameField = (EditText)view.findViewById(R.id.conversation_name);
        ViewUtils3.setLocalizedHint(nameField, "inbox_placeholder_groupchat_name");
        // Every edit re-checks whether the save item should be visible.
        nameField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                updateSaveItemVisibility();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        Context context = getContext();
        if(context != null)
        {
            populateInvitees(context);
        }
    }

    private void updateSaveItemVisibility()
    {
        if(saveItem == null)
        {
            return;
        }
        // Any character counts, so a name of only spaces still shows the save item.
        if(nameField.getText().length() > 0)
        {
            saveItem.setVisible(true);
        }
        else
        {
            saveItem.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        saveItem = menu.add(Menu.NONE, 1, Menu.NONE, LocalizationUtil.getStringFromDb("inbox_action_save"));
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // nameField is null when the menu is built before onViewCreated; the item then starts
        // hidden.
        saveItem.setVisible(nameField != null && nameField.getText().length() > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the save item
        // never appears.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if(bundle != null)
        {
            if(bundle.containsKey("participants"))
            {
                // Copies each id into participantIds; with no "participants" key the list stays
                // empty.
                for(int id : bundle.getIntArray("participants"))
                {
                    participantIds.add(id);
                }
            }
        }
    }

    private void populateInvitees(Context context)
    {
        if(context != null)
        {
            String eventId = EventManager.getInstance().getEventId();
            Database2.QueryParams queryParams = new Database2.QueryParams("full_name", null, "imageurl");
            String currentUserId = SessionStore.getPreferences(context).getString("id", "");

            // Builds a quoted list for the IN clause, e.g. ids 5 and 9 give "'5','9'".
            String inClause = "";
            for (int registrant: participantIds)
            {
                if(inClause.equals(""))
                {
                    inClause += "'"+registrant+"'";
                }
                else
                {
                    inClause += ",'"+registrant+"'";
                }
            }

            // The name parts are wrapped in IFNULL, so a missing part becomes an empty string.
            // Rows where both parts are empty are dropped. The current user sorts first because
            // the equality yields 1 for that row and DESC puts it ahead, with the rest ordered by
            // full_name.
            List attendees = Database2.query("SELECT registrant.*"
                    + ", IFNULL(registrant.firstname, '') || ' ' || IFNULL(registrant.name, '') as full_name"
                    + " FROM registrant WHERE registrant.id IN ("+inClause+")"
                    + " AND (registrant.firstname != '' OR registrant.name != '')"
                    + " AND registrant.eventid = '" + eventId + "'"
                    + " ORDER BY registrant.id = '" + currentUserId + "' DESC, full_name", queryParams, false);

            Attendee.AttendeeListAdapter listAdapter = new Attendee.AttendeeListAdapter(context, attendees);
            listAdapter.setCellLayout(R.layout.cell_tcobject_compact);
            setListAdapter(listAdapter);

            Separator invitees = (Separator)rootView.findViewById(R.id.participants_separator);
            if(invitees != null)
            {
                // Shows the invitee count, e.g. three matching rows append " (3)".
                invitees.setText(LocalizationUtil.getStringFromDb("inbox_label_invitees") + " (" + attendees.size() + ")");
            }
        }
    }
}
