/*
 * Stand-in for the SDK's ad server, for tests and local runs only; it is not the real server.
 * POST /init answers ads.json (the push config and the ad list); POST /adcpm and /downCount take
 * a report and answer success; GET serves the files of its folder (the ad page, the APK).
 * It prints each request that it gets.
 *
 * Run: java stubs/adserver/AdServer.java [port] [folder]   (defaults: 8080, stubs)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class AdServer {

    private final File folder;
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

    public AdServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(new File(args.length > 1 ? args[1] : "stubs"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("stand-in ad server on http://localhost:" + server.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Each request so far, as "METHOD /path body (appkey KEY)". */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String line = method + " " + path + " " + body + " (appkey " + exchange.getRequestHeaders().getFirst("appkey") + ")";
        synchronized (this) {
            received.add(line);
        }
        System.out.println("[stand-in] " + line);
        if (method.equals("POST") && path.equals("/init")) {
            reply(exchange, 200, Files.readAllBytes(new File(folder, "ads.json").toPath()));
        } else if (method.equals("POST") && (path.equals("/adcpm") || path.equals("/downCount"))) {
            reply(exchange, body.isEmpty() ? 400 : 200, (body.isEmpty() ? "{\"result\":\"empty report\"}"
                    : "{\"result\":\"success\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(folder, path);
            boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            if (method.equals("GET") && inside && file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
