package com.mivorio.dev137436.app236640;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote side for tests: a local HTTP server on 127.0.0.1:8137, where the hosts file of the
 * surefire settings points the station host name. Paths not put here answer 404.
 */
public class StationServer implements AutoCloseable {
    /**
     * Must use the same port as the bind below.
     */
    public static final String BASE = "http://stations.mivorio.test:8137";

    private final HttpServer server;
    private final Map<String, String[]> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public StationServer() throws IOException {
        // One server at a time: a second bind to 8137 throws until the first is closed. A backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8137), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests answered 404 are counted too.
            hits.merge(path, 1, Integer::sum);
            byte[] body = bodies.get(path);
            if (body == null) {
                // -1 means no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path)[0]);
                // The length is known up front, so the body is sent with a fixed Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Serves body at path with the content type; returns the full url. */
    public String put(String path, String contentType, byte[] body) {
        // The type is stored before the body. The handler finds the body first and then reads the
        // type, so a request never finds a body without a type.
        types.put(path, new String[]{contentType});
        bodies.put(path, body);
        return BASE + path;
    }

    public String put(String path, String contentType, String body) {
        return put(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Stops without waiting for open exchanges.
        server.stop(0);
    }
}
