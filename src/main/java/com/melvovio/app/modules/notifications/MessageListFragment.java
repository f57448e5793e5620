/*
 * Lists either inbox messages or notifications, chosen by isEventInbox, which is set by the
 * constructor and can be overridden by the "iseventinbox" argument in onCreate. onViewCreated
 * shows the loading bar and fills the RecyclerView from ConversationMessageQueries. Later, refresh
 * and handleNotificationIntent refill it through the same populateList. The root view survives
 * view recreation. skipReload both swallows the first refresh and, once false, lets onDestroyView
 * mark notifications read in notification mode.
 */
package com.melvovio.app.modules.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.data.model.MessageRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.views.DividerItemDecoration;
import com.melvovio.app.views.NoContentView;
import com.melvovio.mkusapp300000470.R;

import java.util.List;

public class MessageListFragment extends BaseListFragment {

    @Override
    public NoContentView getNoContentView() {
        NoContentView noContentView = (NoContentView) rootView.findViewById(R.id.no_content);
        // Only notification mode replaces the placeholder title; inbox mode keeps whatever the
        // layout provides.
        if (!isEventInbox) {
            noContentView.setTitle(LocalizationUtil.getStringFromDb("notifications_placeholder_notifications"));

        }
        return noContentView;
    }

    private View         getLoadingBar() {
        return rootView.findViewById(R.id.loading_bar);
    }

    /**
     * True selects ConversationMessageQueries.getMessages, false selects getNotifications.
     */
    private boolean isEventInbox = false;
    /**
     * Grows by each vertical scroll delta. onViewCreated resets it to 0 before calling scrollTo,
     * so that call scrolls to offset 0.
     */
    private int     scrollOffset = 0;

    /**
     * Starts true. The first refresh or a call to skipNextReload sets it to false, and it never
     * becomes true again in this class.
     */
    private boolean skipReload = true;

    public MessageListFragment() {
        // Fragments rebuilt by the framework go through this no-argument constructor, so their
        // mode then comes only from the "iseventinbox" argument.
        this(false);
    }

    private void populateList() {
        // Skips the reload when the fragment is detached or has no view, since getContext and the
        // RecyclerView would not be usable.
        if (getActivity() != null && getView() != null) {
            List<MessageRecord> messages;
            if (isEventInbox) {
                messages = ConversationMessageQueries.getMessages();
            } else {
                messages = ConversationMessageQueries.getNotifications();
            }

            // An empty result leaves the RecyclerView and its old adapter untouched.
            if (messages.isEmpty()) {
                showContent();
            } else {
                hideContent();

                RecyclerView recyclerView = getRecyclerView();

                // A new layout manager and adapter are installed on each call. The divider is
                // added only when no decoration exists, so repeated calls do not stack dividers.
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext()));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                if (recyclerView.getItemDecorationCount() == 0) {
                    recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
                }
                NotificationListAdapter adapter = new NotificationListAdapter(getActivity());
                adapter.setItems(messages);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void skipNextReload() {
        skipReload = false;
    }

    public void refresh() {
        // The first refresh after creation is skipped
        if (skipReload) {
            // The first call only clears the flag. Every later call repopulates the list.
            skipReload = false;
            return;
        }
        populateList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Id 1 is the close item created in onCreateOptionsMenu.
        if (id == 1) {
            Navigator.closeFragment(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // In notification mode, notifications are marked read only after skipReload has been
        // cleared, by a refresh or by skipNextReload.
        if (!isEventInbox && !skipReload) ConversationMessageQueries.markNotificationsRead();
    }

    /**
     * ValidFragment is suppressed because this constructor takes an argument, which framework
     * recreation cannot supply.
     */
    @SuppressLint("ValidFragment")
    public MessageListFragment(boolean isEventInboxInit) {
        isEventInbox = isEventInboxInit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // The argument wins when present, and the constructor's value serves as the default.
            isEventInbox = getArguments().getBoolean("iseventinbox", isEventInbox);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showLoadingBar();
        scrollOffset = 0;

        Activity activity = getActivity();
        // When there is no activity, neither the list nor the scroll listener is set up.
        if (activity != null && activity.getApplicationContext() != null) {
            populateList();

            RecyclerView recyclerView = getRecyclerView();
            recyclerView.scrollTo(0, scrollOffset);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollOffset += dy;
                }
            });
        }
    }

    private void showLoadingBar() {
        final View loadingBar = getLoadingBar();
        if (loadingBar != null) {
            ViewUtils.applyLoadingColors(getActivity(), loadingBar);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    public void handleNotificationIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        // Only intents whose "conversationid" extra is present and not blank are considered.
        if (bundle != null && bundle.containsKey("conversationid") && !StringUtil.isNullOrBlank(bundle.getString("conversationid"))) {
            String conversationId = bundle.getString("conversationid", "");
            DebugLog.log("Notification : " + isEventInbox + " : Received new message with Id : " + conversationId);

            // && binds tighter than ||, so the list reloads when its mode matches the message
            // kind. An inbox list reloads for a non-notification message, for example, and a
            // notification list reloads for isNotification=true.
            if (isEventInbox && !bundle.getBoolean("isNotification") || !isEventInbox && bundle.getBoolean("isNotification")) {
                populateList();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, LocalizationUtil.getStringFromDb("general_alert_button_close"));
        menuItem.setIcon(R.drawable.ad_close_x);
        // The close item always shows as an action icon rather than in the overflow menu.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the layout. Later calls reuse rootView, set viewReused, and
        // detach it from its old parent, because a view that still has a parent cannot be added to
        // another.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_recyclerview, container, false);
        } else {
            viewReused = true;
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
}
