// Stand-in for the game's web server, on 127.0.0.1: keeps the event logs posted to it, counts
// staffing claims for the values it is given, and answers any other /bapi call with what it got.
package stubs;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    /** A request the server got: method, path, query and body. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static GameServer shared;

    /** The one server of this run; MainActivity's hostname setting points at it. */
    public static synchronized GameServer shared() throws IOException {
        if (shared == null) {
            shared = new GameServer();
            shared.start();
            System.setProperty("game.hostname", "http://127.0.0.1:" + shared.port);
        }
        return shared;
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Integer> claims = new ConcurrentHashMap<>();
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private int port;

    /** The requests so far to this path, in order. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : new ArrayList<>(requests)) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public void claims(String value, int count) {
        claims.put(value, count);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/log/logpost", exchange -> {
            read(exchange);
            answer(exchange, "");
        });
        server.createContext("/bapi/get_claims_count_by_value", exchange -> {
            Integer count = claims.get(mapper.readTree(read(exchange)).path("value").asText());
            answer(exchange, count == null ? "{\"resultType\":1}" : "{\"resultType\":2,\"claimCount\":\"" + count + "\"}");
        });
        server.createContext("/bapi/", exchange -> {
            ObjectNode echo = mapper.createObjectNode();
            echo.put("endpoint", exchange.getRequestURI().getPath().substring("/bapi/".length()));
            String body = read(exchange);
            if (body.isEmpty()) {
                ObjectNode params = echo.putObject("params");
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
            } else {
                echo.set("params", mapper.readTree(body));
            }
            answer(exchange, mapper.writeValueAsString(echo));
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), body);
        requests.add(request);
        Log.i("stand-in", "server: " + request.method + " " + request.path
                + (request.query == null ? "" : "?" + request.query) + (body.isEmpty() ? "" : " " + body));
        return body;
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
