package com.melvovio.app.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Hands links, addresses, numbers and dates to other apps (browser, mail, phone, maps, calendar,
 * contacts). Leaving the app this way is recorded first, so that coming back does not count as a
 * return from the background and log the user out.
 */
public class IntentUtils {

    private static final String TAG = "IntentUtils";

    /**
     * Request code of the CALL_PHONE request; BaseFragment places the call once it is granted.
     */
    private static final int REQUEST_CALL = 81;

    /**
     * Marks that the app is left for another app to open the url.
     */
    public static void recordUrlOpen(Context context, String url) {
        if (context == null) {
            return;
        }
        SecurePrefs.FingerprintLogin.setSkipNextLogout(context, true);
        AppConfig.DebugLog.log(TAG, "Opening " + url);
    }

    public static void openUrl(Context context, String url) {
        openUrl(context, url, null);
    }

    public static void openUrl(Fragment fragment, String url) {
        openUrl(fragment, url, null);
    }

    /**
     * With a title, the user picks the app to open the link with under that title.
     */
    public static void openUrl(Fragment fragment, String url, String title) {
        if (fragment != null) {
            openUrl(fragment.getActivity(), url, title);
        }
    }

    private static void openUrl(Context context, String url, String title) {
        if (context == null || StringUtil.isNullOrBlank(url)) {
            return;
        }
        String link = url.trim();
        // A web address given without its scheme ("www.example.com") is opened as http.
        if (!link.contains(":")) {
            link = "http://" + link;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        start(context, StringUtil.isNullOrBlank(title) ? intent : Intent.createChooser(intent, title), link);
    }

    /**
     * Opens the link in the app that handles it.
     */
    public static void openExternal(Context context, String url) {
        openUrl(context, url, null);
    }

    /*-- Documents: the viewer or browser fetches the file itself --*/

    public static void openDocument(Context context, String url) {
        openExternal(context, url);
    }

    public static void openDocument(Context context, String url, DocumentLinks.Callback callback) {
        openExternal(context, url);
        if (callback != null) {
            callback.onDocumentReady();
        }
    }

    public static void openFile(Context context, String url) {
        openExternal(context, url);
    }

    public static void openPdf(Context context, String url) {
        openExternal(context, url);
    }

    public static void sendEmail(Context context, String address) {
        if (context == null || StringUtil.isNullOrBlank(address)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address.trim(), null));
        start(context, intent, "mailto:" + address);
    }

    public static void composeEmail(Context context, String address) {
        sendEmail(context, address);
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void dial(Context context, String number) {
        if (context == null || StringUtil.isNullOrBlank(number)) {
            return;
        }
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())), "tel:" + number);
    }

    /**
     * Calls the number. Without the CALL_PHONE permission the fragment asks for it, and
     * BaseFragment places the call when it is granted.
     */
    public static void dial(Context context, String number, BaseFragment fragment) {
        if (context == null || StringUtil.isNullOrBlank(number)) {
            return;
        }
        String uri = "tel:" + number.trim();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            start(context, new Intent(Intent.ACTION_CALL, Uri.parse(uri)), uri);
        } else if (fragment != null) {
            fragment.pendingPermissions.add(new BaseFragment.PendingPermission(REQUEST_CALL, uri));
            fragment.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL);
        }
    }

    /*-- Other names the screens use for dial(context, number, fragment) --*/

    public static void dialNumber(Context context, String number, BaseFragment fragment) { dial(context, number, fragment); }
    public static void dialPhone(Context context, String number, BaseFragment fragment) { dial(context, number, fragment); }
    public static void callNumber(Context context, String number, BaseFragment fragment) { dial(context, number, fragment); }
    public static void callPhone(Context context, String number, BaseFragment fragment) { dial(context, number, fragment); }

    /**
     * Shows the address in a maps app.
     */
    public static void openMap(Context context, String address) {
        if (context == null || StringUtil.isNullOrBlank(address)) {
            return;
        }
        String uri = "geo:0,0?q=" + Uri.encode(address.trim());
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), uri);
    }

    /**
     * Opens the calendar app with a new entry filled in. The dates are given as stored,
     * "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; a date that cannot be read is left for the user.
     */
    public static void addToCalendar(Context context, String start, String end, String title,
                                     String description, String location, boolean allDay) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        Date begin = parseDate(start);
        Date finish = parseDate(end);
        if (begin != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTime());
        }
        if (finish != null) {
            // An all-day entry ends at the start of the day after its last day.
            Calendar until = Calendar.getInstance();
            until.setTime(finish);
            if (allDay) {
                until.add(Calendar.DAY_OF_MONTH, 1);
            }
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, until.getTimeInMillis());
        }
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        start(context, intent, "calendar");
    }

    public static void openMapsCalendar(Context context, String start, String end, String title,
                                        String description, String location, boolean allDay) {
        addToCalendar(context, start, end, title, description, location, allDay);
    }

    /**
     * Opens the contacts app with a new contact filled in.
     */
    public static void addToContacts(Context context, String name, String phone, String email, String address) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        start(context, intent, "contacts");
    }

    /**
     * Opens Twitter's compose page with the message.
     */
    public static void shareTweet(Context context, String message) {
        openUrl(context, "https://twitter.com/intent/tweet?text=" + Uri.encode(message == null ? "" : message), null);
    }

    private static Date parseDate(String value) {
        if (StringUtil.isNullOrBlank(value)) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static void start(Context context, Intent intent, String target) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        recordUrlOpen(context, target);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppConfig.DebugLog.log(TAG, "No app opens " + target);
        }
    }
}
