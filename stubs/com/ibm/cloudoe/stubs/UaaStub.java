/*
 * Stand-in for the UAA sign-in server: OAuth clients and users come from the settings file.
 * /oauth/authorize redirects straight back with a code (no login page), /oauth/token serves the
 * password, authorization_code, refresh_token and client_credentials grants to clients that
 * authenticate with HTTP Basic, /logout.do redirects, and /Users is a small SCIM user store.
 * Access tokens are unsigned JWTs carrying user_id, user_name, client_id, scope and exp; the
 * other stand-ins accept only tokens issued here and not yet expired or revoked.
 */
package com.ibm.cloudoe.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class UaaStub implements HttpHandler {

    private final StandIns standIns;
    private final int lifetimeSeconds;
    private final Map<String, Map<String, Object>> clients = new ConcurrentHashMap<String, Map<String, Object>>();
    /** SCIM users by id. */
    final Map<String, Map<String, Object>> users = new ConcurrentHashMap<String, Map<String, Object>>();
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    /** Claims of the access tokens issued, by token. */
    private final Map<String, Map<String, Object>> accessTokens = new ConcurrentHashMap<String, Map<String, Object>>();
    /** User id and client id of each refresh token or authorization code. */
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<String, String[]>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();

    UaaStub(StandIns standIns) {
        this.standIns = standIns;
        this.lifetimeSeconds = (Integer) standIns.settings.get("tokenLifetimeSeconds");
        for (Map<String, Object> client : standIns.list("clients")) {
            clients.put((String) client.get("id"), client);
        }
        for (Map<String, Object> user : standIns.list("users")) {
            createUser((String) user.get("userName"), (String) user.get("password"));
        }
    }

    Map<String, Object> createUser(String userName, String password) {
        for (Map<String, Object> user : users.values()) {
            if (userName.equals(user.get("userName"))) {
                return null;
            }
        }
        String id = UUID.randomUUID().toString();
        List<Object> emails = new ArrayList<Object>();
        emails.add(StandIns.map("value", userName));
        Map<String, Object> user = StandIns.map("id", id, "userName", userName, "emails", emails, "name",
                StandIns.map("givenName", userName, "familyName", userName), "active", true);
        users.put(id, user);
        passwords.put(id, password);
        return user;
    }

    Map<String, Object> userByName(String userName) {
        for (Map<String, Object> user : users.values()) {
            if (userName.equals(user.get("userName"))) {
                return user;
            }
        }
        return null;
    }

    /**
     * The claims of an issued, unexpired and unrevoked token given as an Authorization header
     * value, or null.
     */
    Map<String, Object> claims(String authorization) {
        if (authorization == null || !authorization.toLowerCase().startsWith("bearer ")) {
            return null;
        }
        Map<String, Object> claims = accessTokens.get(authorization.substring(7).trim());
        if (claims == null || ((Number) claims.get("exp")).longValue() * 1000 < System.currentTimeMillis()) {
            return null;
        }
        return claims;
    }

    void revoke(String authorization) {
        if (authorization != null && authorization.length() > 7) {
            accessTokens.remove(authorization.substring(7).trim());
        }
    }

    /**
     * A user's token for the client, as the token endpoint answers it.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> issue(String userId, String clientId) {
        Map<String, Object> client = clients.get(clientId);
        // Unlike the real UAA, which can narrow a token to a requested scope parameter, this stub
        // ignores that parameter and gives the client's whole scope list, or its authorities when
        // there is no user.
        List<String> scope = (List<String>) client.get(userId == null ? "authorities" : "scope");
        Map<String, Object> claims = StandIns.map("jti", UUID.randomUUID().toString(), "client_id", clientId, "scope", scope,
                "exp", System.currentTimeMillis() / 1000 + lifetimeSeconds);
        if (userId != null) {
            claims.put("user_id", userId);
            claims.put("user_name", users.get(userId).get("userName"));
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token;
        try {
            // The header says alg none, and the third part is a random UUID rather than a
            // signature. The real UAA signs its tokens, so a client that verifies signatures
            // rejects these.
            token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(StandIns.MAPPER.writeValueAsBytes(claims)) + "."
                    + b64.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        accessTokens.put(token, claims);
        Map<String, Object> answer = StandIns.map("access_token", token, "token_type", "bearer", "scope",
                String.join(" ", scope), "expires_in", lifetimeSeconds, "jti", claims.get("jti"));
        if (userId != null) {
            String refresh = UUID.randomUUID().toString();
            // Refresh tokens here never expire and are never removed, whereas the real UAA gives
            // them a limited lifetime.
            refreshTokens.put(refresh, new String[] { userId, clientId });
            answer.put("refresh_token", refresh);
        }
        return answer;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = StandIns.path(exchange);
            String method = exchange.getRequestMethod();
            Map<String, List<String>> query = StandIns.params(exchange.getRequestURI().getRawQuery());
            if (path.equals("/oauth/authorize") && method.equals("GET")) {
                authorize(exchange, query);
            } else if (path.equals("/oauth/token") && method.equals("POST")) {
                token(exchange);
            } else if (path.equals("/logout.do")) {
                String redirect = StandIns.param(query, "redirect");
                exchange.getResponseHeaders().set("Location", redirect != null ? redirect : "/");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            } else if (path.startsWith("/Users")) {
                scim(exchange, path, method, query);
            } else {
                StandIns.send(exchange, 404, StandIns.map("error", "not_found"));
            }
        } catch (RuntimeException e) {
            StandIns.send(exchange, 400, StandIns.map("error", "invalid_request", "error_description", String.valueOf(e)));
        }
    }

    private void authorize(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        String clientId = StandIns.param(query, "client_id");
        String redirectUri = StandIns.param(query, "redirect_uri");
        // Any redirect_uri is accepted here. The real UAA checks it against the URIs registered
        // for the client.
        if (clientId == null || !clients.containsKey(clientId) || redirectUri == null) {
            StandIns.send(exchange, 400, StandIns.map("error", "invalid_client"));
            return;
        }
        Map<String, Object> user = userByName((String) standIns.settings.get("ssoUser"));
        String location;
        if (user == null) {
            location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "error=access_denied";
        } else {
            String code = UUID.randomUUID().toString().substring(0, 8);
            // A code stays valid here until it is used. The real UAA also expires unused codes
            // after a short time.
            codes.put(code, new String[] { (String) user.get("id"), clientId, redirectUri });
            location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
        }
        String state = StandIns.param(query, "state");
        if (state != null) {
            location += "&state=" + StandIns.encode(state);
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        String clientId = authenticatedClient(exchange.getRequestHeaders().getFirst("Authorization"));
        if (clientId == null) {
            StandIns.send(exchange, 401, StandIns.map("error", "unauthorized", "error_description", "Bad client credentials"));
            return;
        }
        Map<String, List<String>> form = StandIns.params(StandIns.bytesToString(StandIns.body(exchange)));
        String grant = StandIns.param(form, "grant_type");
        String userId = null;
        if ("password".equals(grant)) {
            Map<String, Object> user = userByName(String.valueOf(StandIns.param(form, "username")));
            if (user == null || !passwords.get(user.get("id")).equals(StandIns.param(form, "password"))) {
                StandIns.send(exchange, 401, StandIns.map("error", "unauthorized", "error_description", "Bad credentials"));
                return;
            }
            userId = (String) user.get("id");
        } else if ("authorization_code".equals(grant)) {
            String[] code = codes.remove(String.valueOf(StandIns.param(form, "code")));
            if (code == null || !code[1].equals(clientId) || !code[2].equals(StandIns.param(form, "redirect_uri"))) {
                StandIns.send(exchange, 400, StandIns.map("error", "invalid_grant", "error_description", "Invalid authorization code"));
                return;
            }
            userId = code[0];
        } else if ("refresh_token".equals(grant)) {
            String[] refresh = refreshTokens.get(String.valueOf(StandIns.param(form, "refresh_token")));
            if (refresh == null || !refresh[1].equals(clientId) || !users.containsKey(refresh[0])) {
                StandIns.send(exchange, 401, StandIns.map("error", "invalid_token", "error_description", "Invalid refresh token"));
                return;
            }
            userId = refresh[0];
        } else if (!"client_credentials".equals(grant)) {
            StandIns.send(exchange, 400, StandIns.map("error", "unsupported_grant_type"));
            return;
        }
        StandIns.send(exchange, 200, issue(userId, clientId));
    }

    private String authenticatedClient(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] idSecret = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8)
                .split(":", 2);
        Map<String, Object> client = clients.get(idSecret[0]);
        return client != null && idSecret.length == 2 && idSecret[1].equals(client.get("secret")) ? idSecret[0] : null;
    }

    private void scim(HttpExchange exchange, String path, String method, Map<String, List<String>> query) throws IOException {
        if (claims(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            StandIns.send(exchange, 401, StandIns.map("error", "unauthorized", "error_description", "No valid bearer token"));
            return;
        }
        String id = path.length() > "/Users/".length() ? path.substring("/Users/".length()) : null;
        if (id == null && method.equals("POST")) {
            Map<String, Object> body = StandIns.json(exchange);
            // Only userName and password are read from the body. Emails and name are set from the
            // user name, unlike the real UAA, which stores the ones sent.
            Map<String, Object> user = createUser((String) body.get("userName"), (String) body.get("password"));
            if (user == null) {
                StandIns.send(exchange, 409, StandIns.map("error", "scim_resource_already_exists", "message",
                        "Username already in use: " + body.get("userName")));
            } else {
                StandIns.send(exchange, 201, user);
            }
        } else if (id == null && method.equals("GET")) {
            String filter = StandIns.param(query, "filter");
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> user : users.values()) {
                // Only the exact text userName eq "NAME" matches here, with none of the other SCIM
                // filter syntax the real UAA parses. Any other filter returns an empty list.
                if (filter == null || filter.equals("userName eq \"" + user.get("userName") + "\"")) {
                    found.add(user);
                }
            }
            StandIns.send(exchange, 200, StandIns.map("resources", found, "totalResults", found.size()));
        } else if (id != null && users.containsKey(id) && method.equals("GET")) {
            StandIns.send(exchange, 200, users.get(id));
        } else if (id != null && users.containsKey(id) && method.equals("DELETE")) {
            StandIns.send(exchange, 200, users.remove(id));
        } else {
            StandIns.send(exchange, 404, StandIns.map("error", "scim_resource_not_found", "message", "User " + id + " does not exist"));
        }
    }
}
