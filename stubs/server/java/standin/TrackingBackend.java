// Stand-in for the tracking SDK's backend (ConnectSDKPreferences.BASE_URL, an outside service),
// on loopback: records each event envelope posted to /index_ci.php/api/android<version>/ and each
// push token posted to gcm_register, and answers init_connect/<app key> with the Adjust token that
// its data gives that app key.
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every request under the API path gets HTTP 200 with a JSON body, and any unknown call or failed
 * parse gives success false. Tokens set with setAdjustToken after start still apply to later
 * init_connect calls. envelopes() and registrations() return copies taken under the same lock the
 * handler uses when it adds.
 */
public class TrackingBackend {

    private final HttpServer server;
    private final Map<String, String> adjustTokens = new ConcurrentHashMap<>();
    private final List<JSONObject> envelopes = new ArrayList<>();
    private final List<Map<String, String>> registrations = new ArrayList<>();

    public TrackingBackend(int port) throws Exception {
        server = Http.server(port);
        server.createContext("/index_ci.php/api/", exchange -> {
            String call = exchange.getRequestURI().getPath().substring("/index_ci.php/api/".length());
            JSONObject reply = new JSONObject();
            try {
                if (call.startsWith("init_connect/")) {
                    String token = adjustTokens.get(call.substring("init_connect/".length()));
                    reply.put("success", token != null);
                    if (token != null) reply.put("data", new JSONObject().put("adj_token", token));
                } else if (call.equals("gcm_register")) {
                    synchronized (this) {
                        registrations.add(Http.form(exchange.getRequestURI().getRawQuery()));
                    }
                    reply.put("success", true);
                } else if (call.matches("android\\d+/")) {
                    JSONObject envelope = new JSONObject(Http.form(Http.body(exchange)).get("data"));
                    synchronized (this) {
                        envelopes.add(envelope);
                    }
                    reply.put("success", true);
                } else {
                    reply.put("success", false);
                }
            } catch (Exception e) {
                try {
                    reply.put("success", false);
                } catch (Exception ignored) {
                }
            }
            Http.reply(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    public void setAdjustToken(String appKey, String adjustToken) {
        adjustTokens.put(appKey, adjustToken);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The event envelopes received: {actions: [...], system: {...}, app_key}. */
    public synchronized List<JSONObject> envelopes() {
        return new ArrayList<>(envelopes);
    }

    /** The gcm_register calls received: tracking_id and registration_token. */
    public synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }
}
