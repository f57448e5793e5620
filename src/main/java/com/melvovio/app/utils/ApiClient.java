/*
 * Sends form-encoded and multipart HTTP requests to the app's web API and returns the response
 * body as a string or a stream. Many public entry points pass through prepareAndExecute, which
 * adds login hash fields, a Chinese language override and the device language before
 * requestAsString opens the connection. openConnection builds each connection, writes the encoded
 * form body and, when enabled, pins the server certificate through pinCertificate, verifyPins and
 * getServerChain; readStream then joins the body into one string. postStream adds gzip decoding,
 * and postMultipart sends its body itself. syncPersonalProgramme and uploadPicture do their
 * network work off the UI thread and report back through a Handler or a StatusCallback.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.X509TrustManagerExtensions;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.melvovio.app.TCApplication;
import com.melvovio.app.callback.StatusCallback;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.Account.SessionStore;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so every caller shares the pendingSync flag and the registered
 * receiver.
 */
public class ApiClient {

    /**
     * Package-visible flag that gates the sync thread and its final handler message; within this
     * class it is only ever set to true, never cleared.
     */
    static boolean pendingSync;

    /**
     * Base64-encoded SHA-256 hashes of the public keys that are accepted when certificate pinning is enabled.
     */
    public static final String[] pinnedHashes = new String[]{

            "9xXH5BQ3/ZpyaRZ4hH9syjsxWi8khOaFOq8imIQ7g5E=",
            "QGwt1wESD8WetUi0CdqzTrCiFZSR0TNetTLm61CTRo0=",
            "0h/yeOQUr5OIH9SC8mtOzjtIO4LVV/RF6pEpgVH4GIY=",

    };

    /**
     * Keeps a reference to the receiver created by registerConnectivityReceiver; each call to that
     * method stores a new instance here.
     */
    private static NetworkChangeReceiver networkReceiver;

    /**
     * Syncs the personal programme with the web service in a background thread.
     *
     * @param context     The current context.
     * @param syncHandler Handler used for sending sync information to the UI thread.
     */
    public static void syncPersonalProgramme(final Context context, final Handler syncHandler) {
        // Any exception from the row count or the Toast is swallowed here, so the caller gets no
        // signal that the sync did not start.
        try {
            // The table name and WHERE clause go to countRows as one string; in SQL a row whose
            // synced column is NULL does not match "<> 1", so only non-null values other than 1
            // count as pending.
            if (DatabaseHelper.countRows("personal WHERE synced <> 1") > 0) {
                pendingSync = true;
            }

            // Because the flag is static, a true value left by an earlier call starts the thread
            // even when the count above returned zero.
            if (pendingSync) {
                if (DeviceUtils.isNetworkConnected()) {
                    // The requests run on a plain background thread, so this method returns at
                    // once and results arrive only through syncHandler.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Get all personal items which have to be synced
                            String email = SessionStore.getEmail(context.getApplicationContext());

                            // Each row is marked synced once the server has answered its request
                            // with status 200; any other row is sent again by the next sync.
                            for (final DataRecord item : DatabaseHelper.rawQueryAll("SELECT * FROM personal WHERE synced <> 1")) {
                                // A fresh parameter list per row keeps fields from one item from
                                // leaking into the next request.
                                final List<NameValuePair> nameValuePairs = new ArrayList<>();
                                // The key is a hex MD5 of a constant prefix joined to this row's
                                // id, so it differs for each item and is rebuilt from the id on
                                // every attempt.
                                nameValuePairs.add(new BasicNameValuePair("key", DensityUtils.md5Hex("tcadm" + item.getTextOrDefault("id", ""))));
                                nameValuePairs.add(new BasicNameValuePair("id", item.getTextOrDefault("id", "")));
                                nameValuePairs.add(new BasicNameValuePair("appid", AppConfig.appId));
                                nameValuePairs.add(new BasicNameValuePair("eventid", item.getTextOrDefault("eventid", "")));
                                nameValuePairs.add(new BasicNameValuePair("email", email));
                                // The local column table_value is sent under the field name
                                // "table".
                                nameValuePairs.add(new BasicNameValuePair("table", item.getTextOrDefault("table_value", "")));
                                nameValuePairs.add(new BasicNameValuePair("tableid", item.getTextOrDefault("tableid", "")));
                                nameValuePairs.add(new BasicNameValuePair("extra", item.getTextOrDefault("extra", "")));
                                nameValuePairs.add(new BasicNameValuePair("type", item.getTextOrDefault("type", "")));

                                // The user id is read again for each row; a null id omits the
                                // field, and the literal text "null" is sent as an empty value.
                                String userId = SessionStore.getUserId(context);
                                if (userId != null) {
                                    nameValuePairs.add(new BasicNameValuePair("userid", userId.equals("null") ? "" : userId));
                                }

                                // If the user has marked the item as deleted, send a delete request
                                String response;
                                // A missing deleted value defaults to "0" and is sent as an add;
                                // any other value, such as "1", sends the delete request instead.
                                if (item.getTextOrDefault("deleted", "0").equals("0")) {
                                    // requestWithContext passes authorized as true, so
                                    // prepareAndExecute adds the login and hash fields to this
                                    // POST body.
                                    response = ApiClient.requestWithContext("addToPersonalProgramme", nameValuePairs, context);
                                } else {
                                    response = ApiClient.requestWithContext("deleteFromPersonalProgramme", nameValuePairs, context);
                                }
                                try {
                                    // A failed request yields an empty string, which makes the
                                    // JSONObject constructor throw; both that case and any status
                                    // other than "200" skip the row, leaving it unsynced for the
                                    // next run. optString also turns a numeric 200 into "200".
                                    if (!new JSONObject(response).optString("status").equals("200")) continue;
                                } catch (JSONException e) {
                                    continue;
                                }

                                // Mark the item as synced
                                ContentValues values = new ContentValues();
                                values.put("synced", "1");
                                // The id is quoted through sqlEscapeString before being joined
                                // into the WHERE clause; SQLite accepts "==" as equality.
                                DatabaseHelper.updateWhere("personal", values, "id == " + DatabaseUtils.sqlEscapeString(item.getTextOrDefault("id", "")));
                            }

                            //Send our handler something to notify the UI that we're finished
                            if (pendingSync && syncHandler != null) {
                                // The same empty message 0 is sent whether every row succeeded or
                                // some were skipped, so the UI cannot tell partial success from
                                // full success.
                                syncHandler.sendEmptyMessage(0);
                            }

                        }
                    }).start();
                } else if (pendingSync) {
                    // Reached when rows are pending but there is no network; nothing is marked
                    // synced, so a later call retries the same rows.
                    Toast.makeText(context, "Connect to the internet to sync your conference bag...", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Errors are ignored
        }
    }

