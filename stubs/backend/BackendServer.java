/*
 * Stand-in for the event platform's API server, which can't be had here. A small HTTP server on
 * this machine's loopback address that answers the API paths the app calls the way ApiClient and
 * RequestBuilder send them (form-encoded POST or GET parameters; JSON answers). It keeps the rows a
 * test seeds and what it receives, and answers from them: getApp, getEvent, app/checkupdate,
 * getApplocalizations and appearance/get come built in; more paths are added with on(path, handler).
 * A login is accepted when the seed holds an account of that name and the call's hash proves the
 * account's password.
 * The app is pointed at it by its base_api_url string resource (see README, "Stand-ins").
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    /** Answers one API path; the result (a JSONObject, JSONArray or String) is sent as the body. */
    public interface Handler {
        Object answer(Request request) throws Exception;
    }

    /** One received call: its path (without the leading "/"), method and parameters. */
    public static final class Request {
        public final String path;
        public final String method;
        /** Form and query parameters; a name sent twice keeps its last value. */
        public final Map<String, String> params;

        Request(String path, String method, Map<String, String> params) {
            this.path = path;
            this.method = method;
            this.params = Collections.unmodifiableMap(params);
        }

        /** The parameter's value, or "" when it was not sent. */
        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /**
     * The tables getApp answers with; getEvent answers with the other tables. These are the tables
     * ApiResponseParser clears on a login response.
     */
    private static final Set<String> APP_TABLES = new HashSet<String>(Arrays.asList("app", "events",
            "appearance", "eventappearance", "languages", "eventlanguages", "venues", "notaccessibleevents"));

    /**
     * App tables with rows per event that getEvent sends again: the app clears an event's rows of
     * them when it loads the event.
     */
    private static final Set<String> EVENT_APP_TABLES = new HashSet<String>(Arrays.asList("eventlanguages", "venues"));

    /**
     * The user's own tables (user tables of ApiResponseParser, which saves a registrant row's
     * e-mail as the user's) and the column that names the registrant: getEvent answers only the
     * rows of the call's account. Other registrants come through the paths that download them.
     */
    private static final Map<String, String> USER_TABLES = Map.of("registrant", "id",
            "registrantcategory", "registrantid", "registrantmetavalue", "registrantid",
            "registranteseatingdata", "registrantid");

    /** Seed entries the server itself uses, never sent as tables. */
    private static final Set<String> SERVER_TABLES = new HashSet<String>(Arrays.asList("accounts",
            "appversions", "localization", "appcontainer"));

    private final HttpServer server;
    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<String, List<JSONObject>>();
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();
    private final List<Request> received = new ArrayList<Request>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        on("getApp", this::getApp);
        on("getEvent", this::getEvent);
        on("app/checkupdate", this::checkUpdate);
        on("getApplocalizations", this::localizations);
        on("appearance/get", this::appearance);
        AgendaPaths.addTo(this);
        FeedPaths.addTo(this);
        CheckinPaths.addTo(this);
        NetworkingPaths.addTo(this);
        PeoplePaths.addTo(this);
        QuestionPaths.addTo(this);
        RatingPaths.addTo(this);
        PollPaths.addTo(this);
        FormPaths.addTo(this);
        TravelPaths.addTo(this);
        ProfilePaths.addTo(this);
        ContainerPaths.addTo(this);
        LoginPaths.addTo(this);
        ChatPaths.addTo(this);
        MeetingPaths.addTo(this);
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's base_api_url, e.g. "http://127.0.0.1:8095/". */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    /** Adds or replaces the handler of a path such as "registrant/downloadlist". */
    public synchronized BackendServer on(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    /**
     * Adds seed data: a JSON object whose arrays are tables of rows ({"events": [{...}], ...}) and
     * whose other entries are plain values (such as "settings", the app's login settings).
     */
    public synchronized BackendServer seed(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = root.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    put(key, array.getJSONObject(i));
                }
            } else {
                values.put(key, value);
            }
        }
        return this;
    }

    public BackendServer seedFile(String file) throws IOException, JSONException {
        return seed(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** Stores a row; a row with the id of a stored one replaces it. */
    public synchronized void put(String table, JSONObject row) {
        List<JSONObject> rows = tables.get(table);
        if (rows == null) {
            rows = new ArrayList<JSONObject>();
            tables.put(table, rows);
        }
        String id = row.optString("id", null);
        for (int i = 0; id != null && i < rows.size(); i++) {
            if (id.equals(rows.get(i).optString("id", null))) {
                rows.set(i, row);
                return;
            }
        }
        rows.add(row);
    }

    /** The stored rows of a table. */
    public synchronized List<JSONObject> rows(String table) {
        List<JSONObject> rows = tables.get(table);
        return rows == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(rows);
    }

    /** The stored rows of a table whose column holds the value. */
    public synchronized List<JSONObject> rows(String table, String column, String value) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject row : rows(table)) {
            if (value != null && value.equals(row.optString(column, null))) {
                result.add(row);
            }
        }
        return result;
    }

    public synchronized Object value(String key) {
        return values.get(key);
    }

    /** The calls received on a path, oldest first. */
    public synchronized List<Request> received(String path) {
        List<Request> result = new ArrayList<Request>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                result.add(request);
            }
        }
        return result;
    }

    /** The answer RequestBuilder reads as success: {"status": 200, "data": data}. */
    public static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", 200).put("data", data);
    }

    public static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("error", message);
    }

    /**
     * A handler that answers a download call with a table's rows: those of the "eventid" parameter
     * when one is sent, and only rows updated after "lastsynctimestamp" when that is sent; the rows
     * go under key in the data object, e.g. listing("registrant", "registrants").
     */
    public Handler listing(final String table, final String key) {
        return request -> {
            JSONArray result = new JSONArray();
            for (JSONObject row : rows(table)) {
                boolean ofEvent = request.param("eventid").isEmpty() || request.param("eventid").equals(row.optString("eventid"));
                if (ofEvent && newer(row.optString("timestampupdated"), request.param("lastsynctimestamp"))) {
                    result.put(row);
                }
            }
            return ok(new JSONObject().put(key, result));
        };
    }

    /** A handler that keeps the parameters of each call as a row of the table and answers with it. */
    public Handler saving(final String table) {
        return request -> {
            JSONObject row = new JSONObject(request.params);
            put(table, row);
            return ok(row);
        };
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] requestBody = readAll(exchange.getRequestBody());
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(requestBody, contentType, params);
            } else {
                parseForm(new String(requestBody, StandardCharsets.UTF_8), params);
            }
            Request request = new Request(path, exchange.getRequestMethod(), params);
            Handler handler;
            synchronized (this) {
                received.add(request);
                handler = handlers.get(path);
            }
            Object answer;
            if (handler == null) {
                status = 404;
                answer = error(404, "Unknown path " + path);
            } else {
                answer = handler.answer(request);
            }
            body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = ("{\"status\":500,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads the parts of a multipart/form-data body (the app's uploads): a text part's value is
     * its text, a file part's value its file name (the file itself is not kept).
     */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Pattern namePattern = Pattern.compile("[; ]name=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("[; ]filename=\"([^\"]*)\"");
        // ISO-8859-1 maps each byte to one char, so text parts are decoded as UTF-8 afterwards
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = namePattern.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            Matcher file = filePattern.matcher(part.substring(0, split));
            String value = part.substring(split + 4).replaceFirst("\r\n$", "");
            params.put(name.group(1), file.find() ? file.group(1)
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!name.isEmpty()) {
                params.put(name, value);
            }
        }
    }

    /** True when no "since" is given, or both are numbers and the time is later. */
    static boolean newer(String time, String since) {
        try {
            return since.isEmpty() || Double.parseDouble(time) > Double.parseDouble(since);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** The current time as the app reads creation times: "yyyy-MM-dd HH:mm:ss" in UTC. */
    static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Start-up and login: getApp, getEvent
    // ---------------------------------------------------------------------------------------------

    /** The "login" parameter; the app sends a missing login as "null". */
    private static String login(Request request) {
        String login = request.param("login");
        return login.equals("null") ? "" : login;
    }

    /**
     * The seeded account of the "login" parameter, or null when none is sent or known, or when
     * the "hash" does not prove the account's password.
     */
    JSONObject account(Request request) {
        List<JSONObject> accounts = rows("accounts", "login", login(request));
        return accounts.isEmpty() || !signed(accounts.get(0), request) ? null : accounts.get(0);
    }

    /**
     * Hash version 2, as the app signs a call: the SHA-512 (hex) of the SHA-512 of the password
     * followed by the call's "currenttimestamp". An account seeded without a password takes any.
     */
    static boolean signed(JSONObject account, Request request) {
        String password = account.optString("password", null);
        if (password == null) {
            return true;
        }
        return sha512Hex(sha512Hex(password) + request.param("currenttimestamp")).equals(request.param("hash"));
    }

    static String sha512Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the call may have the data of the app or event (owner): with a seeded account's
     * login, or with none when the owner's "permissions" is missing or "public".
     */
    private boolean admitted(Request request, JSONObject owner) {
        if (!login(request).isEmpty()) {
            return account(request) != null;
        }
        return owner == null || owner.optString("permissions", "public").equals("public");
    }

    /**
     * Writes the answer with the login outcome last, as ApiResponseParser reads every key after
     * "message" as part of it: the account's settings under "checklogin", then "OK" or "NOT OK",
     * then, for a call without an account, the seeded "settings" value (the app's login settings:
     * pincodes, accountregistration, passwordrecovery, the OIDC fields).
     */
    private String withLogin(Map<String, Object> answer, Request request, boolean admitted) throws JSONException {
        JSONObject account = account(request);
        if (account != null) {
            JSONObject settings = new JSONObject(account.toString());
            settings.remove("login");
            settings.remove("password");
            answer.put("checklogin", new JSONObject().put("settings", settings));
        }
        answer.put("message", admitted ? "OK" : "NOT OK");
        // A signed-in call gets no login settings, whose pincodes flag would ask for a login again
        if (account == null && value("settings") != null) {
            answer.put("settings", value("settings"));
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : answer.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(JSONObject.quote(entry.getKey())).append(':');
            Object value = entry.getValue();
            json.append(value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
        }
        return json.append('}').toString();
    }

    /** The app's rows of the app tables; a row counts when its app, or its event, is the app's. */
    private Object getApp(Request request) throws JSONException {
        String appId = request.param("appid");
        List<JSONObject> apps = rows("app", "id", appId);
        boolean admitted = admitted(request, apps.isEmpty() ? null : apps.get(0));
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("timestamp", now());
        if (admitted) {
            Set<String> eventIds = new HashSet<String>();
            for (JSONObject event : rows("events", "appid", appId)) {
                eventIds.add(event.optString("id"));
            }
            for (String table : tableNames()) {
                if (!APP_TABLES.contains(table)) {
                    continue;
                }
                JSONArray result = new JSONArray();
                for (JSONObject row : rows(table)) {
                    String rowApp = "app".equals(table) ? row.optString("id") : row.optString("appid", null);
                    String rowEvent = "events".equals(table) ? row.optString("id") : row.optString("eventid", null);
                    if (appId.equals(rowApp) || eventIds.contains(rowEvent) || (rowApp == null && rowEvent == null)) {
                        result.put(row);
                    }
                }
                answer.put(table, result);
            }
        }
        return withLogin(answer, request, admitted);
    }

    /**
     * The event's row and the rows of every other table that belong to the event; of the user
     * tables, the rows of the call's account.
     */
    private Object getEvent(Request request) throws JSONException {
        String eventId = request.param("eventid");
        List<JSONObject> events = rows("events", "id", eventId);
        if (events.isEmpty()) {
            return new JSONObject().put("error", "User has no access to this event");
        }
        boolean admitted = admitted(request, events.get(0));
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("timestamp", now());
        if (admitted) {
            answer.put("events", new JSONArray().put(events.get(0)));
            for (String table : tableNames()) {
                if ((!APP_TABLES.contains(table) || EVENT_APP_TABLES.contains(table)) && !SERVER_TABLES.contains(table)) {
                    List<JSONObject> rows = rows(table, "eventid", eventId);
                    if (USER_TABLES.containsKey(table)) {
                        JSONObject account = account(request);
                        rows.retainAll(account == null ? Collections.<JSONObject>emptyList()
                                : rows(table, USER_TABLES.get(table), account.optString("userregistrantid", null)));
                    }
                    answer.put(table, new JSONArray(rows));
                }
            }
        }
        return withLogin(answer, request, admitted);
    }

    private synchronized List<String> tableNames() {
        return new ArrayList<String>(tables.keySet());
    }

    // ---------------------------------------------------------------------------------------------
    // Update check, localizations, appearance
    // ---------------------------------------------------------------------------------------------

    /**
     * Compares "appversion" with the seeded "appversions" row of the bundle id (fields version,
     * storeurl, notifyuser): 200 with shouldupdate "1" when the sent version is older, 304 when
     * no version is seeded.
     */
    private Object checkUpdate(Request request) throws JSONException {
        List<JSONObject> versions = rows("appversions", "bundleid", request.param("bundleid"));
        if (versions.isEmpty()) {
            return new JSONObject().put("status", 304).put("message", "No update");
        }
        JSONObject latest = versions.get(0);
        boolean older = compareVersions(request.param("appversion"), latest.optString("version")) < 0;
        return ok(new JSONObject()
                .put("shouldupdate", older ? "1" : "0")
                .put("notifyuser", older ? latest.optString("notifyuser", "1") : "0")
                .put("storeurl", latest.optString("storeurl")));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseNumber(x[i]) : 0;
            int q = i < y.length ? parseNumber(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseNumber(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The seeded "localization" rows (event_id, language_id, key, value, timestampupdated) of the
     * app and of the "lang" parameter, where rows name them (fields appid, lang), newer than
     * "lastsynctimestamp".
     */
    private Object localizations(Request request) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : rows("localization")) {
            boolean ofApp = !row.has("appid") || row.optString("appid").equals(request.param("appid"));
            boolean ofLang = !row.has("lang") || row.optString("lang").equals(request.param("lang"));
            if (ofApp && ofLang && newer(row.optString("timestampupdated"), request.param("lastsynctimestamp"))) {
                result.put(row);
            }
        }
        return ok(new JSONObject().put("localization", result));
    }

    /** The app's "appearance" rows and the "eventappearance" rows of its events. */
    private Object appearance(Request request) throws JSONException {
        String appId = request.param("appid");
        JSONArray eventAppearance = new JSONArray();
        for (JSONObject event : rows("events", "appid", appId)) {
            for (JSONObject row : rows("eventappearance", "eventid", event.optString("id"))) {
                eventAppearance.put(row);
            }
        }
        return ok(new JSONObject()
                .put("appearance", new JSONArray(rows("appearance", "appid", appId)))
                .put("eventappearance", eventAppearance));
    }
}
