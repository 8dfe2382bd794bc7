/*
 * Stand-in for the data cache service: GET, PUT and DELETE of a text value under /cache/KEY, for
 * the username and password in the settings (HTTP Basic); a missing key answers 404.
 */
package com.ibm.cloudoe.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class DataCacheStub implements HttpHandler {

    private final String authorization;
    final Map<String, byte[]> values = new ConcurrentHashMap<String, byte[]>();

    DataCacheStub(Map<String, Object> settings) {
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (settings.get("username") + ":" + settings.get("password")).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = StandIns.path(exchange);
        // The header must equal the built string exactly, so a scheme written "basic" with valid
        // credentials gets 401 in this stub, unlike HTTP, where the Basic scheme name is
        // case-insensitive.
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StandIns.send(exchange, 401, StandIns.map("message", "Unauthorized"));
            return;
        }
        if (!path.startsWith("/cache/") || path.length() == "/cache/".length()) {
            StandIns.send(exchange, 404, StandIns.map("message", "No such resource " + path));
            return;
        }
        String key = StandIns.decode(path.substring("/cache/".length()));
        String method = exchange.getRequestMethod();
        if (method.equals("PUT")) {
            values.put(key, StandIns.body(exchange));
            StandIns.sendBytes(exchange, 204, null, new byte[0]);
        } else if (!values.containsKey(key)) {
            StandIns.send(exchange, 404, StandIns.map("message", "No value under " + key));
        } else if (method.equals("GET")) {
            StandIns.sendBytes(exchange, 200, "text/plain; charset=UTF-8", values.get(key));
        } else if (method.equals("DELETE")) {
            values.remove(key);
            StandIns.sendBytes(exchange, 204, null, new byte[0]);
        } else {
            StandIns.send(exchange, 405, StandIns.map("message", method + " not allowed"));
        }
    }
}
