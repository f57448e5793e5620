/*
 * Shows an event's registrants from a local database table and lets the user search them by name
 * or company, check each one in or out from its row, and see three check-in counters. onCreate
 * reads the arguments. onCreateView and initViews build the list, the empty and error views and
 * the counter bar. onViewCreated registers a broadcast receiver that refreshes the counters. The
 * options menu adds a search view and a refresh item. A submitted query either filters the local
 * list in memory or runs a remote search and then reloads the list. Row taps go through the
 * adapter to the inherited check-in/out task starters. performTask fills in the scan code and runs
 * the operation, and postTask turns the record's result string into a row status, navigation,
 * sync, counter refresh or error message.
 */
package com.melvovio.app.modules.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.callback.CompletionCallback;
import com.melvovio.app.modules.checkin.flow.CheckinCountTask;
import com.melvovio.app.modules.checkin.flow.CheckinManager;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.SecurePrefs;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.utils.AppConfig.DebugLog;
import com.melvovio.app.utils.registrantsearch.RegistrantSearchTask;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * loadingDialog, startCheckInTask, startCheckOutTask, performCheckIn and performCheckOut are not
 * declared here, so they come from CheckInBase. The RegistrantItem a row tap passes to
 * startCheckInTask comes back into performTask and then postTask.
 */
public class CheckInSearchFragment extends CheckInBase {

    /**
     * Kept so the search listener can hide the soft keyboard using this view's window token.
     */
    protected View rootView7;
    protected RecyclerView recyclerView;
    /**
     * Null until loadRegistrants first runs, and replaced by a new instance on every load.
     * filterRegistrants and postTask always act on the current instance and do nothing to the list
     * while it is null.
     */
    protected RegistrantAdapter adapter;
    protected MenuItem searchMenuItem;
    protected SearchView searchView;
    /**
     * parentType and parentId come from the "parenttype" and "parentid" arguments. They are passed
     * unchanged to CheckinManager, the counter list screens, performCheckIn/performCheckOut and
     * the detail intent.
     */
    protected String parentType;
    protected String parentId;
    /**
     * The default applies only when there are no arguments. With arguments, Bundle.getString
     * returns null for a missing key. The comparisons in returnRegistrantResult and
     * sendResultIntent put the literal first, so null just behaves like any value other than
     * "scanwithdetailpages".
     */
    private String checkInType = "fastscan";
    /**
     * Set from the event's checkinsettings row in initViews. The adapter reads it through its
     * fragment reference to hide each row's checkout button.
     */
    private boolean checkoutDisabled = false;
    /**
     * When true, the counter bar is shown and the search action view is expanded as soon as the
     * menu is built.
     */
    private boolean openSearchOnStart;
    /**
     * When false, onCreateOptionsMenu adds no item with id 777, so onOptionsItemSelected never
     * starts a sync.
     */
    protected boolean showRefreshItem = true;
    /**
     * Read only in filterRegistrants, on the branch for an empty filter.
     */
    protected boolean showAllWhenEmpty = true;

    private View emptyView;
    private TextView emptyTitle;
    private TextView emptyDescription;

