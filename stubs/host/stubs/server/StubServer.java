/*
 * Stand-in for the product's servers (licence check, search service, product and model CDN,
 * device calibration): one small HTTP server on 127.0.0.1 serving stubs/data/server.
 *
 * Routes (base URL = url()):
 *   POST cas/sdk/auth                        licence check of a developer key: always refused (401)
 *   POST ss/filters3, ss/filters3/inspirations, ss/search2
 *                                            search service over stubs/data/server/products.json
 *   GET|HEAD cdn/vp-dbs-<package>.zip        product package: <package>.realm built from the same
 *                                            data, Last-Modified = the data file's time
 *   GET|HEAD s3/data-bucket.example/matching-service/match_priority_matrix.json
 *                                            the priority matrix
 * start() also sets PriorityMatrixLoader's host setting (system property) to this server.
 * Other stand-in routes are added with route(path, handler).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** The folder of data files the server serves. */
    public static final File DATA = new File("stubs/data/server");

    /** PriorityMatrixLoader.MATRIX_HOST_PROPERTY */
    private static final String MATRIX_HOST_PROPERTY = "com.welnemex.search.matrix_host";

    private final HttpServer server;
    private final ExecutorService executor;

    private StubServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on a free port of 127.0.0.1. */
    public static StubServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A client may leave a streamed body unread; a pool keeps one such exchange from holding
        // up the others.
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        StubServer stub = new StubServer(server, executor);

        ProductCatalog catalog = new ProductCatalog(new File(DATA, "products.json"));
        stub.route("/cas/sdk/auth", StubServer::refuseLicence);
        stub.route("/ss/filters3", exchange -> json(exchange, 200, catalog.filters(body(exchange), false, header(exchange))));
        stub.route("/ss/filters3/inspirations", exchange -> json(exchange, 200, catalog.filters(body(exchange), true, header(exchange))));
        stub.route("/ss/search2", exchange -> json(exchange, 200, catalog.search(body(exchange), header(exchange))));
        stub.route("/cdn/", catalog::servePackage);
        stub.route("/s3/data-bucket.example/matching-service/match_priority_matrix.json",
                exchange -> file(exchange, new File(DATA, "match_priority_matrix.json"), "application/json"));
        ChromaRoutes.register(stub);

        server.start();
        System.setProperty(MATRIX_HOST_PROPERTY, stub.url());
        return stub;
    }

    /** Base URL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (url().equals(System.getProperty(MATRIX_HOST_PROPERTY))) {
            System.clearProperty(MATRIX_HOST_PROPERTY);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Serves path (exactly, or everything below it when it ends in "/") with handler. A handler
     * that throws answers 500; a RequestError answers its own status.
     */
    public void route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                String requested = exchange.getRequestURI().getPath();
                if (!path.endsWith("/") && !requested.equals(path)) {
                    json(exchange, 404, message("no such route: " + requested));
                    return;
                }
                handler.handle(exchange);
            } catch (RequestError e) {
                json(exchange, e.status, message(e.getMessage()));
            } catch (Exception e) {
                json(exchange, 500, message(String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
    }

    /** An answer with a status other than 200, e.g. 404 for a missing file. */
    public static class RequestError extends RuntimeException {
        final int status;

        public RequestError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The developer-key licence check: this stand-in grants no licence. */
    private static void refuseLicence(HttpExchange exchange) throws IOException {
        json(exchange, 401, message("licence refused: developer key is not licensed"));
    }

    /** The request headers the search service checks: session token and subscription id. */
    private static ProductCatalog.Caller header(HttpExchange exchange) {
        return new ProductCatalog.Caller(exchange.getRequestHeaders().getFirst("Session-Token"),
                exchange.getRequestHeaders().getFirst("Cas-Sub-Id"));
    }

    public static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) throw new RequestError(400, "expected a JSON object");
            return element.getAsJsonObject();
        }
    }

    public static JsonObject message(String text) {
        JsonObject m = new JsonObject();
        m.addProperty("message", text);
        return m;
    }

    public static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                new Gson().toJson(body).getBytes(StandardCharsets.UTF_8), 0);
    }

    /** Sends a data file with its Last-Modified time; 404 when it is missing. */
    public static void file(HttpExchange exchange, File file, String contentType) throws IOException {
        if (!file.isFile()) throw new RequestError(404, "no such file: " + file.getName());
        send(exchange, 200, contentType, Files.readAllBytes(file.toPath()), file.lastModified());
    }

    /** Answers GET with the body and HEAD with the headers alone. lastModified 0 = none. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body, long lastModified)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (lastModified > 0) {
            exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }
}
