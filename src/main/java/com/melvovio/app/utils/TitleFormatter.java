package com.melvovio.app.utils;

/**
 * Formats a name for a one-line title, such as a map marker's: text converted from HTML keeps the
 * line breaks of its paragraphs, so runs of white space become one space and the ends are trimmed.
 */
public class TitleFormatter {

    public static String format(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\s+", " ").trim();
    }
}
