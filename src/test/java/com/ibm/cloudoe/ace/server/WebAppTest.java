package com.ibm.cloudoe.ace.server;

import static com.ibm.cloudoe.TestServers.get;
import static com.ibm.cloudoe.TestServers.json;
import static com.ibm.cloudoe.TestServers.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.cloudoe.TestServers;
import com.ibm.cloudoe.api.ng.AuthToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-on, the Cloud Foundry proxy and client logging, through the web app
 * started from its web.xml, against the stand-ins.
 */
public class WebAppTest {

    static String rest;

    @BeforeClass
    public static void start() throws Exception {
        rest = TestServers.webApp() + "/rest";
    }

    private static String cache(String key) throws Exception {
        HttpResponse<String> response = get(HttpClient.newHttpClient(), "http://localhost:9085/cache/" + key, "Authorization",
                "Basic " + java.util.Base64.getEncoder().encodeToString("cache:cache-pw".getBytes()));
        return response.statusCode() == 200 ? response.body() : null;
    }

    private static String cookies(HttpClient browser) {
        return ((java.net.CookieManager) browser.cookieHandler().get()).getCookieStore().getCookies().stream()
                .filter(c -> !c.getName().equals("ace_login")).map(c -> c.getName() + "=" + c.getValue() + "; ")
                .reduce("", String::concat);
    }

    private static String cookie(HttpClient browser, String name) {
        return ((java.net.CookieManager) browser.cookieHandler().get()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals(name)).map(c -> c.getValue()).findFirst().orElse(null);
    }

