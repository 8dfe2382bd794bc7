package com.ibm.cloudoe;

import com.ibm.cloudoe.stubs.StandIns;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts, once per test JVM, the stand-ins of stubs/stubs.json and the web app from its web.xml in
 * an embedded Jetty; the configuration comes from CONFIG_OVERRIDE, as surefire sets it.
 */
public final class TestServers {

    public static final String WEB_APP = "http://localhost:8089";
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private static StandIns standIns;
    private static Server webApp;

    public static synchronized StandIns standIns() throws Exception {
        if (standIns == null) {
            standIns = StandIns.start(new File("stubs/stubs.json"));
        }
        return standIns;
    }

    public static synchronized String webApp() throws Exception {
        standIns();
        if (webApp == null) {
            webApp = new Server(new java.net.InetSocketAddress("localhost", 8089));
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            context.setParentLoaderPriority(true);
            webApp.setHandler(context);
            webApp.start();
        }
        return WEB_APP;
    }

    /**
     * A browser-like client: it keeps cookies and follows no redirects.
     */
    public static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    public static HttpResponse<String> send(HttpClient client, String method, String url, String json, String... headers)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method,
                json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(HttpClient client, String url, String... headers) throws Exception {
        return send(client, "GET", url, null, headers);
    }

    public static Map<String, Object> json(HttpResponse<String> response) throws Exception {
        return MAPPER.readValue(response.body(), new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Signs the browser in through the web app's OAuth login and the UAA stand-in; answers the
     * callback's response.
     */
    public static HttpResponse<String> signIn(HttpClient browser, String state) throws Exception {
        HttpResponse<String> login = get(browser, webApp() + "/rest/oauth/login?state=" + state);
        String authorize = login.headers().firstValue("Location").get();
        HttpResponse<String> uaa = get(HttpClient.newHttpClient(), authorize);
        return get(browser, uaa.headers().firstValue("Location").get());
    }

    private TestServers() {
    }
}