    /**
     * Passes false for the auth flag, so no login or hash fields are added, but the language
     * fields from prepareAndExecute still are.
     */
    public static String postForm(String url, List<NameValuePair> nameValuePairs) {
        return prepareAndExecute(url, nameValuePairs, false, "POST");
    }

    /**
     * Goes through getWithAuthContext, which ignores the context and sends an authorized POST.
     */
    public static String requestWithContext(String type, List<NameValuePair> nameValuePairs, Context context) {
        return getWithAuthContext(type, nameValuePairs, context, true);
    }

    /**
     * Returns a connection whose request body has already been written, or null after any
     * exception, including a pinning failure; callers treat null as a failed request.
     */
    private static HttpURLConnection openConnection(String url, List<NameValuePair> params, String requestMethod, Map<String, String> headers) {
        Context context = TCApplication.getInstance().getApplicationContext();

        if (!url.contains("http://") && !url.contains("https://")) {
            url = UrlUtil.getApiUrl(url);
        }

        try {

            URL urlRequest = new URL(url);
            HttpURLConnection con;

            // Both branches end up as an HttpURLConnection; the HTTPS cast is needed later for the
            // socket factory and pinning.
            if (URLUtil.isHttpsUrl(url)) {
                con = (HttpsURLConnection) urlRequest.openConnection();
            } else {
                con = (HttpURLConnection) urlRequest.openConnection();
            }

            // Request properties must be set before the connection connects, which pinning or
            // getOutputStream below will trigger.
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    con.setRequestProperty(key, headers.get(key));
                }
            }

            // With caching off, every call reaches the server rather than a local cache.
            con.setUseCaches(false);
            con.setRequestMethod(requestMethod);
            // Set before pinning, which connects: a connected connection takes no setDoOutput.
            // Android's connection accepts a body without this; the JDK's asks for it.
            con.setDoOutput(params != null && !params.isEmpty());

            // The TLS socket factory is installed before pinCertificate calls connect, so the
            // handshake uses it.
            if (URLUtil.isHttpsUrl(url)) {
                ((HttpsURLConnection)con).setSSLSocketFactory(new TlsSocketFactory());
                // Certificate pinning is enabled through R.bool.enableCertificatePinning
                if (context.getResources().getBoolean(R.bool.enableCertificatePinning)) {
                    // Any SSLException thrown by pinning jumps to the catch below, and this method
                    // returns null without sending the body.
                    pinCertificate((HttpsURLConnection) con);
                }
            }

