/*
 * Keeps per-user settings in a private SharedPreferences file named from AppConfig.appId: the
 * chosen content language, the device language and the distance unit, while the e-mail itself goes
 * through SessionStore. It also shows the dialogs that collect an e-mail address.
 * resolveAppLanguage does most of the work: it combines the app and event rows from
 * DatabaseHelper, the device locale and any stored "language" preference, narrows the result to
 * the languages the event or app offers, and writes it back as preferences. getLanguageCode turns
 * that result into a numeric code. The preference helpers share one cached SharedPreferences
 * instance.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.notedetail.AccountSync;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.mkusapp300000470.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EmailSettings {
    public static String getSavedEmail(Context context) {
        return SessionStore.loadEmail(context);
    }

    public static void showEmailDialogFromFragment(Fragment fragment, String error) {
        // Reads the address stored under "email" in the same preferences file, or "" when absent,
        // and passes it as showEmailDialog's second argument.
        SharedPreferences preferences = fragment.getActivity().getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        String email = preferences.getString("email", "");
        showEmailDialog(fragment.getActivity(), email);
    }

    public static void saveEmail(Context context, String email) {
        SessionStore.storeEmail(context, email);
    }

    public static String getDeviceId(Context context) {
        // Appends the app id to ANDROID_ID, so one device yields a different id for each app id.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + AppConfig.appId;
    }

    /**
     * Maps the language tags that resolveAppLanguage can return to numeric codes held as strings;
     * several tags share a code, e.g. "zh-Hans", "zh_CN" and "zh-CN" all map to "34", and the
     * three Traditional forms map to "35".
     */
    public static HashMap<String, String> languageCodes = new HashMap<String, String>() {{
        put("en", "4");
        put("it", "5");
        put("es", "6");
        put("nl", "7");
        put("fr", "8");
        put("de", "9");
        put("pt", "30");
        put("tr", "31");
        put("en-US", "32");
        put("ar", "33");
        put("zh-Hans", "34");
        put("zh-Hant", "35");
        put("zh_CN", "34"); //Chinese
        put("zh-CN", "34"); //Chinese
        put("zh_TW", "35");
        put("zh-TW", "35");
        put("ko", "36");
        put("th", "37");
        put("ja", "38");
        put("id", "39");
        put("ru", "40");
        put("uk", "41");
        put("cs", "42");
        put("sk", "43");
        put("bg", "44");
        put("ca", "45");
        put("da", "46");
        put("fa", "47");
        put("fi", "48");
        put("el", "49");
        put("he", "50");
        put("kk", "51");
        put("lv", "52");
        put("lt", "53");
        put("ms", "54");
        put("nb", "55");
        put("pl", "56");
        put("fr-CA", "57");
        put("ro", "58");
        put("sl", "59");
        put("sv", "60");
        put("vi", "61");
        put("hr", "62");
        put("hu", "63");
        put("et", "64");
        put("hy", "65");
        put("hi", "66");
        put("spa", "67");
    }};

    /**
     * Created on first use from whichever Context reaches a preference helper first; later Context
     * arguments are not used to reopen it.
     */
    private static SharedPreferences preferences;

    private static String getPreferencesName() {
        return "melvovio" + AppConfig.appId;
    }

    public static String getLanguageCode(Context context, String language) {
        // Each of these three calls runs a full resolution, with database reads and preference
        // writes; a tag missing from languageCodes is logged and null is returned.
        if (!languageCodes.containsKey(resolveLanguage(context, language))) {
            AppConfig.DebugLog.log("FRD_LNG", "Missing in langcodes: " + resolveLanguage(context, language));
        }
        return languageCodes.get(resolveLanguage(context, language));
    }

    /**
     * @Deprecated Use resolveAppLanguage() from now on
     */
    @Deprecated
    public static String resolveLanguage(Context context, String language) {
        // The context is ignored and language is passed on as the event id.
        return resolveAppLanguage(language);
    }

    public static String resolveAppLanguage(String eventId) {
        Context context = TCApplication.getInstance().getApplicationContext();
        // With exactly one event row, its id replaces whatever id was passed in.
        if (DatabaseHelper.countRows("events") == 1)
            eventId = DatabaseHelper.getFirstRowByName("events").getText("id");

        DataRecord app = DatabaseHelper.getFirstRow("app", "id", AppConfig.appId);
        DataRecord event = DatabaseHelper.getFirstRow("events", "id", eventId);
        // The default is the app row's defaultlanguage, or "en", unless the event row has its own.
        String defaultLangage = app.getTextOrDefault("defaultlanguage", "en");
        if (event.hasValue("defaultlanguage")) {
            defaultLangage = event.getText("defaultlanguage");
        }
        // Without a context or resources the default is returned before any preference is read or
        // written.
        if (context == null) return defaultLangage;
        if (context.getResources() == null) return defaultLangage;
        Locale current = context.getResources().getConfiguration().locale;
        String language = context.getResources().getConfiguration().locale.getLanguage();

        // Keeps only the part before an underscore, except for Chinese, and bare "zh" then starts
        // as "zh_CN".
        if (!language.contains("zh")) {
            String[] split = language.split("_");
            language = split[0];
        }
        if (language.equals("zh")) {
            language = "zh_CN";
        }
        String[] improvedLocales = new String[]{"en-US", "fr-CA"};
        // A device locale of en_US or fr_CA keeps its region, becoming "en-US" or "fr-CA".
        if (Arrays.asList(improvedLocales).contains(current.toString().replace("_", "-"))) {
            language = current.toString().replace("_", "-");
        }

        // A stored "language" wins over the device locale; since this method stores its result
        // below, later calls start from the previous answer.
        String preferenceLanguage = getPreference(context, "language");
        if (preferenceLanguage != null) {
            language = preferenceLanguage;
        }

        // Uses the event's language list, and falls back to the app's list only when the event
        // lists none.
        List<DataRecord> languages = DatabaseHelper.queryRows("eventlanguages", "eventid", eventId);
        if (languages.size() == 0) {
            languages.addAll(DatabaseHelper.queryRows("languages", "appid", AppConfig.appId));
        }

        List<String> options = new ArrayList<String>();
        for (DataRecord lang : languages) {
            if (lang.hasValue("language")) {
                String o = lang.getText("language");
                // Converts zh-Hans and zh-Hant to the underscore forms so the Chinese checks below
                // can match them.
                if (o.equals("zh-Hans")) {
                    o = "zh_CN";
                } else if (o.equals("zh-Hant")) {
                    o = "zh_TW";
                }

                options.add(o);
            }
        }


        if (language.contains("zh")) {
            // Picks zh_TW when it is offered and either zh_CN is not offered or Traditional was
            // asked for; otherwise zh_CN. E.g. "zh_CN" with options [zh_TW] becomes zh_TW, while
            // "zh_TW" with options [zh_CN] stays zh_TW.
            if (!options.contains("zh_CN") || language.equals("zh_TW") || language.equals("zh-Hant")) {
                if (options.contains("zh_TW")) {
                    language = "zh_TW";
                }
            } else {
                language = "zh_CN";
            }
        }

        String dblanguage = "";
        // First choice is the hyphenated form when offered, e.g. "en-US" in the options stays
        // "en-US".
        if (options.contains(language.replace("_", "-")))
            dblanguage = language.replace("_", "-");
        if (dblanguage.equals("")) {
            // Next is the underscore form, when it has a numeric code and is offered.
            if (languageCodes.containsKey(language) && options.contains(language)) {
                dblanguage = language;
            } else {
                // Last comes a chain: the event default first, then the device language if it is
                // in R.array.app_languages, then the app default. E.g. "de" with options [en, fr],
                // event default "fr" and "de" in the array gives "de".
                if (eventId != null && event.hasValue("defaultlanguage")) {
                    dblanguage = event.getText("defaultlanguage");
                }
                if (context != null) {
                    Resources resources = context.getResources();
                    if (resources != null) {
                        String[] languageCodes = resources.getStringArray(R.array.app_languages);
                        for (String code : languageCodes) {
                            if (language.equals(code)) {
                                dblanguage = language;
                            }
                        }
                    }
                }

                if (dblanguage.equals("")) {
                    dblanguage = app.getTextOrDefault("defaultlanguage", "en");
                }
            }
        }

        // The result is stored only when some languages are offered; otherwise the next call
        // starts again from the device locale.
        if (options.size() > 0) {
            setPreference(context, "language", dblanguage);
        }
        // For en-US or fr-CA the regional tag is stored; otherwise the JVM default locale's
        // language is stored, not the resources' locale read above.
        setPreference(context, "devicelanguage", !Arrays.asList(improvedLocales).contains(language) ? Locale.getDefault().getLanguage().split("_")[0] : language);

        return dblanguage;
    }

    /**
     * Returns null when the key has never been set.
     */
    public static String getPreference(Context context, String key) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(getPreferencesName(), 0);
        }

        return preferences.getString(key, null);
    }

    public static void setPreference(Context context, String key, String value) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(getPreferencesName(), 0);
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so a read right after sees the value.
        editor.commit();
    }

    public static void setDistanceUnit(Context context, String distanceunit) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(getPreferencesName(), 0);
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("distanceunit", distanceunit);
        editor.commit();
    }

    public static DistanceUnit getDistanceUnit(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(getPreferencesName(), 0);
        }

        String unit = preferences.getString("distanceunit", null);
        DistanceUnit value;

        if (unit == null) {
            // With no stored unit, one is derived from the default locale and saved, so it stays
            // fixed even if the locale changes later.
            value = DistanceUnit.fromLocale(Locale.getDefault());
            setDistanceUnit(context, value.toString());
        } else {
            value = new DistanceUnit(unit);
        }

        return value;
    }

    /**
     * OK submits the typed text and closes the dialog; Cancel closes it and opens
     * showNeedEmailDialog, so each dialog can lead back to the other.
     */
    private static void showEmailDialog(final Context context, String error) {
        InfoDialog.PositiveClickListener positiveClickListener = new InfoDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog dialog) {
                submitEmail(v.getContext(), dialog.getInputText());
                dialog.dismiss();
            }

        };
        InfoDialog.NegativeClickListener negativeClickListener = new InfoDialog.NegativeClickListener() {

            @Override
            public void onNegativeClick(View v, InfoDialog dialog) {
                dialog.dismiss();
                showNeedEmailDialog(dialog.getContext());
            }

        };

        DialogHelper.showDialog(context, false, LocalizationUtil.getStringFromDb("general_dialog_title_enter_email"), "",
                error, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, LocalizationUtil.getStringFromDb("general_label_email"),
                LocalizationUtil.getStringFromDb("general_alert_button_ok"),
                LocalizationUtil.getStringFromDb("general_alert_button_cancel"),
                positiveClickListener, negativeClickListener);
    }

    public static void showNeedEmailDialog(final Context context) {
        // The negative action reopens e-mail entry with an empty message, and no positive listener
        // is passed.
        InfoDialog.NegativeClickListener negativeClickListener = new InfoDialog.NegativeClickListener() {

            @Override
            public void onNegativeClick(View v, InfoDialog dialog) {
                dialog.dismiss();
                showEmailDialog(context, "");
            }

        };

        DialogHelper.showDialog(context, false, "", LocalizationUtil
                        .getStringFromDb("general_alert_label_need_email_confbag"),
                LocalizationUtil.getStringFromDb("general_alert_button_yes"),
                LocalizationUtil.getStringFromDb("general_alert_button_no"),
                null, negativeClickListener);
    }


    private static void submitEmail(Context context, String value) {
        // An invalid address only shows a toast; the entry dialog is already dismissed, so the
        // user is not asked again.
        if (CommonUtils.isValidEmail(value)) {
            SessionStore.storeEmail(context, value);
            // Marks every personal row unsynced so the sync calls that follow send them again
            // under the new address.
            DatabaseHelper.rawQueryAll("UPDATE personal SET synced = 0");
            ApiClient.syncPersonalProgramme(context, null);
            AccountSync.syncAccount(context);
        } else {
            Toast.makeText(context, LocalizationUtil.getStringFromDb("form_error_invalid_email"), Toast.LENGTH_LONG).show();
        }
    }
}
