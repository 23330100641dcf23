// Part of the stand-in for the app's server: HTTP server, routing, envelope, sessions, users, login page, test hooks.
package com.ralrevan.server;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

/**
 * The app's backend, in-process on 127.0.0.1:8089. Every request is handled under one lock; the
 * pushes it causes are sent after the lock is released. Test hooks talk to the running server over
 * HTTP, so they reach it whichever class loader started it.
 */
public class Backend {

    public static final int PORT = 8089;
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static boolean reused;

    /** One API call: returns the envelope's data (null for none) or throws Fail. */
    interface Call {
        Object run(Req r);
    }

    static final Map<String, Call> CALLS = new HashMap<>();
    /** Calls the app sends as anonymous; they run without a signed-in, verified session. */
    static final Set<String> ANONYMOUS = new HashSet<>(Arrays.asList("doLogin", "disconnect",
            "authenticateSession", "searchProfiles", "getCreditOptions", "getSubscriptionOptions",
            "uploadForm", "setMeetupPicture"));

    static {
        CALLS.put("syncPushService", Account::syncPushService);
        CALLS.put("doLogin", Account::doLogin);
        CALLS.put("disconnect", Account::disconnect);
        CALLS.put("authenticateSession", Account::authenticateSession);
        CALLS.put("saveWelcome", Account::saveWelcome);
        CALLS.put("saveSettings", Account::saveSettings);
        CALLS.put("getRecentlyViewed", Profiles::getRecentlyViewed);
        CALLS.put("getProfile", Profiles::getProfile);
        CALLS.put("getMyProfile", Profiles::getMyProfile);
        CALLS.put("getProfileDropdownData", Profiles::getProfileDropdownData);
        CALLS.put("saveProfile", Profiles::saveProfile);
        CALLS.put("sendFriendRequest", Profiles::sendFriendRequest);
        CALLS.put("confirmFriendRequest", Profiles::confirmFriendRequest);
        CALLS.put("cancelFriendRequest", Profiles::cancelFriendRequest);
        CALLS.put("removeFriend", Profiles::removeFriend);
        CALLS.put("searchProfiles", Profiles::searchProfiles);
        CALLS.put("getLastProfileSearch", Profiles::getLastProfileSearch);
        CALLS.put("getConversations", Messages::getConversations);
        CALLS.put("getMessages", Messages::getMessages);
        CALLS.put("sendMessage", Messages::sendMessage);
        CALLS.put("searchMeetups", Meetups::searchMeetups);
        CALLS.put("getMeetup", Meetups::getMeetup);
        CALLS.put("attendMeetup", Meetups::attendMeetup);
        CALLS.put("unattendMeetup", Meetups::unattendMeetup);
        CALLS.put("createMeetup", Meetups::createMeetup);
        CALLS.put("getTopicCategories", Topics::getTopicCategories);
        CALLS.put("getTopics", Topics::getTopics);
        CALLS.put("voteTopicOption", Topics::voteTopicOption);
        CALLS.put("createQuestion", Topics::createQuestion);
        CALLS.put("addComment", Topics::addComment);
        CALLS.put("getComments", Topics::getComments);
        CALLS.put("deleteComment", Topics::deleteComment);
        CALLS.put("upvoteComment", r -> Topics.voteComment(r, 1));
        CALLS.put("downvoteComment", r -> Topics.voteComment(r, -1));
        CALLS.put("upvote", r -> Topics.voteEntity(r, 1));
        CALLS.put("downvote", r -> Topics.voteEntity(r, -1));
        CALLS.put("getMyNotifications", Notifications::getMyNotifications);
        CALLS.put("initiateChat", Chat::initiateChat);
        CALLS.put("getSubscriberUsernames", Chat::getSubscriberUsernames);
        CALLS.put("setChatColor", Chat::setChatColor);
        CALLS.put("getCreditOptions", Credits::getCreditOptions);
        CALLS.put("getSubscriptionOptions", Credits::getSubscriptionOptions);
        CALLS.put("getBrainTreeToken", Credits::getBrainTreeToken);
        CALLS.put("uploadForm", Media::uploadForm);
        CALLS.put("setProfilePicture", Media::setProfilePicture);
        CALLS.put("setMeetupPicture", Media::setMeetupPicture);
    }

