/*
 * Starts the stand-ins for the outside servers this project talks to, all on localhost, on the
 * ports that the settings file (stubs/stubs.json) chooses: a Cloud Foundry Cloud Controller (API
 * v2), a UAA sign-in server, the ACE server's own REST handlers, a data cache service and a QRadar
 * log receiver. Also holds the small HTTP helpers they share.
 *
 * Start: java -cp target/classes:target/lib/* com.ibm.cloudoe.stubs.StandIns [stubs/stubs.json]
 */
package com.ibm.cloudoe.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandIns {

    static final ObjectMapper MAPPER = new ObjectMapper();

    final Map<String, Object> settings;
    final String host;
    final UaaStub uaa;
    final CloudControllerStub cloudController;
    final AceRestStub ace;
    public final QRadarStub qradar;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    public static void main(String[] args) throws Exception {
        StandIns standIns = start(new File(args.length > 0 ? args[0] : "stubs/stubs.json"));
        System.out.println("Stand-ins running: " + standIns.settings.get("ports"));
    }

    public static StandIns start(File settingsFile) throws Exception {
        Map<String, Object> settings = MAPPER.readValue(settingsFile, new TypeReference<Map<String, Object>>() {
        });
        return new StandIns(settings);
    }

    @SuppressWarnings("unchecked")
    StandIns(Map<String, Object> settings) throws Exception {
        this.settings = settings;
        this.host = (String) settings.get("host");
        Map<String, Integer> ports = (Map<String, Integer>) settings.get("ports");
        uaa = new UaaStub(this);
        cloudController = new CloudControllerStub(this);
        ace = new AceRestStub(this);
        serve(ports.get("uaa"), uaa);
        serve(ports.get("cloudController"), cloudController);
        serve(ports.get("ace"), ace);
        serve(ports.get("aceRedirect"), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Location", url("ace") + exchange.getRequestURI());
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        });
        serve(ports.get("dataCache"), new DataCacheStub((Map<String, Object>) settings.get("dataCache")));
        qradar = new QRadarStub(host, ports.get("qradar"), ports.get("qradarTls"), (String) settings.get("qradarKeystore"),
                (String) settings.get("qradarKeystorePassword"));
    }

    private void serve(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        qradar.stop();
    }

    @SuppressWarnings("unchecked")
    String url(String name) {
        return "http://" + host + ":" + ((Map<String, Integer>) settings.get("ports")).get(name);
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) settings.get(key);
    }

    // ---- helpers shared by the stand-ins

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The request body as a JSON object; an empty body gives an empty map.
     */
    static Map<String, Object> json(HttpExchange exchange) throws IOException {
        byte[] body = body(exchange);
        if (body.length == 0) {
            return new LinkedHashMap<String, Object>();
        }
        return MAPPER.readValue(body, new TypeReference<LinkedHashMap<String, Object>>() {
        });
    }

    static void send(HttpExchange exchange, int status, Object json) throws IOException {
        sendBytes(exchange, status, "application/json", json == null ? new byte[0] : MAPPER.writeValueAsBytes(json));
    }

    static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Query or form parameters; a repeated name keeps every value, in order.
     */
    static Map<String, List<String>> params(String query) {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!params.containsKey(name)) {
                    params.put(name, new ArrayList<String>());
                }
                params.get(name).add(value);
            }
        }
        return params;
    }

    static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The path with repeated slashes folded, as servers commonly do.
     */
    static String path(HttpExchange exchange) {
        return exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
    }

    static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
