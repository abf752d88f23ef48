// The host's part: starts every stand-in of this folder on loopback, on the ports that the app's
// settings name (string resources, and the system property connectsdk.base_url for the tracking
// SDK), with the demo data of demo.json.
package standin;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Scanner;

public class StandIns {

    public static final int FIREBASE = 4990, FIREBASE_AUTH = 4991, MAPS = 4992, PAYMENT = 4993, TRACKING = 4994;

    public final FirebaseServer firebase;
    public final MapsService maps;
    public final PaymentServlet payment;
    public final TrackingBackend tracking;

    public StandIns() throws Exception {
        firebase = new FirebaseServer(FIREBASE, FIREBASE_AUTH);
        maps = new MapsService(MAPS);
        payment = new PaymentServlet(PAYMENT);
        tracking = new TrackingBackend(TRACKING);
    }

    public StandIns start() throws Exception {
        loadDemo();
        firebase.start();
        maps.start();
        payment.start();
        tracking.start();
        return this;
    }

    public void loadDemo() throws Exception {
        String demo;
        try (InputStream in = StandIns.class.getResourceAsStream("/standin/demo.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            demo = scanner.next();
        }
        firebase.load(new ByteArrayInputStream(demo.getBytes(StandardCharsets.UTF_8)));
        JSONObject tracking = new JSONObject(demo).getJSONObject("tracking");
        for (Iterator<String> keys = tracking.keys(); keys.hasNext(); ) {
            String key = keys.next();
            this.tracking.setAdjustToken(key, tracking.getString(key));
        }
    }

    public void stop() throws Exception {
        firebase.stop();
        maps.stop();
        payment.stop();
        tracking.stop();
    }
}
