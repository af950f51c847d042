/*
 * Binds a JDK HttpServer to the loopback address, has WallHandler, NewsHandler and
 * DictionaryBucket register their paths on it, and runs handlers on a cached thread pool once
 * start is called; stop halts both. The static send helpers set the content type, send an empty
 * body as length -1 and always close the exchange.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement server (the app's real servers can't be had): a JDK HttpServer on 127.0.0.1 that
 * keeps everything in memory. It answers the config text (server discovery), the wall API
 * (WallHandler), the news list (NewsHandler) and the images they store.
 *
 * Standalone: {@code java -cp <test-classes> stubserver.ReplacementServer [port]}; the app then
 * needs the default SharedPreferences "wall_config_url" = {@code <base>/server.txt} and
 * "news_base_url" = {@code <base>}.
 */
public final class ReplacementServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    public final WallHandler wall;
    public final NewsHandler news;

    public ReplacementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        wall = new WallHandler(this);
        news = new NewsHandler(this);
        // server discovery: the body is the base URL the wall API is reached under
        server.createContext("/server.txt", exchange -> send(exchange, 200, "text/plain; charset=utf-8",
                baseUrl().getBytes(StandardCharsets.UTF_8)));
        wall.register(server);
        news.register(server);
        DictionaryBucket.register(server);
        // further handlers register here, one line each, e.g. server.createContext("/path/", handler);
        server.setExecutor(executor);
    }

    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer replacement = new ReplacementServer(port);
        replacement.server.start();
        return replacement;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String configUrl() {
        return baseUrl() + "/server.txt";
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer replacement = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        replacement.news.addSampleEntries();
        System.out.println("Replacement server on " + replacement.baseUrl());
        System.out.println("wall_config_url = " + replacement.configUrl());
        System.out.println("news_base_url   = " + replacement.baseUrl());
        System.out.println("download_endpoint = " + replacement.baseUrl());
    }
}
