// Stands in for the servers the app talks to: its API (stories-api.example, see Api), the image
// hosting and photo-crop.example's crop.php (one placeholder PNG), Google's directions API
// (maps.googleapis.com) and KML files. One HTTP server on port 80 of the address that
// stories-api.example resolves to (stubs/hosts), telling the hosts apart by path.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    /** JVM-wide mark (system properties are shared by every class loader, Robolectric's too). */
    private static final String RUNNING = "stubs.server.running";
    private static final double WALK_M_PER_S = 5000 / 3600.0;

    private static Api api;
    private static byte[] png;

    private StubServer() {
    }

    /** Starts the server once per JVM, on daemon threads; returns when it listens. */
    public static synchronized void startOnce() {
        if (System.getProperty(RUNNING) != null) return;
        try {
            api = new Api(new JSONObject(new String(resource("/server-data.json"), StandardCharsets.UTF_8)));
            png = resource("/placeholder.png");
            InetAddress host = InetAddress.getByName("stories-api.example");
            HttpServer server = HttpServer.create(new InetSocketAddress(host, 80), 50);
            server.createContext("/", StubServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(RUNNING, host.getHostAddress() + ":80");
        } catch (IOException | JSONException | InterruptedException e) {
            throw new IllegalStateException("The stub server could not start", e);
        }
    }

    /** Starts the server and keeps running. */
    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("Stub server listening on " + System.getProperty(RUNNING));
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            // Every image path and every crop.php call gets the same placeholder PNG, whatever
            // picture was named or crop asked for; the real hosts return the named or cropped
            // image.
            if (path.startsWith("/images/") || path.endsWith("/crop.php")) {
                send(x, 200, "image/png", png);
            } else if (path.equals("/maps/api/directions/json")) {
                Object[] reply = directions(form(x.getRequestURI().getRawQuery()));
                sendJson(x, (Integer) reply[0], reply[1]);
            } else if (path.endsWith(".kml")) {
                // Every .kml path gets this one document of all tours' points, whatever file it
                // names.
                send(x, 200, "application/vnd.google-earth.kml+xml", api.kml().getBytes(StandardCharsets.UTF_8));
            } else {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object[] reply = api.handle(x.getRequestMethod(), path, form(body));
                sendJson(x, (Integer) reply[0], reply[1]);
            }
        } catch (Exception e) {
            sendJson(x, 500, Api.error(String.valueOf(e))); // only reached before an answer was sent
        } finally {
            x.close();
        }
    }

    /**
     * Google's directions shape, for a walk from origin to destination: first along the meridian,
     * then along the parallel.
     */
    static Object[] directions(Map<String, String> q) throws JSONException {
        // Unlike Google's service, which follows streets, needs an API key and geocodes place
        // names, this ignores the key and travel mode, gives 400 INVALID_REQUEST for anything but
        // lat,lng, and builds at most two straight steps at 5 km/h with no polylines or
        // instructions.
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        if (from == null || to == null) {
            return new Object[] {400, new JSONObject().put("status", "INVALID_REQUEST")
                    .put("error_message", "origin and destination must be lat,lng").put("routes", new JSONArray())};
        }
        double[][] points = {from, {to[0], from[1]}, to};
        JSONArray steps = new JSONArray();
        double metres = 0;
        for (int i = 1; i < points.length; i++) {
            double d = Api.distance(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]);
            if (d == 0) continue;
            metres += d;
            steps.put(leg(points[i - 1], points[i], d));
        }
        JSONObject leg = leg(from, to, metres).put("steps", steps);
        JSONObject route = new JSONObject().put("summary", "Walk").put("legs", new JSONArray().put(leg));
        return new Object[] {200, new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route))};
    }

    private static JSONObject leg(double[] a, double[] b, double metres) throws JSONException {
        long seconds = Math.round(metres / WALK_M_PER_S), minutes = Math.max(1, Math.round(seconds / 60.0));
        String km = metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000);
        return new JSONObject()
                .put("distance", new JSONObject().put("text", km).put("value", Math.round(metres)))
                .put("duration", new JSONObject().put("text", minutes + (minutes == 1 ? " min" : " mins")).put("value", seconds))
                .put("start_location", new JSONObject().put("lat", a[0]).put("lng", a[1]))
                .put("end_location", new JSONObject().put("lat", b[0]).put("lng", b[1]));
    }

    private static double[] latLng(String text) {
        try {
            String[] parts = text.split(",");
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Fields of a query string or an application/x-www-form-urlencoded body. */
    private static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null) return out;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void sendJson(HttpExchange x, int code, Object json) throws IOException {
        send(x, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing class-path resource " + name);
            return in.readAllBytes();
        }
    }
}
