package com.melvovio.app.utils.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The local database schema: every table the app keeps, with the columns the code reads and
 * writes. Every column is TEXT and every table starts with the same five columns (id, appid,
 * eventid, venueid, loggingpath), which the parsers always store. The column lists below leave
 * those five out, as ApiResponseParser and JsonSyncParser add them themselves.
 */
public class ColumnMap {

    /**
     * Columns every table starts with, in this order; the agenda's UNION of sessions and meetings
     * relies on it.
     */
    private static final String[] BASE_COLUMNS = {"id", "appid", "eventid", "venueid", "loggingpath"};

    /**
     * Every table with its columns (base columns left out). JsonSyncParser stores a JSON object's
     * fields that appear here.
     */
    public static final Map<String, String[]> columns = new LinkedHashMap<String, String[]>();

    /**
     * The tables the app and event calls (getApp, getEvent) fill. ApiResponseParser stores the
     * JSON arrays named after them and clears them before a refresh; tables the app fills itself
     * or from other calls (leads, form submissions, the activity feed...) are not listed here.
     */
    public static final Map<String, String[]> tableColumns = new LinkedHashMap<String, String[]>();

    /** Tables that the registrant download may fill. */
    public static final Map<String, String[]> map = columns;

    /** Tables that RequestBuilder stores a response's arrays in. */
    public static final Map<String, String[]> knownTables = columns;

    /** Tables with a "tmp_" twin of the same columns; downloads copy into it on request. */
    public static final String[] tempTableNames = {"registrant", "checkins"};

    /** The tables RequestBuilder copies into their "tmp_" twin. */
    public static final String[] copyTables = tempTableNames;

    /** Every table the database holds, "tmp_" twins included. */
    public static final String[] KNOWN_TABLES;

    /**
     * Tables whose ids are unique: a row inserted with the id of a stored one replaces it. Each
     * getEvent answer inserts the registrants again (a user table, never cleared), and the settings
     * tables are written with replaceRow.
     */
    private static final List<String> UNIQUE_ID_TABLES = Arrays.asList("registrant", "usermodulesettings",
            "user_settings_app");

    /**
     * The session columns, which the "meetings" table shares. Their order counts: the agenda joins
     * "sessions.*" in a UNION with AgendaManager.buildPersonalMeetingsQuery, which names them in
     * this order.
     */
    private static final String[] SESSION_COLUMNS = {"allowSessionRating", "allowQandA", "meeting",
            "name", "order_value", "description", "starttime", "endtime", "speaker", "location",
            "sessiongroupid", "mapid", "xpos", "ypos", "imageurl", "allowAddToAgenda", "url",
            "twitter", "date", "confrencebag", "imagethumb", "startdate", "enddate", "parentid",
            "allowAddToConfbag", "registrationrequired", "maximumcapacity", "isfull", "isclosed",
            "regcount", "locationid", "allowsessionreview", "restrict", "enablesessionchat",
            "sessionChatConversationId", "pubnubchannelid"};

