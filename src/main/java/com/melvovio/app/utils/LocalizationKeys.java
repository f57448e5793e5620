package com.melvovio.app.utils;

/**
 * Keys of localized strings (LocalizationUtil.getStringFromDb).
 */
public class LocalizationKeys {
    /** Shared with the check-in and question strings. */
    public static String CHECK_IN_LABEL_NO_INTERNET = AskQuestionStrings.checkinLabelNoInternet;
}
