// Stand-in for the app's web services (its SOAP services, the news feed and the taxi backend),
// which can't be had here: one small HTTP server on 127.0.0.1 that does the work from what it is
// sent. The address is the web_services setting (src/main/res/values/services.xml).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInServer {
    /** The port the app's service settings name. */
    public static final int PORT = 18080;

    private static StandInServer running;
    private final HttpServer http;

    private StandInServer(HttpServer http) {
        this.http = http;
    }

    /** The key under which the JVM keeps the server that holds the port. */
    private static final String HOLDER = "backend.StandInServer";

    /**
     * Starts the server once per class loader (each Robolectric sandbox has its own), stopping the
     * one an earlier loader left on the port; waits while another process holds it.
     */
    public static synchronized StandInServer start() throws IOException, InterruptedException {
        if (running != null) return running;
        Object earlier = System.getProperties().get(HOLDER);
        if (earlier instanceof HttpServer) ((HttpServer) earlier).stop(0);
        HttpServer http = null;
        for (int tries = 0; http == null; tries++) {
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                if (tries == 120) throw e;
                Thread.sleep(500);
            }
        }
        System.getProperties().put(HOLDER, http);
        running = new StandInServer(http);
        running.handle("/news", new NewsFeed());
        running.handle("/services.asmx", new AppServices());
        running.handle("/taxi", new TaxiBackend());
        http.start();
        return running;
    }

    public void handle(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in web services on http://127.0.0.1:" + PORT);
    }
}
