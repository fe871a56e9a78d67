// Stand-in for the outside servers (none is reachable here), on one loopback port: SendBird's REST
// API (DELETE /v3/group_channels/{url}) over the in-process SendBirdService, and Cloudinary's
// upload API and image hosting. start() is the one call that starts them, seeded from seed.txt.
package standin;

import com.sendbird.android.OpenChannel;
import com.sendbird.android.SendBirdService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandIn {
    /** The port that the app's SendBird REST base and Cloudinary upload_prefix settings name. */
    public static final int PORT = 17480;
    public static final String ADDRESS = "http://127.0.0.1:" + PORT;

    private static HttpServer server;
    private static final Map<String, byte[]> images = new HashMap<>();
    private static int uploads;

    /** Starts (or restarts, emptied and seeded anew) the SendBird service, its loopback server and Cloudinary's. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", StandIn::handle);
            server.start();
            // The app's outside http addresses (Cloudinary's default picture) reach this server too.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(PORT));
        }
        synchronized (images) {
            images.clear();
            uploads = 0;
        }
        SendBirdService.start();
        seed();
    }

    /** The bytes uploaded or seeded under this public id, or null. */
    public static byte[] image(String publicId) {
        synchronized (images) {
            return images.get(publicId);
        }
    }

    private static void seed() throws IOException {
        Map<String, OpenChannel> openChannels = new HashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                StandIn.class.getResourceAsStream("seed.txt"), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 4);
            if (w[0].equals("image")) {
                seedImage(w[1]);
            } else if (w[0].equals("user")) {
                SendBirdService.addUser(w[1], w[2], w[3].contains("://") ? w[3] : seedImage(w[3]));
            } else if (w[0].equals("open")) {
                openChannels.put(w[1], SendBirdService.addOpenChannel(w[1]));
            } else if (w[0].equals("message")) {
                SendBirdService.post(openChannels.get(w[1]), SendBirdService.getUser(w[2]), w[3]);
            }
        }
        reader.close();
    }

    private static String seedImage(String file) throws IOException {
        String name = file.substring(0, file.lastIndexOf('.'));
        return store("seed", "HITHERE/" + name, file.substring(name.length() + 1),
                read(StandIn.class.getResourceAsStream("images/" + file)));
    }

    private static String store(String cloud, String publicId, String format, byte[] bytes) {
        synchronized (images) {
            images.put(publicId, bytes);
            return ADDRESS + "/" + cloud + "/image/upload/v" + (++uploads) + "/" + publicId + "." + format;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 404;
        byte[] body = new byte[0];
        if (method.equals("DELETE") && path.startsWith("/v3/group_channels/")) {
            // Any Api-Token value passes here; only a missing header gives 401, whereas SendBird's
            // Platform API rejects a token that does not match the application.
            if (exchange.getRequestHeaders().getFirst("Api-Token") == null) {
                status = 401;
            } else if (SendBirdService.deleteGroupChannel(path.substring("/v3/group_channels/".length()))) {
                status = 200;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            }
        } else if (method.equals("POST") && path.matches("/v1_1/[^/]+/image/upload")) {
            Map<String, byte[]> form = parseMultipart(exchange);
            // Uploads here need a public_id and carry no signature check, whereas Cloudinary
            // assigns a random public id when none is sent and rejects unsigned uploads lacking an
            // upload preset.
            if (form.containsKey("file") && form.containsKey("public_id")) {
                String publicId = new String(form.get("public_id"), StandardCharsets.UTF_8);
                // Every upload is stored as jpg whatever its bytes, and the reply's secure_url is
                // the same http url, where Cloudinary reports the detected format and gives an
                // https secure_url.
                String url = store(path.split("/")[2], publicId, "jpg", form.get("file"));
                status = 200;
                body = ("{\"public_id\":\"" + publicId + "\",\"url\":\"" + url + "\",\"secure_url\":\"" + url + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                status = 400;
            }
        } else if (method.equals("GET")) {
            // Transformations in the path give 404 here, and cloud name, version and extension are
            // ignored, unlike Cloudinary's delivery URLs.
            Matcher m = Pattern.compile("/[^/]+/image/upload/v\\d+/(.+)\\.[a-z]+").matcher(path);
            body = m.matches() ? image(m.group(1)) : null;
            status = body != null ? 200 : 404;
            if (body == null) body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) return form;
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (start < 0 || !name.find() || name.start() > start) continue;
            String content = part.substring(start + 4, Math.max(start + 4, part.length() - 2));
            form.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
