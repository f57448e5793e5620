package com.melvovio.app.modules.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.lifecycle.LiveData;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.networking.helper.ApiResult;
import com.melvovio.app.modules.networking.helper.ContactDataSource;
import com.melvovio.app.modules.networking.helper.DataSource;
import com.melvovio.app.modules.networking.helper.ErrorSource;
import com.melvovio.app.modules.networking.helper.GroupedContactsSource;
import com.melvovio.app.modules.networking.helper.ResultSource;
import com.melvovio.app.modules.profile.ProfileFeatures;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.database.ColumnMap;
import com.melvovio.app.utils.database.DatabaseHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

/**
 * Every call of the networking module: the user's contacts, sent and received contact requests,
 * discovered and nearby contacts, contact notes and the networking settings. Calls run on one
 * background thread and report to the DataSource that started them: a ContactDataSource gets its
 * lists and events, a GroupedContactsSource or ResultSource its result stream, an ErrorSource its
 * error message. The lists are kept for the whole app, since each screen has its own manager.
 * Contacts are DataRecords of registrant fields plus "status" ("connected", "sent" for a request
 * the user sent, "pending" for a request waiting for the user), "requestid", "interests" and
 * "timestamp".
 */
public class ContactManager {

    public static final String SORT_FIRST_NAME = "SORT_FIRST_NAME";
    public static final String SORT_LAST_NAME = "SORT_LAST_NAME";
    public static final String SORT_COMPANY = "SORT_COMPANY";
    public static final String SORT_MOST_RECENT = "SORT_MOST_RECENT";

    private static final String PREFERENCES = "Networking";
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final ArrayList<DataRecord> connectedContacts = new ArrayList<>();
    private static final ArrayList<DataRecord> sentRequests = new ArrayList<>();
    private static final ArrayList<DataRecord> receivedRequests = new ArrayList<>();
    private static final ArrayList<DataRecord> discoveredContacts = new ArrayList<>();
    private static final ArrayList<DataRecord> nearbyContacts = new ArrayList<>();

    private static String sortOrder = SORT_FIRST_NAME;
    private static Location lastLocation;

    private final Context appContext;

    /**
     * A receiver may be made before the application has started (its context is then null), so
     * the context is resolved when a call needs it.
     */
    public ContactManager(Context context) {
        this.appContext = context;
    }

    private Context context() {
        Context c = appContext != null ? appContext : TCApplication.getInstance();
        return c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    //==============================================================================================
    // Sort order
    //==============================================================================================

    /**
     * Sets the order the lists are posted in and keeps it as the last one used.
     */
    public static void setSortOrder(String order) {
        if (StringUtil.isNullOrBlank(order))
            return;
        sortOrder = order;
        preferences(TCApplication.getInstance()).edit().putString("sortorder", order).apply();
    }

    public static String getLastSortOrder() {
        return preferences(TCApplication.getInstance()).getString("sortorder", SORT_FIRST_NAME);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static ArrayList<DataRecord> sorted(List<DataRecord> contacts, final String order) {
        ArrayList<DataRecord> result;
        synchronized (ContactManager.class) {
            result = new ArrayList<>(contacts);
        }
        Comparator<DataRecord> comparator;
        switch (order) {
            case SORT_LAST_NAME:
                comparator = byFields("name", "firstname");
                break;
            case SORT_COMPANY:
                comparator = byFields("company", "firstname", "name");
                break;
            case SORT_MOST_RECENT:
                // Newest first; the timestamps are seconds as text
                comparator = new Comparator<DataRecord>() {
                    @Override
                    public int compare(DataRecord a, DataRecord b) {
                        return Long.compare(number(b.getTextOrDefault("timestamp", "0")), number(a.getTextOrDefault("timestamp", "0")));
                    }
                };
                break;
            default:
                comparator = byFields("firstname", "name");
        }
        Collections.sort(result, comparator);
        return result;
    }

    private static Comparator<DataRecord> byFields(final String... fields) {
        return new Comparator<DataRecord>() {
            @Override
            public int compare(DataRecord a, DataRecord b) {
                for (String field : fields) {
                    int c = a.getTextOrDefault(field, "").compareToIgnoreCase(b.getTextOrDefault(field, ""));
                    if (c != 0)
                        return c;
                }
                return 0;
            }
        };
    }

    private static long number(String text) {
        try {
            return (long) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    //==============================================================================================
    // The user's contacts and sent requests (ContactViewModel)
    //==============================================================================================

    /**
     * First load of the contact list: fetches the contacts and requests, posts the sent requests
     * and reports "DOWNLOAD_REGISTRANT_SUCCESS" (or an "ERROR_DOWNLOAD_REGISTRANT_..." key).
     */
    public void loadConnectedContactsByFirstName(final ContactDataSource source) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = downloadContacts();
                if (error == null) {
                    source.getContactCount2().postValue(receivedRequestCount());
                    // The contacts themselves are shown by the screen once it hears of the success
                    postContacts(source, sortOrder, false, true);
                    deliver(source, "DOWNLOAD_REGISTRANT_SUCCESS");
                } else {
                    deliver(source, "ERROR_DOWNLOAD_REGISTRANT_" + error);
                }
            }
        });
    }

