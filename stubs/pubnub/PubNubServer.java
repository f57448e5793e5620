/*
 * Stand-in for PubNub's servers, which can't be reached here. A small HTTP server on this
 * machine's loopback address that speaks the few REST calls of PubNub's protocol the app's client
 * (the served pubnub-gson library) makes: publish, subscribe (long poll), history, push
 * registration, leave, heartbeat and time. It keeps every published message of a channel with a
 * timetoken (1/10,000,000 s) and hands it to the subscribers of the channel and to history calls,
 * so that two members of a conversation see each other's messages. Keys, auth and encryption are
 * not checked; push registrations are kept, nothing is pushed. The app is pointed at it by its
 * pubnub_origin string resource (see README, "Stand-ins").
 */
package pubnub;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PubNubServer {

    /** How long a subscribe call waits for a message before it answers with none. */
    private static final long POLL_MILLIS = 10000;

    /** One published message. */
    private static final class Message {
        final String channel;
        final long timetoken;
        /** The message as JSON text. */
        final String payload;
        final String publisher;

        Message(String channel, long timetoken, String payload, String publisher) {
            this.channel = channel;
            this.timetoken = timetoken;
            this.payload = payload;
            this.publisher = publisher;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Message> messages = new ArrayList<Message>();
    /** The channels each device (push token) has push registered for. */
    private final Map<String, Set<String>> pushChannels = new HashMap<String, Set<String>>();
    private long lastTimetoken;

    private PubNubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        // Subscribe calls wait, so each call gets its own thread.
        server.setExecutor(executor);
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static PubNubServer start(int port) throws IOException {
        PubNubServer pubnub = new PubNubServer(port);
        pubnub.server.start();
        return pubnub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's pubnub_origin, e.g. "http://127.0.0.1:8096". */
    public String origin() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    /**
     * Publishes a message (JSON text) on a channel, as a publish call does, and wakes the waiting
     * subscribe calls. Returns its timetoken.
     */
    public synchronized long publish(String channel, String json, String publisher) {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000L);
        messages.add(new Message(channel, lastTimetoken, json, publisher));
        notifyAll();
        return lastTimetoken;
    }

    /** The messages (JSON text) published on a channel, oldest first. */
    public synchronized List<String> messages(String channel) {
        List<String> result = new ArrayList<String>();
        for (Message message : messages) {
            if (message.channel.equals(channel)) {
                result.add(message.payload);
            }
        }
        return result;
    }

    /** The channels a device has push notifications registered for. */
    public synchronized Set<String> pushChannels(String device) {
        Set<String> channels = pushChannels.get(device);
        return channels == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(channels);
    }

    private synchronized long now() {
        return Math.max(lastTimetoken, System.currentTimeMillis() * 10000L);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String[] path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "").split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], "UTF-8");
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String uuid = query.containsKey("uuid") ? query.get("uuid") : "";
            if (path[0].equals("publish") && path.length >= 6) {
                // GET .../0/{channel}/0/{message}, or POST .../0/{channel}/0 with the message as body
                String json = path.length >= 7 ? path[6] : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                body = "[1,\"Sent\",\"" + publish(path[4], json, uuid) + "\"]";
            } else if (path[0].equals("v2") && path[1].equals("subscribe")) {
                body = subscribe(channels(path[3]), parseLong(query.get("tt")));
            } else if (path[0].equals("v2") && path[1].equals("history")) {
                body = history(path[5], query);
            } else if (path[0].equals("v1") && path[1].equals("push")) {
                body = push(path[5], path.length > 6 && path[6].equals("remove"), query);
            } else if (path[0].equals("v2") && path[1].equals("presence")) {
                String action = path[path.length - 1];
                body = "{\"status\":200,\"message\":\"OK\"," + (action.equals("leave") ? "\"action\":\"leave\"," : "")
                        + "\"service\":\"Presence\"}";
            } else if (path[0].equals("time")) {
                body = "[" + now() + "]";
            } else {
                status = 404;
                body = "{\"status\":404,\"error\":true,\"message\":\"Unknown path\",\"service\":\"stand-in\"}";
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"status\":400,\"error\":true,\"message\":\"" + String.valueOf(e).replace("\"", "'") + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Set<String> channels(String list) {
        Set<String> channels = new LinkedHashSet<String>(Arrays.asList(list.split(",")));
        channels.remove("");
        return channels;
    }

    /**
     * The first subscribe (tt 0) answers at once with the current timetoken; a later one answers
     * the messages of its channels published after tt, waiting for one up to POLL_MILLIS.
     */
    private synchronized String subscribe(Set<String> channels, long timetoken) throws InterruptedException {
        if (timetoken == 0) {
            return "{\"t\":{\"t\":\"" + now() + "\",\"r\":1},\"m\":[]}";
        }
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        List<Message> found = newer(channels, timetoken);
        while (found.isEmpty() && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
            found = newer(channels, timetoken);
        }
        StringBuilder json = new StringBuilder();
        long next = timetoken;
        for (Message message : found) {
            json.append(json.length() == 0 ? "" : ",")
                    .append("{\"a\":\"1\",\"f\":0,\"i\":\"").append(message.publisher.replace("\"", ""))
                    .append("\",\"p\":{\"t\":\"").append(message.timetoken).append("\",\"r\":1},\"k\":\"stand-in\",\"c\":\"")
                    .append(message.channel.replace("\"", "")).append("\",\"d\":").append(message.payload)
                    .append(",\"b\":\"").append(message.channel.replace("\"", "")).append("\"}");
            next = Math.max(next, message.timetoken);
        }
        return "{\"t\":{\"t\":\"" + next + "\",\"r\":1},\"m\":[" + json + "]}";
    }

    private List<Message> newer(Set<String> channels, long timetoken) {
        List<Message> result = new ArrayList<Message>();
        for (Message message : messages) {
            if (channels.contains(message.channel) && message.timetoken > timetoken) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * A page of a channel's messages, at most "count" (100): with reverse=true the oldest ones
     * from "start" on, else the newest ones before "start"; "end" bounds the other side. The answer
     * is [messages, first timetoken, last timetoken], each message with its timetoken when
     * include_token=true.
     */
    private synchronized String history(String channel, Map<String, String> query) {
        boolean reverse = "true".equals(query.get("reverse"));
        long start = parseLong(query.get("start"));
        long end = parseLong(query.get("end"));
        int count = query.containsKey("count") ? (int) parseLong(query.get("count")) : 100;
        List<Message> page = new ArrayList<Message>();
        for (Message message : messages) {
            boolean afterStart = start == 0 || (reverse ? message.timetoken >= start : message.timetoken < start);
            boolean beforeEnd = end == 0 || (reverse ? message.timetoken <= end : message.timetoken >= end);
            if (message.channel.equals(channel) && afterStart && beforeEnd) {
                page.add(message);
            }
        }
        if (page.size() > count) {
            page = reverse ? page.subList(0, count) : page.subList(page.size() - count, page.size());
        }
        boolean withTokens = "true".equals(query.get("include_token"));
        StringBuilder json = new StringBuilder();
        for (Message message : page) {
            json.append(json.length() == 0 ? "" : ",");
            if (withTokens) {
                json.append("{\"message\":").append(message.payload).append(",\"timetoken\":").append(message.timetoken).append('}');
            } else {
                json.append(message.payload);
            }
        }
        long first = page.isEmpty() ? 0 : page.get(0).timetoken;
        long last = page.isEmpty() ? 0 : page.get(page.size() - 1).timetoken;
        return "[[" + json + "]," + first + "," + last + "]";
    }

    /** Adds or removes the device's push channels ("add" and "remove" lists), or all of them. */
    private synchronized String push(String device, boolean removeDevice, Map<String, String> query) {
        Set<String> channels = pushChannels.get(device);
        if (channels == null) {
            channels = new LinkedHashSet<String>();
            pushChannels.put(device, channels);
        }
        if (removeDevice) {
            channels.clear();
            return "[1,\"Removed Device\"]";
        }
        if (query.containsKey("add")) {
            channels.addAll(channels(query.get("add")));
        }
        if (query.containsKey("remove")) {
            channels.removeAll(channels(query.get("remove")));
        }
        return "[1,\"Modified Channels\"]";
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