            // The builder is created even without parameters so the debug log below can print its
            // query.
            Uri.Builder uriBuilder = new Uri.Builder();

            if (params != null && !params.isEmpty()) {
                for (NameValuePair param : params) {
                    // appendQueryParameter percent-encodes names and values, for example value "x
                    // y&z" becomes "x%20y%26z", so the body is a valid form-encoded string.
                    uriBuilder.appendQueryParameter(param.getName(), param.getValue());
                }

                // The encoded pairs go out as the request body rather than in the URL, so they do
                // not appear in the address the server sees.
                String query = uriBuilder.build().getEncodedQuery();
                if (!StringUtil.isNullOrBlank(query)) {
                    // getOutputStream connects when pinning has not already done so; closing the
                    // writer also closes the stream it wraps.
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }

            // The logged address shows the parameters after "?" even though they were sent in the
            // body.
            if (AppConfig.DebugLog.enabled) {
                AppConfig.DebugLog.log("REQ", url + "?" + uriBuilder.build().getEncodedQuery());
            }

            // Only the request has been sent; the caller reads the response code and body from
            // this connection.
            return con;
        } catch (Exception e) {
            // After a failure the null result travels through requestStream and readStream and
            // reaches callers as an empty string.
            e.printStackTrace();
            AppConfig.DebugLog.log("Internet", "Error while request : " + e.getMessage());
        }
        return null;
    }

    /**
     * Same path as requestAsString but with extra headers; all three pass through requestStream
     * and readStream.
     */
    private static String executeRequest(String url, List<NameValuePair> params, String method, Map<String, String> headers) {
        return readStream(requestStream(url, params, method, headers));
    }

    /**
     * The boolean selects whether prepareAndExecute adds login, hash and timestamp fields.
     */
    private static String postWithAuth(String action, List<NameValuePair> nameValuePairs, boolean withAuth) {
        return prepareAndExecute(action, nameValuePairs, withAuth, "POST");
    }

    /**
     * Registering on the application context ties the receiver to the process rather than to the
     * caller's activity.
     */
    public static void registerConnectivityReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver = new NetworkChangeReceiver();
        context.getApplicationContext().registerReceiver(networkReceiver, filter);
    }

    /**
     * @deprecated the context isn't used, please use {@link ApiClient#get(String, List)} instead
     */
    @Deprecated
    public static String getWithContext(String type, List<NameValuePair> nameValuePairs, Context context) {
        // get skips prepareAndExecute, so this request carries no auth or language fields.
        return get(type, nameValuePairs);
    }

    /**
     * A null stream and an empty body both give "", so callers cannot tell a failed request from
     * an empty reply.
     */
    private static String readStream(InputStream inputStream) {
        if (inputStream == null)
            return "";

        // readLine drops line terminators and lines are appended directly, so a body of "a",
        // newline, "b" is returned as "ab"; bytes are decoded with the platform default charset.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            AppConfig.DebugLog.log("Internet", "Error while reading stream : " + e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    // Closing the reader closes the underlying response stream as well.
                    reader.close();
                }
            } catch (IOException e) {
                AppConfig.DebugLog.log("Internet", "Error while closing the reader : " + e.getMessage());
            }
        }

        return buffer.toString();
    }

    /**
     * Sends without extra headers; the request type is passed as the HTTP method.
     */
    private static String requestAsString(String url, List<NameValuePair> params, String requestType) {
        return readStream(requestStream(url, params, requestType, null));
    }

    /**
     * A 200 returns the body, a 304 returns a built JSON object {"httpstatus":"304"}, and anything
     * else returns the error stream, which can be null when the server sent no error body.
     */
    private static InputStream requestStream(String url, List<NameValuePair> params, String method, Map<String, String> headers) {
        try {
            HttpURLConnection con = openConnection(url, params, method, headers);
            if (con == null)
                return null;

            // getResponseCode waits for the response headers; the second call below reuses the
            // same status.
            if (HttpURLConnection.HTTP_OK == con.getResponseCode()) {
                return con.getInputStream();
            }

            if (304 == con.getResponseCode()) {
                JSONObject jObject = new JSONObject();
                jObject.put("httpstatus", "304");

                // The built 304 JSON lets callers parse a result and detect "httpstatus" instead
                // of receiving an empty body.
                return new ByteArrayInputStream(jObject.toString().getBytes());
            }

            return con.getErrorStream();
        } catch (Exception e) {
            e.printStackTrace();

            AppConfig.DebugLog.log("Internet", "Error while request : " + e.getMessage());
        }

        return null;
    }

    /**
     * @deprecated the context isn't used
     */
    @Deprecated
    public static String getWithAuthContext(String action, List<NameValuePair> nameValuePairs, Context context, boolean authorized) {
        // Despite the name, this sends a POST through postWithAuth.
        return postWithAuth(action, nameValuePairs, authorized);
    }

    /**
     * A null context returns "" without any request; a null list is replaced by an empty one so
     * the methods below can add to it.
     */
    public static String requestByType(String requestMethod, String activityClass, List<NameValuePair> nameValuePairs, Context context) {
        if (context == null) {
            return "";
        }

        if (nameValuePairs == null) {
            nameValuePairs = new ArrayList<>();
        }

        String url = activityClass;
        // Relative paths are built with UrlUtil.buildUrlFromApi here, whereas openConnection
        // resolves them with UrlUtil.getApiUrl.
        if (!url.contains("http://") && !url.contains("https://")) {
            url = UrlUtil.buildUrlFromApi(activityClass);
        }

        String query = "";

        // Switching on a null requestMethod throws a NullPointerException.
        switch (requestMethod) {
            case "GET":
                // Ensuring the URL holds "?" makes prepareAndExecute add its login and language
                // fields to the URL rather than to a list.
                if (url.contains("?")) {
                    query = url;
                } else {
                    query = url + "?";
                }
                // For example "news" becomes the built URL plus "?", then getWithAuth appends the
                // encoded pairs after it.
                return getWithAuth(query, nameValuePairs, true);
            case "POST":
                query = url;
                return postRequest(query, nameValuePairs);
            // Any other method name, such as "PUT", is sent as a POST.
            default: {
                AppConfig.DebugLog.log("Internet", "Unknown requestType so requesting post");
                query = url;
                return postRequest(query, nameValuePairs);
            }
        }
    }

    /**
     * Sends an authorized POST, adding login and hash fields when a login is stored.
     */
    public static String postRequest(String query, List<NameValuePair> nameValuePairs) {
        return prepareAndExecute(query, nameValuePairs, true, "POST");
    }


    /**
     * Returns the raw, possibly gzip-decoded stream, or null on failure; the caller must close it.
     * Unlike prepareAndExecute, login fields are added here when withDateErrorDialog is false.
     */
    public static InputStream postStream(String query, List<NameValuePair> nameValuePairs, boolean withDateErrorDialog) {
        if (nameValuePairs == null)
            nameValuePairs = new ArrayList<>();
        else {
            // Copying the pairs keeps the additions below out of the caller's list.
            List<NameValuePair> tempPairs = new ArrayList<>();
            for (int i = 0; i < nameValuePairs.size(); i++) {
                tempPairs.add(new BasicNameValuePair(nameValuePairs.get(i).getName(), nameValuePairs.get(i).getValue()));
            }

            nameValuePairs = tempPairs;
        }

        // The language is resolved for the current event on every call.
        String language = EmailSettings.resolveLanguage(TCApplication.getInstance().getApplicationContext(), EventManager.getInstance().getEventId());

        if (!StringUtil.isNullOrBlank(language) && language.startsWith("zh")) {
            // BasicNameValuePair equality compares both name and value, so only a lang pair equal
            // to the unconverted value is removed; for example lang=zh_CN is dropped and then
            // lang=zh-Hans is added.
            int index = nameValuePairs.indexOf(new BasicNameValuePair("lang", language));
            if (index >= 0) {
                nameValuePairs.remove(index);
            }

            // Only zh_CN and zh_TW are renamed; other Chinese codes such as zh_HK are sent
            // unchanged.
            if (language.equals("zh_CN")) {
                language = "zh-Hans";
            }

            if (language.equals("zh_TW")) {
                language = "zh-Hant";
            }

            // A lang pair is added only for Chinese languages; for others the caller's pairs are
            // left as they are.
            nameValuePairs.add(new BasicNameValuePair("lang", language));
        }

        if (!withDateErrorDialog) {
            String username = SessionStore.getLogin(TCApplication.getInstance().getApplicationContext());
            // The same timestamp feeds the hash and the currenttimestamp field, so the server
            // receives a matching pair.
            String timestamp = TimeFormatter.currentUnixTime();

            // With a blank login no auth fields are sent at all.
            if (!StringUtil.isNullOrBlank(username)) {
                nameValuePairs.add(new BasicNameValuePair("login", username));
                nameValuePairs.add(new BasicNameValuePair("hashversion", "2"));
                nameValuePairs.add(new BasicNameValuePair("hash", SessionStore.getHash(TCApplication.getInstance().getApplicationContext(), timestamp)));
                nameValuePairs.add(new BasicNameValuePair("currenttimestamp", timestamp));
            }

        }

        // Specify the device's language
        nameValuePairs.add(new BasicNameValuePair("devicelang", Locale.getDefault().getLanguage().split("_")[0]));

        try {
            // The gzip request header is set by hand, and Android's connection does not decode
            // responses when the caller sets this header, so the branch below decides whether to
            // wrap the stream.
            Map<String, String> headers = new HashMap<>(0);
            headers.put("Accept-Encoding", "gzip");

            HttpURLConnection con = openConnection(query, nameValuePairs, "POST", headers);

            if (con == null)
                return null;

            // Reading the content encoding makes the connection wait for the response headers.
            String contentEncoding = con.getContentEncoding();
            if (!StringUtil.isNullOrBlank(contentEncoding)
                    && contentEncoding.equalsIgnoreCase("gzip")) {
                if (HttpURLConnection.HTTP_OK == con.getResponseCode()) {
                    return new GZIPInputStream(con.getInputStream());
                }

                if (304 == con.getResponseCode()) {
                    JSONObject jObject = new JSONObject();
                    jObject.put("httpstatus", "304");

                    return new GZIPInputStream(new ByteArrayInputStream(jObject.toString().getBytes()));
                }

                // A null error stream makes the GZIPInputStream constructor throw, which the catch
                // turns into a null result.
                return new GZIPInputStream(con.getErrorStream());
            }

            // Uncompressed responses follow the same 200, 304 and error-stream rules as
            // requestStream.
            if (HttpURLConnection.HTTP_OK == con.getResponseCode()) {
                return con.getInputStream();
            }

            if (304 == con.getResponseCode()) {
                JSONObject jObject = new JSONObject();
                jObject.put("httpstatus", "304");

                return new ByteArrayInputStream(jObject.toString().getBytes());
            }

            return con.getErrorStream();
        } catch (Exception e) {
            // Any failure, including a malformed gzip stream, is logged and the method returns
            // null.
            AppConfig.DebugLog.log("Internet", "Error while getting input stream : " + e.getMessage());
        }

        return null;
    }

    /**
     * Sends a GET through requestAsString with the pairs as the request body and adds no auth or
     * language fields.
     */
    public static String get(String type, List<NameValuePair> nameValuePairs) {
        return requestAsString(type, nameValuePairs, "GET");
    }

    /**
     * No parameters are sent; only the given headers are added.
     */
    public static String getWithHeaders(String url, Map<String, String> headers) {
        return executeRequest(url, null, "GET", headers);
    }

    public static String getWithAuth(String url, List<NameValuePair> nameValuePairs, boolean withDateErrorDialog) {
        if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
            Uri.Builder uriBuilder = new Uri.Builder();
            for (NameValuePair param : nameValuePairs) {
                uriBuilder.appendQueryParameter(param.getName(), param.getValue());
            }

            String query = uriBuilder.build().getEncodedQuery();
            if (url.endsWith("?")) {
                url += query;
            } else {
                url += "?" + query;
            }
        }

        // The parameters now live in the URL, so no body list is passed.
        return prepareAndExecute(url, null, withDateErrorDialog, "GET");
    }

    /**
     * queryMode is decided once from the incoming string: any "?" means fields are appended to the
     * URL, otherwise they are added to the pair list and sent as the body.
     */
    private static String prepareAndExecute(String query, List<NameValuePair> nameValuePairs, boolean withDateErrorDialog, String requestType) {
        boolean queryMode = query.contains("?");

        if (queryMode && nameValuePairs == null)
            nameValuePairs = new ArrayList<>();

        // This flag, whatever its name suggests, decides whether the login, hash, timestamp and
        // hash version fields are added.
        if (withDateErrorDialog) {

            String username = SessionStore.getLogin(TCApplication.getInstance().getApplicationContext());
            String timestamp = TimeFormatter.currentUnixTime();
            // The hash is computed from this timestamp, which is sent alongside it so both values
            // match.
            String hash = SessionStore.getHash(TCApplication.getInstance().getApplicationContext(), timestamp);

            if (queryMode) {
                // Checking for a trailing "?" keeps the URL from getting "?&" between the path and
                // the first field.
                if (query.endsWith("?")) {
                    query += "login=" + username + "&hash=" + hash + "&currenttimestamp=" + timestamp + "&hashversion=2";
                } else {
                    query += "&login=" + username + "&hash=" + hash + "&currenttimestamp=" + timestamp + "&hashversion=2";
                }
            } else if (!StringUtil.isNullOrBlank(username)) {
                nameValuePairs.add(new BasicNameValuePair("login", username));
                nameValuePairs.add(new BasicNameValuePair("hash", hash));
                nameValuePairs.add(new BasicNameValuePair("currenttimestamp", timestamp));
                nameValuePairs.add(new BasicNameValuePair("hashversion", "2"));
            }
        }

        String eventId = EventManager.getInstance().getEventId();
        String language = EmailSettings.resolveLanguage(TCApplication.getInstance().getApplicationContext(), eventId);
        // For Chinese languages any caller lang pair is swapped for the converted code; in query
        // mode the pair goes into the body list while the URL gets its own lang field below.
        if (!StringUtil.isNullOrBlank(language) && language.startsWith("zh")) {
            for (NameValuePair n : nameValuePairs) {
                if (n.getName().equals("lang")) {
                    // Breaking right after the removal is required, because stepping the for-each
                    // iterator again after a removal would throw a
                    // ConcurrentModificationException.
                    nameValuePairs.remove(n);
                    break;
                }
            }

            if (language.equals("zh_CN")) {
                language = "zh-Hans";
            }

            if (language.equals("zh_TW")) {
                language = "zh-Hant";
            }

            nameValuePairs.add(new BasicNameValuePair("lang", language));
        }

        // In query mode devicelang and, when an event is set, lang are appended as raw text to the
        // URL.
        if (queryMode) {
            if (query.endsWith("?")) {
                // getLanguage returns a code such as "en"; splitting on "_" keeps only the part
                // before an underscore.
                query += "devicelang=" + Locale.getDefault().getLanguage().split("_")[0];
            } else {
                query += "&devicelang=" + Locale.getDefault().getLanguage().split("_")[0];
            }

            if (eventId != null) {
                query += "&lang=" + language;
            }
        } else {
            // In list mode devicelang is always added, and lang only when an event is set and no
            // lang pair exists, so a caller's lang value wins here.
            nameValuePairs.add(new BasicNameValuePair("devicelang", Locale.getDefault().getLanguage().split("_")[0]));
            boolean hasLang = false;
            for (NameValuePair n : nameValuePairs) {
                if (n.getName().equals("lang")) {
                    hasLang = true;
                    break;
                }
            }
            if (eventId != null && !hasLang) {
                nameValuePairs.add(new BasicNameValuePair("lang", language));
            }
        }

        if (AppConfig.DebugLog.enabled)
            AppConfig.DebugLog.log("REQ", query + "?" + nameValuePairs.toString());

        // Pairs left in the list, even in query mode, are written as the request body by
        // openConnection.
        return requestAsString(query, nameValuePairs, requestType);
    }

    /**
     * Passes true to postStream, so no login fields are added to this request.
     */
    public static InputStream getAppStream(List<NameValuePair> nameValuePairs) {
        if (nameValuePairs == null) {
            nameValuePairs = new ArrayList<>();
        }

        String url = UrlUtil.getApiUrl("getApp");

        String packageName = TCApplication.getInstance().getApplicationContext().getPackageName();
        // Builds whose package name contains ".demoapp" request the pre-event status.
        if (packageName != null && packageName.contains(".demoapp"))
            nameValuePairs.add(new BasicNameValuePair("status", "pre-event"));

        return postStream(url, nameValuePairs, true);
    }

    /**
     * A null context returns without touching the callback; otherwise the callback gets onSuccess
     * when the task starts, then onSuccessWithMessage or onError once the upload finishes.
     */
    public static void uploadPicture(final Context context, final String imageURI, final StatusCallback callback) {
        if (context == null)
            return;

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // A non-empty result is the "data" value from a status 200 reply; null or empty
                // means the upload failed.
                if (result != null && !result.equals("")) {
                    callback.onSuccessWithMessage(result);
                } else {
                    callback.onError("Something went wrong uploading the picture");
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // onPreExecute runs on the UI thread before the upload, so onSuccess here means
                // the upload has started, not that it succeeded.
                callback.onSuccess();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Bitmap scaledBitmap = null;
                    try {
                        // Picasso fits the image inside a 1000 by 1000 box and keeps its aspect
                        // ratio; onlyScaleDown leaves smaller images at their size, so 4000x3000
                        // becomes 1000x750 while 800x600 stays.
                        final int maxImageSize = 1000;

                        com.squareup.picasso.RequestCreator requestCreator = com.squareup.picasso
                                .Picasso.with(context)
                                .load(new File(imageURI));

                        requestCreator.resize(maxImageSize, maxImageSize);
                        requestCreator.centerInside();
                        requestCreator.onlyScaleDown();

                        // get() loads synchronously, which is allowed here because doInBackground
                        // runs off the UI thread.
                        scaledBitmap = requestCreator.get();
                    } catch (Exception e) {
                        // Fall back to decoding and scaling the file directly
                        float maxImageWidth = 1000;
                        float maxImageHeight = 1000;
                        BitmapFactory.Options options = null;

                        // With null options the file is decoded at full size using the default
                        // settings.
                        Bitmap unscaledBitmap = BitmapFactory.decodeFile(new File(imageURI).getAbsolutePath(), options);

                        if (unscaledBitmap != null) {
                            float scaleWidth = maxImageWidth / unscaledBitmap.getWidth();
                            float scaleHeight = maxImageHeight / unscaledBitmap.getHeight();
                            // The smaller ratio keeps both sides within 1000: 4000x3000 gives 0.25
                            // and 0.333, so 0.25 and 1000x750. This path also enlarges, so 500x400
                            // gives ratio 2 and 1000x800.
                            float scaleRatio = Math.min(scaleWidth, scaleHeight);

                            int scaledWidth = Math.round(scaleRatio * unscaledBitmap.getWidth());
                            int scaledHeight = Math.round(scaleRatio * unscaledBitmap.getHeight());

                            scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, scaledWidth, scaledHeight, true);
                        }
                    }

                    // The current time in milliseconds gives each temporary file a distinct name.
                    String valueURI = FileUtil.getImageFilePath("tmp_" + System.currentTimeMillis() + ".jpg");
                    File file = new File(valueURI);
                    OutputStream os;
                    try {
                        os = new FileOutputStream(file);
                        // JPEG quality 100 keeps the most detail but gives the largest file.
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        os.flush();
                        os.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    MultipartEntity mpEntity = new MultipartEntity();

                    final String username = SessionStore.getLogin(context);
                    // One timestamp serves both the hash and the currenttimestamp part, so the two
                    // match.
                    final String timestamp = TimeFormatter.currentUnixTime();

                    mpEntity.addPart("eventid", new StringBody(EventManager.getInstance().getEventId()));
                    mpEntity.addPart("login", new StringBody(username));
                    mpEntity.addPart("hashversion", new StringBody("2"));
                    mpEntity.addPart("hash", new StringBody(SessionStore.getHash(context, timestamp)));
                    mpEntity.addPart("currenttimestamp", new StringBody(timestamp));

                    mpEntity.addPart("image", new FileBody(file));

                    String apiUrl = UrlUtil.getApiUrl("image/upload");

                    Map<String, String> headers = new HashMap<>(1);
                    // The reply is requested as plain text and is then parsed as JSON below.
                    headers.put("Accept", "text/plain");

                    String result = postMultipart(apiUrl, mpEntity, headers);

                    AppConfig.DebugLog.log("Internet", "Upload response : " + result);

                    // Only a JSON reply with status "200" and a data field returns a value;
                    // anything else becomes null and reaches onError.
                    if (!StringUtil.isNullOrBlank(result)) {
                        JSONObject jObject = new JSONObject(result);
                        if (jObject.has("status")) {
                            if (jObject.getString("status").equals("200") && jObject.has("data")) {
                                return jObject.getString("data");
                            }
                        }
                    }

                    return null;
                } catch (Exception e) {
                    AppConfig.DebugLog.log("Internet", "Error while uploading the file : " + e.getMessage());
                }

                return null;
            }
        };
        // execute() queues the task on AsyncTask's shared executor, so the upload starts once
        // earlier tasks there have finished.
        asyncTask.execute();
    }

    /**
     * Posts a multipart entity and returns the response body.
     *
     * @param url     request URL
     * @param entity  multipart content to send
     * @param headers extra request headers
     * @return the response body
     * @throws IOException
     * @throws JSONException
     */
    public static String postMultipart(String url, MultipartEntity entity, Map<String, String> headers) throws IOException, JSONException {
        // The URL must be absolute, since no API base is prepended here; I/O and JSON errors are
        // thrown to the caller rather than turned into null.
        URL urlRequest = new URL(url);
        HttpURLConnection con;

        con = (HttpURLConnection) urlRequest.openConnection();

        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                con.setRequestProperty(key, headers.get(key));
            }
        }

        con.setRequestMethod("POST");
        con.addRequestProperty("Content-length", String.valueOf(entity.getContentLength()));
        // The Content-Type value carries the multipart boundary that writeTo uses, so both must
        // come from the same entity.
        con.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
        con.setUseCaches(false);
        // Android's connection accepts a body without this; the JDK's asks for it.
        con.setDoOutput(true);

        OutputStream os = con.getOutputStream();
        entity.writeTo(con.getOutputStream());
        os.close();
        con.connect();

        // Check the response code
        if (HttpURLConnection.HTTP_OK == con.getResponseCode()) {
            return readStream(con.getInputStream());
        }

        // Mirrors requestStream so callers parse the same {"httpstatus":"304"} object.
        if (304 == con.getResponseCode()) {
            JSONObject jObject = new JSONObject();
            jObject.put("httpstatus", "304");

            return readStream(new ByteArrayInputStream(jObject.toString().getBytes()));
        }

        // A null error stream makes readStream return "".
        return readStream(con.getErrorStream());
    }


    public static String buildServerUrl(Context context) {
        // The TIMESTAMP entry is read from SecurePrefs under the encoded app name, with "" when
        // absent.
        String timeStamp = SecurePrefs.getString2(context.getApplicationContext(), AppNameEncoder.getEncodedAppName(), "TIMESTAMP", "");
        if (StringUtil.isNullOrBlank(timeStamp)) {
            return new String(Base64.decode(ViewUtils.getStoredKey(), Base64.DEFAULT));
        } else {
            // The stored key is Base64-decoded into text with the platform charset, and the
            // timestamp is joined to it with no separator.
            return new String(Base64.decode(ViewUtils.getStoredKey(), Base64.DEFAULT)) + timeStamp;
        }
    }

    /**
     * Checks the server certificate chain of the connection against the pinned hashes.
     *
     * @param con Concerned connection
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    private static void pinCertificate(HttpsURLConnection con) throws IOException, NoSuchAlgorithmException, KeyStoreException {
        // Initialising with a null KeyStore loads the platform's default trusted certificates.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager defaultTrustManager = null;
        // The first X509 trust manager is used to validate the chain before the pin check.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }

        X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(defaultTrustManager);

        // The handshake has to finish before getServerCertificates() can return anything, so the
        // connection is opened here. That happens before openConnection writes the request body,
        // so openConnection sets doOutput before this.
        con.connect();

        // The set gives constant-time lookups of each computed pin.
        Set<String> pinnedHashSet = new HashSet<String>(Arrays.asList(pinnedHashes));
        // A pin mismatch throws an SSLException, which openConnection catches before any request
        // body is written.
        verifyPins(trustManagerExt, con, pinnedHashSet);
    }

    /**
     * Verify the pins.
     *
     * @param trustManagerExt extended X509 trust manager
     * @param con             current connection
     * @param pinnedHashSet   pinned public key hashes
     * @throws SSLException
     */
    private static void verifyPins(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection con, Set<String> pinnedHashSet)
            throws SSLException {
        try {
            // digest() resets the MessageDigest after each call, so every pin covers one
            // certificate's public key only.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String chain = "";

            // The chain has already passed platform validation, and a match on any certificate in
            // it, leaf, intermediate or root, accepts the connection.
            for (X509Certificate cert : getServerChain(trustManagerExt, con)) {
                byte[] publicKey = cert.getPublicKey().getEncoded();
                digest.update(publicKey, 0, publicKey.length);
                String pin = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                // The collected text is used only in the failure message, which lists every hash
                // and subject that was tried.
                chain += "    sha256/" + pin + " : " + cert.getSubjectDN().toString() + "\n";
                if (pinnedHashSet.contains(pin)) {
                    return;
                }
            }

            // Reached only when no certificate in the validated chain has a pinned key hash.
            throw new SSLPeerUnverifiedException("Certificate pinning failure\n" + "  Peer certificate chain:\n" + chain);
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Return the certificate chain from server.
     *
     * @param trustManagerExt extended Trust Manager
     * @param con             connection from client
     * @return certificate chain from server.
     * @throws SSLException
     */
    private static List<X509Certificate> getServerChain(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection con) throws SSLException {
        // getServerCertificates needs a finished handshake, which is why pinCertificate connects
        // first.
        Certificate[] certs = con.getServerCertificates();
        X509Certificate[] x509Certs = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
        String host = con.getURL().getHost();
        try {
            // The host name lets the platform apply host-specific trust rules; a chain it rejects
            // throws a CertificateException, wrapped as an SSLException.
            return trustManagerExt.checkServerTrusted(x509Certs, "RSA", host);
        } catch (CertificateException e) {
            throw new SSLException(e);
        }
    }
}
