// Stand-in for the host agent: a JDK HttpServer that accepts the custom collect configs pushed by
// UpdateCustomMonitorCollectItemConfigTask, keeps the last content per key and shows it on GET.
// Run it with: java -cp <classpath> com.veldevel.ocp.stubs.HostAgentServer [port, default 62888]
package com.veldevel.ocp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PUT /api/v1/config?key=K stores the body as the content of K; GET /api/v1/config?key=K answers
 * that content (404 when none).
 */
public class HostAgentServer {

    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Starts serving on the port of this machine; port 0 takes a free one.
     */
    public HostAgentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/v1/config", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.startsWith("key=")) {
            key = URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
        }
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method) && key != null) {
            configs.put(key, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, "");
        } else if ("GET".equals(method) && key != null && configs.containsKey(key)) {
            answer(exchange, 200, configs.get(key));
        } else {
            answer(exchange, "GET".equals(method) ? 404 : 400, "");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        HostAgentServer agent = new HostAgentServer(args.length > 0 ? Integer.parseInt(args[0]) : 62888);
        System.out.println("Host agent stand-in listening on port " + agent.getPort());
    }
}
