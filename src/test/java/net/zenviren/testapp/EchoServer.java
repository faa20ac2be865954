/*
 * Starts a loopback HTTP server with fixed replies for HTTP client tests. The root context echoes
 * the request's method, path, raw query, body, Content-Type and X-Test header as a JSON object;
 * the other contexts return XML, a nested JSON envelope, a 500, or a delayed reply. start returns
 * the running server, and url reads its bound port, so url is only meaningful after start. Every
 * handler answers through reply.
 */
package net.zenviren.testapp;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** An HTTP server on loopback for the HTTP tests: "/" echoes the request as JSON. */
public class EchoServer {

    public static HttpServer start() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves any path that no longer, more specific context claims.
        server.createContext("/", ex -> {
            // LinkedHashMap keeps the JSON keys in insertion order.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("method", ex.getRequestMethod());
            m.put("path", ex.getRequestURI().getPath());
            // The raw query keeps its percent-encoding and is null when the URI has none.
            m.put("query", ex.getRequestURI().getRawQuery());
            m.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            m.put("contentType", ex.getRequestHeaders().getFirst("Content-Type"));
            m.put("test", ex.getRequestHeaders().getFirst("X-Test"));
            reply(ex, 200, "application/json", new ObjectMapper().writeValueAsString(m));
        });
        server.createContext("/xml", ex -> reply(ex, 200, "application/xml", "<user><name>ann</name><age>20</age></user>"));
        server.createContext("/resp", ex -> reply(ex, 200, "application/json",
                "{\"code\":0,\"extra\":{\"code\":7,\"message\":\"inner\"},\"message\":\"ok\",\"data\":{\"name\":\"ann\"}}"));
        server.createContext("/fail", ex -> reply(ex, 500, "text/plain", "boom"));
        server.createContext("/slow", ex -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the reply below is still sent.
                Thread.currentThread().interrupt();
            }
            reply(ex, 200, "text/plain", "late");
        });
        server.start();
        return server;
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        // The length is the UTF-8 byte count, not the character count; "é" is one char but 2
        // bytes.
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    public static String url(HttpServer server) {
        // Reads the port actually bound, since start asked for port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
