// Stands in for the app's REST backend, which cannot be had here: an in-memory HTTP server for tests and the demo run.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Keeps users, direct messages, forum posts, articles and uploaded files in memory and answers the
 * app's endpoints from them. Seed it through the add methods, read back what the app did through the
 * query methods. The caller of a request is the user whose token equals the Authorization header.
 */
public class BackendServer {

    static class User {
        String id, username, name, phone, icon, isAdmin, jenisKelamin, token, gcm, createdAt;
    }

    /** A direct message, or a forum post (receiverId null, never read). */
    static class Message {
        String id, senderId, receiverId, text, type, createdAt;
        boolean read;
    }

    static class Part {
        String name, filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Ends a request early with a status and an empty body. */
    static class Status extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final byte[] HEAD_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Message> posts = new ArrayList<>();
    private final List<Map<String, Object>> articles = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> deliveries = new ArrayList<>();
    private long lastStamp;
    private HttpServer server;
    private volatile String url;

    public BackendServer() {
        // everything is seeded through the add methods
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.start();
        return url;
    }

    public String url() {
        return url;
    }

    /** Not synchronised: a handler waiting for the lock must not block the shutdown. */
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- seeding ----

    public synchronized void addUser(String id, String username, String name, String phone, String icon,
                                     String isAdmin, String jenisKelamin, String token) {
        User u = new User();
        u.id = id;
        u.username = username;
        u.name = name;
        u.phone = phone;
        u.icon = icon;
        u.isAdmin = isAdmin;
        u.jenisKelamin = jenisKelamin;
        u.token = token;
        u.createdAt = stamp();
        users.put(id, u);
    }

    public synchronized String addMessage(String senderId, String receiverId, String message, String messageType) {
        return store(messages, senderId, receiverId, message, messageType).id;
    }

    public synchronized String addForumPost(String userId, String message, String messageType) {
        return store(posts, userId, null, message, messageType).id;
    }

    public synchronized void addArticle(String id, String title, String body, String image) {
        articles.add(row("id", id, "title", title, "body", body, "image", image));
    }

    // ---- reading back ----

    public synchronized List<String> messagesBetween(String userA, String userB) {
        return conversation(userA, userB).stream().map(m -> m.text).collect(Collectors.toList());
    }

    public synchronized List<String> forumMessages() {
        return posts.stream().map(p -> p.text).collect(Collectors.toList());
    }

    public synchronized int unreadFrom(String senderId, String receiverId) {
        return unread(senderId, receiverId).size();
    }

    public synchronized String gcmOf(String userId) {
        return user(userId).gcm;
    }

    public synchronized List<String> deliveries() {
        return new ArrayList<>(deliveries);
    }

