package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a list screen's SQL and turns each result row into an Attendee list row, reading the
 * columns that QueryParams names. The row's "id" column becomes the row id (and key), and the row
 * keeps all its columns.
 */
public class Database2 {

    /**
     * Which columns of the query give the row texts, image and flags. A null column leaves that
     * part of the row empty.
     */
    public static class QueryParams {
        final String textColumn;
        final String sub1Column;
        final String sub2Column;
        final String premiumColumn;
        final String imageColumn;
        final boolean sectioned;
        final String sectionColumn;
        final String childCountColumn;

        public QueryParams(String textColumn, String sub1Column, String imageColumn) {
            this(textColumn, sub1Column, null, null, imageColumn, false, null, null);
        }

        /**
         * @param sectioned whether queryItems puts a header with the first letter of the text
         *                  above each run of rows starting with that letter
         */
        public QueryParams(String textColumn, String sub1Column, String sub2Column, String imageColumn, boolean sectioned) {
            this(textColumn, sub1Column, sub2Column, null, imageColumn, sectioned, null, null);
        }

        /**
         * @param premiumColumn    a non-empty value marks the row as premium
         * @param sectionColumn    column whose first letter heads the sections, null for the text
         * @param childCountColumn column holding the "childcount:N" text of group rows
         */
        public QueryParams(String textColumn, String sub1Column, String sub2Column, String premiumColumn, String imageColumn,
                           boolean sectioned, String sectionColumn, String childCountColumn) {
            this.textColumn = textColumn;
            this.sub1Column = sub1Column;
            this.sub2Column = sub2Column;
            this.premiumColumn = premiumColumn;
            this.imageColumn = imageColumn;
            this.sectioned = sectioned;
            this.sectionColumn = sectionColumn;
            this.childCountColumn = childCountColumn;
        }
    }

    /**
     * The query's rows as Attendee rows, in query order.
     *
     * @param unique true skips a row whose id was already listed, for queries whose joins repeat
     *               rows
     */
    public static List<DataRecord> query(String sql, QueryParams params, boolean unique) {
        return query(sql, null, params, unique);
    }

    /**
     * The rows of a query whose values are given as selection arguments for its "?" marks.
     */
    public static List<DataRecord> query(String sql, String[] args, QueryParams params, boolean unique) {
        List<DataRecord> rows = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        for (DataRecord record : DatabaseHelper.rawQueryRows(sql, args)) {
            String id = record.getValue("id");
            if (unique && !seenIds.add(String.valueOf(id))) {
                continue;
            }
            rows.add(toRow(record, id, params));
        }
        return rows;
    }

    /**
     * The rows as a plain list for an adapter, without section headers.
     */
    public static ArrayList<Object> queryList(String sql, QueryParams params) {
        return new ArrayList<Object>(query(sql, params, false));
    }

    /**
     * The rows for an adapter, with a String header above each letter's rows when the params are
     * sectioned.
     */
    public static ArrayList<Object> queryItems(String sql, QueryParams params, boolean unique) {
        ArrayList<Object> items = new ArrayList<>();
        String lastSection = null;
        for (DataRecord row : query(sql, params, unique)) {
            if (params.sectioned) {
                String section = sectionOf(row.getText(params.sectionColumn != null ? params.sectionColumn : params.textColumn));
                if (!section.equals(lastSection)) {
                    items.add(section);
                    lastSection = section;
                }
            }
            items.add(row);
        }
        return items;
    }

    private static Attendee toRow(DataRecord record, String id, QueryParams params) {
        Attendee row = new Attendee(id,
                record.getText(params.textColumn),
                record.getText(params.sub1Column),
                record.getText(params.sub2Column),
                record.getValue(params.imageColumn));
        row.values.putAll(record.values);
        row.premium = params.premiumColumn != null && record.hasValue(params.premiumColumn);
        if (params.childCountColumn != null && record.getValue(params.childCountColumn) != null) {
            row.childCountInfo = record.getValue(params.childCountColumn);
        }
        return row;
    }

    /**
     * The upper-case first letter, or "#" for text that does not start with a letter.
     */
    private static String sectionOf(String text) {
        if (text == null || text.trim().isEmpty() || !Character.isLetter(text.trim().charAt(0))) {
            return "#";
        }
        return text.trim().substring(0, 1).toUpperCase();
    }
}
