/*
 * Holds one loaded set of translations: the event and language it was built for, the key-to-text
 * map, and a source label that loaders set after construction. Localization reads eventId to build
 * suffixed event keys.
 */
package com.melvovio.app.utils.localization.cache;

import java.util.HashMap;

class LocalizationCache {
    public String eventId;
    public String language;
    public String languageId;
    public HashMap<String, String> localization;
    public String source;

    public LocalizationCache(String eventId, String languageId, String language, HashMap<String, String> localization) {
        this.eventId = eventId;
        this.languageId = languageId;
        this.language = language;
        this.localization = localization;
    }

    public boolean hasLocalization() {
        return localization != null && !localization.isEmpty();
    }

    /**
     * Throws NullPointerException if localization is null, since it calls size().
     */
    @Override
    public String toString() {
        return "LocalizationCache{" +
                "eventId='" + eventId + '\'' +
                ", language='" + language + '\'' +
                ", languageId='" + languageId + '\'' +
                ", localization=" + localization.size() +
                ", source='" + source + '\'' +
                '}';
    }

    /**
     * Shallow copy that shares the same map, leaves source null, and does not call super.clone.
     */
    @Override
    protected LocalizationCache clone() {
        return new LocalizationCache(eventId, languageId, language, localization);
    }
}
