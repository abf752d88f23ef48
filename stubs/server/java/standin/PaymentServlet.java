// Stand-in for the card/cash payment servlet (a billing service, not rebuilt), on loopback: each
// charge request {amount, name, email, userId} gets a new store reference computed from it, and a
// barcode_url that serves that reference drawn as bars. It never marks anything paid; a request
// that lacks a field gets an error reply without payment_method.
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class PaymentServlet {

    private final HttpServer server;
    private final AtomicInteger charges = new AtomicInteger();

    public PaymentServlet(final int port) throws Exception {
        server = Http.server(port);
        server.createContext("/charge", exchange -> {
            String reply;
            int number = charges.incrementAndGet();
            try {
                JSONObject charge = new JSONObject(Http.body(exchange));
                String key = charge.getString("userId") + "|" + charge.getString("amount") + "|"
                        + charge.getString("name") + "|" + charge.getString("email") + "|" + number;
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
                String reference = String.format("%018d", new BigInteger(1, digest).mod(BigInteger.TEN.pow(18)));
                reply = new JSONObject()
                        .put("status", "in_progress")
                        .put("amount", charge.getString("amount"))
                        .put("payment_method", new JSONObject()
                                .put("type", "store")
                                .put("reference", reference)
                                .put("barcode_url", "http://localhost:" + port + "/barcode/" + reference + ".png"))
                        .toString();
            } catch (Exception e) {
                reply = "{\"error_code\":1001,\"description\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
            Http.reply(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/barcode/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/barcode/".length());
            Http.reply(exchange, 200, "image/png", barcode(name.replace(".png", "")));
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many charge requests have arrived, good or not. */
    public int charges() {
        return charges.get();
    }

    /** Each digit is a black bar one to three units wide, then a unit of space. */
    static byte[] barcode(String reference) throws java.io.IOException {
        int width = 4;
        for (char c : reference.toCharArray()) width += (c % 3 + 1) * 2 + 2;
        BufferedImage image = new BufferedImage(width, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, 60);
        graphics.setColor(Color.BLACK);
        int x = 2;
        for (char c : reference.toCharArray()) {
            int bar = (c % 3 + 1) * 2;
            graphics.fillRect(x, 4, bar, 52);
            x += bar + 2;
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