    // State: users and sessions live here, each area keeps its own
    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static int nextUserId = 1;
    private static final List<Object[]> outbox = new ArrayList<>();

    static class User {
        int id;
        String username;
        String password;
        String creationDevice;
        Set<String> verifiedDevices = new HashSet<>();
        long joined = now();
        long lastSeen = now();
        long credits;
        Set<String> features = new TreeSet<>();
        String color = "";
        boolean welcomed;
        Map<String, Object> settings = new LinkedHashMap<>();
        Map<String, Object> profile = Profiles.emptyProfile();
        Map<String, Object> lastSearch = new LinkedHashMap<>();
        String avatarKey;
        boolean profilePrivate;
        List<String> images = new ArrayList<>();
    }

    static class Session {
        String id;
        int userId;
        String device;
        boolean verified;
        String pushToken = "";
    }

    /** One request: merged parameters, uploaded files and the caller's identity. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String sid = "";
        String imei = "";
        String host = "127.0.0.1:" + PORT;
        Session session;
        User user;

        String p(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(p(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String key, double def) {
            try {
                return Double.parseDouble(p(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String root() {
            return "http://" + host + "/";
        }

        String avatar(String username) {
            return root() + "image/" + username;
        }
    }

    /** An error answer: the status and a small JSON body. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Data whose fields also go at the top level of the answer (searchMeetups). */
    static class Top {
        final Map<String, Object> fields;

        Top(Map<String, Object> fields) {
            this.fields = fields;
        }
    }

