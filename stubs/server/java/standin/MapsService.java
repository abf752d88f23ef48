// Stand-in for the maps web services that the app calls (outside services that can't be had here),
// on loopback: /directions answers the driving time between two points, computed from their
// distance at a fixed city speed, in the directions reply's shape; /route/<name>.png serves a
// plain placeholder route image.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

public class MapsService {

    /** Kilometres an hour through the city. */
    static final double CITY_SPEED = 30;

    private final HttpServer server;

    public MapsService(int port) throws Exception {
        server = Http.server(port);
        server.createContext("/directions", exchange -> {
            Map<String, String> params = Http.form(exchange.getRequestURI().getRawQuery());
            String reply;
            try {
                long seconds = Math.round(distanceKm(params.get("origin"), params.get("destination")) / CITY_SPEED * 3600);
                long minutes = Math.max(1, Math.round(seconds / 60.0));
                reply = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"duration\":{\"value\":" + seconds
                        + ",\"text\":\"" + minutes + " min\"}}]}]}";
            } catch (RuntimeException e) {
                reply = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
            }
            Http.reply(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/route/", exchange -> {
            Http.reply(exchange, 200, "image/png", png(new Color(0xA5, 0xD6, 0xA7), 200, 120));
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Great-circle distance between two "lat,lon" points. */
    static double distanceKm(String from, String to) {
        String[] a = from.split(","), b = to.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(a[0])), lat2 = Math.toRadians(Double.parseDouble(b[0]));
        double dLat = lat2 - lat1, dLon = Math.toRadians(Double.parseDouble(b[1]) - Double.parseDouble(a[1]));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static byte[] png(Color color, int width, int height) throws java.io.IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
