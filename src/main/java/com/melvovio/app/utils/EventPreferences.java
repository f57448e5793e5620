package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-event choices of the user, kept in the event's preferences (SessionStore), and the event
 * segments of hidden keys.
 */
public class EventPreferences {

    /**
     * Segment of a hidden key, by position. The segments are not part of this source, so nothing is
     * added here and the keys stay incomplete.
     */
    public static String getSegment(int position) {
        return "";
    }

    /**
     * Shared secret of the personal programme hash. It is not part of this source, so it adds
     * nothing.
     */
    public static String getSecret() {
        return "";
    }

    /**
     * Remembers the event the user entered last (SessionStore.getStoredEventValue reads it).
     */
    public static void setSelectedEvent(Context context, String eventId) {
        SessionStore.setStoredEventValue(context, eventId);
    }

    private static String getSelectionKey(String type) {
        return "selection_" + type;
    }

    private static void updateSelection(Context context, String eventId, String type, String itemId, boolean selected) {
        SharedPreferences prefs = SessionStore.getEventPreferences(context, eventId);
        if (prefs == null || itemId == null)
            return;

        // getStringSet hands out the stored set itself, so a copy is changed and written back.
        Set<String> items = new HashSet<String>(prefs.getStringSet(getSelectionKey(type), new HashSet<String>()));
        if (selected)
            items.add(itemId);
        else
            items.remove(itemId);

        prefs.edit().putStringSet(getSelectionKey(type), items).commit();
    }

    /**
     * Marks an item of the given type as chosen for the personal programme of the event.
     */
    public static void addItem(Context context, String eventId, String type, String itemId) {
        updateSelection(context, eventId, type, itemId, true);
    }

    public static void removeItem(Context context, String eventId, String type, String itemId) {
        updateSelection(context, eventId, type, itemId, false);
    }

    /**
     * Stores the selection once the favourites list has taken an item out of the personal
     * programme: the item is no longer chosen.
     */
    public static void saveSelection(Context context, String eventId, String type, String itemId) {
        updateSelection(context, eventId, type, itemId, false);
    }
}