    static class Resp {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(int status, Object value) {
            return new Resp(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Resp html(int status, String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Backend.html(title)
                    + "</title></head><body><h1>" + Backend.html(title) + "</h1>" + body + "</body></html>";
            return new Resp(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- Test hooks (tests call them; the app never does) ----

    /**
     * Starts the server once per JVM; when the port is already served by a backend of another
     * process, reuses it. A Robolectric sandbox has its own copy of the app's classes (push and
     * chat stand-ins included), so a server that another sandbox of this JVM started gives way to
     * one of this sandbox's.
     */
    public static synchronized void start() {
        if (server != null || reused) {
            return;
        }
        Object other = System.getProperties().get(Backend.class.getName());
        if (other instanceof HttpServer) {
            ((HttpServer) other).stop(0);
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.createContext("/", Backend::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                Thread t = new Thread(runnable, "backend");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.getProperties().put(Backend.class.getName(), s);
        } catch (BindException e) {
            if (!"ok".equals(http("GET", "/__test/ping", null, null)[1])) {
                throw new IllegalStateException("Port " + PORT + " is taken by something other than the backend");
            }
            reused = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Drops all state: users, sessions, meetups, topics, comments, messages, notifications, media. */
    public static void reset() {
        control("reset");
    }

    /** While down, every API call answers 503, as a failing server would. */
    public static void setDown(boolean on) {
        control("down", "on", on ? "1" : "0");
    }

    private static boolean down = false;

    /** While held, API calls wait before they are handled, as over a slow network. */
    public static void hold(boolean on) {
        control("hold", "on", on ? "1" : "0");
    }

    private static volatile boolean held = false;

    public static void grantFeature(String username, String feature) {
        control("grantFeature", "username", username, "feature", feature);
    }

    /** Sets the user's credits and pushes credits/update to the user's registered devices. */
    public static void setCredits(String username, int credits) {
        control("setCredits", "username", username, "credits", String.valueOf(credits));
    }

    /** Sets a user's location (the app cannot: saveProfile does not send it); for profile searches. */
    public static void setLocation(String username, String location, double lat, double lng) {
        control("setLocation", "username", username, "location", location, "lat", String.valueOf(lat), "long", String.valueOf(lng));
    }

    /** Makes a user's profile private (a setting of the web site): others who are not friends see it closed. */
    public static void setProfilePrivate(String username, boolean on) {
        control("setProfilePrivate", "username", username, "on", on ? "1" : "0");
    }

    /**
     * Does what the web login page does (sign in, or sign up a new name with deviceId as its
     * creation device) and returns the ext_session value; null when the page refused (wrong
     * password, bad name).
     */
    public static String loginCookie(String username, String password, String deviceId) {
        start();
        String[] res = http("GET", "/login?" + query("username", username, "password", password, "device_id", deviceId), null, null);
        String cookie = res[2];
        if (cookie == null || !cookie.startsWith("ext_session=")) {
            return null;
        }
        String sid = cookie.substring("ext_session=".length()).split(";")[0];
        DEVICES.put(sid, deviceId);
        return sid;
    }

    private static final Map<String, String> DEVICES = new HashMap<>();

    /**
     * Makes an API call as another user (a second phone), with the session's login device as IMEI.
     * keyValues are form parameters. Returns the answer's body text.
     */
    public static String call(String sid, String call, String... keyValues) {
        start();
        Map<String, String> headers = new HashMap<>();
        headers.put("SESSION", sid);
        String device = DEVICES.get(sid);
        headers.put("IMEI", device == null ? "" : device);
        return http("POST", "/json.php?call=" + call, headers, query(keyValues))[1];
    }

    private static String control(String op, String... keyValues) {
        start();
        String[] res = http("GET", "/__test/" + op + "?" + query(keyValues), null, null);
        if (!"200".equals(res[0])) {
            throw new IllegalArgumentException(op + ": " + res[1]);
        }
        return res[1];
    }

    private static String query(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** A plain HTTP request to the server: {status, body, Set-Cookie}. */
    private static String[] http(String method, String path, Map<String, String> headers, String form) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new String[] {String.valueOf(status), body, conn.getHeaderField("Set-Cookie")};
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Resp test(String op, Req r) {
        synchronized (LOCK) {
            if (op.equals("ping")) {
                return new Resp(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            }
            if (op.equals("hold")) {
                held = r.p("on").equals("1");
                return new Resp(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            }
            if (op.equals("down")) {
                down = r.p("on").equals("1");
                return new Resp(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            }
            if (op.equals("reset")) {
                down = false;
                held = false;
                users.clear();
                sessions.clear();
                outbox.clear();
                nextUserId = 1;
                Profiles.reset();
                Messages.reset();
                Meetups.reset();
                Topics.reset();
                Notifications.reset();
                Media.reset();
                return new Resp(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            }
            User u = userByName(r.p("username"));
            if (u == null) {
                throw new Fail(404, "no user " + r.p("username"));
            }
            switch (op) {
                case "grantFeature":
                    u.features.add(r.p("feature"));
                    break;
                case "setCredits":
                    u.credits = r.i("credits", 0);
                    push(u, "credits", "update", Json.obj("credits", u.credits));
                    break;
                case "setLocation":
                    u.profile.put("location", r.p("location"));
                    u.profile.put("lat", r.d("lat", 0));
                    u.profile.put("long", r.d("long", 0));
                    break;
                case "setProfilePrivate":
                    u.profilePrivate = r.p("on").equals("1");
                    break;
                default:
                    throw new Fail(404, "unknown hook " + op);
            }
            return new Resp(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- HTTP handling ----

    private static void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            resp = route(ex);
        } catch (Fail f) {
            resp = Resp.json(f.status, Json.obj("error", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.json(500, Json.obj("error", String.valueOf(e)));
        }
        try {
            resp.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            if (resp.body.length > 0) {
                ex.getResponseBody().write(resp.body);
            }
        } finally {
            ex.close();
            flushPushes();
        }
    }

    private static Resp route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.equals("/json.php")) {
            while (held) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new Fail(503, "Interrupted");
                }
            }
            Req r = request(ex, StandardCharsets.ISO_8859_1);
            return api(r, r.p("call"));
        }
        if (path.equals("/upload-form")) {
            return api(request(ex, StandardCharsets.ISO_8859_1), "uploadForm");
        }
        if (path.startsWith("/__test/")) {
            return test(path.substring("/__test/".length()), request(ex, StandardCharsets.UTF_8));
        }
        if (path.equals("/login") || path.equals("/login/") || path.equals("/")) {
            return login(request(ex, StandardCharsets.UTF_8));
        }
        if (path.equals("/login/done")) {
            return Resp.html(200, "Signed in", "<p>You are signed in.</p>");
        }
        if (path.equals("/upload")) {
            return Media.uploadTarget(request(ex, StandardCharsets.ISO_8859_1));
        }
        if (path.equals("/subscriptions")) {
            return Credits.subscriptionPage(request(ex, StandardCharsets.UTF_8));
        }
        String[] seg = path.substring(1).split("/");
        String name = seg.length > 1 ? decode(seg[1], StandardCharsets.UTF_8) : "";
        synchronized (LOCK) {
            switch (seg[0]) {
                case "media":
                    return Media.serve(name);
                case "image":
                    return Media.avatar(name);
                case "meetup-image":
                    return Media.meetupImage(name);
                default:
                    throw new Fail(404, "not found: " + path);
            }
        }
    }

    private static Resp api(Req r, String call) {
        synchronized (LOCK) {
            if (down) {
                throw new Fail(503, "Service unavailable");
            }
            Call c = CALLS.get(call);
            if (c == null) {
                throw new Fail(404, "unknown call: " + call);
            }
            r.session = sessions.get(r.sid);
            r.user = r.session == null ? null : users.get(r.session.userId);
            if (r.user != null) {
                r.user.lastSeen = now();
                if (!r.imei.isEmpty()) {
                    r.session.device = r.imei;
                }
            }
            Object data = null;
            if (ANONYMOUS.contains(call) || (r.user != null && valid(r))) {
                data = c.run(r);
            } else if (!r.files.isEmpty()) {
                // Uploads do not read the envelope: refuse them plainly
                throw new Fail(403, "Not signed in");
            }
            return Resp.json(200, envelope(r, data));
        }
    }

    /** A session is valid on its user's creation device, a verified device, or once verified itself. */
    static boolean valid(Req r) {
        return r.session.verified || r.user.creationDevice.equals(r.imei) || r.user.verifiedDevices.contains(r.imei);
    }

    private static Map<String, Object> envelope(Req r, Object data) {
        Map<String, Object> env = new LinkedHashMap<>();
        if (data instanceof Top) {
            env.putAll(((Top) data).fields);
            data = ((Top) data).fields;
        }
        if (data != null) {
            env.put("data", data);
        }
        // The call may have ended or verified the session
        r.session = sessions.get(r.sid);
        r.user = r.session == null ? null : users.get(r.session.userId);
        User u = r.user;
        env.put("session", Json.obj("id", r.sid,
                "push_service_registered", r.session != null && !r.session.pushToken.isEmpty(),
                "loggedIn", u != null,
                "valid", u != null && valid(r) ? 1 : 0,
                "uid", u == null ? (Object) "" : (Object) u.id,
                "username", u == null ? "" : u.username));
        env.put("features", u == null ? new ArrayList<>() : new ArrayList<>(u.features));
        return env;
    }

    /** Reads headers, query and body (form or multipart) into a Req. */
    private static Req request(HttpExchange ex, Charset formCharset) throws IOException {
        Req r = new Req();
        String sid = ex.getRequestHeaders().getFirst("SESSION");
        String imei = ex.getRequestHeaders().getFirst("IMEI");
        String host = ex.getRequestHeaders().getFirst("Host");
        r.sid = sid == null ? "" : sid;
        r.imei = imei == null ? "" : imei;
        if (host != null && !host.isEmpty()) {
            r.host = host;
        }
        parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            Media.parseMultipart(body, type, r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), formCharset, r.p);
        }
        return r;
    }

    private static void parseForm(String text, Charset charset, Map<String, String> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1), charset));
        }
    }

    /** Lenient URL decoding: '+' is a space, valid %XX escapes are bytes, anything else stays as it is. */
    static String decode(String s, Charset charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c <= 0xff) {
                // Raw request text arrives one char per byte
                out.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), charset);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    // ---- Login page ----

    private static Resp login(Req r) {
        String username = r.p("username").trim();
        String password = r.p("password");
        String device = r.p("device_id");
        if (username.isEmpty() && password.isEmpty()) {
            return loginForm(200, "", device);
        }
        synchronized (LOCK) {
            if (!username.matches("[A-Za-z][A-Za-z0-9_.-]{0,29}") || username.equalsIgnoreCase("anonymous")) {
                return loginForm(400, "Please choose a name that starts with a letter, then letters, digits, '.', '_' or '-'.", device);
            }
            if (password.isEmpty()) {
                return loginForm(400, "Please enter your password.", device);
            }
            User u = userByName(username);
            if (u == null) {
                u = new User();
                u.id = nextUserId++;
                u.username = username;
                u.password = password;
                u.creationDevice = device;
                users.put(u.id, u);
            } else if (!u.password.equals(password)) {
                return loginForm(403, "Wrong password for " + username + ".", device);
            }
            Session s = new Session();
            s.id = token(16);
            s.userId = u.id;
            s.device = device;
            sessions.put(s.id, s);
            Resp resp = Resp.html(302, "Signed in", "<p>Signed in as " + html(u.username) + ".</p>");
            resp.headers.put("Set-Cookie", "ext_session=" + s.id + "; Path=/");
            resp.headers.put("Location", "/login/done");
            return resp;
        }
    }

    private static Resp loginForm(int status, String message, String device) {
        return Resp.html(status, "Sign in or sign up",
                (message.isEmpty() ? "" : "<p class=\"error\">" + html(message) + "</p>")
                + "<form method=\"post\" action=\"/login\" accept-charset=\"utf-8\">"
                + "<input type=\"hidden\" name=\"device_id\" value=\"" + html(device) + "\">"
                + "<p><label>Username <input name=\"username\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Continue</button></p>"
                + "<p>A new name creates an account with that password.</p></form>");
    }

    // ---- Shared helpers for the areas ----

    static User userByName(String name) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    /** The user named by a numeric id or, failing that, by username; 404 when there is none. */
    static User userByIdOrName(String value) {
        User u = null;
        try {
            u = users.get(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            // not an id
        }
        if (u == null) {
            u = userByName(value.trim());
        }
        if (u == null) {
            throw new Fail(404, "No such user");
        }
        return u;
    }

    static User requireUser(Req r) {
        if (r.user == null) {
            throw new Fail(403, "Not signed in");
        }
        return r.user;
    }

    /** Queues a push to every device of the user that registered a push token. */
    static void push(User u, String group, String subgroup, Object data) {
        Set<String> tokens = new LinkedHashSet<>();
        for (Session s : sessions.values()) {
            if (s.userId == u.id && !s.pushToken.isEmpty()) {
                tokens.add(s.pushToken);
            }
        }
        for (String t : tokens) {
            Map<String, String> payload = new HashMap<>();
            payload.put("group", group);
            payload.put("subgroup", subgroup);
            payload.put("data", Json.write(data));
            outbox.add(new Object[] {t, payload});
        }
    }

    @SuppressWarnings("unchecked")
    private static void flushPushes() {
        List<Object[]> batch;
        synchronized (LOCK) {
            batch = new ArrayList<>(outbox);
            outbox.clear();
        }
        for (Object[] item : batch) {
            try {
                GoogleCloudMessaging.push((String) item[0], (Map<String, String>) item[1]);
            } catch (RuntimeException | LinkageError e) {
                e.printStackTrace();
            }
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);

    static String datetime(long seconds) {
        return DATETIME.format(Instant.ofEpochSecond(seconds));
    }

    static String date(long seconds) {
        return DATE.format(Instant.ofEpochSecond(seconds));
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Escapes text for HTML; line breaks become <br>. */
    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;").replace("\r\n", "\n").replace("\n", "<br>");
    }

    /** A URL path segment made of a name: lower case, runs of other characters become '-'. */
    static String slug(String name) {
        String s = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return s.isEmpty() ? "item" : s;
    }
}
