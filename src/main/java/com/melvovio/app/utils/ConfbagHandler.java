package com.melvovio.app.utils;

import android.content.ContentValues;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.localization.LocalizationUtil;
import com.melvovio.app.views.Cell;
import com.melvovio.mkusapp300000470.R;

import java.util.UUID;

/**
 * The "add to / remove from conference bag" cell of a detail screen. A tap stores or soft-deletes
 * the item's confbag row in the personal table (type 'confbag', table_value and tableid naming the
 * item) and starts the personal programme sync, which sends the change with the user's e-mail; the
 * conference bag list reads the same rows.
 */
public class ConfbagHandler {

    /**
     * Items of the session screens.
     */
    public enum ItemType {
        session("sessions");

        final String table;

        ItemType(String table) {
            this.table = table;
        }
    }

    /**
     * Items of the people screens.
     */
    public enum Kind {
        attendee("attendees");

        final String table;

        Kind(String table) {
            this.table = table;
        }
    }

    private final Fragment fragment;
    private final View view;
    private final String table;
    private final String itemId;
    private final String eventId;
    private String extra;
    private Cell cell;

    /**
     * @param view  the screen's view; the cell goes into its R.id.container
     * @param extra text stored with the item, e.g. a link back to it; may be null
     */
    public ConfbagHandler(Fragment fragment, View view, ItemType type, String itemId, String eventId, String extra) {
        this(fragment, view, type.table, itemId, eventId, extra);
    }

    public ConfbagHandler(Fragment fragment, View view, Kind kind, String itemId, String eventId, String extra) {
        this(fragment, view, kind.table, itemId, eventId, extra);
    }

    private ConfbagHandler(Fragment fragment, View view, String table, String itemId, String eventId, String extra) {
        this.fragment = fragment;
        this.view = view;
        this.table = table;
        this.itemId = itemId;
        this.eventId = eventId;
        this.extra = extra;
    }

    /**
     * Adds the cell in the plain style, storing url with the item.
     */
    public void bindUrl(String url) {
        extra = url;
        addCell(false);
    }

    /**
     * Adds the cell in the agenda's highlighted style, storing url with the item.
     */
    public void bindAgendaUrl(String url) {
        extra = url;
        addCell(true);
    }

    /**
     * Adds the cell in the plain style. The attendee screen passes its launcher id; the cell does
     * not depend on it.
     */
    public void load(String launcherId) {
        addCell(false);
    }

    /**
     * Shows the current state again, e.g. after the item was removed on the conference bag list.
     */
    public void update() {
        if (cell != null) {
            cell.setText(getLabel());
        }
    }

    public void refresh() {
        update();
    }

    private void addCell(boolean highlighted) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        };
        if (highlighted) {
            cell = ViewUtils.addHighlightedCell(view, getLabel(), listener,
                    ViewUtils.tintDrawableMultiply(fragment.getActivity(), R.drawable.icon_attachment, LocalizationUtil.getEventInt("actionImageOverlayColor")));
        } else {
            cell = ViewUtils.addClickableCell(view, getLabel(), listener,
                    ViewUtils.tintDrawableMultiply(fragment.getActivity(), R.drawable.icon_attachment, LocalizationUtil.getEventInt("actionImageOverlayColor")));
        }
        cell.setBackgroundDrawable(ViewUtils.transparentDrawable());
    }

    private String getLabel() {
        return LocalizationUtil.getStringFromDb(isAdded() ? "confbag_label_remove_android" : "confbag_label_add_android");
    }

    /**
     * Whether the item is in the conference bag (a confbag row that is not marked deleted).
     */
    private boolean isAdded() {
        return DatabaseHelper.countQueryArgs("personal",
                "type = 'confbag' AND table_value = ? AND tableid = ? AND IFNULL(deleted, '0') != '1'",
                new String[]{table, itemId}) > 0;
    }

    private void toggle() {
        boolean remove = isAdded();
        ContentValues values = new ContentValues();
        values.put("deleted", remove ? "1" : "0");
        values.put("synced", "0");
        if (!remove) {
            values.put("extra", extra);
        }

        // An earlier row of the item is reused, so adding it again does not duplicate it.
        int updated = DatabaseHelper.updateWhereArgs("personal", values,
                "type = 'confbag' AND table_value = ? AND tableid = ?", new String[]{table, itemId});
        if (updated == 0 && !remove) {
            values.put("id", UUID.randomUUID().toString());
            values.put("type", "confbag");
            values.put("table_value", table);
            values.put("tableid", itemId);
            values.put("eventid", eventId);
            DatabaseHelper.insertRow("personal", values);
        }

        Analytics.instance.track(remove ? "removeconfbag" : "addconfbag", StringUtil.singularize(table), itemId);
        update();

        // The server keeps the bag per e-mail address, so without one the user is asked for it.
        if (StringUtil.isNullOrBlank(EmailSettings.getSavedEmail(fragment.getContext()))) {
            EmailSettings.showEmailDialogFromFragment(fragment, "");
        }
        ApiClient.syncPersonalProgramme(fragment.getContext(), null);
    }
}
