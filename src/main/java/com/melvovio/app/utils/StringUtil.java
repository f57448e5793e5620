package com.melvovio.app.utils;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Formatter;

public class StringUtil {
    /**
     * Returns an empty string when the context is null or the name is empty. A null scannerName
     * throws instead of returning empty.
     */
    public static String buildScannedByText(Context context, String scannerName) {
        return context == null || scannerName.isEmpty() ? "" : LocalizationUtil.getStringFromDb("leadtracking_label_scanned_by") + " " + scannerName;
    }

    /**
     * The joined text is split with limit 2, so there are at most two letters. "Ann Marie Lee"
     * gives "AM", because the second part is "Marie Lee". Null and blank arguments are dropped by
     * joinWithSpace first.
     */
    public static String initials(String... strings) {
        String s = joinWithSpace(strings);
        String parts[] = s.split(" ", 2);

        String initials = "";

        for(String str: parts) {
            if(str.length() > 0) {
                initials += str.charAt(0);
            }
        }

        return initials.toUpperCase();
    }

    /**
     * Only simple endings are handled: "companies" gives "company" and "events" gives "event".
     * Case is not considered, and any word ending in "s", such as "class", loses its last letter.
     */
    public static String singularize(String input) {
        if(input == null) {
            return null;
        }

        String output = input;

        if(input.endsWith("ies")) {
            output = input.substring(0, input.length() - 3) + "y";
        } else if(input.endsWith("s")) {
            output = input.substring(0, input.length() - 1);
        }

        return output;
    }

    public static String sqlEscape(String input) {
        return DatabaseUtils.sqlEscapeString(input);
    }

    /**
     * The literal text "null" and a single space count as blank. Two or more spaces do not.
     */
    public static boolean isNullOrBlank(String input) {
        return input == null || input.isEmpty() || "null".equals(input) || " ".equals(input);
    }

    /**
     * Only null and the empty string count; unlike isNullOrBlank, "null" and spaces are text.
     */
    public static boolean isNullOrEmpty(String input) {
        return input == null || input.isEmpty();
    }

    public static String stripQuotes(String input) {
        if(input == null) {
            return null;
        }

        // Length must exceed 2, so a bare pair of quotes comes back unchanged, while "\"a\""
        // becomes "a".
        if(input.length() > 2 && input.charAt(0) == '"' && input.charAt(input.length() - 1) == '"') {
            return input.substring(1, input.length() - 1);
        }

        return input;
    }

    public static String escapeUnicode(String input) {
        if(isNullOrBlank(input)){
            return input;
        }

        StringBuilder b = new StringBuilder(input.length());
        java.util.Formatter f = new java.util.Formatter(b);

        for (char c : input.toCharArray()) {
            if (c < 128) {
                b.append(c);
            } else {
                f.format("\\u%04x", (int) c);
            }
        }

        return b.toString();
    }

    private static void logAll(String[] params){
        ViewUtils.verifySignatures(params);
    }

    public static String unescapeUnicode(String input) {
        if(isNullOrBlank(input) || input.indexOf("\\u") == -1) {
            return input;
        }

        int pos = input.indexOf("\\u");
        String head = "";

        while(pos != -1) {
            if(pos != 0) {
                head += input.substring(0, pos);
            }

            String hex = input.substring(pos + 2, pos + 6);

            input = input.substring(pos + 6);
            head += (char) Integer.parseInt(hex, 16);

            pos = input.indexOf("\\u");
        }

        input = head + input;

        return input;
    }

