/*
 * Stand-in for the OpenID Connect identity provider the app signs in with through AppAuth, which
 * can't be had here (sign-in services are not rebuilt). An HTTPS server on this machine's loopback
 * address, as AppAuth's default connection builder permits https alone, with a certificate made by
 * the JDK's keytool at start; start() makes this JVM's HttpsURLConnection trust that certificate.
 * It answers from a BackendServer's seed data: the client id and redirect URI of the "settings"
 * value (oidcclientid, oidccallback) and the seeded "accounts" rows (login, password, other fields).
 *   authorize  the page a browser opens: the sign-in form's "login" and "password" are sent with
 *              the authorization request; a seeded account gets a code, sent back to the redirect
 *              URI with the state, anything else an access_denied error there.
 *   token      the code exchange (client id, redirect URI and PKCE verifier checked) answers an
 *              access token, a refresh token and an unsigned ID token whose claims are the
 *              account's fields (password aside) with sub, aud, iat, exp and the request's nonce;
 *              a refresh token answers a new access token.
 * Its URLs go into the app's OIDC settings (authorizationendpoint, tokenendpoint).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityProvider {

    private static final String PASSWORD = "identity-provider";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final BackendServer backend;
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    /** Issued codes: the authorization request each was given for, and the signed-in account. */
    private final Map<String, Map<String, String>> codes = new HashMap<String, Map<String, String>>();
    /** Issued refresh tokens and the login of their account. */
    private final Map<String, String> refreshTokens = new HashMap<String, String>();

    private IdentityProvider(BackendServer backend, SSLContext ssl) throws IOException {
        this.backend = backend;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
    }

    /** Starts a provider on a free port of the loopback address, answering from the backend's seed. */
    public static IdentityProvider start(BackendServer backend) throws Exception {
        KeyStore keys = makeKeyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD.toCharArray());
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("provider", keys.getCertificate("provider"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        IdentityProvider provider = new IdentityProvider(backend, ssl);
        provider.server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return provider;
    }

    public void stop() {
        server.stop(0);
    }

    /** The issuer, e.g. "https://127.0.0.1:41234". */
    public String issuer() {
        return "https://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public String authorizationEndpoint() {
        return issuer() + "/authorize";
    }

    public String tokenEndpoint() {
        return issuer() + "/token";
    }

    /** A key pair and self-signed certificate for the loopback address, made by keytool. */
    private static KeyStore makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("identity-provider").toFile();
        File file = new File(dir, "provider.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "provider", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("keytool could not make the provider's certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        file.delete();
        dir.delete();
        return keys;
    }

    // ---------------------------------------------------------------------------------------------
    // Authorization and token endpoints
    // ---------------------------------------------------------------------------------------------

    private void authorize(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            JSONObject settings = settings();
            String redirectUri = params.get("redirect_uri");
            if (!settings.optString("oidcclientid").equals(params.get("client_id"))
                    || !settings.optString("oidccallback").equals(redirectUri)) {
                // an unknown client or redirect URI is never redirected to
                send(exchange, 400, "text/plain", "Unknown client or redirect URI");
                return;
            }
            Map<String, String> answer = new LinkedHashMap<String, String>();
            JSONObject account = account(params.get("login"));
            if (!"code".equals(params.get("response_type"))) {
                answer.put("error", "unsupported_response_type");
            } else if (account == null || !account.optString("password").equals(value(params.get("password")))) {
                answer.put("error", "access_denied");
                answer.put("error_description", "Unknown login or wrong password");
            } else {
                String code = randomToken();
                params.put("login", account.optString("login"));
                synchronized (this) {
                    codes.put(code, params);
                }
                answer.put("code", code);
            }
            if (params.get("state") != null) {
                answer.put("state", params.get("state"));
            }
            exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + form(answer));
            send(exchange, 302, "text/plain", "");
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String grantType = value(params.get("grant_type"));
            JSONObject answer;
            if ("authorization_code".equals(grantType)) {
                answer = exchangeCode(params);
            } else if ("refresh_token".equals(grantType)) {
                answer = refresh(params);
            } else {
                answer = new JSONObject().put("error", "unsupported_grant_type");
            }
            send(exchange, answer.has("error") ? 400 : 200, "application/json", answer.toString());
        } catch (Exception e) {
            send(exchange, 500, "application/json", "{\"error\":\"server_error\"}");
        }
    }

    private JSONObject exchangeCode(Map<String, String> params) throws Exception {
        Map<String, String> request;
        synchronized (this) {
            // a code is good for one exchange
            request = codes.remove(value(params.get("code")));
        }
        if (request == null || !request.get("client_id").equals(params.get("client_id"))
                || !request.get("redirect_uri").equals(params.get("redirect_uri"))
                || !verifierMatches(request, value(params.get("code_verifier")))) {
            return new JSONObject().put("error", "invalid_grant");
        }
        JSONObject account = account(request.get("login"));
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject(account.toString());
        claims.remove("password");
        claims.put("iss", issuer()).put("sub", account.optString("login"))
                .put("preferred_username", account.optString("login"))
                .put("aud", request.get("client_id")).put("iat", now).put("exp", now + TOKEN_LIFETIME_SECONDS);
        if (request.get("nonce") != null) {
            claims.put("nonce", request.get("nonce"));
        }
        String idToken = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + ".";
        String refreshToken = randomToken();
        synchronized (this) {
            refreshTokens.put(refreshToken, account.optString("login"));
        }
        return tokens().put("refresh_token", refreshToken).put("id_token", idToken);
    }

    private JSONObject refresh(Map<String, String> params) throws JSONException {
        String login;
        synchronized (this) {
            login = refreshTokens.get(value(params.get("refresh_token")));
        }
        if (login == null || !settings().optString("oidcclientid").equals(params.get("client_id"))) {
            return new JSONObject().put("error", "invalid_grant");
        }
        return tokens();
    }

    private JSONObject tokens() throws JSONException {
        return new JSONObject().put("access_token", randomToken()).put("token_type", "Bearer")
                .put("expires_in", TOKEN_LIFETIME_SECONDS);
    }

    /** PKCE: the verifier's SHA-256 (method S256) or the verifier itself must be the challenge. */
    private static boolean verifierMatches(Map<String, String> request, String verifier) throws Exception {
        String challenge = request.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        if ("S256".equals(request.get("code_challenge_method"))) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        }
        return challenge.equals(verifier);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private JSONObject settings() throws JSONException {
        Object settings = backend.value("settings");
        return settings instanceof JSONObject ? (JSONObject) settings : new JSONObject();
    }

    private JSONObject account(String login) {
        List<JSONObject> accounts = backend.rows("accounts", "login", login);
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    /** The query and form parameters of a call. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String form : new String[] {exchange.getRequestURI().getRawQuery(), body}) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String form(Map<String, String> values) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            form.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8").replace("+", "%20"));
            if (it.hasNext()) {
                form.append('&');
            }
        }
        return form.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