    /**
     * The three counter values filled by updateCounts. The labels beside them are set in
     * initViews.
     */
    private TextView totalCountView;
    private TextView checkedInCountView;
    private TextView checkedOutCountView;
    /**
     * Hidden or shown by layout. Only showError changes it here.
     */
    private View errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so there would be no search view or refresh item.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            parentType = getArguments().getString("parenttype");
            parentId = getArguments().getString("parentid");
            checkInType = getArguments().getString("checkInType");
            // A missing extra means false, so the counter bar stays hidden and the search view
            // starts collapsed.
            openSearchOnStart = getArguments().getBoolean("intent_extra_open_search", false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Tracker.sendScreenView(this, Tracker.buildScreenPath("93", "list", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. initViews must finish before onViewCreated,
        // because updateCounts writes into the count views it looks up.
        rootView7 = inflater.inflate(R.layout.fragment_checkin_search, container, false);
        initViews(rootView7);
        return rootView7;
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycle_view_search_registrant);
        // A vertical LinearLayoutManager. Its orientation is passed to DividerItemDecoration so
        // the divider is drawn between rows.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration horizontalDecoration
            = new DividerItemDecoration(recyclerView.getContext(),
            linearLayoutManager.getOrientation());
        // The 2x2 size gives the drawable an intrinsic height of 2 px, which DividerItemDecoration
        // uses as the divider thickness. Its colour comes from the event setting "cellSeparator".
        GradientDrawable horizontalDivider = new GradientDrawable();
        horizontalDivider.setSize(2,2);
        horizontalDivider.setShape(GradientDrawable.RECTANGLE);
        horizontalDivider.setColor(LocalizationUtil.getEventInt("cellSeparator"));
        horizontalDecoration.setDrawable(horizontalDivider);
        recyclerView.addItemDecoration(horizontalDecoration);

        // The empty view first prompts the user to search. showEmptyState later overwrites these
        // texts and the image with a no-result message, and nothing here sets the prompt back.
        emptyView = rootView.findViewById(R.id.ll_msg_view);
        ImageView img = emptyView.findViewById(R.id.iv_message);
        img.setContentDescription(LocalizationUtil.getStringFromDb("general_label_image"));
        emptyTitle = emptyView.findViewById(R.id.tv_msg_title);
        emptyDescription = emptyView.findViewById(R.id.tv_msg_desc);

        emptyTitle.setText(LocalizationUtil.getStringFromDb("checkin_action_search"));
        emptyDescription.setText(LocalizationUtil.getStringFromDb("checkin_label_search_for_attendees"));

        totalCountView = rootView.findViewById(R.id.checkins_total);
        checkedInCountView = rootView.findViewById(R.id.checkins_in);
        checkedOutCountView = rootView.findViewById(R.id.checkins_out);

        errorView = rootView.findViewById(R.id.view_error);

        // The counter bar is visible only when the screen was opened with the search already
        // expanded.
        if (openSearchOnStart) {
            rootView.findViewById(R.id.checkins_counter_wrapper).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.checkins_counter_wrapper).setVisibility(View.GONE);
        }

        // The bar and its two separators take the event's action bar background and content
        // colours, so the counters read like part of the toolbar.
        rootView.findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(LocalizationUtil.getEventInt("actionbarBackgroundColor"));
        rootView.findViewById(R.id.checkins_counter_border_1).setBackgroundColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        rootView.findViewById(R.id.checkins_counter_border_2).setBackgroundColor(LocalizationUtil.getEventInt("actionbarContentColor"));

        ((TextView) rootView.findViewById(R.id.checkins_in_lbl))
            .setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        ((TextView) rootView.findViewById(R.id.checkins_total_lbl))
            .setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        ((TextView) rootView.findViewById(R.id.checkins_out_lbl))
            .setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));

        checkedInCountView.setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        totalCountView.setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));
        checkedOutCountView.setTextColor(LocalizationUtil.getEventInt("actionbarContentColor"));

        ((TextView) rootView.findViewById(R.id.checkins_total_lbl)).setText(LocalizationUtil.getStringFromDb("checkin_label_checked_in"));
        ((TextView) rootView.findViewById(R.id.checkins_in_lbl)).setText(LocalizationUtil.getStringFromDb("checkin_label_currently_in"));
        ((TextView) rootView.findViewById(R.id.checkins_out_lbl)).setText(LocalizationUtil.getStringFromDb("checkin_label_checked_out"));

        // The three counters open the same CheckinListFragment2 screen, passing 0 for the total, 1
        // for the currently-in counter and 2 for the checked-out counter, each with this screen's
        // parent type and id.
        rootView.findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = LocalizationUtil.getStringFromDb("checkin_label_checked_in");

                Intent input = CheckinListFragment2.createIntent(0, parentType, parentId);
                Navigator.openClass(getActivity(), input, CheckinListFragment2.class, title);
            }
        });

        // Reads the settings row for the current event id. Only its "disablecheckout" value is
        // used here.
        DataRecord cSettings =
            DatabaseHelper.getFirstRow("checkinsettings", "eventid", EventManager.getInstance().getEventId());

        View checkedOutLayout = rootView.findViewById(R.id.checkins_out_ll);
        View checkOutborder = rootView.findViewById(R.id.checkins_counter_border_2);
        View checkedInLayout = rootView.findViewById(R.id.checkins_in_ll);
        View checkInborder = rootView.findViewById(R.id.checkins_counter_border_1);

        // Only the exact text "1" disables checkout. A missing value defaults to "0". When
        // disabled, both the checked-out and the currently-in counters and their borders are
        // hidden, leaving only the total counter. Click listeners for those two counters are
        // attached only in the enabled branch.
        checkoutDisabled = cSettings.getTextOrDefault("disablecheckout", "0").equals("1");
        if (checkoutDisabled) {
            checkedOutLayout.setVisibility(View.GONE);
            checkOutborder.setVisibility(View.GONE);
            checkedInLayout.setVisibility(View.GONE);
            checkInborder.setVisibility(View.GONE);
        } else {
            checkedOutLayout.setVisibility(View.VISIBLE);
            checkOutborder.setVisibility(View.VISIBLE);
            checkedOutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = LocalizationUtil.getStringFromDb("checkin_label_checked_out");

                    Intent input = CheckinListFragment2.createIntent(2, parentType, parentId);
                    Navigator.openClass(getActivity(), input, CheckinListFragment2.class, title);
                }
            });
            checkedInLayout.setVisibility(View.VISIBLE);
            checkInborder.setVisibility(View.VISIBLE);
            checkedInLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = LocalizationUtil.getStringFromDb("checkin_label_currently_in");

                    Intent input = CheckinListFragment2.createIntent(1, parentType, parentId);
                    Navigator.openClass(getActivity(), input, CheckinListFragment2.class, title);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getContext can be null if the fragment is no longer attached, in which case no receiver
        // is registered.
        Context context = getContext();
        // The action is prefixed with the package name. The receiver must stay registered until
        // onDestroyView(), which unregisters it. Registering it again without unregistering would leak a
        // receiver.
        if (context != null) {
            IntentFilter filter =
                new IntentFilter(context.getPackageName() + ".checkin_count_updated");

            context.registerReceiver(syncReceiver, filter);
        }

        // Fills the counters once when the view appears. Later refreshes come from the receiver
        // and from postTask.
        updateCounts();
    }

    /**
     * Any broadcast matching the filter registered in onViewCreated recomputes all three counters
     * from CheckinManager. The intent's extras are ignored.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCounts();
        }
    };

    /**
     * Creates a new CheckinCountTask on every call. It is used by the refresh item and after every
     * check result that postTask treats as successful.
     */
    private void startSync() {
        CheckinCountTask task = new CheckinCountTask(getContext());
        task.execute();
    }

    /**
     * Runs the query from buildRegistrantQuery synchronously on the calling thread. It then swaps
     * in a new adapter whose filtered list is the full result, so any earlier filter is dropped.
     * Setting the adapter to null first detaches the previous adapter before the new one is
     * attached.
     */
    protected void loadRegistrants() {
        String query = buildRegistrantQuery();
        List<DataRecord> registrants = DatabaseHelper.rawQueryAll(query);
        recyclerView.setAdapter(null);
        adapter = new RegistrantAdapter(registrants, this);
        recyclerView.setAdapter(adapter);

        // A null or empty result shows the empty state instead of the list.
        if (registrants != null && !registrants.isEmpty()) {
            showList();
        } else {
            showEmptyState();
        }
    }

    /**
     * Builds a new CheckinManager for every refresh. The total counter gets getCheckinCount, the
     * currently-in counter gets getTodayCheckinCount and the checked-out counter gets
     * getCheckoutCount.
     */
    private void updateCounts() {
        CheckinManager checkinsManager = new CheckinManager(getActivity(), parentType, parentId);

        int totalCheckedIn = checkinsManager.getCheckinCount();
        int checkedOut = checkinsManager.getCheckoutCount();
        int checkedInToday = checkinsManager.getTodayCheckinCount();

        // Adding an empty string turns each int into its decimal text, so for example 12 becomes
        // "12".
        totalCountView.setText(totalCheckedIn + "");
        checkedInCountView.setText(checkedInToday + "");
        checkedOutCountView.setText(checkedOut + "");
    }

    /**
     * Offline usage for the current event reads the "registrant" table, and otherwise the
     * "tmp_registrant" table. The format uses positional arguments: %1$s is the event id and %3$s
     * is the table name. The SELECT returns firstname and name joined by a space under the single
     * column "name", with nulls read as empty. Firstname "Ana" with a null name becomes "Ana ".
     * Deleted rows (isdeleted other than 0 or null) are left out, and the rows are ordered by
     * first name, then name.
     */
    protected String buildRegistrantQuery() {
        String tableName = "tmp_registrant";
        if (SecurePrefs.CheckinOffline.isOfflineUsage(getContext(), EventManager.getInstance().getEventId())) {
            tableName = "registrant";// offline
        } else {
            tableName = "tmp_registrant";// online
        }
        String format =
            "SELECT id, IFNULL(firstname, '') || ' ' || IFNULL(name, '') AS name,company, imageurl, scancode "

                + "FROM %3$s WHERE eventid == '%1$s' AND (isdeleted = 0 OR isdeleted IS NULL) "
                + "ORDER BY firstname, name;";

        String query = String.format(format, EventManager.getInstance().getEventId(), "", tableName);

        return query;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        // The icon is tinted with the event's "navigationColor".
        // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets the item expand into its SearchView, which
        // expandActionView relies on below.
        searchMenuItem = menu.findItem(R.id.search);
        searchMenuItem.setTitle(LocalizationUtil.getStringFromDb("general_label_search"));
        searchMenuItem.setIcon(ViewUtils.tintDrawableInPlace(searchMenuItem.getIcon(), LocalizationUtil.getEventInt("navigationColor")));
        searchMenuItem
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchMenuItem.setVisible(true);
        // This is the same item as searchMenuItem, found again by the same id.
        MenuItem item = menu.findItem(R.id.search);
        if (openSearchOnStart) {
            item.expandActionView();
        }

        // The refresh item uses id 777, which onOptionsItemSelected matches to start a sync. Its icon
        // marks whether any checkins rows still have synced = 0.
        if (showRefreshItem) {
            int count = DatabaseHelper.countRowsWhere("checkins", "synced", "0");

            if (count > 0) {
                MenuItem sync = menu.add(0, 777, 0, LocalizationUtil.getStringFromDb("general_action_refresh_data"));
                sync.setIcon(R.drawable.navbar_sync_unsynceditems);
                sync.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItem sync = menu.add(0, 777, 0, LocalizationUtil.getStringFromDb("general_action_refresh_data"));
                sync.setIcon(R.drawable.navbar_sync);
                sync.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        // Filtering happens only on submit. Typing only reacts when the text becomes blank.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hides the soft keyboard before loading, so the results are not covered.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView7.getWindowToken(), 0);
                // In offline usage, the full local list is reloaded first so filterRegistrants
                // starts from every row rather than from an earlier filtered set. The query is
                // then matched in memory.
                if (SecurePrefs.CheckinOffline.isOfflineUsage(getContext(), EventManager.getInstance().getEventId())) {
                    loadRegistrants();
                    filterRegistrants(query);
                } else {
                    // In online mode the query goes to the "registrant/checkinsearch" endpoint
                    // with three extra field names. The query string is the task's only execute
                    // argument.
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("fields[0]", "registrantmetavalue"));
                    params.add(new BasicNameValuePair("fields[1]", "registrantcategory"));
                    params.add(new BasicNameValuePair("fields[2]", "registranteseatingdata"));

                    RegistrantSearchTask searchTask =
                        new RegistrantSearchTask(new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                // onSuccess shows the inherited loadingDialog only if it exists
                                // and is not already showing, so repeated calls do not stack it.
                                if (loadingDialog != null && !loadingDialog.isShowing()) {
                                    loadingDialog.show();
                                }
                            }

                            @Override
                            public void onFinish() {
                                // onFinish hides the dialog and reloads the whole table result
                                // from buildRegistrantQuery. No in-memory filter is applied on
                                // this path.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }

                                loadRegistrants();
                            }

                            @Override
                            public void onSuccessWithMessage(String message) {
                                // onSuccessWithMessage only hides the dialog. The list is not
                                // reloaded on this path.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        }, getActivity(), "registrant/checkinsearch", params);
                    searchTask.execute(new String[] { (query) });
                }

                // Returning true tells SearchView the submit was handled, so it does no default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only blank text, such as clearing the box, reaches filterRegistrants here.
                // Non-blank typing leaves the current list until submit.
                if (StringUtil.isNullOrBlank(newText)) {
                    filterRegistrants("");
                }

                return true;
            }
        });
    }

    /**
     * Synchronized on the fragment so concurrent callers do not interleave their swaps of
     * adapter.filteredRegistrants. The full adapter.registrants list is never changed, only which
     * list the adapter shows.
     */
    protected synchronized void filterRegistrants(String filter) {
        // Lower-cases and removes plain spaces only, so "Ana Li" becomes "anali". Tabs and other
        // whitespace are kept.
        filter = filter.toLowerCase().replace(" ", "");
        final List<DataRecord> filteredList = new ArrayList<>();

        if (adapter != null && adapter.registrants != null) {

            if (filter.equals("")) {
                if (showAllWhenEmpty) {
                    adapter.filteredRegistrants = filteredList;
                } else {
                    adapter.filteredRegistrants = adapter.registrants;
                }

                if (adapter.filteredRegistrants.size() == 0) {
                    showEmptyState();
                } else {
                    showList();
                }
            } else {
                // The instanceof check skips anything in the list that is not a DataRecord.
                for (Object obj : adapter.registrants) {
                    if (obj instanceof DataRecord) {
                        DataRecord registrant = (DataRecord) obj;
                        String firstname = registrant.getTextOrDefault("firstname", "").toLowerCase().replace(" ", "");
                        // In rows loaded by buildRegistrantQuery, the "name" column holds the
                        // joined first and last name, so this value already contains the whole
                        // name.
                        String lastname = registrant.getTextOrDefault("name", "").toLowerCase().replace(" ", "");
                        // Both name orders are tried, so with first "ana" and last "li", both
                        // "anali" and "lian" match as substrings.
                        String filter1 = firstname + lastname;
                        String filter2 = lastname + firstname;
                        // A match in the company name alone is enough. For example, "bigco"
                        // matches company "Big Co".
                        String company = registrant.getTextOrDefault("company", "").toLowerCase().replace(" ", "");
                        if (company.contains(filter) || filter1.contains(filter) || filter2.contains(filter)) {
                            filteredList.add((DataRecord) obj);
                        }
                    }
                }
                adapter.filteredRegistrants = filteredList;
                if (adapter.filteredRegistrants.size() == 0) {
                    showEmptyState();
                } else {
                    showList();
                }
            }

            // Called once after the swap on both branches, so the RecyclerView rebinds against the
            // new filtered list.
            adapter.notifyDataSetChanged();
        }
    }

    private void showList() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the no-result texts and image each time, which also replaces the initial search prompt
     * for the rest of this view's life.
     */
    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyTitle.setText(LocalizationUtil.getStringFromDb("empty_label_oops"));
        emptyDescription.setText(LocalizationUtil.getStringFromDb("empty_label_nothing_found"));
        ImageView img = emptyView.findViewById(R.id.iv_message);
        img.setImageResource(R.drawable.ic_search_no_result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 777 is the id given to the refresh item. The item still goes to super, whose return
        // value is returned.
        if (item.getItemId() == 777) {
            startSync();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the full result in registrants and the shown subset in filteredRegistrants. Positions
     * and item count always refer to the filtered list. One adapter instance is the click listener
     * for every row's buttons. It reaches the fragment only through a WeakReference, so it does
     * not keep the fragment reachable.
     */
    public static class RegistrantAdapter extends RecyclerView.Adapter<RegistrantAdapter.RegistrantViewHolder>
        implements View.OnClickListener {

        private List<DataRecord> registrants;
        private List<DataRecord> filteredRegistrants;
        private WeakReference<CheckInSearchFragment> fragmentRef;

        /**
         * Labels are read from the localization store once per adapter. They are appended to the
         * registrant's name for the buttons' content descriptions.
         */
        private String checkInLabel = LocalizationUtil.getStringFromDb("checkin_action_check_in");
        private String checkOutLabel = LocalizationUtil.getStringFromDb("checkin_action_check_out");
        private String imageLabel = LocalizationUtil.getStringFromDb("general_label_image");

        public RegistrantAdapter(List<DataRecord> registrants, CheckInSearchFragment fragment) {
            this.registrants = registrants;
            // Starts by showing every registrant, using the same list instance as registrants.
            this.filteredRegistrants = this.registrants;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        class RegistrantViewHolder extends RecyclerView.ViewHolder {

            private TextView initialView;
            private ImageView avatarView;
            private TextView nameView;
            private TextView companyView;
            private TextView statusView;
            private ImageView checkInButton;
            private ImageView checkOutButton;
            private ImageView forwardButton;

            public RegistrantViewHolder(View itemView) {
                super(itemView);

                initialView = itemView.findViewById(R.id.tv_profile_initial);
                avatarView = itemView.findViewById(R.id.rounded_image_registrant_item);
                nameView = itemView.findViewById(R.id.tv_registrant_name);
                companyView = itemView.findViewById(R.id.tv_registrant_company_name);
                statusView = itemView.findViewById(R.id.tv_registrant_checkin_status);
                checkInButton = itemView.findViewById(R.id.iv_check_in);
                checkOutButton = itemView.findViewById(R.id.iv_check_out);
                forwardButton = itemView.findViewById(R.id.iv_forward);
                ViewUtils.applyFont(nameView);
                ViewUtils.applyFont(companyView);
            }

            /**
             * The fragment's status methods use these getters to change a bound row.
             */
            public ImageView getCheckInButton() {
                return checkInButton;
            }

            public ImageView getCheckOutButton() {
                return checkOutButton;
            }

            public TextView getStatusView() {
                return statusView;
            }
        }

        @Override
        public RegistrantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_checkin_registrant_search_item, parent, false);
            return new RegistrantViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RegistrantViewHolder holder, int position) {
            // If the fragment is gone, the holder keeps whatever it showed before.
            if (fragmentRef.get() == null) return;

            DataRecord registrant = filteredRegistrants.get(position);
            // The item records the position at bind time. It is stored as the tag of the check-in,
            // check-out and detail views, so a click knows which record and row it belongs to.
            RegistrantItem
                registrantItem = new RegistrantItem(registrant, holder, position);

            // The "name" value is split on single spaces. "Ana Maria Li" gives first "Ana" and
            // last "Maria". "Cher" gives first "" and last "Cher". "Ana " splits to just ["Ana"],
            // because split drops trailing empty strings, so the last name is the untrimmed "Ana
            // ".
            String fullname = registrant.getText("name");
            String firstName = "";
            String lastName = "";
            String[] fullnames = fullname.split(" ");
            if (fullnames != null && 2 <= fullnames.length) {
                firstName = fullnames[0];
                lastName = fullnames[1];
            } else {
                lastName = fullname;
            }

            String img1 = registrant.getText("imageurl");

            // Without an image URL the initials view replaces the avatar. Otherwise the image is
            // loaded scaled, with icon_exhibitors given as the fallback drawable.
            if (StringUtil.isNullOrBlank(img1)) {
                holder.avatarView.setVisibility(View.GONE);
                holder.initialView.setVisibility(View.VISIBLE);
                holder.initialView.setText(StringUtil.initials(firstName, lastName));
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.initialView.setVisibility(View.GONE);
                ImageUtil.showScaled(holder.avatarView, img1, R.drawable.icon_exhibitors);
                holder.avatarView.setContentDescription(imageLabel);
            }

            holder.nameView.setText(fullname);
            // The company line is hidden when the record has no value for "company", so recycled
            // rows do not keep another registrant's company.
            if (filteredRegistrants.get(position).hasValue("company")) {
                holder.companyView.setVisibility(View.VISIBLE);
                holder.companyView.setText(filteredRegistrants.get(position).getText("company"));
            } else {
                holder.companyView.setVisibility(View.GONE);
            }

            // Icon, enabled state and listener are reset on every bind, because the status methods
            // change them on holders that RecyclerView reuses.
            holder.checkInButton.setImageResource(R.drawable.ic_checkin);
            holder.checkInButton.setTag(registrantItem);
            holder.checkInButton.setOnClickListener(this);
            holder.checkInButton.setEnabled(true);
            holder.checkInButton.setContentDescription(checkInLabel + " " + fullname);

            // Reads checkoutDisabled as set in initViews. When it is true, the checkout button
            // gets no tag or listener.
            if (fragmentRef.get().checkoutDisabled) {
                holder.checkOutButton.setVisibility(View.GONE);
            } else {
                holder.checkOutButton.setVisibility(View.VISIBLE);
                holder.checkOutButton.setEnabled(true);
                holder.checkOutButton.setImageResource(R.drawable.ic_checkout);
                holder.checkOutButton.setTag(registrantItem);
                holder.checkOutButton.setOnClickListener(this);
                holder.checkOutButton.setContentDescription(checkOutLabel + " " + fullname);
            }

            // Tapping the detail area opens the registrant detail with fromDetail set to true.
            holder.itemView.findViewById(R.id.ll_detail).setTag(registrantItem);
            holder.itemView.findViewById(R.id.ll_detail).setOnClickListener(this);
            holder.forwardButton.setVisibility(View.VISIBLE);

            // The record's "result" value, as read again by postTask, decides the row status. A
            // missing value becomes "RESULT_FAILED", which like any unlisted value only hides the
            // status text.
            String checkedInResult = registrant.getTextOrDefault("result", "RESULT_FAILED");
            switch (checkedInResult) {
                case "RESULT_ALREADY_CHECK_IN":
                    fragmentRef.get().showAlreadyCheckedIn(holder);
                    break;
                case "RESULT_CHECK_IN_SUCCESS":
                    fragmentRef.get().showCheckedIn(holder);
                    break;
                case "RESULT_CHECK_OUT_SUCCESS":
                    fragmentRef.get().showCheckedOut(holder);
                    break;
                case "RESULT_ALREADY_CHECK_OUT":
                    fragmentRef.get().showAlreadyCheckedOut(holder);
                    break;
                default:
                    holder.statusView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return filteredRegistrants.size();
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks once the fragment has been collected.
            if (fragmentRef.get() == null) return;

            RegistrantItem registrantItem = (RegistrantItem) v.getTag();
            switch (v.getId()) {
                case R.id.iv_check_in:
                    // The operation string must be set before the task starts, because performTask
                    // switches on it.
                    registrantItem.setOperation("OPERATION_CHECK_IN");
                    fragmentRef.get().startCheckInTask(registrantItem);
                    break;
                case R.id.iv_check_out:
                    registrantItem.setOperation("OPERATION_CHECK_OUT");
                    fragmentRef.get().startCheckOutTask(registrantItem);
                    break;
                case R.id.ll_detail:
                    // fromDetail true means sendResultIntent adds no "result" extra.
                    fragmentRef.get().sendResultIntent(registrantItem.getRegistrant(), registrantItem.getPosition(), true);
                    break;
            }
        }
    }

    @Override
    public void postTask(String tag, Object data) {
        // Null comes from performTask when no scan code can be found or the operation is unknown.
        // It shows a generic error toast and changes nothing else.
        if (data == null) {
            Toast.makeText(getContext(),
                LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT)
                .show();
            return;
        }

        RegistrantItem registrantItem = (RegistrantItem) data;

        String result = registrantItem.getRegistrant().getTextOrDefault("result", "RESULT_FAILED");
        switch (result) {
            case "RESULT_ALREADY_CHECK_IN":
            case "RESULT_CHECK_IN_SUCCESS":
            case "RESULT_CHECK_OUT_SUCCESS":
            case "RESULT_ALREADY_CHECK_OUT":
                // Rebinding the item's captured position makes onBindViewHolder show the status
                // for the new "result" value.
                if (adapter != null) {
                    adapter.notifyItemChanged(registrantItem.getPosition());
                }

                // After a check result, this opens the detail screen only for the
                // "scanwithdetailpages" mode, then starts a sync.
                returnRegistrantResult(registrantItem.getRegistrant(), registrantItem.getPosition());
                startSync();

                // When the device is offline or offline usage is set, the counters are recomputed
                // here at once. Otherwise this method leaves them as they are.
                if (!DeviceUtils.isOnline(getContext()) || SecurePrefs.CheckinOffline.isOfflineUsage(getContext(), EventManager.getInstance().getEventId())) {
                    updateCounts();
                }
                break;
            // A queued operation gets no visible feedback here.
            case "RESULT_ADDED_TO_QUEUE":
                break;
            case "RESULT_INVALID_REGISTRANT":
                showError(LocalizationUtil.getStringFromDb("checkin_label_invalid_code"));
                break;
            // A passed last-check-in percentage and a denied access show the same message.
            case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
            case "RESULT_ACCESS_DENIED":
                showError(LocalizationUtil.getStringFromDb("checkin_label_access_denied"));
                break;
            case "RESULT_FAILED":
                // A failed result maps the record's "error" text through handleErrorMessage. A
                // missing error becomes "" and ends as the generic message.
                String errorMsg = registrantItem.getRegistrant().getTextOrDefault("error", "");
                handleErrorMessage(errorMsg);
                break;

            default:
                Toast.makeText(getContext(),
                    LocalizationUtil.getStringFromDb("general_alert_message_something_wrong"), Toast.LENGTH_SHORT)
                    .show();
                break;
        }
    }

    /**
     * No progress updates are handled.
     */
    public void onTaskUpdate(String tag, Object data) {
    }

    @Override
    public Object performTask(String tag, Object data) {
        RegistrantItem registrantItem = (RegistrantItem) data;
        // When the record has no scan code, it is looked up in the "registrant" table by id, in
        // either usage mode, and copied onto the same DataRecord. If that row has none either,
        // null is returned, which postTask reports as a generic error.
        if (!registrantItem.getRegistrant().hasValue("scancode")) {
            DataRecord record = DatabaseHelper.getFirstRow(
                "registrant", "id",
                registrantItem.getRegistrant().getText("id"));
            if (record.hasValue("scancode")) {
                registrantItem.getRegistrant().setValue("scancode", record.getText("scancode"));
            } else {
                return null;
            }
        }

        // Only the two operation strings set in the adapter's onClick run an operation. Any other
        // value returns null.
        switch (registrantItem.getOperation()) {
            case "OPERATION_CHECK_IN":
                performCheckIn(parentType, parentId, registrantItem.getRegistrant());
                break;
            case "OPERATION_CHECK_OUT":
                performCheckOut(parentType, parentId, registrantItem.getRegistrant());
                break;
            default:

                return null;
        }
        // Returns the same item, whose record the check operation may have updated, so postTask
        // can read its "result".
        return registrantItem;
    }

    private void returnRegistrantResult(DataRecord record, int position) {
        // Only the "scanwithdetailpages" mode opens the detail screen after a result. Other modes
        // just log.
        if ("scanwithdetailpages".equals(checkInType)) {
            // scan with detail page
            sendResultIntent(record, position, false);
        } else {
            DebugLog.log("CheckIn Search", "Skipping checkIn Type as its not with detail");
        }
    }

    private void sendResultIntent(DataRecord record, int position, boolean fromDetail) {
        Intent result = new Intent();
        // The result code is passed only in the detail-page mode and only when not opened from a
        // row tap, so a plain row tap never carries an earlier result.
        if ("scanwithdetailpages".equals(checkInType)
            && !fromDetail) {
            result.putExtra("result", record.getText("result"));
        }

        // The detail screen gets the registrant id, this screen's parent type and id and the
        // record's "error" text. Then the class named by
        // Navigator.checkInRegistrantDetailClassName is opened with a localized title.
        result.putExtra("id", record.getText("id"));
        result.putExtra("parenttype", parentType);
        result.putExtra("parentid", parentId);
        result.putExtra("error", record.getText("error"));

        String clazzName = Navigator.checkInRegistrantDetailClassName;
        String title = LocalizationUtil.getStringFromDb("checkin_title_detail");
        Navigator.openActivity(getActivity(), result, clazzName, title);
    }

    /**
     * Shows an upper-cased status in a fixed colour, fills the check-in icon and disables the
     * button. After 1500 ms the icon is restored and the status hidden. The button stays disabled
     * until the holder is bound again, where onBindViewHolder enables it.
     */
    private void showAlreadyCheckedIn(RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusView().setVisibility(View.VISIBLE);
        holder.getStatusView().setTextColor(Color.parseColor("#F5A623"));
        holder.getStatusView().setText(LocalizationUtil.getStringFromDb("checkin_label_already_checked_in").toUpperCase());
        holder.getCheckInButton().setImageResource(R.drawable.ic_fill_already_checkin);
        holder.getCheckInButton().setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.getCheckInButton().setImageResource(R.drawable.ic_checkin);
                holder.getStatusView().setVisibility(View.GONE);
            }
        }, 1500);

    }

    /**
     * Same pattern as the already-checked-in case, with a different colour, text and filled icon,
     * restored after 1500 ms.
     */
    private void showCheckedIn(RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusView().setVisibility(View.VISIBLE);
        holder.getStatusView().setTextColor(Color.parseColor("#7ED321"));
        holder.getStatusView().setText(LocalizationUtil.getStringFromDb("checkin_label_checked_in").toUpperCase());
        holder.getCheckInButton().setImageResource(R.drawable.ic_fill_checkin);
        holder.getCheckInButton().setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.getCheckInButton().setImageResource(R.drawable.ic_checkin);
                holder.getStatusView().setVisibility(View.GONE);
            }
        }, 1500);

    }

    /**
     * Only sets the status text and colour, using the "ALREADY_CHECKED_OUT" key without
     * upper-casing. There is no icon change and no timer, so the text stays until the row is bound
     * again.
     */
    private void showAlreadyCheckedOut(RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusView().setVisibility(View.VISIBLE);
        holder.getStatusView().setTextColor(Color.parseColor("#F5A623"));
        holder.getStatusView().setText(LocalizationUtil.getStringFromDb("ALREADY_CHECKED_OUT"));
    }

    /**
     * Works on the checkout button instead of the check-in button, and restores its icon and hides
     * the status after 1500 ms.
     */
    private void showCheckedOut(RegistrantAdapter.RegistrantViewHolder holder) {
        holder.getStatusView().setVisibility(View.VISIBLE);
        holder.getStatusView().setTextColor(Color.parseColor("#EC1C19"));
        holder.getStatusView().setText(LocalizationUtil.getStringFromDb("checkin_label_checked_out").toUpperCase());
        holder.getCheckOutButton().setImageResource(R.drawable.ic_fill_checkout);
        holder.getCheckOutButton().setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.getCheckOutButton().setImageResource(R.drawable.ic_checkout);
                holder.getStatusView().setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Maps either the server's English text or the already localized text to one localized
     * message. "Invalid registrant" must match exactly, and the permission text matches ignoring
     * case. Anything else, including "", gives the generic error.
     */
    private void handleErrorMessage(String message) {
        String errorMessage = LocalizationUtil.getStringFromDb("general_alert_message_something_wrong");
        if ("Invalid registrant".equals(message)
            || message.equals(LocalizationUtil.getStringFromDb("checkin_label_invalid_code"))) {
            errorMessage = LocalizationUtil.getStringFromDb("checkin_label_invalid_code");
        } else if (message.equalsIgnoreCase("Permission denied! Session is restricted for this registrant.")
            || message.equals(LocalizationUtil.getStringFromDb("checkin_label_access_denied"))) {
            errorMessage = LocalizationUtil.getStringFromDb("checkin_label_access_denied");
        }

        showError(errorMessage);
    }

    /**
     * Shows the error view with the message and moves focus to it.
     */
    private void showError(String errorMessage) {
        errorView.setVisibility(View.VISIBLE);
        TextView errorTextView = errorView.findViewById(R.id.error_msg);
        errorTextView.setText(errorMessage);
        errorView.requestFocus();
        errorView.setClickable(true);
    }

    /**
     * Carries one row's record, the chosen operation and its bound position from the click,
     * through performTask, to postTask.
     */
    private static class RegistrantItem {
        private DataRecord registrant;
        private String operation;
        private int position;

        public RegistrantItem(DataRecord registrant, RegistrantAdapter.RegistrantViewHolder holder, int position) {
            this.registrant = registrant;
            this.position = position;
        }

        public String getOperation() {
            return operation;
        }

        public int getPosition() {
            return position;
        }

        public DataRecord getRegistrant() {
            return registrant;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same null-context guard as the registration in onViewCreated.
        Context context = getContext();

        if (context != null) {
            context.unregisterReceiver(syncReceiver);
        }
    }
}
