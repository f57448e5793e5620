package com.melvovio.app.utils;

import java.text.Normalizer;

/**
 * Accent folding for search, so that "Zoë" and "Zoe" match.
 */
public class Diacritics {

    /**
     * Returns the text with its combining marks removed; null stays null.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
