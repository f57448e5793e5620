package com.melvovio.app.modules.contact.detail.notes;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LauncherItem;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the contact lists (the user's contacts and the discovered contacts): the list adapter,
 * the search box filter over fetchContacts(), the sort and export menus and the row actions,
 * which the subclasses carry out.
 */
public abstract class ContactListFragment extends BaseFragment implements TextWatcher {

    private static final int ACTION_MY_CONTACTS = 101;
    private static final int ACTION_SENT_REQUESTS = 102;
    private static final int ACTION_DISCOVERED = 103;
    private static final int ACTION_EXPORT = 104;
    private static final int ACTION_NEARBY = 105;
    private static final int ACTION_CONTACTS = 106;

    private ContactAdapter adapter;
    private boolean editMode;
    private boolean discoverEnabled;

    /** The list with its section headers, for the search filter. */
    protected abstract ArrayList<Object> fetchContacts();

    protected abstract void addToAddressBook();

    protected abstract void sendEmail();

    protected abstract void showContent();

    protected abstract void showEmptyState();

    protected abstract void sortByFirstName();

    protected abstract void sortByLastName();

    protected abstract void sortByCompany();

    protected abstract void sortByMostRecent();

    /** A contact row was tapped. */
    protected abstract void onItemClicked(DataRecord contact);

    /** The remove action of a contact (edit mode of the user's contacts). */
    protected abstract void onRemoveClicked(DataRecord contact);

    /** The connect action of a discovered contact. */
    protected abstract void onConnectRequested(DataRecord contact);

    /** The status of a sent request (to cancel it). */
    protected abstract void onStatusClicked(DataRecord contact);

    /** Drops what the screen keeps for its rows. */
    protected void clearCache() {
    }

    /** Shows or hides the discover buttons once the view exists. */
    protected void updateDiscoverButtons(boolean enabled) {
    }

    /** The list got another order. */
    protected void onSortChanged() {
    }

    protected void onEditModeChanged(boolean editMode) {
    }

    /**
     * A pull to refresh: shows the list in its current order again and stops the spinners.
     */
    public void onRefresh() {
        clearSearchText();
        onSortChanged();
        View view = getView();
        if (view == null)
            return;
        for (int id : new int[]{R.id.swipeRefreshLayout, R.id.emptyRefreshLayout, R.id.emptySearchRefreshLayout, R.id.emptyNearByViewRefreshLayout}) {
            View refresh = view.findViewById(id);
            if (refresh instanceof SwipeRefreshLayout)
                ((SwipeRefreshLayout) refresh).setRefreshing(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateDiscoverButtons(discoverEnabled);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }

    public ContactAdapter getAdapter() {
        return adapter;
    }

    /**
     * The adapter reports its rows' actions to this screen, and starts in the screen's edit mode.
     */
    public void setAdapter(ContactAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.listener = this;
            adapter.editMode = editMode;
        }
    }

    /**
     * In edit mode the rows offer their action: connect on the discovered contacts, remove on the
     * user's contacts.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (adapter != null && adapter.isEditMode() != editMode)
            adapter.toggleEditMode();
    }

    public void setDiscoverEnabled(boolean enabled) {
        discoverEnabled = enabled;
    }

    public String getMyContactHeader() {
        return LocalizationUtil.getStringFromDb("networking_label_my_contacts");
    }

    public String getSentRequestHeader() {
        return LocalizationUtil.getStringFromDb("networking_label_sent_requests");
    }

    public String getDiscoveredContactHeader() {
        return LocalizationUtil.getStringFromDb("networking_label_contacts_nearby");
    }

    public String getNearbyContactHeader() {
        return LocalizationUtil.getStringFromDb("networking_title_discovered_contacts");
    }

    protected int getMyContactsAction() {
        return ACTION_MY_CONTACTS;
    }

    protected int getSentRequestAction() {
        return ACTION_SENT_REQUESTS;
    }

    protected int getDiscoveredAction() {
        return ACTION_DISCOVERED;
    }

    protected int getExportAction() {
        return ACTION_EXPORT;
    }

    protected int getNearbyAction() {
        return ACTION_NEARBY;
    }

    protected int getContactsAction() {
        return ACTION_CONTACTS;
    }

    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    /**
     * Shows the fragment in place of this screen; back returns here.
     */
    protected void openChildFragment(BaseActivity activity, Fragment fragment) {
        if (getView() != null)
            getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.contentbox1, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    protected void clearSearchText() {
        View view = getView();
        EditText search = view == null ? null : (EditText) view.findViewById(R.id.searchView);
        if (search != null && search.length() > 0)
            search.setText("");
    }

    /**
     * The four orders; the one picked also becomes ContactManager's order.
     */
    protected void showSortMenu() {
        List<LauncherItem> items = Arrays.asList(
                new LauncherItem(0, LocalizationUtil.getStringFromDb("networking_label_first_name")),
                new LauncherItem(1, LocalizationUtil.getStringFromDb("networking_label_last_name")),
                new LauncherItem(2, LocalizationUtil.getStringFromDb("networking_label_company")),
                new LauncherItem(3, LocalizationUtil.getStringFromDb("networking_label_most_recent")));
        DialogHelper.showOptionDialog(getActivity(), LocalizationUtil.getStringFromDb("networking_label_order_by"), items,
                new DialogHelper.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int id, String title) {
                        if (id == 0)
                            sortByFirstName();
                        else if (id == 1)
                            sortByLastName();
                        else if (id == 2)
                            sortByCompany();
                        else
                            sortByMostRecent();
                    }
                });
    }

    /** Export: to the address book or by e-mail. */
    protected void showContactActions() {
        List<LauncherItem> items = Arrays.asList(
                new LauncherItem(0, LocalizationUtil.getStringFromDb("networking_label_export_address_book")),
                new LauncherItem(1, LocalizationUtil.getStringFromDb("networking_label_export_email")));
        DialogHelper.showOptionDialog(getActivity(), LocalizationUtil.getStringFromDb("networking_label_export"), items,
                new DialogHelper.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int id, String title) {
                        if (id == 0)
                            addToAddressBook();
                        else
                            sendEmail();
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Filters the list on the search text: the contacts whose name, company or function hold it.
     * An empty text shows the whole list again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (adapter == null)
            return;
        String query = s.toString().trim();
        if (query.isEmpty()) {
            adapter.showAll();
            showContent();
        } else if (adapter.filter(fetchContacts(), query) > 0) {
            showContent();
        } else {
            showEmptyState();
        }
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * The rows of a contact list: section headers (strings) and contacts (DataRecords). Mode 1 is
     * the user's contacts followed by the sent requests, mode 2 a list of discovered contacts.
     */
    public static class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.RowHolder> {

        private final int mode;
        private final boolean actionsEnabled;
        private boolean expanded;
        boolean editMode;
        /** The screen that the rows report to. */
        ContactListFragment listener;

        private List<Object> contacts = new ArrayList<>();
        private List<Object> sentRequests = new ArrayList<>();
        private final List<Object> items;
        private String sort;
        private final Set<String> waiting = new HashSet<>();

        /**
         * @param expanded       rows show the contacts' interests
         * @param actionsEnabled rows offer connect and cancel
         */
        public ContactAdapter(boolean expanded, ArrayList<Object> items, int mode, boolean actionsEnabled) {
            this.expanded = expanded;
            this.items = items;
            this.mode = mode;
            this.actionsEnabled = actionsEnabled;
        }

        /** The first section of mode 1, or the whole list of mode 2. */
        public void setContacts(String sort, ArrayList<Object> list) {
            contacts = new ArrayList<>(list);
            setSort(sort);
            showAll();
        }

        public void setSentRequests(String sort, ArrayList<Object> list) {
            sentRequests = new ArrayList<>(list);
            setSort(sort);
            showAll();
        }

        private void setSort(String sort) {
            boolean changed = sort != null && !sort.equals(this.sort);
            this.sort = sort;
            if (changed && listener != null)
                listener.onSortChanged();
        }

        void showAll() {
            items.clear();
            items.addAll(contacts);
            if (mode == 1)
                items.addAll(sentRequests);
            notifyDataSetChanged();
        }

        /** Shows the contacts of the list that match the text; returns how many. */
        int filter(List<Object> list, String query) {
            String text = query.toLowerCase();
            items.clear();
            for (Object item : list) {
                if (item instanceof DataRecord) {
                    DataRecord contact = (DataRecord) item;
                    String fields = StringUtil.joinWithSpace(contact.getTextOrDefault("firstname", ""), contact.getTextOrDefault("name", ""),
                            contact.getTextOrDefault("company", ""), contact.getTextOrDefault("function", ""));
                    if (fields.toLowerCase().contains(text))
                        items.add(contact);
                }
            }
            notifyDataSetChanged();
            return items.size();
        }

        /** The number of contacts in the first section. */
        public int getContactCount() {
            int count = 0;
            for (Object item : contacts) {
                if (item instanceof DataRecord)
                    count++;
            }
            return count;
        }

        public boolean isEditMode() {
            return editMode;
        }

        public void toggleEditMode() {
            editMode = !editMode;
            if (listener != null)
                listener.onEditModeChanged(editMode);
            notifyDataSetChanged();
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void expand() {
            expanded = true;
            notifyDataSetChanged();
        }

        public void collapse() {
            expanded = false;
            notifyDataSetChanged();
        }

        public void removeContact(DataRecord contact) {
            removeFrom(contacts, contact);
        }

        public void removeSentRequest(DataRecord contact) {
            removeFrom(sentRequests, contact);
        }

        /** The request to the contact did not go through: its connect action shows again. */
        public void markConnected(DataRecord contact) {
            waiting.remove(contact.getValue("id"));
            notifyDataSetChanged();
        }

        public void markRequestSent(DataRecord contact) {
            setStatus(contact, "sent");
        }

        /** The contact is connected now; added when the list lacks it. */
        public void addContact(DataRecord contact) {
            if (indexOf(contacts, contact) < 0)
                contacts.add(contact);
            setStatus(contact, "connected");
        }

        private void setStatus(DataRecord contact, String status) {
            waiting.remove(contact.getValue("id"));
            for (List<Object> list : Arrays.asList(contacts, items)) {
                int index = indexOf(list, contact);
                if (index >= 0)
                    ((DataRecord) list.get(index)).setValue("status", status);
            }
            showAll();
        }

        /** Removes the contact, and the section's header once the section is empty. */
        private void removeFrom(List<Object> section, DataRecord contact) {
            int index = indexOf(section, contact);
            if (index < 0)
                return;
            section.remove(index);
            if (section.size() == 1 && !(section.get(0) instanceof DataRecord))
                section.clear();
            showAll();
        }

        private static int indexOf(List<Object> list, DataRecord contact) {
            String id = contact.getValue("id");
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof DataRecord && id != null && id.equals(((DataRecord) list.get(i)).getValue("id")))
                    return i;
            }
            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof DataRecord ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.cell_contact : R.layout.cell_contact_header;
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            Object item = items.get(position);
            if (!(item instanceof DataRecord)) {
                ((TextView) holder.itemView).setText(String.valueOf(item));
                return;
            }
            final DataRecord contact = (DataRecord) item;
            final String status = contact.getTextOrDefault("status", "");
            holder.name.setText(StringUtil.joinWithSpace(contact.getTextOrDefault("firstname", ""), contact.getTextOrDefault("name", "")).trim());
            holder.function.setText(StringUtil.joinWith(", ", contact.getTextOrDefault("function", ""), contact.getTextOrDefault("company", "")));
            holder.interests.setText(contact.getTextOrDefault("interests", ""));
            holder.interests.setVisibility(expanded && contact.hasValue("interests") ? View.VISIBLE : View.GONE);
            if (contact.hasValue("imageurl"))
                ImageUtil.showImage(holder.image, contact.getText("imageurl"));
            else
                holder.image.setImageResource(R.drawable.ic_no_profile_picture);

            // The status: a sent request (tapped to cancel in mode 1), a connection, a request to
            // accept
            String statusText = null;
            if ("sent".equals(status))
                statusText = LocalizationUtil.getStringFromDb(mode == 1 ? "networking_action_cancel_request" : "networking_label_request_sent");
            else if ("connected".equals(status) && mode == 2)
                statusText = LocalizationUtil.getStringFromDb("networking_label_connected");
            else if ("pending".equals(status))
                statusText = LocalizationUtil.getStringFromDb("networking_label_pending_requests");
            holder.status.setText(statusText);
            holder.status.setVisibility(statusText == null ? View.GONE : View.VISIBLE);
            holder.status.setOnClickListener(mode == 1 && "sent".equals(status) && actionsEnabled ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStatusClicked(contact);
                }
            } : null);

            boolean connectable = mode == 2 && editMode && actionsEnabled && !waiting.contains(contact.getValue("id"))
                    && (status.isEmpty() || "pending".equals(status));
            holder.connect.setVisibility(connectable ? View.VISIBLE : View.GONE);
            holder.connect.setContentDescription(LocalizationUtil.getStringFromDb("networking_action_connect"));
            holder.connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No second request while this one runs
                    waiting.add(contact.getValue("id"));
                    v.setVisibility(View.GONE);
                    listener.onConnectRequested(contact);
                }
            });

            holder.remove.setVisibility(mode == 1 && editMode && "connected".equals(status) ? View.VISIBLE : View.GONE);
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemoveClicked(contact);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClicked(contact);
                }
            });
            holder.itemView.setOnLongClickListener(mode == 1 ? new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleEditMode();
                    return true;
                }
            } : null);
        }

        static class RowHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView function;
            TextView interests;
            TextView status;
            ImageView image;
            ImageView connect;
            ImageView remove;

            RowHolder(View view) {
                super(view);
                name = view.findViewById(R.id.tv_contact_name);
                function = view.findViewById(R.id.tv_contact_function);
                interests = view.findViewById(R.id.tv_contact_mood);
                status = view.findViewById(R.id.tvStatus);
                image = view.findViewById(R.id.contactImageView);
                connect = view.findViewById(R.id.ivConnect);
                remove = view.findViewById(R.id.ivRemove);
            }
        }
    }
}