    static {
        // App and events
        synced("app", "name", "apptypeid", "timestamp", "environment", "defaultlanguage",
                "datetimeformat", "cookiedomain", "privacyurl", "initialbrandscreen", "launcherview",
                "imageurl", "mobileurl", "permissions", "androiddigitalpass");
        synced("events", "name", "description", "imageurl", "timestamp", "datafromgeteventcall",
                "datefrom", "dateto", "timezone", "datetimeformat", "defaultlanguage", "environment",
                "launcherview", "permissions", "status", "address", "email", "phonenr", "website",
                "ticketlink", "eventcoverphoto", "eventlogobig", "androiddigitalpass", "anonymous",
                "allowsessionratings", "allowsessionreviews", "restrict",
                "sessionlastallowedcheckinpercentage", "order_value", "sessionregistrationenabled",
                "accesscode");
        synced("notaccessibleevents", "name", "status");
        synced("appearance", "controlname", "type", "value");
        synced("eventappearance", "controlname", "type", "value");
        synced("languages", "language", "name");
        synced("eventlanguages", "language", "name");
        synced("venues", "name", "address", "travelinfo", "lat", "lng");
        synced("launchers", "moduletypeid", "title", "icon", "order_value", "groupid", "parentid",
                "displaytype", "description", "mobileurl", "url", "splashscreenurl",
                "internetrequired", "locationservicesrequired", "congratulationstext",
                "congratulationsurl", "typeid", "visible", "reg_roles");
        synced("ad", "name", "image", "image_ipad", "url", "linktomodule", "logged_this_session",
                "order_value");
        synced("social", "facebookurl", "instagramurl", "twitter", "twithash");
        synced("socialshare", "launcherid", "type", "text", "url");
        synced("schedules", "caption", "date", "key", "sortorder");

        // Settings of the modules, one row per event
        synced("loginsettings", "timeoutenabled", "timeout", "fingerprintenabled");
        synced("messagingsettings", "enablechat", "conversationid", "pubnubpublishkey",
                "pubnubsubscribekey", "encryptionenabled", "encryptionkey");
        synced("agendasettings", "storelocally", "displaytype", "initialfilteroption",
                "supportedfilteroptions", "timezone", "myagendareadonly", "notallowparallelsessions");
        synced("attendeessettings", "offlineattendees");
        synced("checkinsettings", "checkintype", "cameratype", "disablecheckout",
                "disableeventcheckin", "eseating", "restrict", "sessionlastallowedcheckinpercentage",
                "supportofflinebehaviour", "selfserviceeventcheckin",
                "selfservicesessioncheckin");
        synced("activityfeedsettings", "moderation", "disable_comments", "disable_likes",
                "disable_socialfeeds", "allowspeakerfollowings");
        synced("questionsettings", "allowanonymous", "displayquestions",
                "disableaskaquestionforspeakers", "moderation", "allowlike", "allowdislike");
        synced("ratingsnreviewssettings", "allowsessionratings", "allowsessionreviews",
                "allowspeakerratings", "allowspeakerreviews", "anonymous", "showratings",
                "showreviews", "sessionmoderation", "speakermoderation");
        synced("personalsettings", "myagendareadonly", "allowlocalnotifications",
                "notallowparallelsessions");
        synced("myprofilesettings", "hideattendeesinterests", "hideattendeestatus", "showbarcode",
                "traveldetailsenabled");
        synced("fieldsettings", "launcherid", "metaid", "type", "value", "show");

        // Agenda
        synced("sessions", SESSION_COLUMNS);
        synced("sessiongroups", "name", "order_value");
        synced("tracks", "name", "color", "sortorder");
        synced("sessiontracks", "sessionid", "trackid");
        synced("locations", "name", "mapid", "xpos", "ypos", "sortorder");
        synced("speakers", "firstname", "name", "company", "function", "description", "imageurl",
                "Email", "telephone", "registrantid", "sessionid", "ExternalId", "SpeakerOrder",
                "Following", "allowQandA", "allowspeakerrating", "allowspeakerreview");
        synced("speaker_session", "speakerid", "sessionid");
        synced("premium", "tablename", "tableId", "title", "extraline");
        synced("tagsv2", "itemid", "itemtype", "tag");
        synced("metavalues", "parentId", "parentType", "metaId", "name", "type", "value",
                "sortorder");

        // Content of the list modules
        synced("attendees", "firstname", "name", "company", "function", "description", "email",
                "phonenr", "address", "country", "imageurl", "scancode", "registrantid",
                "allowmessaging", "visibleinchat", "meetingAttendee", "linkedin", "twitter",
                "facebook", "order_value");
        synced("exhibitors", "name", "description", "imageurl", "mapid", "xpos", "ypos", "booth",
                "email", "phonenr", "website", "address", "order_value", "x1", "y1");
        synced("catalog", "name", "title", "description", "imageurl", "type", "order_value");
        synced("groups", "name", "imageurl", "parentid", "order_value");
        synced("groupitems", "groupid", "itemid", "itemtable");
        synced("places", "title", "info", "addr", "imageurl", "lat", "lng", "parentId");
        synced("map", "title", "name", "type", "imageurl", "parentId", "x", "y");
        synced("mapv2", "title", "imageurl", "parentId");
        synced("indoor_routing_points", "mapid", "x", "y");
        synced("indoor_routing_paths", "mapid", "map_routingpointid_start", "map_routingpointid_end",
                "length");
        synced("linkedobject", "originitemid", "destinationitemid", "formid");
        synced("confbag", "itemtable", "tableid", "documentlink", "title");
        synced("notes", "launcherid", "session", "speaker", "attendees");
        synced("scavengerhunt", "launcherid", "congratulationstext", "congratulationsurl",
                "splashscreenurl");

        // Forms
        synced("forms", "title", "launcherid", "linkedObjectId", "allowanonymoussubmissions",
                "allowmutliplesubmissions", "submissionbuttonlabel", "submissionconfirmationtext",
                "isactive", "isdeleted");
        synced("formscreens", "formid", "title", "order_value");
        synced("formfields", "formscreenid", "formfieldtypeid", "label", "placeholder",
                "defaultvalue", "required", "sticky", "order_value");
        synced("formfieldoptions", "formfieldid", "value", "isotheroption", "formflow_nextscreenid",
                "order_value", "sortorder");

        // Voting
        synced("votingpolls", "name", "launcherid", "sessionid", "sortorder", "visible", "isactive",
                "isdeleted", "isvotesubmitted", "allowmultiplesubmission", "charttype",
                "confirmationtext", "displayparticipants", "pollcount", "scheduledfromtimestamp",
                "scheduledtotimestamp", "showinactivityfeed", "showinpolloverviewinapp",
                "showresultsinapp", "timestampcreated", "votingpollpermission");
        synced("participants", "participantid", "votingpollid", "firstname", "name", "imageurl");
        local("votingpollquestions", "votingpollid", "name", "sortorder", "isanswered", "isdeleted",
                "questionvotecount");
        local("votingpollquestionoptions", "votingpollquestionid", "name", "value", "imageurl",
                "color", "sortorder", "optiontype", "answervotecount", "percentage",
                "isotheroption", "formflow_nextscreenid");

        // The user's own data; listed as user tables in ApiResponseParser, so never cleared there
        synced("registrant", "firstname", "name", "full_name", "company",
                "function", "description", "email", "phonenr", "address", "country", "imageurl",
                "scancode", "external_id", "reg_roles", "username", "visibleinchat", "isdeleted",
                "status", "from_downloader", "timestampupdated", "pubnubchannelid",
                "pubnubchannellastmessagedate", "lastmessagedate", "linkedin", "twitter", "facebook",
                "website", "isdiscoverable");
        synced("registrantcategory", "registrantid", "categoryid", "name");
        synced("registrantmetavalue", "registrantid", "name", "value", "sortorder");
        synced("registranteseatingdata", "registrantid", "tableid", "seatnumber", "isdeleted",
                "planname", "tablename");
        synced("checkins", "registrantid", "attendeeid", "scancode", "action", "ischeckin",
                "parenttype", "parentid", "time", "ctime", "timestamp", "synced", "deleted",
                "server_id", "from_downloader");
        synced("checkincount", "sessionid", "checkincount", "checkoutcount", "incount");
        synced("myagenda", "sessionid", "registrantid");
        synced("persprog", "sessionid", "exhibitorsid", "attendeeid", "catalogid", "origin",
                "mandatory", "meetingstatus", "meetingrole", "isfull");
        synced("personal", "type", "tableid", "table_value", "extra", "synced", "deleted",
                "personal_download", "timestamplastupdate");
        synced("note", "title", "text", "type", "typeid", "moduletypeid", "guid", "userid");
        synced("messages", "userid", "title", "description", "moduletypeid", "read", "deleted", "timestamp",
                "timestampcreated", "meetingconfirmed", "name", "senderusername");
        synced("push", "description", "moduletypeid", "read");
        synced("pushtoken", "token", "enabled");
        synced("ratings", "type", "ratingid", "deviceid", "ownrating", "averagerating",
                "numberofrates", "rated_1", "rated_2", "rated_3", "rated_4", "rated_5",
                "ratingstatus");
        synced("reviews", "type", "reviewid", "reviewidentifier", "deviceid", "registrantid",
                "review", "score", "reviewstatus", "rr_timestampcreated", "registrantbarcode",
                "registrantcompany", "registrantcountry", "registrantemail", "registrantexternalid",
                "registrantfirstname", "registrantname", "registrantphonenum", "registrantstatus",
                "registrantscancode", "registrantimageurl");
        synced("formsubmissionV1", "formid", "launcherid", "linkedObjectId", "registrantid",
                "deviceId", "submitId", "formData", "anonymous", "submitted");
        synced("conversation", "name", "registrantid", "conversationid", "pubnubchannelid",
                "one_on_one_registrant_id", "is_session_conversation", "lastmessage",
                "lastmessageauthor", "lastmessagedate", "unreadcount", "muted", "fromorganizer",
                "status", "synced", "deleted");
        synced("conversationparticipant", "conversationid", "registrantid", "status", "synced",
                "deleted");
        synced("conversationmessage", "conversationid", "senderid", "messagebody",
                "messagepayload", "imageurl", "name", "timestamp", "read", "isdeleted",
                "isnotification", "isvideocallstatusmsg");
        synced("Topics", "name", "ChannelId", "RegistrantId", "Subscribed", "TimeStampCreated");

        // Filled by the app itself or by calls of their own
        local("appcontainer", "accesscode", "tcappid", "tceventid", "environment",
                "initialbrandscreen");
        local("usermodulesettings", "stayloggedin", "permissions", "userregistrantid",
                "externaluserid");
        local("user_settings_app", "permissions", "oidcenabled", "oidcclientid",
                "authorizationendpoint", "tokenendpoint", "logoutendpoint", "oidccallback",
                "jwttokenpayloadusernameclaim");
        local("Localizations", "event_id", "language_id", "key", "value", "timestampupdated");
        local("personal_download", "registrantid", "tableid", "isdeleted", "timestamplastupdate",
                "autoincrement_value");
        local("meetings", SESSION_COLUMNS);
        local("news", "title", "txt", "image", "datum", "typeid", "url");
        local("question", "question_sessionid", "question_speakerid", "question_registrantid",
                "registrant_id", "question_description", "question_answer",
                "question_askedbyname", "question_askedbycompany", "question_anonymous",
                "question_isanswered", "question_answeredtimestamp", "question_isdeleted",
                "question_questionstatus", "question_showonexternalscreen", "question_sortorder",
                "question_timestampcreated", "like_count", "dislike_count", "like_dislike");
        local("leads", "guid", "userid", "scannedcode", "scannedregistrantid", "timestampcreated",
                "synced", "deleted");
        local("scanner", "userid", "username", "firstname", "name", "imageurl");
        local("formsubmission", "formid", "json", "leadcode");
        local("scavengerhuntscan", "catalogid", "userid", "email", "timestamplastupdate");
        local("interests", "registrantid", "name", "isdeleted");
        local("mood", "registrantid", "name", "isdeleted");
        local("traveldetails", "registrantid", "name", "traveltype", "checkinfromdatetime",
                "checkouttodatetime", "isdeleted", "sortorder", "description", "flighttype",
                "flightorigin", "flightdestination", "arrivaldatetime", "departuredatetime", "airline",
                "flightnumber");
        local("ActivityFeed", "PostId", "ParentPostId", "AuthorId", "ChannelId", "RegistrantId",
                "ColumnAttendeeId", "SessionId", "FirstName", "UserName", "name", "imageurl",
                "PostText", "PostImage", "width", "height", "Location", "Mentions", "Type",
                "SubType", "Source", "SourceType", "Like", "LikeCount", "LastLike", "ReplyCount",
                "TimeStampCreated");
        local("PostLike", "PostId", "PostLikeUserId", "FirstName", "name", "imageurl", "Company",
                "Function", "Description", "Email", "Address", "Country", "ScanCode",
                "PubNubChannelID");

        List<String> tables = new ArrayList<String>(columns.keySet());
        for (String table : tempTableNames) {
            tables.add("tmp_" + table);
        }
        KNOWN_TABLES = tables.toArray(new String[0]);
    }

