/*
 * Manages one process-wide SQLCipher database that every static helper reads through the shared db
 * field. The constructor first copies a legacy unencrypted file into the encrypted file, keeping
 * its schema version, and then opens the encrypted file with a key derived by getPassword. verify
 * and getInstance create the single helper lazily, and verify reopens the handle through the
 * helper when it is read-only or its version is behind, which lets onUpgrade run. The query
 * helpers build SQL or call query(), wrap each row in a DataRecord and close the cursor. Schema
 * creation and changes go through ColumnMap.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.BroadcastHelper;
import com.melvovio.app.utils.Crypto;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.Tracker;
import com.melvovio.app.utils.SessionStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Both names are resolved with getDatabasePath, so both files sit in the app's database
     * directory and differ only in name.
     */
    private static final String LEGACY_DB_NAME = AppConfig.appId + "Melvovio.sql";
    private static final String ENCRYPTED_DB_NAME = "encrypted-melvovio-" + AppConfig.appId + ".sql";

    /**
     * This is set by the constructor or by verify, and it can be replaced when verify reopens it.
     * Helpers that do not check for null fail if they are called before verify or getInstance.
     */
    private static SQLiteDatabase db;

    private static DatabaseHelper dbh;

    private DatabaseHelper(Context c) {
        // The version passed here, 82, is the same number verify compares against. onCreate and
        // onUpgrade run only when a database is opened through getWritableDatabase, not through
        // the direct openDatabase call below.
        super(
                c,
                c.getDatabasePath(ENCRYPTED_DB_NAME).getPath(),
                null,
                82 /*db_version*/
        );

        // The native SQLCipher libraries have to be loaded before any open, export or attach
        // below.
        SQLiteDatabase.loadLibs(c);
        File encryptedDb = c.getDatabasePath(ENCRYPTED_DB_NAME);
        File legacyDb = c.getDatabasePath(LEGACY_DB_NAME);
        // Migration runs only when the encrypted file is missing and the legacy file exists. The
        // legacy file is deleted afterwards, so a later start skips this block.
        if (!encryptedDb.exists() && legacyDb.exists()) {
            AppConfig.DebugLog.log("DB", "Performing Legacy DB migration");
            SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(legacyDb, "", null);
            // The encrypted file is attached under the derived key, sqlcipher_export copies the
            // full schema and data into it, and then it is detached.
            sqLiteDatabase.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", encryptedDb.getAbsolutePath(), getPassword(c)));
            sqLiteDatabase.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            sqLiteDatabase.rawExecSQL("DETACH DATABASE encrypted;");
            // The version is read before closing and written into the encrypted file. Without it
            // the new file would report 0, and opening it through the helper would call onCreate
            // instead of onUpgrade from the old version.
            int version = sqLiteDatabase.getVersion();
            sqLiteDatabase.close();

            sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(encryptedDb, getPassword(c), null, null);
            sqLiteDatabase.setVersion(version);
            sqLiteDatabase.close();

            legacyDb.delete();
        }

        // This direct open bypasses onCreate and onUpgrade. The version check in verify is what
        // later reopens the file through the helper when an upgrade is due.
        if (encryptedDb.exists()) {
            AppConfig.DebugLog.log("DB", "Performing DB migration");
            db = SQLiteDatabase.openDatabase(encryptedDb.getAbsolutePath(), getPassword(c), null, SQLiteDatabase.CREATE_IF_NECESSARY, new CipherKeyHook(getPassword(c)));
        } else {
            AppConfig.DebugLog.log("DB", "Getting Writable DB");
            db = openWritable(c);
        }

    }

    /**
     * The key is recomputed on every call from Tracker's key material. It has to come out the same
     * each time, or an existing encrypted file will not open.
     */
    private String getPassword(Context c) {
        return Crypto.encrypt(c, Tracker.getKeyMaterial(), Tracker.getKeyMaterial());
    }

    private SQLiteDatabase openWritable(Context c) {
        return getWritableDatabase(getPassword(c));
    }

    /**
     * Passed to openDatabase so that the key is applied again after SQLCipher's own keying.
     */
    public static class CipherKeyHook implements SQLiteDatabaseHook {
        private String key;

        CipherKeyHook(String key) {
            this.key = key;
        }

        @Override
        public void preKey(SQLiteDatabase database) {
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            database.query(String.format("PRAGMA key = '%s'", this.key)).close();
            // cipher_migrate upgrades a file written in an older SQLCipher format so that the
            // current library can read it.
            database.rawExecSQL("PRAGMA cipher_migrate;");
            // This turns off SQLCipher's wiping of freed memory for this connection.
            database.query("PRAGMA cipher_memory_security = OFF").close();
        }
    }


    public static int countRows(String table) {
        // The registrant special case in countRowsWhere still applies, so for that table only rows
        // of the current event are counted.
        return DatabaseHelper.countRowsWhere(table, null, null);
    }

    public static boolean isKnownTable(String table) {
        return Arrays.asList(ColumnMap.KNOWN_TABLES).contains(table);
    }

    //==============================================================================================
    // Create an empty local database if it doesn't exists
    //==============================================================================================

    public static synchronized void verify(Context context) {
        // verify is synchronized on the class together with getInstance, so two threads cannot
        // both construct the helper or swap the handle at the same moment.
        AppConfig.DebugLog.log("DB", "Verifying DB");

        // Building the helper also sets db as a side effect of the constructor.
        if (dbh == null)
            dbh = new DatabaseHelper(context.getApplicationContext());

        if (db == null) {
            AppConfig.DebugLog.log("DB", "Creating writable DB");
            db = dbh.openWritable(context.getApplicationContext());
        } else if (db.isOpen()) {
            // The handle is reopened through getWritableDatabase when it is read-only or its
            // stored version is below 82. For example, a migrated legacy file at version 60 is
            // closed here and reopened, which runs onUpgrade(60, 82) and every block that checks
            // oldVersion.
            if (db.isReadOnly() || 82 /*db_version*/ > db.getVersion()) {
                AppConfig.DebugLog.log("DB", "Creating writable DB due to read only or version");
                db.close();
                db = dbh.openWritable(context.getApplicationContext());
            }
        }
    }

    //==============================================================================================
    // Tables
    //==============================================================================================

    public static String tempTableName(String tablename) {
        // For example, "events" becomes "tmp_events".
        return "tmp_" + tablename;
    }

    //==============================================================================================
    // Instance and database
    //==============================================================================================

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (dbh == null)
            dbh = new DatabaseHelper(context.getApplicationContext());

        return dbh;
    }

    /**
     * This returns null until verify or getInstance has built the helper.
     */
    public static SQLiteDatabase getDatabase() {
        return db;
    }

    /**
     * The database opened with the derived password in the constructor; the localization cache
     * reads through the instance it got from getInstance.
     */
    public SQLiteDatabase getReadableDatabase() {
        return db;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    //==============================================================================================
    // Initialize
    //==============================================================================================

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table definitions live entirely in ColumnMap.
        ColumnMap.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // table creation is the responsibility of the column map
        // upgrades are the responsibility of the column map
        ColumnMap.createTables(db);
        // Tables are created before the upgrade step, so the upgrade code works against tables
        // that already exist.
        ColumnMap.upgradeTables(db);

        // These two resets run on every upgrade, whatever oldVersion is, and set the timestamp
        // column of every row in events and app to '0'.
        db.execSQL("UPDATE events SET timestamp = '0'");
        db.execSQL("UPDATE app SET timestamp = '0'");

        if (oldVersion < 61){
            // This sets the flag on every event row, not only on rows from a particular app.
            db.execSQL("UPDATE events SET datafromgeteventcall = '1'");
        }
        // Depending on BroadcastHelper.isLoopdApp, this step either records a stored environment
        // for each session or saves the stored credentials again.
        if (oldVersion < 64) {
            // store for each session the environment it was retrieved from
            if (BroadcastHelper.isLoopdApp()) {
                Cursor sessionCursor = db.rawQuery("SELECT * FROM events", null);
                while (sessionCursor != null && sessionCursor.moveToNext()) {
                    DataRecord session = new DataRecord(sessionCursor);
                    // A row that lacks appid or id is skipped, because
                    // SessionStore.saveEnvironment is keyed by both.
                    if (!session.hasValue("appid") || !session.hasValue("id")) {
                        continue;
                    }
                    String environment = null;
                    if (session.hasValue("environment")) {
                        environment = session.getText("environment");
                    }
                    if (environment == null) {
                        // When the session row has no environment, the value is taken from the app
                        // row whose id equals the session's appid. If several app rows match, the
                        // last one that has a value wins.
                        Cursor appCursor = db.query("app", new String[]{"environment"}, "id = ?", new String[]{session.getText("appid")}, null, null, null);
                        while (appCursor != null && appCursor.moveToNext()) {
                            DataRecord app = new DataRecord(appCursor);
                            if (app.hasValue("environment")) {
                                environment = app.getText("environment");
                            }
                        }
                        if (appCursor != null) {
                            appCursor.close();
                        }
                    }
                    if (environment == null) {//this shouldn't happen, but this is a fallback
                        AppConfig.DebugLog.log("FRD_UPDATE", "This shouldn't happen, but hey we put in a fallback to be sure");
                        if (session.hasValue("id")) {
                            String id = session.getText("id");
                            // The id is checked by substring, and "30000" is tested first. An id
                            // such as "a30000b" maps to "aws-us", one containing only "60000" maps
                            // to "aws-syd", and any other id leaves the environment null.
                            if (id.contains("30000")) {
                                environment = "aws-us";
                            } else if (id.contains("60000")) {
                                environment = "aws-syd";
                            }
                        }
                    }
                    // Sessions whose environment is still unresolved are not stored.
                    if (environment != null) {
                        SessionStore.saveEnvironment(session.getText("appid"), session.getText("id"), environment);
                    }
                }
                if (sessionCursor != null) {
                    sessionCursor.close();
                }
            } else {
                // Credentials are saved again, with both flags true, only when both the stored
                // username and the stored password are present and not blank.
                String username = SessionStore.getUsername(TCApplication.getInstance().getApplicationContext());
                String password = SessionStore.getPassword(TCApplication.getInstance().getApplicationContext());
                if (!StringUtil.isNullOrBlank(username) && !StringUtil.isNullOrBlank(password)) {
                    SessionStore.saveCredentials(TCApplication.getInstance().getApplicationContext(), username, password, true, true);
                }
            }
        }
    }

    //==============================================================================================
    // Transactions
    //==============================================================================================

    public static void beginTransaction() {
        // These three helpers act on the shared handle. Each begin needs a matching
        // endTransaction, and changes are committed only if setTransactionSuccessful is called
        // before the end.
        db.beginTransaction();
    }

    public static void endTransaction() {
        db.endTransaction();
    }

    public static void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    //==============================================================================================
    // Clear db or table
    //==============================================================================================

    public static void purgeEvents(Context context) {
        String accesslevel = SessionStore.getAccessLevel(context);
        // Only the "private" access level removes the events for the configured appId.
        // ColumnMap.purgeStale runs in either case.
        if (accesslevel.equals("private")) {
            DatabaseHelper.deleteRows("events", "appid", AppConfig.appId);
        }

        ColumnMap.purgeStale(db);
    }

    public static void clearTable(String tableName, String eventid) {
        // If either argument is blank, ColumnMap.apply runs over the whole database instead of one
        // table and event.
        if (StringUtil.isNullOrBlank(tableName) || StringUtil.isNullOrBlank(eventid)) {
            ColumnMap.apply(db);
        } else {
            ColumnMap.apply(db, tableName, eventid);
        }
    }

    public static void execRaw(String sql) {
        // The SQL is handed to ColumnMap.apply rather than executed here.
        ColumnMap.apply(db, sql);
    }

    public static int queryInt(String rawQuery, String[] query) {
        Cursor cursor = db.rawQuery(rawQuery, query);
        // The result is the first column of the first row, and the finally block closes the cursor
        // even when getInt throws.
        cursor.moveToFirst();
        try {
            int result = cursor.getInt(0);
            return result;
        } finally {
            cursor.close();
        }
    }

    //==============================================================================================
    // Get rows
    //==============================================================================================

    public static List<DataRecord> queryAll(String tableName) {
        return DatabaseHelper.queryRowsOrdered(tableName, null, null, null);
    }

    public static int countRowsWhere(String tableName, String columnName, String value) {

        // Rows are counted by fetching them and reading the cursor's count.
        String query = String.format("SELECT * FROM %s", tableName);
        if (columnName != null)
            query += String.format(" WHERE %s = ?", columnName);

        String[] args = null;
        if (value != null)
            args = new String[]{value};

        if ("registrant".equals(tableName)) {
            // For registrant the current event id is appended to the WHERE clause. For example,
            // ("registrant", "status", "x") with event 7 becomes "SELECT * FROM registrant WHERE
            // status = ? AND eventid = 7", and with no column it becomes "... WHERE eventid = 7".
            query += (columnName != null ? " AND" : " WHERE") + " eventid = " + EventManager.getInstance().getEventId();
        }

        Cursor cursor = db.rawQuery(query, args);
        int result = cursor.getCount();
        cursor.close();

        return result;
    }

    public static DataRecord getFirstRow(String tableName, String columnName, String value) {
        return DatabaseHelper.getFirstRowFiltered(tableName, columnName, value, null);
    }

    public static int updateRows(String tableName, ContentValues contentValues) {
        return DatabaseHelper.updateWhere(tableName, contentValues, null);
    }

    public static void replaceRow(String table, ContentValues contentValues) {
        // SQLite's REPLACE deletes any row that conflicts on a unique key and then inserts the new
        // values.
        db.replace(table, null, contentValues);
    }

    public static void deleteRows(String tablename, String columnName, String value) {

        // A filtered delete happens only when both the column and the value are given. If either
        // is null, every row of the table is removed, so ("events", "appid", null) empties events.
        if (columnName != null && value != null) {
            String whereClause = String.format("%s=?", columnName);
            String[] whereArgs = {value};
            db.delete(tablename, whereClause, whereArgs);
        } else {
            db.rawExecSQL("DELETE FROM " + tablename);
        }
    }

    public static int countQueryArgs(String table, String selection, String[] selectionArgs) {
        return countQuery(table, selection, selectionArgs, null);
    }

    public static int countQuery(String table, String selection, String[] selectionArgs, String groupBy) {
        // With groupBy set, the cursor holds one row per group, so the result counts groups. For
        // example, three distinct appid values give 3.
        Cursor cursor = db.query(table, null, selection, selectionArgs, groupBy, null, null);
        if (cursor == null)
            return 0;

        int result = cursor.getCount();
        cursor.close();

        return result;
    }

    public static DataRecord getFirstRowArgs(String table, String selection, String[] selectionArgs) {

        // A null db or a query with no rows gives an empty DataRecord instead of null, so callers
        // test it with hasValue.
        DataRecord result = new DataRecord();
        if (db == null)
            return result;

        Cursor cursor = db.query(table, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst())
            result = new DataRecord(cursor);

        cursor.close();

        return result;
    }

    public static DataRecord getFirstRowOrdered(String tableName, String orderBy) {
        return DatabaseHelper.getFirstRowFiltered(tableName, null, null, orderBy);
    }

    public static void deleteRowsArgs(String table, String selection, String[] selectionArgs) {
        // A null selection with null selectionArgs deletes every row.
        if (selection == null && selectionArgs == null)
            db.rawExecSQL("DELETE FROM " + table);
        else
            db.delete(table, selection, selectionArgs);
    }

    public static List<DataRecord> rawQueryAll(String rawQuery) {
        List<DataRecord> data = new ArrayList<DataRecord>();

        // A null handle or a blank query returns an empty list without touching the database.
        if (db == null || StringUtil.isNullOrBlank(rawQuery))
            return data;

        Cursor cursor = db.rawQuery(rawQuery, null);
        if (cursor.moveToFirst()) {
            do {
                DataRecord record = new DataRecord(cursor);
                data.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return data;
    }

    public static DataRecord getFirstRowByName(String tableName) {
        return DatabaseHelper.getFirstRowFiltered(tableName, null, null, null);
    }

    /**
     * Unlike the other row helpers, this one catches query errors, prints them, closes any open
     * cursor and returns the empty record. For example, ("app", "id", "5", "name") runs "SELECT *
     * FROM app WHERE id = ? ORDER BY name" and keeps only the first row.
     */
    public static DataRecord getFirstRowFiltered(String tableName, String columnName, String value, String orderBy) {
        DataRecord result = new DataRecord();
        if (db == null)
            return result;

        String query = String.format("SELECT * FROM %s", tableName);
        if (columnName != null)
            query += String.format(" WHERE %s = ?", columnName);

        if (orderBy != null)
            query += String.format(" ORDER BY %s", orderBy);

        String[] args;
        // With a null value the statement is run without bind arguments.
        if (value == null)
            args = null;
        else
            args = new String[]{value};

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor.moveToFirst())
                result = new DataRecord(cursor);

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public static List<DataRecord> queryRows(String tableName, String columnName, String value) {
        return DatabaseHelper.queryRowsOrdered(tableName, columnName, value, null);
    }

    public static List<DataRecord> queryRowsArgs(String tableName, String selection, String[] selectionArgs) {
        List<DataRecord> result = new ArrayList<DataRecord>();
        if (db == null)
            return result;

        // The selection and args go straight to query(), so they follow its placeholder rules, and
        // a null selection returns every row.
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                DataRecord record = new DataRecord(cursor);
                result.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    public static List<DataRecord> queryRowsWithArgsOrdered(String tableName, String selection, String[] selectionArgs, String orderBy) {
        // The distinct flag is true, so duplicate rows are dropped from the result.
        return DatabaseHelper.queryRowsFull(true, tableName, null, selection, selectionArgs, null, null, orderBy, null);
    }

    /**
     * Reached from queryAll and queryRows. This builds the same SELECT as getFirstRowFiltered but
     * collects every row, and a null column returns the whole table.
     */
    public static List<DataRecord> queryRowsOrdered(String tableName, String columnName, String value, String orderBy) {
        List<DataRecord> result = new ArrayList<DataRecord>();
        if (db == null)
            return result;

        String query = String.format("SELECT * FROM %s", tableName);
        if (columnName != null)
            query += String.format(" WHERE %s = ?", columnName);

        if (orderBy != null)
            query += String.format(" ORDER BY %s", orderBy);

        String[] args;
        if (value == null)
            args = null;
        else
            args = new String[]{value};

        Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            do {
                DataRecord record = new DataRecord(cursor);
                result.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    public static List<DataRecord> rawQueryRows(String rawQuery, String[] query) {
        List<DataRecord> data = new ArrayList<DataRecord>();

        if (db == null || StringUtil.isNullOrBlank(rawQuery))
            return data;

        Cursor cursor = db.rawQuery(rawQuery, query);
        if (cursor.moveToFirst()) {
            do {
                DataRecord record = new DataRecord(cursor);
                data.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return data;
    }

    public static List<DataRecord> queryRowsFull(boolean distinct, String tableName, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        List<DataRecord> result = new ArrayList<DataRecord>();
        if (db == null)
            return result;

        // All nine arguments are passed to query() unchanged. For example, the limit "1" returns
        // at most one row.
        Cursor cursor = db.query(distinct, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
        if (cursor.moveToFirst()) {
            do {
                DataRecord record = new DataRecord(cursor);
                result.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    public static long insertRow(String table, ContentValues values) {
        // This returns the new row id, or -1 when the insert fails.
        return db.insert(table, null, values);
    }

    public static int updateWhere(String table, ContentValues values, String whereClause) {
        // No bind arguments are passed, so the where clause cannot contain ? placeholders. A null
        // clause, as updateRows passes, updates every row.
        return db.update(table, values, whereClause, null);
    }

    public static int updateWhereArgs(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    /**
     * Updates the rows that match the where clause, or inserts the values as a new row when none
     * match.
     */
    public void insertOrReplace(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // This runs on the shared static handle whatever the instance is. The inserted row holds
        // only the given values, so the columns in whereClause must be among them for a later call
        // to match it.
        if (db.update(table, values, whereClause, whereArgs) == 0) {
            db.insert(table, null, values);
        }
    }


    public static void deleteAllRows(String tableName) {
        // Passing nulls to deleteRows empties the table.
        DatabaseHelper.deleteRows(tableName, null, null);
    }

}