    /**
     * Reloads the contacts and posts them and the sent requests in the current sort order.
     */
    public void startContactGet(final ContactDataSource source) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = downloadContacts();
                if (error != null && !"INTERNET_UNAVAILABLE".equals(error))
                    deliver(source, "ERROR_UNKNOWN");
                postContacts(source, sortOrder, true, true);
                source.getContactCount2().postValue(receivedRequestCount());
            }
        });
    }

    /**
     * Posts the number of contact requests waiting for the user, fetched anew when online.
     */
    public void requestContactRequests(final ContactDataSource source) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                downloadContacts();
                source.getContactCount2().postValue(receivedRequestCount());
            }
        });
    }

    public void loadConnectedContactsSorted(ContactDataSource source) {
        sortAndPost(source, SORT_FIRST_NAME, true, false);
    }

    public void loadSentContactsSorted(ContactDataSource source) {
        sortAndPost(source, SORT_FIRST_NAME, false, true);
    }

    public void loadConnectedContactsByLastName(ContactDataSource source) {
        sortAndPost(source, SORT_LAST_NAME, true, false);
    }

    public void loadSentContactsByLastName(ContactDataSource source) {
        sortAndPost(source, SORT_LAST_NAME, false, true);
    }

    public void loadConnectedContactsByCompany(ContactDataSource source) {
        sortAndPost(source, SORT_COMPANY, true, false);
    }

    public void loadSentContactsByCompany(ContactDataSource source) {
        sortAndPost(source, SORT_COMPANY, false, true);
    }

    public void loadConnectedContactsByMostRecent(ContactDataSource source) {
        sortAndPost(source, SORT_MOST_RECENT, true, false);
    }

    public void loadSentContactsByMostRecent(ContactDataSource source) {
        sortAndPost(source, SORT_MOST_RECENT, false, true);
    }

    private void sortAndPost(ContactDataSource source, String order, boolean contacts, boolean sent) {
        setSortOrder(order);
        postContacts(source, order, contacts, sent);
    }

    private void postContacts(ContactDataSource source, String order, boolean contacts, boolean sent) {
        if (contacts) {
            Map<String, ArrayList<DataRecord>> map = new HashMap<>();
            map.put(order, sorted(connectedContacts, order));
            source.getContactsByGroup().postValue(map);
        }
        if (sent) {
            Map<String, ArrayList<DataRecord>> map = new HashMap<>();
            map.put(order, sorted(sentRequests, order));
            source.getContactsByLetter().postValue(map);
        }
    }

    /**
     * Writes the connected contacts to the phone's address book through the source.
     */
    public void loadConnectedContacts(final ContactDataSource source) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                for (DataRecord contact : sorted(connectedContacts, sortOrder)) {
                    int rawContact = operations.size();
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build());
                    operations.add(dataRow(rawContact, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getTextOrDefault("firstname", ""))
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getTextOrDefault("name", ""))
                            .build());
                    if (contact.hasValue("email"))
                        operations.add(dataRow(rawContact, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.getText("email"))
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                .build());
                    if (contact.hasValue("phonenr"))
                        operations.add(dataRow(rawContact, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getText("phonenr"))
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                                .build());
                    if (contact.hasValue("company") || contact.hasValue("function"))
                        operations.add(dataRow(rawContact, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getTextOrDefault("company", ""))
                                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getTextOrDefault("function", ""))
                                .build());
                }
                source.saveOperations(operations);
            }
        });
    }

    private static ContentProviderOperation.Builder dataRow(int rawContact, String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContact)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    /**
     * Writes the connected contacts to a CSV file in the cache folder and hands it to the source,
     * to be sent by e-mail; "ERROR_EXPORT_TO_EMAIL" when the file can't be written.
     */
    public void exportContacts(final ContactDataSource source) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final File file = new File(context().getCacheDir(), "contacts.csv");
                String[] fields = {"firstname", "name", "company", "function", "email", "phonenr"};
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    writer.write("First name,Last name,Company,Function,E-mail,Phone\r\n");
                    for (DataRecord contact : sorted(connectedContacts, sortOrder)) {
                        for (int i = 0; i < fields.length; i++) {
                            String value = contact.getTextOrDefault(fields[i], "");
                            writer.write((i > 0 ? "," : "") + "\"" + value.replace("\"", "\"\"") + "\"");
                        }
                        writer.write("\r\n");
                    }
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Networking", "Export failed : " + e.getMessage());
                    deliver(source, "ERROR_EXPORT_TO_EMAIL");
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        source.exportFile(file);
                    }
                });
            }
        });
    }

    public void startCancelRequest(final ContactDataSource source, final DataRecord contact) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = send("networking/cancel", "contactid", contact.getText("id"));
                if (error == null) {
                    contact.setValue("status", "");
                    updateStatus(contact, "");
                    remove(sentRequests, contact);
                    deliver(source, new ApiResult<>("ERROR_CANCEL_REQUEST_SUCCESS", contact));
                } else {
                    deliver(source, "ERROR_CANCEL_REQUEST_" + error);
                }
            }
        });
    }

    public void startDeleteContact(final ContactDataSource source, final DataRecord contact) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = send("networking/delete", "contactid", contact.getText("id"));
                if (error == null) {
                    remove(connectedContacts, contact);
                    deliver(source, new ApiResult<>("ERROR_CONTACT_DELETE_SUCCESS", contact));
                } else {
                    deliver(source, "ERROR_CONTACT_DELETE_" + error);
                }
            }
        });
    }

    /**
     * Finds the discoverable attendees of the event, near the last known location when there is
     * one, and posts them to the source's contacts.
     */
    public void startDiscoverContactForEvent(final ContactDataSource source) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!DeviceUtils.isNetworkConnected()) {
                    deliver(source, "ERROR_DISCOVER_CONTACT_FOR_EVENT_INTERNET_UNAVAILABLE");
                    return;
                }
                ArrayList<DataRecord> found = fetchList("networking/discover", locationParams());
                if (found == null) {
                    deliver(source, "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN");
                } else if (found.isEmpty()) {
                    deliver(source, "ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT");
                } else {
                    replace(discoveredContacts, found);
                    source.getContacts().postValue(new ArrayList<>(found));
                }
            }
        });
    }

    /**
     * Keeps the location for the discover calls and hands it to the server, which finds the
     * contacts nearby from it.
     */
    public void saveLocation(final Location location) {
        lastLocation = location;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send("networking/location", locationParams());
            }
        });
    }

    private String[] locationParams() {
        Location location = lastLocation;
        if (location == null)
            return new String[0];
        return new String[]{"lat", String.valueOf(location.getLatitude()), "lng", String.valueOf(location.getLongitude())};
    }

    /**
     * True until the contact list has loaded once for the event.
     */
    public boolean isFirstLaunch() {
        return preferences(context()).getBoolean("firstlaunch_" + eventId(), true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        preferences(context()).edit().putBoolean("firstlaunch_" + eventId(), firstLaunch).apply();
    }

    public boolean hasConnectedContacts() {
        synchronized (ContactManager.class) {
            return !connectedContacts.isEmpty();
        }
    }

    /** A copy of the connected contacts in the current sort order. */
    public List<DataRecord> getConnectedContactList() {
        return sorted(connectedContacts, sortOrder);
    }

    public ArrayList<DataRecord> getConnectedContacts() {
        return sorted(connectedContacts, sortOrder);
    }

    public ArrayList<DataRecord> getSentContacts() {
        return sorted(sentRequests, sortOrder);
    }

    /** The display type of the event's networking launcher. */
    public int getDisplayMode() {
        DataRecord launcher = LauncherModules.getLauncher("100", eventId());
        return launcher == null ? 0 : (int) number(launcher.getTextOrDefault("displaytype", "0"));
    }

    /** Discovery is on for the event and the user is logged in to it. */
    public boolean isDefaultDiscoverable() {
        return isDiscoverableSupported() && SessionStore.isLoggedIn(context());
    }

    public boolean isDiscoverable(Context context) {
        return ProfileFeatures.isDiscoverable(context);
    }

    /** The event has the networking module. */
    public boolean isDiscoverableSupported() {
        return LauncherModules.hasLauncherInCurrentEvent("100");
    }

    //==============================================================================================
    // Discovered and nearby contacts (DiscoverViewModel)
    //==============================================================================================

    /** The contacts nearby, as the last fetchBadge found them. */
    public ArrayList<DataRecord> getPendingList() {
        return sorted(nearbyContacts, sortOrder);
    }

    public ArrayList<DataRecord> getDiscoverList() {
        return sorted(discoveredContacts, sortOrder);
    }

    public void subscribeDiscover(GroupedContactsSource source) {
        postGroups(source, SORT_FIRST_NAME, false);
    }

    public void subscribePending(GroupedContactsSource source) {
        postGroups(source, SORT_FIRST_NAME, true);
    }

    public void loadDiscoverContacts(GroupedContactsSource source) {
        postGroups(source, SORT_LAST_NAME, false);
    }

    public void loadPendingContacts(GroupedContactsSource source) {
        postGroups(source, SORT_LAST_NAME, true);
    }

    public void loadMoreDiscover(GroupedContactsSource source) {
        postGroups(source, SORT_COMPANY, false);
    }

    public void loadMorePending(GroupedContactsSource source) {
        postGroups(source, SORT_COMPANY, true);
    }

    public void fetchPending(GroupedContactsSource source) {
        postGroups(source, SORT_MOST_RECENT, false);
    }

    public void fetchOwnPending(GroupedContactsSource source) {
        postGroups(source, SORT_MOST_RECENT, true);
    }

    private void postGroups(GroupedContactsSource source, String order, boolean nearby) {
        setSortOrder(order);
        Map<String, List<DataRecord>> map = new HashMap<>();
        map.put(order, sorted(nearby ? nearbyContacts : discoveredContacts, order));
        if (nearby)
            source.getGroupedContacts().postValue(map);
        else
            source.getFilteredGroups().postValue(map);
    }

    /** Whether contacts can be acted on now: a logged-in user with a connection. */
    public boolean canLoadMore() {
        return SessionStore.isLoggedIn(context()) && DeviceUtils.isNetworkConnected();
    }

    /**
     * Fetches the contacts nearby and posts their number and the list.
     */
    public void fetchBadge(final GroupedContactsSource source) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!DeviceUtils.isNetworkConnected()) {
                    deliver(source, "ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE");
                    return;
                }
                ArrayList<DataRecord> nearby = fetchList("networking/nearby", locationParams());
                if (nearby == null) {
                    deliver(source, "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN");
                    return;
                }
                replace(nearbyContacts, nearby);
                Map<String, List<DataRecord>> map = new HashMap<>();
                map.put(sortOrder, sorted(nearby, sortOrder));
                source.getGroupedContacts().postValue(map);
                source.getCount().postValue(nearby.size());
            }
        });
    }

    /**
     * Sends the user's contact request to the contact.
     */
    public void openContact(final GroupedContactsSource source, final DataRecord contact) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = send("networking/request", "contactid", contact.getText("id"));
                if (error == null) {
                    contact.setValue("status", "sent");
                    contact.setValue("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                    updateStatus(contact, "sent");
                    synchronized (ContactManager.class) {
                        remove(sentRequests, contact);
                        sentRequests.add(contact);
                    }
                }
                deliver(source, new ApiResult<>("ERROR_SENT_REQUEST_" + (error == null ? "SUCCESS" : error), contact));
            }
        });
    }

    /**
     * Accepts the contact's request: the contact becomes connected.
     */
    public void openPendingContact(final DataSource source, final DataRecord contact) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = send("networking/accept", "contactid", contact.getText("id"),
                        "requestid", contact.getTextOrDefault("requestid", ""));
                if (error == null) {
                    contact.setValue("status", "connected");
                    updateStatus(contact, "connected");
                    synchronized (ContactManager.class) {
                        remove(receivedRequests, contact);
                        remove(connectedContacts, contact);
                        connectedContacts.add(contact);
                    }
                }
                deliver(source, new ApiResult<>("ERROR_ACCEPT_REQUEST_" + (error == null ? "SUCCESS" : error), contact));
            }
        });
    }

    /** Accepts a request from its notification; the record holds "requestid" and "id". */
    public void acceptRequest(DataRecord request) {
        openPendingContact(null, request);
    }

    public void denyRequest(DataRecord request) {
        denyRequest(null, request);
    }

    /**
     * Declines the contact's request; the source gets "ERROR_DENY_REQUEST_SUCCESS" with the contact.
     */
    public void denyRequest(final DataSource source, final DataRecord contact) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = send("networking/deny", "contactid", contact.getText("id"),
                        "requestid", contact.getTextOrDefault("requestid", ""));
                if (error == null) {
                    contact.setValue("status", "");
                    updateStatus(contact, "");
                    remove(receivedRequests, contact);
                }
                deliver(source, new ApiResult<>("ERROR_DENY_REQUEST_" + (error == null ? "SUCCESS" : error), contact));
            }
        });
    }

    /**
     * Fetches the requests waiting for the user and hands them to the source as
     * "CONTACT_REQUESTS_SUCCESS" with the list.
     */
    public void startRequestsGet(final ResultSource source) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = downloadContacts();
                if (error == null || !receivedRequests.isEmpty()) {
                    deliver(source, new ApiResult<>("CONTACT_REQUESTS_SUCCESS", sorted(receivedRequests, SORT_MOST_RECENT)));
                } else {
                    deliver(source, "ERROR_CONTACT_REQUESTS_" + error);
                }
            }
        });
    }

    //==============================================================================================
    // Settings (ScanViewModel, ProfileFeatures)
    //==============================================================================================

    /**
     * Makes the user discoverable or not for the other attendees. An ErrorSource is told when
     * it fails.
     */
    public void startUpdateDiscoverable(final DataSource source, final boolean discoverable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String value = discoverable ? "1" : "0";
                String error = send("networking/settings", "isdiscoverable", value);
                if (error == null) {
                    ContentValues values = new ContentValues();
                    values.put("isdiscoverable", value);
                    DatabaseHelper.updateWhereArgs("registrant", values, "id = ?", new String[]{userId()});
                } else {
                    deliver(source, "INTERNET_UNAVAILABLE".equals(error)
                            ? "general_alert_message_please_check_your_connection"
                            : "general_alert_message_something_wrong");
                }
            }
        });
    }

    /** The event shows the attendees' interests. */
    public boolean isInterestShownOnDetail() {
        DataRecord settings = DatabaseHelper.getFirstRow("myprofilesettings", "eventid", eventId());
        return !"1".equals(settings.getValue("hideattendeesinterests"));
    }

    /** The user shows interests on the contacts (the networking setting); on by default. */
    public boolean isShowInterestPreference() {
        return preferences(context()).getBoolean("showinterest", true);
    }

    public void setShowInterestPreference(final boolean showInterest) {
        preferences(context()).edit().putBoolean("showinterest", showInterest).apply();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send("networking/settings", "showinterest", showInterest ? "1" : "0");
            }
        });
    }

    //==============================================================================================
    // Contact detail and notes (RegistrantViewModel)
    //==============================================================================================

    /** Unless the networking launcher's field settings hide it. */
    public boolean isEmailShownOnDetail() {
        String launcherId = LauncherModules.getLauncherIdByModuleType("100", eventId());
        return DatabaseHelper.countQueryArgs("fieldsettings", "launcherid = ? AND value = 'email' AND show = '0'",
                new String[]{String.valueOf(launcherId)}) == 0;
    }

    public boolean isChatEnabled() {
        DataRecord settings = DatabaseHelper.getFirstRow("messagingsettings", "eventid", eventId());
        return "1".equals(settings.getValue("enablechat"));
    }

    public LiveData<DataRecord> getRegistrantLiveData(String eventId, String id) {
        DataRecord registrant = DatabaseHelper.getFirstRowArgs("registrant", "id = ?", new String[]{id});
        synchronized (ContactManager.class) {
            for (DataRecord contact : connectedContacts) {
                // The contact's status and interests come with the list, not the registrant row
                if (id.equals(contact.getText("id"))) {
                    for (Map.Entry<String, String> value : contact.values.entrySet()) {
                        if (!registrant.hasValue(value.getKey()))
                            registrant.setValue(value.getKey(), value.getValue());
                    }
                }
            }
        }
        return DataRecord.toLiveData(registrant);
    }

    /** The contact note of the registrant, or null when there is none. */
    public DataRecord getNote(String typeId) {
        DataRecord note = DatabaseHelper.getFirstRowArgs("note", "typeid = ? AND moduletypeid = '100'", new String[]{typeId});
        return note.hasValue("id") ? note : null;
    }

    public LiveData<DataRecord> getNoteLiveData(String typeId, String noteGuid) {
        if (StringUtil.isNullOrBlank(noteGuid))
            return DataRecord.toLiveData(getNote(typeId));
        return DataRecord.toLiveData(DatabaseHelper.getFirstRowArgs("note", "guid = ?", new String[]{noteGuid}));
    }

    /** The registrant's moods, joined by ", " under "name". */
    public DataRecord getRegistrantMoods(String eventId, String registrantId) {
        return joinedNames("mood", eventId, registrantId);
    }

    public DataRecord getRegistrantInterests(String eventId, String registrantId) {
        return joinedNames("interests", eventId, registrantId);
    }

    private DataRecord joinedNames(String table, String eventId, String registrantId) {
        List<DataRecord> rows = DatabaseHelper.rawQueryRows("SELECT group_concat(name, ', ') AS name FROM " + table
                + " WHERE registrantid = ? AND (eventid IS NULL OR eventid = ?) AND (isdeleted IS NULL OR isdeleted != '1')",
                new String[]{registrantId, eventId});
        return rows.isEmpty() ? new DataRecord() : rows.get(0);
    }

    /**
     * Stores the note in the local "note" table, replacing one with the same id.
     */
    public void saveNote(String id, String title, String text, String type, String typeId, String userId,
                         String guid, String moduleTypeId) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("appid", AppConfig.appId);
        values.put("eventid", eventId());
        values.put("title", title);
        values.put("text", text);
        values.put("type", type);
        values.put("typeid", typeId);
        values.put("userid", userId);
        values.put("guid", guid);
        values.put("moduletypeid", moduleTypeId);
        DatabaseHelper.deleteRowsArgs("note", "id = ?", new String[]{id});
        DatabaseHelper.insertRow("note", values);
    }

    /** Sends the note to the server; runs on the calling thread. */
    public void addNote(String id, String title, String text, String type, String typeId, String userId,
                        String guid, String moduleTypeId) {
        send("note/add", "id", id, "title", title, "text", text, "type", type, "typeid", typeId,
                "userid", userId, "guid", guid, "moduletypeid", moduleTypeId);
    }

    /** Deletes the note here and on the server; runs on the calling thread. */
    public void removeNote(String guid) {
        DatabaseHelper.deleteRowsArgs("note", "guid = ?", new String[]{guid});
        send("note/delete", "guid", guid);
    }

    public void executeInBackground(Function0<Object> block) {
        executor.execute(new InvokeRunnable(block));
    }

    //==============================================================================================
    // Server calls
    //==============================================================================================

    private static String eventId() {
        return EventManager.getInstance().getEventId();
    }

    private String userId() {
        String id = SessionStore.getUserId(context());
        return id == null ? "" : id;
    }

    private List<NameValuePair> params(String... nameValues) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId()));
        params.add(new BasicNameValuePair("registrantid", userId()));
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        return params;
    }

    /** The answer of a call whose status is 200, else null. */
    private JSONObject post(String path, String... nameValues) {
        try {
            String response = ApiClient.postRequest(path, params(nameValues));
            if (StringUtil.isNullOrBlank(response))
                return null;
            JSONObject json = new JSONObject(response);
            return "200".equals(json.optString("status")) ? json : null;
        } catch (Exception e) {
            AppConfig.DebugLog.log("Networking", "Call " + path + " failed : " + e.getMessage());
            return null;
        }
    }

    /** Null when the call went through, else "INTERNET_UNAVAILABLE" or "UNKNOWN". */
    private String send(String path, String... nameValues) {
        if (!DeviceUtils.isNetworkConnected())
            return "INTERNET_UNAVAILABLE";
        return post(path, nameValues) == null ? "UNKNOWN" : null;
    }

    /** The "contacts" of the answer's data, or null when the call failed. */
    private ArrayList<DataRecord> fetchList(String path, String... nameValues) {
        JSONObject answer = post(path, nameValues);
        if (answer == null)
            return null;
        JSONObject data = answer.optJSONObject("data");
        return records(data == null ? null : data.optJSONArray("contacts"));
    }

    /**
     * Fetches the user's contacts, sent and received requests, and keeps the contacts' registrant
     * rows. Null when it worked, else "INTERNET_UNAVAILABLE" or "UNKNOWN".
     */
    private String downloadContacts() {
        if (!DeviceUtils.isNetworkConnected())
            return "INTERNET_UNAVAILABLE";
        JSONObject answer = post("networking/contacts");
        JSONObject data = answer == null ? null : answer.optJSONObject("data");
        if (data == null)
            return "UNKNOWN";
        ArrayList<DataRecord> contacts = records(data.optJSONArray("contacts"));
        ArrayList<DataRecord> sent = records(data.optJSONArray("sent"));
        ArrayList<DataRecord> received = records(data.optJSONArray("requests"));
        replace(connectedContacts, contacts);
        replace(sentRequests, sent);
        replace(receivedRequests, received);
        storeRegistrants(contacts);
        storeRegistrants(received);
        return null;
    }

    private int receivedRequestCount() {
        synchronized (ContactManager.class) {
            return receivedRequests.size();
        }
    }

    private static ArrayList<DataRecord> records(JSONArray array) {
        ArrayList<DataRecord> records = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null)
                continue;
            DataRecord record = new DataRecord();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                record.setValue(key, object.isNull(key) ? null : object.optString(key));
            }
            records.add(record);
        }
        return records;
    }

    /** Keeps the contacts' registrant fields, so the detail screen can show them offline. */
    private void storeRegistrants(List<DataRecord> contacts) {
        List<String> columns = new ArrayList<>(Arrays.asList("id", "appid", "eventid"));
        columns.addAll(Arrays.asList(ColumnMap.columns.get("registrant")));
        // A registrant's own "status" is not the contact status
        columns.remove("status");
        for (DataRecord contact : contacts) {
            if (!contact.hasValue("id"))
                continue;
            ContentValues values = new ContentValues();
            for (String column : columns) {
                if (contact.has(column))
                    values.put(column, contact.getValue(column));
            }
            if (!values.containsKey("eventid"))
                values.put("eventid", eventId());
            DatabaseHelper.replaceRow("registrant", values);
        }
    }

    private static void replace(ArrayList<DataRecord> list, List<DataRecord> contacts) {
        synchronized (ContactManager.class) {
            list.clear();
            list.addAll(contacts);
        }
    }

    private static void remove(ArrayList<DataRecord> list, DataRecord contact) {
        synchronized (ContactManager.class) {
            for (Iterator<DataRecord> it = list.iterator(); it.hasNext(); ) {
                if (String.valueOf(contact.getValue("id")).equals(it.next().getValue("id")))
                    it.remove();
            }
        }
    }

    /** Sets the contact's status in the discovered and nearby lists. */
    private static void updateStatus(DataRecord contact, String status) {
        synchronized (ContactManager.class) {
            for (List<DataRecord> list : Arrays.asList(discoveredContacts, nearbyContacts)) {
                for (DataRecord record : list) {
                    if (String.valueOf(contact.getValue("id")).equals(record.getValue("id")))
                        record.setValue("status", status);
                }
            }
        }
    }

    /**
     * Hands a response key or ApiResult to the source the way its kind takes it; an ErrorSource
     * gets error keys as messages on the main thread.
     */
    private static void deliver(final DataSource source, final Object result) {
        if (source instanceof ContactDataSource) {
            ((ContactDataSource) source).getEvents().postValue(result);
        } else if (source instanceof GroupedContactsSource) {
            ((GroupedContactsSource) source).getResult().postValue(result);
        } else if (source instanceof ResultSource) {
            ((ResultSource) source).getResult().postValue(result);
        } else if (source instanceof ErrorSource && result instanceof String) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ErrorSource) source).showError((String) result);
                }
            });
        }
    }
}