    /** A table that the app and event calls fill. */
    private static void synced(String table, String... tableColumnNames) {
        local(table, tableColumnNames);
        tableColumns.put(table, tableColumnNames);
    }

    /** A table that only the app itself or calls of their own fill. */
    private static void local(String table, String... tableColumnNames) {
        columns.put(table, tableColumnNames);
    }

    /** The columns of a table, base columns first; a "tmp_" twin has its original's columns. */
    private static List<String> allColumns(String table) {
        List<String> result = new ArrayList<String>(Arrays.asList(BASE_COLUMNS));
        Set<String> seen = new HashSet<String>();
        for (String column : result) {
            seen.add(column.toLowerCase());
        }
        String[] own = columns.get(table.startsWith("tmp_") ? table.substring(4) : table);
        for (String column : own) {
            // SQLite column names ignore case, so "Email" and "email" are one column
            if (seen.add(column.toLowerCase())) {
                result.add(column);
            }
        }
        return result;
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    /**
     * Creates every table that does not exist yet. Existing tables are left as they are;
     * upgradeTables adds the columns they lack.
     */
    public static void createTables(SQLiteDatabase db) {
        for (String table : KNOWN_TABLES) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table)).append(" (");
            List<String> tableColumnNames = allColumns(table);
            for (int i = 0; i < tableColumnNames.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(quote(tableColumnNames.get(i))).append(" TEXT");
            }
            if (UNIQUE_ID_TABLES.contains(table)) {
                sql.append(", UNIQUE (\"id\") ON CONFLICT REPLACE");
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    /**
     * Adds the columns a table of an older database lacks, so rows of the current schema fit.
     */
    public static void upgradeTables(SQLiteDatabase db) {
        for (String table : KNOWN_TABLES) {
            Set<String> existing = new HashSet<String>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase());
            }
            cursor.close();
            for (String column : allColumns(table)) {
                if (!existing.contains(column.toLowerCase())) {
                    db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " TEXT");
                }
            }
        }
    }

    /**
     * Deletes the rows that belong to events the events table no longer holds. Rows without an
     * event id (app-wide rows) are kept.
     */
    public static void purgeStale(SQLiteDatabase db) {
        for (String table : KNOWN_TABLES) {
            if (!"events".equals(table)) {
                db.delete(table, "eventid IS NOT NULL AND eventid != '' AND eventid NOT IN (SELECT id FROM events WHERE id IS NOT NULL)", null);
            }
        }
    }

    /** Empties every table. */
    public static void apply(SQLiteDatabase db) {
        for (String table : KNOWN_TABLES) {
            db.delete(table, null, null);
        }
    }

    /** Runs a statement given as plain SQL. */
    public static void apply(SQLiteDatabase db, String sql) {
        db.rawExecSQL(sql);
    }

    /** Deletes one event's rows from a table; a name that is no table of the schema is ignored. */
    public static void apply(SQLiteDatabase db, String table, String eventid) {
        if (Arrays.asList(KNOWN_TABLES).contains(table)) {
            db.delete(table, "eventid = ?", new String[]{eventid});
        }
    }
}