    @Test
    public void signOnSharesTheLoginAndSignsOut() throws Exception {
        HttpClient browser = TestServers.browser();
        HttpResponse<String> login = get(browser, rest + "/oauth/login?state=http://localhost:8089/index.html");
        assertEquals(307, login.statusCode());
        String authorize = login.headers().firstValue("Location").get();
        assertTrue(authorize, authorize.startsWith("http://localhost:9082/oauth/authorize?response_type=code&client_id=ace&scope="));
        assertTrue(authorize, authorize.contains("redirect_uri=http://localhost:8089/rest/oauth/callback"));
        HttpResponse<String> autoLogin = get(TestServers.browser(), rest + "/oauth/auto_login?state=http://localhost:8089/");
        assertTrue(autoLogin.headers().firstValue("Location").get().startsWith("http://localhost:9082/oauth/authorize?"));
        long before = Long.parseLong(cache("activeLoginSessions"));

        HttpResponse<String> uaa = get(HttpClient.newHttpClient(), authorize);
        HttpResponse<String> callback = get(browser, uaa.headers().firstValue("Location").get());
        assertEquals(307, callback.statusCode());
        assertEquals("http://localhost:8089/index.html", callback.headers().firstValue("Location").get());
        assertNotNull(cookie(browser, "ace_login_duration"));
        Map<String, Object> entry = TestServers.MAPPER.readValue(cache(cookie(browser, "ace_datacache_key")), Map.class);
        assertFalse(((String) entry.get("token")).startsWith("bearer"));
        assertEquals("admin@example.com", entry.get("user"));
        assertEquals(before + 1, Long.parseLong(cache("activeLoginSessions")));
        assertEquals("no_action", get(browser, rest + "/oauth/loginIfNecessary").body());
        assertEquals(200, get(browser, rest + "/v2/organizations").statusCode());

        // another front end holding only the login and data cache cookies
        HttpClient other = TestServers.browser();
        String cookies = "ace_login=" + cookie(browser, "ace_login") + "; ace_datacache_key=" + cookie(browser, "ace_datacache_key");
        assertEquals("no_action", get(other, rest + "/oauth/loginIfNecessary", "Cookie", cookies).body());
        assertEquals(200, get(other, rest + "/v2/apps").statusCode());

        String key = cookie(browser, "ace_datacache_key");
        HttpResponse<String> logout = get(browser, rest + "/oauth/logout?redirect=http://localhost:8089/bye");
        assertEquals(307, logout.statusCode());
        assertEquals("http://localhost:9082/logout.do?redirect=http://localhost:8089/bye", logout.headers().firstValue("Location").get());
        assertNull(cache(key));
        assertTrue(logout.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("ace_login=")
                && new String(java.util.Base64.getUrlDecoder().decode(c.substring(10, c.indexOf(';')))).contains("\"logout\"")));
        assertEquals(before + 1, Long.parseLong(cache("activeLoginSessions")));
        assertEquals(401, get(browser, rest + "/v2/organizations", "Accept", "application/json").statusCode());
    }

    @Test
    public void anExpiredSessionTokenIsRenewedForTheSessionsLaterRequests() throws Exception {
        HttpClient browser = TestServers.browser();
        TestServers.signIn(browser, "http://localhost:8089/");
        CloudOEManager manager = CloudOEManager.getInstance();
        for (Map.Entry<String, AuthToken> token : new HashMap<String, AuthToken>(manager.authTokens).entrySet()) {
            manager.authTokens.put(token.getKey(), new AuthToken(token.getKey(), token.getValue().getRefreshToken(), 0));
        }
        assertEquals(200, get(browser, rest + "/v2/apps").statusCode());
        assertEquals(200, get(browser, rest + "/v2/apps").statusCode());
    }

    @Test
    public void sessionIdsStayOutOfTheLog() throws Exception {
        HttpClient browser = TestServers.browser();
        get(browser, rest + "/oauth/login?state=http://localhost:8089/");
        String sessionId = cookie(browser, "JSESSIONID").replaceAll("\\..*", "");
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(log, true));
        try {
            assertEquals(401, get(browser, rest + "/v2/apps", "Accept", "application/json").statusCode());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("JSESSIONID: #"));
        assertFalse(log.toString(), log.toString().contains(sessionId));
    }

    @Test
    public void concurrentLoginsAreAllCounted() throws Exception {
        LoginSessionsStatisticsManager manager = LoginSessionsStatisticsManager.getInstance();
        long before = manager.getNumberOfActiveLoginSessions();
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                for (int j = 0; j < 5; j++) {
                    manager.incrementNumberOfActviceLoginSessions();
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(before + 40, manager.getNumberOfActiveLoginSessions());
    }

    @Test
    public void loginIfNecessaryAnswersFromTheLoginCookie() throws Exception {
        assertEquals("login", get(TestServers.browser(), rest + "/oauth/loginIfNecessary").body());
        HttpClient browser = TestServers.browser();
        TestServers.signIn(browser, "http://localhost:8089/");
        String loggedOut = java.util.Base64.getUrlEncoder().encodeToString("{\"state\":\"logout\",\"user\":null}".getBytes());
        assertEquals("logout", get(TestServers.browser(), rest + "/oauth/loginIfNecessary", "Cookie", "ace_login=" + loggedOut).body());
        String otherUser = java.util.Base64.getUrlEncoder().encodeToString("{\"state\":\"login\",\"user\":\"dev@example.com\"}".getBytes());
        HttpResponse<String> answer = get(HttpClient.newHttpClient(), rest + "/oauth/loginIfNecessary", "Cookie",
                "JSESSIONID=" + cookie(browser, "JSESSIONID") + "; ace_login=" + otherUser);
        assertEquals("login", answer.body());

        // signed in here, signed out on another front end: the session times out
        HttpClient signedIn = TestServers.browser();
        TestServers.signIn(signedIn, "http://localhost:8089/");
        HttpResponse<String> timedOut = get(HttpClient.newHttpClient(), rest + "/oauth/loginIfNecessary", "Cookie",
                cookies(signedIn) + "ace_login=" + loggedOut);
        assertEquals(307, timedOut.statusCode());
    }

    @Test
    public void callbackChecksTheStateAndReportsErrors() throws Exception {
        HttpClient browser = TestServers.browser();
        String authorize = get(browser, rest + "/oauth/login?state=http://localhost:8089/app").headers().firstValue("Location").get();
        String state = URI.create(authorize).getRawQuery().replaceAll(".*&state=", "");
        HttpResponse<String> wrong = get(browser, rest + "/oauth/callback?code=abc&state=wrong");
        assertTrue(wrong.headers().firstValue("Location").get().contains("error=Invalid+OAuth2+state."));
        HttpResponse<String> denied = get(browser, rest + "/oauth/callback?error=access_denied&state=" + state);
        assertEquals("http://localhost:8089/app?error=access_denied", denied.headers().firstValue("Location").get());
        assertEquals(401, get(browser, rest + "/v2/apps", "Accept", "application/json").statusCode());
    }

    @Test
    public void sessionTimeoutWithAndWithoutTheDurationCookie() throws Exception {
        HttpClient browser = TestServers.browser();
        TestServers.signIn(browser, "http://localhost:8089/");
        HttpResponse<String> kept = get(browser, rest + "/oauth/sessionTimeout?redirect=http://localhost:8089/sso&nonLogoutRedirect=http://localhost:8089/again");
        assertEquals("http://localhost:8089/again", kept.headers().firstValue("Location").get());
        TestServers.signIn(browser, "http://localhost:8089/");
        HttpResponse<String> expired = get(HttpClient.newHttpClient(), rest + "/oauth/sessionTimeout?redirect=http://localhost:8089/sso",
                "Cookie", "JSESSIONID=" + cookie(browser, "JSESSIONID"));
        assertEquals("http://localhost:9082/logout.do?redirect=http://localhost:8089/sso", expired.headers().firstValue("Location").get());

        // no redirect leaves this site
        TestServers.signIn(browser, "http://localhost:8089/");
        HttpResponse<String> elsewhere = get(browser, rest + "/oauth/sessionTimeout?nonLogoutRedirect=http://elsewhere.example/");
        assertTrue(elsewhere.headers().firstValue("Location").get().startsWith("http://localhost:8089/"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void proxyKeepsAceMetadataInItsStoreAndForwardsTheRest() throws Exception {
        HttpClient browser = TestServers.browser();
        TestServers.signIn(browser, "http://localhost:8089/");
        Map<String, Object> spaces = json(get(browser, rest + "/v2/spaces?q=name:dev"));
        String space = (String) ((Map<String, Object>) ((List<Map<String, Object>>) spaces.get("resources")).get(0).get("metadata")).get("guid");
        Map<String, Object> created = json(send(browser, "POST", rest + "/v2/apps", "{\"name\":\"proxied\",\"space_guid\":\"" + space + "\"}"));
        String app = (String) ((Map<String, Object>) created.get("metadata")).get("guid");

        HttpResponse<String> put = send(browser, "PUT", rest + "/v2/apps/" + app, "{\"name\":\"renamed\",\"ace_color\":\"blue\"}");
        assertEquals(201, put.statusCode());
        Map<String, Object> entity = (Map<String, Object>) json(get(browser, rest + "/v2/apps/" + app)).get("entity");
        assertEquals("renamed", entity.get("name"));
        assertEquals("blue", entity.get("ace_color"));
        Map<String, Object> list = json(get(browser, rest + "/v2/apps?q=name:renamed"));
        assertEquals("blue", ((Map<String, Object>) ((List<Map<String, Object>>) list.get("resources")).get(0).get("entity")).get("ace_color"));
        assertEquals("blue", json(get(browser, rest + "/v2/apps/" + app + "/summary")).get("ace_color"));

        // a chunked body, of no given length, is forwarded and its metadata kept all the same
        HttpResponse<String> chunked = browser.send(HttpRequest.newBuilder(URI.create(rest + "/v2/apps/" + app))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofInputStream(
                        () -> new ByteArrayInputStream("{\"name\":\"chunked\",\"ace_size\":\"big\"}".getBytes()))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(201, chunked.statusCode());
        entity = (Map<String, Object>) json(get(browser, rest + "/v2/apps/" + app)).get("entity");
        assertEquals("chunked", entity.get("name"));
        assertEquals("big", entity.get("ace_size"));
        File stored = new File("target/ace-resources/" + app);
        assertTrue(stored.exists());
        assertEquals(204, send(browser, "DELETE", rest + "/v2/apps/" + app, null).statusCode());
        assertFalse(stored.exists());

        // the Cloud Controller's own errors keep their status and body
        HttpResponse<String> missing = get(browser, rest + "/v2/apps/" + app);
        assertEquals(404, missing.statusCode());
        assertEquals("CF-NotFound", json(missing).get("error_code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void proxyTokensAndPassthruRules() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        Map<String, Object> token = json(send(client, "POST", "http://localhost:9082/oauth/token", "grant_type=client_credentials", "Authorization",
                "Basic " + java.util.Base64.getEncoder().encodeToString("ace:ace-secret".getBytes()), "Content-Type",
                "application/x-www-form-urlencoded"));
        assertEquals("bearer", token.get("token_type"));
        String bearer = "bearer " + token.get("access_token");
        HttpResponse<String> orgs = get(client, rest + "/v2/organizations", "Authorization", bearer);
        assertEquals(200, orgs.statusCode());
        assertEquals(2, json(orgs).get("total_results"));

        // users summaries go out with ACE's privileged token, whoever asks
        HttpClient browser = TestServers.browser();
        TestServers.signIn(browser, "http://localhost:8089/");
        String user = (String) json(get(client, "http://localhost:9081/v2/info", "Authorization", bearer)).get("user");
        assertNull(user);
        Map<String, Object> users = json(get(browser, rest + "/v2/users"));
        String someUser = (String) ((Map<String, Object>) ((List<Map<String, Object>>) users.get("resources")).get(0).get("metadata")).get("guid");
        Map<String, Object> summary = json(get(HttpClient.newHttpClient(), rest + "/v2/users/" + someUser + "/summary", "Authorization",
                "bearer not.a.token"));
        assertEquals(2, ((List<Object>) ((Map<String, Object>) summary.get("entity")).get("organizations")).size());

        assertEquals(404, get(browser, rest + "/v2/info", "ACE_passthru_host", "http://example.invalid").statusCode());
        assertEquals(200, get(browser, rest + "/v2/info", "ACE_passthru_host", "http://localhost:9081", "ACE_allow_v2", "true").statusCode());
        HttpResponse<String> unreachable = get(browser, rest + "/v2/info", "ACE_passthru_host", "http://localhost:1");
        assertEquals(500, unreachable.statusCode());
        assertTrue(unreachable.body(), ((String) json(unreachable).get("message")).startsWith("Unable to reach Cloud Foundry"));
    }

    @Test
    public void clientLogReachesTheServerLogAndQRadar() throws Exception {
        List<String> qradar = TestServers.standIns().qradar.lines;
        HttpClient browser = TestServers.browser();
        TestServers.signIn(browser, "http://localhost:8089/");
        assertEquals(204, send(browser, "POST", rest + "/log",
                "{\"message\":\"m1\",\"whereToLog\":\"B\",\"level\":\"E\",\"qradarLogType\":\"Z\",\"userid\":\"dev@example.com\"}").statusCode());
        HttpClient client = HttpClient.newHttpClient();
        assertEquals(204, send(client, "POST", rest + "/log", "{\"message\":\"m2\",\"whereToLog\":\"A\",\"level\":\"I\"}").statusCode());
        assertEquals(204, send(client, "POST", rest + "/log", "{\"whereToLog\":\"Q\"}").statusCode());
        // the audit log takes entries from signed-in callers alone, under their own names
        assertEquals(401, send(client, "POST", rest + "/log", "{\"message\":\"m3\",\"whereToLog\":\"Q\",\"userid\":\"dev@example.com\"}").statusCode());
        Thread.sleep(500);
        assertTrue(qradar.toString(), qradar.stream().anyMatch(l -> l.contains("level=ERROR type=AUTHZ user=admin@example.com") && l.endsWith("msg=m1")));
        assertFalse(qradar.stream().anyMatch(l -> l.endsWith("msg=m2") || l.endsWith("msg=m3")));
    }
}