    public synchronized String iconOf(String userId) {
        return user(userId).icon;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                route(ex);
            }
        } catch (Status s) {
            ex.sendResponseHeaders(s.code, -1);
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException, Status {
        String m = ex.getRequestMethod();
        String[] s = segments(ex.getRequestURI().getRawPath());
        if (is(m, s, "GET", "articles")) {
            json(ex, articles);
        } else if (is(m, s, "GET", "files", "*")) {
            byte[] data = files.get(s[1]);
            if (data == null) {
                throw new Status(404);
            }
            send(ex, contentType(s[1]), data);
        } else if (is(m, s, "GET", "user", "message", "summary")) {
            json(ex, summary(caller(ex)));
        } else if (is(m, s, "GET", "user", "admin", "list")) {
            caller(ex);
            json(ex, users.values().stream().filter(u -> "1".equals(u.isAdmin)).map(this::userJson)
                    .collect(Collectors.toList()));
        } else if (is(m, s, "GET", "admin", "user", "list")) {
            User me = caller(ex);
            json(ex, users.values().stream().filter(u -> u != me).map(this::userJson).collect(Collectors.toList()));
        } else if (is(m, s, "GET", "user", "chat", "forum", "all")) {
            caller(ex);
            json(ex, posts.stream().map(this::postJson).collect(Collectors.toList()));
        } else if (is(m, s, "GET", "user", "chat", "*")) {
            User me = caller(ex);
            json(ex, conversation(me.id, s[2]).stream().map(this::chatJson).collect(Collectors.toList()));
        } else if (is(m, s, "POST", "user", "chat", "read", "*")) {
            List<Message> unread = unread(s[3], caller(ex).id);
            unread.forEach(msg -> msg.read = true);
            json(ex, row("message_read", unread.size()));
        } else if (is(m, s, "POST", "user", "message", "*")) {
            json(ex, directMessage(caller(ex), s[2], multipart(ex)));
        } else if (is(m, s, "POST", "group", "message", "1")) {
            User me = caller(ex);
            Map<String, Part> parts = multipart(ex);
            String text = messageText(parts);
            json(ex, text == null ? row("error", true, "message", "message missing")
                    : row("error", false, "chat", postJson(store(posts, me.id, null, text, messageType(parts)))));
        } else if (is(m, s, "POST", "user", "update", "icon")) {
            caller(ex);
            Map<String, Part> parts = multipart(ex);
            User u = parts.containsKey("username") ? byUsername(parts.get("username").text()) : null;
            if (u == null || !parts.containsKey("encoded")) {
                json(ex, row("error", true));
            } else {
                u.icon = storeFile(parts.get("encoded"));
                json(ex, row("error", false, "image_path", u.icon));
            }
        } else if (is(m, s, "POST", "user")) {
            User me = caller(ex);
            String gcm = form(ex).get("gcm");
            if (gcm != null) {
                me.gcm = gcm;
            }
            json(ex, row("error", gcm == null));
        } else if (is(m, s, "POST", "message", "delivered")) {
            User me = caller(ex);
            Map<String, String> f = form(ex);
            boolean ok = f.containsKey("group_id") && f.containsKey("message_id");
            if (ok) {
                deliveries.add(me.id + " " + f.get("group_id") + " " + f.get("message_id"));
            }
            json(ex, row("error", !ok));
        } else {
            throw new Status(404);
        }
    }

    private List<Map<String, Object>> summary(User me) {
        Map<String, Message> last = new LinkedHashMap<>();
        for (Message m : messages) {
            String partner = me.id.equals(m.senderId) ? m.receiverId : me.id.equals(m.receiverId) ? m.senderId : null;
            if (partner != null) {
                last.remove(partner);
                last.put(partner, m);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Message> e : last.entrySet()) {
            User p = user(e.getKey());
            Message m = e.getValue();
            rows.add(0, row("sender_id", m.senderId, "message_type", m.type, "opposite", e.getKey(),
                    "username", p.username, "name", p.name, "icon", p.icon, "last_message", m.text,
                    "last_message_timestamp", m.createdAt,
                    "num_unread", String.valueOf(unread(e.getKey(), me.id).size())));
        }
        return rows;
    }

    private Map<String, Object> directMessage(User me, String username, Map<String, Part> parts) {
        User to = byUsername(username);
        if (to == null) {
            return row("error", true, "message", "user not found");
        }
        String text = messageText(parts);
        if (text == null) {
            return row("error", true, "message", "message missing");
        }
        return row("error", false, "chat", chatJson(store(messages, me.id, to.id, text, messageType(parts))));
    }

    // ---- JSON shapes ----

    private Map<String, Object> userJson(User u) {
        return row("id", u.id, "username", u.username, "name", u.name, "email", null, "phone", u.phone,
                "created_at", u.createdAt, "icon", u.icon, "jenis_kelamin", u.jenisKelamin, "is_superadmin", "0");
    }

    private Map<String, Object> chatJson(Message m) {
        User s = user(m.senderId);
        User r = user(m.receiverId);
        return row("id", m.id, "sender_id", m.senderId, "receiver_id", m.receiverId, "message", m.text,
                "message_type", m.type, "created_at", m.createdAt, "sender_name", s.name, "receiver_name", r.name,
                "nama", s.name, "jenis_kelamin_sender", s.jenisKelamin, "jenis_kelamin_receiver", r.jenisKelamin,
                "icon_sender", s.icon, "icon_receiver", r.icon);
    }

    private Map<String, Object> postJson(Message p) {
        User u = user(p.senderId);
        return row("message_id", p.id, "user_id", p.senderId, "name", u.name, "message", p.text,
                "message_type", p.type, "created_at", p.createdAt, "icon", u.icon, "jenis_kelamin", u.jenisKelamin);
    }

    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    // ---- store ----

    private Message store(List<Message> list, String senderId, String receiverId, String text, String type) {
        Message m = new Message();
        m.id = String.valueOf(list.size() + 1);
        m.senderId = senderId;
        m.receiverId = receiverId;
        m.text = text;
        m.type = type;
        m.createdAt = stamp();
        list.add(m);
        return m;
    }

    /** Stores the part's bytes under a unique, sanitised name and returns the URL serving them. */
    private String storeFile(Part p) {
        String base = p.filename == null ? ""
                : p.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        String name = (files.size() + 1) + "_" + (base.isEmpty() ? "file" : base);
        files.put(name, p.data);
        return url + "files/" + name;
    }

    /** Messages between a and b in both directions, oldest first. */
    private List<Message> conversation(String a, String b) {
        return messages.stream().filter(m -> m.senderId.equals(a) && m.receiverId.equals(b)
                || m.senderId.equals(b) && m.receiverId.equals(a)).collect(Collectors.toList());
    }

    private List<Message> unread(String senderId, String receiverId) {
        return messages.stream().filter(m -> !m.read && m.senderId.equals(senderId) && m.receiverId.equals(receiverId))
                .collect(Collectors.toList());
    }

    /** The user with that id, or an empty stand-in (all fields null) so lookups never fail. */
    private User user(String id) {
        User u = users.get(id);
        return u != null ? u : new User();
    }

    private User byUsername(String username) {
        return users.values().stream().filter(u -> username.equals(u.username)).findFirst().orElse(null);
    }

    private User caller(HttpExchange ex) throws Status {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        for (User u : users.values()) {
            if (token != null && token.equals(u.token)) {
                return u;
            }
        }
        throw new Status(401);
    }

    /** Clock time, bumped to 1 ms past the last one issued when the clock has not moved on. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(lastStamp));
    }

    // ---- request parsing ----

    /** The "message" part's text, or the stored file's URL when it is a file part; null if absent. */
    private String messageText(Map<String, Part> parts) {
        Part p = parts.get("message");
        return p == null ? null : p.filename != null ? storeFile(p) : p.text();
    }

    private static String messageType(Map<String, Part> parts) {
        Part t = parts.get("msg_type");
        Part m = parts.get("message");
        return t != null ? t.text() : m != null && m.filename != null ? "1" : "0";
    }

    private static String[] segments(String rawPath) throws UnsupportedEncodingException {
        String path = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
        String[] s = path.isEmpty() ? new String[0] : path.split("/", -1);
        for (int i = 0; i < s.length; i++) {
            s[i] = URLDecoder.decode(s[i].replace("+", "%2B"), "UTF-8");
        }
        return s;
    }

    /** Whether method and segments match the pattern (method first, then segments; "*" is any non-empty one). */
    private static boolean is(String method, String[] s, String... pattern) {
        if (!pattern[0].equals(method) || s.length != pattern.length - 1) {
            return false;
        }
        for (int i = 1; i < pattern.length; i++) {
            if (s[i - 1].isEmpty() || !pattern[i].equals("*") && !pattern[i].equals(s[i - 1])) {
                return false;
            }
        }
        return true;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean hasType(HttpExchange ex, String type) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        return ct != null && ct.toLowerCase(Locale.ROOT).startsWith(type);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (!hasType(ex, "application/x-www-form-urlencoded")) {
            return fields;
        }
        for (String pair : new String(body(ex), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** Parses a multipart/form-data body into its parts by name; empty if the body is not one. */
    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String boundary = param(ex.getRequestHeaders().getFirst("Content-Type"), "boundary");
        if (!hasType(ex, "multipart/form-data") || boundary == null) {
            return parts;
        }
        byte[] body = body(ex);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(next, 2, next.length), 0);
        while (pos >= 0) {
            int start = pos + next.length - 2;
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, HEAD_END, start);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) {
                break;
            }
            Part p = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    p.name = param(line, "name");
                    p.filename = param(line, "filename");
                }
            }
            p.data = Arrays.copyOfRange(body, headEnd + 4, end);
            if (p.name != null) {
                parts.put(p.name, p);
            }
            pos = end + 2;
        }
        return parts;
    }

    /** A header parameter such as boundary=..., name="..." or filename="..."; null if absent. */
    private static String param(String header, String key) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2).trim()) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- responses ----

    private void json(HttpExchange ex, Object body) throws IOException {
        send(ex, JSON, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png":
            case "gif":
            case "webp":
                return "image/" + ext;
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }
}