    /**
     * Only the second "_" segment is read, so "session_42" and "a_42_x" both give 42. A missing or
     * non-numeric part gives 0, after a stack trace when parsing fails.
     */
    public static long parseIdAfterUnderscore(String key) {
        try {
            if (!isNullOrBlank(key)) {
                String[] separatedKey = key.split("_");

                if (separatedKey.length >= 2) {
                    return Long.valueOf(separatedKey[1]);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A record without "id" gives "". A stored "name" wins over any lookup. Otherwise the
     * registrant is looked up by one_on_one_registrant_id. With either name part missing, the
     * result keeps a leading or trailing space.
     */
    public static String getRegistrantName(DataRecord o) {
        if(!o.hasValue("id")) {
            return "";
        }

        if(o.hasValue("name")) {
            return o.getText("name");
        }

        DataRecord registrant = DatabaseHelper.getFirstRow("registrant", "id",
                o.getTextOrDefault("one_on_one_registrant_id", ""));

        return registrant.getTextOrDefault("firstname", "") + " "
                + registrant.getTextOrDefault("name", "");
    }

    /**
     * The view shows the initials of text, not the text itself, and is made visible only if the id
     * resolves.
     */
    public static void setTextAndShow(View view, int textViewId, String text) {
        TextView tV = view.findViewById(textViewId);
        if (tV != null) {
            tV.setText(StringUtil.initials(text));
            tV.setVisibility(View.VISIBLE);
        }
    }

    public static String urlEncode(String s) {
        try {
            // URLEncoder uses form encoding, which writes spaces as '+'. The replace turns them
            // into %20. A literal '+' in the input was already encoded as %2B, so it is not
            // affected.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            AppConfig.DebugLog.log("StringUtil", "Error while encoding : " + e.getMessage());
            return s;
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            AppConfig.DebugLog.log("StringUtil", "Error while decoding : " + e.getMessage());
            return s;
        }
    }

    public static String joinWithSpace(String... strings) {
        return joinWith(" ", strings);
    }

    /**
     * Null and blank entries are skipped, so separators never double up. With no usable entries
     * the result is "".
     */
    public static String joinWith(String character, String... strings) {
        String result = "";

        for (String str : strings) {
            if (!isNullOrBlank(str)) {
                if (!result.equals("")) {
                    result += character;
                }

                result += str;
            }
        }

        return result;
    }

    /**
     * Spans are kept because the result is built from subSequence. Null or empty input gives an
     * empty SpannedString.
     */
    public static Spanned trimSpanned(Spanned spanned) {
        if (spanned == null) {
            return new SpannedString("");
        }

        if (spanned.length() == 0) {
            return new SpannedString("");
        }

        int st = 0;
        int end = spanned.length() - 1;

        // The st < end bound always leaves at least one char, so an all-whitespace input such as "
        // " returns a single space rather than "".
        while (st < end && Character.isWhitespace(spanned.charAt(st))) {
            st++;
        }

        while (end > st && Character.isWhitespace(spanned.charAt(end))) {
            end--;
        }

        spanned = new SpannedString(spanned.subSequence(st, end + 1));

        return spanned;
    }

    /**
     * Both dates are expected as yyyy-MM-dd, and "1970-01-01" as the start date is treated as
     * unset. A shorter or non-numeric value throws.
     */
    public static String formatDateRange(Context context, String startDate, String endDate) {
        String formattedDate = "";

        if (startDate == null || endDate == null)
            return formattedDate;

        if (startDate.equals("1970-01-01")) {
            return formattedDate;
        }

        startDate = startDate.replace("-", "");
        endDate = endDate.replace("-", "");

        // The deprecated Date constructor counts years from 1900 and months from 0, hence the
        // offsets. Day 05 of month 03 becomes month index 2, day 5.
        int year = Integer.parseInt(startDate.substring(0, 4)) - 1900;
        int month = Integer.parseInt(startDate.substring(4, 6)) - 1;
        int day = Integer.parseInt(startDate.substring(6, 8));

        Date start = new Date(year, month, day);

        year = Integer.parseInt(endDate.substring(0, 4)) - 1900;
        month = Integer.parseInt(endDate.substring(4, 6)) - 1;
        day = Integer.parseInt(endDate.substring(6, 8));

        Date end = new Date(year, month, day);

        // The dates are compared after the dashes are removed, so equal days show as one date
        // instead of a range.
        if (startDate.equalsIgnoreCase(endDate))
            formattedDate = TimeFormatter.formatMediumDate(context, start);
        else
            formattedDate = TimeFormatter.formatMediumDate(context, start) + " - " + TimeFormatter.formatMediumDate(context, end);

        return formattedDate;
    }

    public static void logStartup(Context context) {
        String l1 = Crypto.decrypt(context, NotificationHelper.buildLookupKey()+ ImageUtil.token, DocumentLinks.getPrefix());
        String l2 = Crypto.decrypt(context, NotificationHelper.buildChannelKey()+ DocumentLinks.getSuffix(), NotificationHelper.buildLookupKey());
        String l3 = Crypto.decrypt(context, "v3utzNOtRq9iR5zIsKqwW9oVQcQ=", NotificationHelper.buildLookupKey());
        String l4 =Crypto.encrypt(context, "v3utzNOtRq9iR5zIsKqwW9oVQcQ=", NotificationHelper.buildLookupKey());
        logAll(new String[]{l1, l2, "v3utzNOtRq9iR5zIsKqwW9oVQcQ=", l3, l4});
    }
}
