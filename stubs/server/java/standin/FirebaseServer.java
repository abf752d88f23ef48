// Stand-in for the Firebase realtime database server and its password sign-in server (a hosted
// service that can't be had here), on loopback, for the real Firebase 2.5.2 client. The database
// speaks the client's websocket protocol: listens (with orderByChild/equalTo queries), set, update
// with the server's timestamp, remove and onDisconnect. The sign-in server answers the client's
// HTTP calls (sign in with a password, reset and change the password) with the error codes that
// the client maps, and signs its own tokens so that it keeps no sessions.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FirebaseServer {

    private static final byte[] SECRET = "firebase-stand-in".getBytes(StandardCharsets.UTF_8);
    private static final long TOKEN_SECONDS = 24 * 3600;

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private final Database database;
    private final HttpServer auth;

    /** What one client connection listens to, the writes it leaves for its end, and a frame in parts. */
    private static class Connection {
        final List<Map<String, Object>> listens = new ArrayList<>();
        final List<Object[]> onDisconnect = new ArrayList<>();
        int framesLeft;
        StringBuilder frames;
    }

    public FirebaseServer(int databasePort, int authPort) throws Exception {
        database = new Database(new InetSocketAddress("127.0.0.1", databasePort));
        database.setReuseAddr(true);
        auth = Http.server(authPort);
        auth.createContext("/", this::handleAuth);
    }

    public void start() throws InterruptedException {
        database.start();
        auth.start();
        synchronized (database) {
            while (!database.started) database.wait();
        }
    }

    /** Returns once the ports are free again, so that the next start can take them. */
    public void stop() throws InterruptedException {
        database.stop();
        auth.stop(0);
    }

    /** Loads {"accounts": {email: {uid, password}}, "data": {...}} and replaces what was there. */
    @SuppressWarnings("unchecked")
    public synchronized void load(InputStream demo) throws Exception {
        Map<String, Object> content = json.readValue(demo, Map.class);
        accounts.clear();
        for (Map.Entry<String, Object> account : ((Map<String, Object>) content.get("accounts")).entrySet()) {
            accounts.put(account.getKey(), new HashMap<>((Map<String, Object>) account.getValue()));
        }
        root.clear();
        root.putAll((Map<String, Object>) content.get("data"));
    }

    public void addAccount(String email, String password, String uid) {
        Map<String, Object> account = new HashMap<>();
        account.put("uid", uid);
        account.put("password", password);
        synchronized (this) {
            accounts.put(email, account);
        }
    }

    /** The value at a slash-separated path, as plain maps, lists and boxed values; null if none. */
    public synchronized Object get(String path) {
        Object node = root;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Writes a value (null removes it) and tells the listening clients, as a client's set does. */
    public void set(String path, Object value) {
        apply(path, json.convertValue(value, Object.class), false);
    }

    /** Sets the value at path, or merges its slash-separated children in, then tells the listeners. */
    @SuppressWarnings("unchecked")
    private void apply(String path, Object data, boolean merge) {
        synchronized (this) {
            if (merge) {
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) data).entrySet()) {
                    write(path + "/" + entry.getKey(), resolve(entry.getValue()));
                }
            } else {
                write(path, resolve(data));
            }
        }
        notifyListeners(path);
    }

    // ---------------------------------------------------------------- the tree

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    private Object copy(Object node) {
        return node instanceof Map ? json.convertValue(node, Map.class) : node;
    }

    /** Sets the value at path; an empty map is no value, and emptied parents go away. */
    @SuppressWarnings("unchecked")
    private void write(String path, Object value) {
        List<String> keys = keys(path);
        if (keys.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (String key : keys.subList(0, keys.size() - 1)) {
            parents.add(node);
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(key, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = keys.get(keys.size() - 1);
        if (value == null || (value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
            node.remove(last);
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(keys.get(i));
                node = parents.get(i);
            }
        } else {
            node.put(last, value);
        }
    }

    /** Replaces each {".sv": "timestamp"} with the server's time in milliseconds. */
    @SuppressWarnings("unchecked")
    private Object resolve(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = (Map<String, Object>) value;
        if ("timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
        Map<String, Object> resolved = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            resolved.put(entry.getKey(), resolve(entry.getValue()));
        }
        return resolved;
    }

    /** The data a listen gets: the node, or for a query its children whose index child is in range. */
    @SuppressWarnings("unchecked")
    private synchronized Object view(Map<String, Object> listen) {
        Object node = get((String) listen.get("p"));
        Map<String, Object> query = (Map<String, Object>) listen.get("q");
        // Only the index child's start and end bounds filter the children here, and any other
        // query parameter the client sends, such as a limit, is not applied, while the hosted
        // database applies limits to the query's result.
        if (query == null || query.get("i") == null || !(node instanceof Map)) return node;
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            Object indexed = child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(query.get("i")) : null;
            boolean inRange = (!query.containsKey("sp") || compare(indexed, query.get("sp")) >= 0)
                    && (!query.containsKey("ep") || compare(indexed, query.get("ep")) <= 0);
            if (inRange) result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    /** Firebase's order of values: null, false, true, numbers, strings, then objects. */
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    // ---------------------------------------------------------------- the websocket protocol

    private void send(WebSocket socket, Map<String, Object> data) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("t", "d");
        frame.put("d", data);
        try {
            if (socket.isOpen()) socket.send(json.writeValueAsString(frame));
        } catch (Exception e) {
            // The connection closed meanwhile: its client reconnects and listens again.
        }
    }

    private void push(WebSocket socket, Map<String, Object> listen) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("p", listen.get("p"));
        body.put("d", view(listen));
        if (listen.get("t") != null) body.put("t", listen.get("t"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("a", "d");
        data.put("b", body);
        send(socket, data);
    }

    /** Whether path is parent or lies below it. */
    private static boolean under(String path, String parent) {
        return slashed(path).startsWith(slashed(parent));
    }

    private static String slashed(String path) {
        List<String> keys = keys(path);
        return keys.isEmpty() ? "/" : "/" + String.join("/", keys) + "/";
    }

    private static boolean overlaps(String a, String b) {
        return under(a, b) || under(b, a);
    }

    private void notifyListeners(String path) {
        for (WebSocket socket : database.getConnections()) {
            Connection connection = socket.getAttachment();
            if (connection == null) continue;
            List<Map<String, Object>> listens;
            synchronized (connection) {
                listens = new ArrayList<>(connection.listens);
            }
            for (Map<String, Object> listen : listens) {
                // Each write sends the whole current view of every overlapping listen again, while
                // the hosted database sends only the data that changed.
                if (overlaps(path, (String) listen.get("p"))) push(socket, listen);
            }
        }
    }

    private void reply(WebSocket socket, Object requestNumber, String status, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("s", status);
        body.put("d", data);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("r", requestNumber);
        reply.put("b", body);
        send(socket, reply);
    }

    @SuppressWarnings("unchecked")
    private void handle(WebSocket socket, Connection connection, Map<String, Object> request) throws Exception {
        Object number = request.get("r");
        String action = (String) request.get("a");
        Map<String, Object> body = request.get("b") instanceof Map ? (Map<String, Object>) request.get("b") : new HashMap<>();
        String path = (String) body.get("p");
        switch (action) {
            case "q":
                synchronized (connection) {
                    connection.listens.add(body);
                }
                push(socket, body);
                reply(socket, number, "ok", new HashMap<>());
                break;
            case "n":
                synchronized (connection) {
                    for (Iterator<Map<String, Object>> it = connection.listens.iterator(); it.hasNext(); ) {
                        Map<String, Object> listen = it.next();
                        if (listen.get("p").equals(path) && String.valueOf(listen.get("t")).equals(String.valueOf(body.get("t")))) {
                            it.remove();
                            break;
                        }
                    }
                }
                reply(socket, number, "ok", null);
                break;
            case "p":
            case "m":
                // Applies every set and update as sent, with no security rules checked, while the
                // hosted database checks its rules on each write and can refuse it.
                apply(path, body.get("d"), action.equals("m"));
                reply(socket, number, "ok", null);
                break;
            case "o":
            case "om":
            case "oc":
                synchronized (connection) {
                    if (action.equals("oc")) {
                        connection.onDisconnect.removeIf(op -> under((String) op[1], path));
                    } else {
                        connection.onDisconnect.add(new Object[]{action, path, body.get("d")});
                    }
                }
                reply(socket, number, "ok", null);
                break;
            case "auth":
                Map<String, Object> claims = verify((String) body.get("cred"));
                if (claims == null) {
                    reply(socket, number, "invalid_token", "Invalid token");
                } else {
                    Map<String, Object> authData = new LinkedHashMap<>();
                    authData.put("uid", claims.get("uid"));
                    authData.put("provider", claims.get("provider"));
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("auth", authData);
                    data.put("expires", claims.get("exp"));
                    reply(socket, number, "ok", data);
                }
                break;
            default:
                reply(socket, number, "ok", null);
        }
    }

    private void disconnected(Connection connection) {
        List<Object[]> operations;
        synchronized (connection) {
            operations = new ArrayList<>(connection.onDisconnect);
            connection.onDisconnect.clear();
        }
        for (Object[] op : operations) {
            apply((String) op[1], op[2], op[0].equals("om"));
        }
    }

    private class Database extends WebSocketServer {
        boolean started;

        Database(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            synchronized (this) {
                started = true;
                notifyAll();
            }
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            socket.setAttachment(new Connection());
            Map<String, Object> hello = new LinkedHashMap<>();
            hello.put("ts", System.currentTimeMillis());
            hello.put("v", "5");
            hello.put("h", handshake.getFieldValue("Host"));
            hello.put("s", UUID.randomUUID().toString());
            Map<String, Object> control = new LinkedHashMap<>();
            control.put("t", "h");
            control.put("d", hello);
            Map<String, Object> frame = new LinkedHashMap<>();
            frame.put("t", "c");
            frame.put("d", control);
            try {
                socket.send(json.writeValueAsString(frame));
            } catch (Exception e) {
                socket.close();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(WebSocket socket, String message) {
            Connection connection = socket.getAttachment();
            if (connection.frames == null && message.matches("\\d+")) {
                // "0" is the client's keepalive; another number announces a message in parts.
                connection.framesLeft = Integer.parseInt(message);
                if (connection.framesLeft > 0) connection.frames = new StringBuilder();
                return;
            }
            if (connection.frames != null) {
                connection.frames.append(message);
                if (--connection.framesLeft > 0) return;
                message = connection.frames.toString();
                connection.frames = null;
            }
            try {
                Map<String, Object> frame = json.readValue(message, Map.class);
                if ("d".equals(frame.get("t"))) handle(socket, connection, (Map<String, Object>) frame.get("d"));
            } catch (Exception e) {
                socket.close();
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            Connection connection = socket.getAttachment();
            if (connection != null) disconnected(connection);
        }

        @Override
        public void onError(WebSocket socket, Exception ex) {
        }
    }

    // ---------------------------------------------------------------- password sign-in over HTTP

    private String token(String uid, String email) throws Exception {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("uid", uid);
        claims.put("provider", "password");
        claims.put("email", email);
        claims.put("exp", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString("{\"typ\":\"JWT\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(json.writeValueAsBytes(claims));
        return unsigned + "." + base64.encodeToString(sign(unsigned));
    }

    private static byte[] sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The claims of a token this server signed and that has not expired; null otherwise. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> verify(String token) {
        try {
            String[] parts = token.split("\\.");
            String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(sign(parts[0] + "." + parts[1]));
            if (!expected.equals(parts[2])) return null;
            Map<String, Object> claims = json.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
            return ((Number) claims.get("exp")).longValue() > System.currentTimeMillis() / 1000 ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error", error);
        return reply;
    }

    private void handleAuth(HttpExchange exchange) throws java.io.IOException {
        Object reply;
        try {
            Map<String, String> params = Http.form(exchange.getRequestURI().getRawQuery());
            params.putAll(Http.form(Http.body(exchange)));
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
        } catch (Exception e) {
            reply = error("SERVER_ERROR", e.toString());
        }
        Http.reply(exchange, 200, "application/json; charset=utf-8", json.writeValueAsBytes(reply));
    }

    /** /v2/<ns>/auth/password signs in; /v2/<ns>/users/<email>/password resets (POST) or changes (PUT). */
    private synchronized Object answer(String method, String path, Map<String, String> params) throws Exception {
        List<String> parts = keys(path);
        boolean signIn = parts.size() == 4 && parts.get(2).equals("auth") && parts.get(3).equals("password");
        boolean userPassword = parts.size() == 5 && parts.get(2).equals("users") && parts.get(4).equals("password");
        String email = signIn ? params.get("email") : userPassword ? URLDecoder.decode(parts.get(3), "UTF-8") : null;
        if (email == null) return error("INVALID_REQUEST", "Unknown call " + method + " " + path);
        if (!email.contains("@")) return error("INVALID_EMAIL", "The email is not valid");
        Map<String, Object> account = accounts.get(email);
        if (account == null) return error("INVALID_USER", "The specified user does not exist");

        if (signIn && method.equals("GET")) {
            if (!account.get("password").equals(params.get("password"))) return error("INVALID_PASSWORD", "The password is incorrect");
            Map<String, Object> password = new LinkedHashMap<>();
            password.put("email", email);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("token", token((String) account.get("uid"), email));
            reply.put("uid", account.get("uid"));
            reply.put("provider", "password");
            reply.put("password", password);
            return reply;
        }
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("status", "ok");
        if (userPassword && method.equals("POST")) {
            // A reset only counts up the account's resets and sends nothing, while the hosted
            // service emails a reset to the address.
            account.put("resets", ((Number) account.getOrDefault("resets", 0)).intValue() + 1);
            return ok;
        }
        if (userPassword && method.equals("PUT")) {
            if (!account.get("password").equals(params.get("oldPassword"))) return error("INVALID_PASSWORD", "The password is incorrect");
            account.put("password", params.get("password"));
            return ok;
        }
        return error("INVALID_REQUEST", "Unknown call " + method + " " + path);
    }
}
