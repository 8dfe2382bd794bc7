/*
 * Stand-in for the ACE server's own REST handlers that ACEClient (and so cloud-cli) calls under
 * /rest/: public info, log, users, info, apps, services (offerings, metadata, icons, brokers),
 * templates, certs and search, and v2/** served from the Cloud Controller stand-in's store.
 * Requests that need a user answer 401 without a bearer token the UAA stand-in issued; errors are
 * JSON with "message" and "status".
 */
package com.ibm.cloudoe.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class AceRestStub implements HttpHandler {

    private final StandIns standIns;
    private final CloudControllerStub cc;
    /** Template metadata URLs by template id. */
    final Map<String, String> templates = new ConcurrentHashMap<String, String>();
    /** Service offering metadata, icons and instructions, by guid. */
    final Map<String, Map<String, Object>> serviceMetadata = new ConcurrentHashMap<String, Map<String, Object>>();
    final Map<String, byte[]> icons = new ConcurrentHashMap<String, byte[]>();
    /** Certificate information by organization guid, then host name. */
    final Map<String, Map<String, Map<String, Object>>> certs = new ConcurrentHashMap<String, Map<String, Map<String, Object>>>();

    AceRestStub(StandIns standIns) {
        this.standIns = standIns;
        this.cc = standIns.cloudController;
    }

    /**
     * An error answer that ACEClient reads: {"message": ..., "status": ...}.
     */
    static class AceError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        AceError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = StandIns.path(exchange);
        try {
            if (!path.startsWith("/rest/")) {
                throw new AceError(404, "Unknown request " + path);
            }
            String[] s = path.substring("/rest/".length()).split("/");
            if (s[0].equals("public")) {
                StandIns.send(exchange, 200, StandIns.map("buildVersion", standIns.settings.get("aceBuildVersion"),
                        "authorization_endpoint", standIns.url("uaa"), "token_endpoint", standIns.url("uaa"), "cloudFoundryURL",
                        standIns.url("cloudController")));
                return;
            }
            if (s[0].equals("v2")) {
                cc.handle(exchange, path.substring("/rest".length()));
                return;
            }
            if (s[0].equals("users") && s.length == 1) {
                addUser(exchange);
                return;
            }
            Map<String, Object> user = standIns.uaa.claims(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                throw new AceError(401, "User is not logged in");
            }
            Object answer = route(exchange, s, user);
            if (answer instanceof byte[]) {
                StandIns.sendBytes(exchange, 200, "text/plain", (byte[]) answer);
            } else {
                StandIns.send(exchange, answer == null ? 204 : 200, answer);
            }
        } catch (AceError e) {
            StandIns.send(exchange, e.status, StandIns.map("message", e.getMessage(), "status", e.status));
        } catch (RuntimeException e) {
            StandIns.send(exchange, 400, StandIns.map("message", String.valueOf(e), "status", 400));
        }
    }

    private Object route(HttpExchange exchange, String[] s, Map<String, Object> user) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = StandIns.params(exchange.getRequestURI().getRawQuery());
        String op = method + " " + s[0] + (s.length > 1 ? "/" + s[1] : "");
        if (op.equals("POST log")) {
            Map<String, Object> log = StandIns.json(exchange);
            System.out.println("[ace-log] " + log.get("level") + " " + log.get("whereToLog") + " " + log.get("userid") + ": "
                    + log.get("message"));
            return null;
        } else if (op.startsWith("POST users/") && s.length == 3 && s[2].equals("logout")) {
            standIns.uaa.revoke(exchange.getRequestHeaders().getFirst("Authorization"));
            return StandIns.map();
        } else if (op.equals("GET info")) {
            return StandIns.map("buildVersion", standIns.settings.get("aceBuildVersion"), "cloudFoundryURL",
                    standIns.url("cloudController"), "authorization_endpoint", standIns.url("uaa"), "user", user.get("user_id"),
                    "user_name", user.get("user_name"));
        } else if (s[0].equals("apps") && s.length >= 2) {
            return apps(exchange, method, s);
        } else if (s[0].equals("services")) {
            return services(exchange, method, s, query, user);
        } else if (s[0].equals("templates") && s.length >= 2) {
            return templates(exchange, method, s);
        } else if (s[0].equals("certs") && s.length >= 2) {
            return certs(exchange, method, s);
        } else if (method.equals("GET") && s[0].equals("search") && s.length == 2) {
            return search(s[1], query);
        }
        throw new AceError(404, "Unknown request " + method + " /rest/" + String.join("/", s));
    }

    private void addUser(HttpExchange exchange) throws IOException {
        Map<String, Object> body = StandIns.json(exchange);
        String email = (String) body.get("email");
        if (email == null || body.get("password") == null) {
            throw new AceError(400, "email and password are required");
        }
        Map<String, Object> created = standIns.uaa.createUser(email, (String) body.get("password"));
        if (created == null) {
            throw new AceError(409, "User already exists: " + email);
        }
        cc.create("users", StandIns.map("guid", created.get("id"), "admin", false, "active", true));
        String clientId = (String) standIns.list("clients").get(0).get("id");
        StandIns.send(exchange, 201, StandIns.map("token", "bearer "
                + standIns.uaa.issue((String) created.get("id"), clientId).get("access_token")));
    }

    private Map<String, Object> appByName(String name) {
        List<Map<String, Object>> apps = cc.where("apps", "name", StandIns.decode(name));
        if (apps.isEmpty()) {
            throw new AceError(404, "Unknown app: " + StandIns.decode(name));
        }
        return apps.get(0);
    }

    private Object apps(HttpExchange exchange, String method, String[] s) throws IOException {
        if (s.length == 2 && method.equals("DELETE")) {
            cc.delete("apps", CloudControllerStub.guid(appByName(s[1])));
            return null;
        } else if (s.length == 4 && s[2].equals("icon") && method.equals("PUT")) {
            icons.put("apps/" + CloudControllerStub.guid(appByName(s[1])) + "/" + s[3], StandIns.body(exchange));
            return null;
        } else if (s.length == 3 && s[2].equals("createComposite") && method.equals("POST")) {
            Map<String, Object> body = StandIns.json(exchange);
            if (!cc.where("apps", "name", StandIns.decode(s[1])).isEmpty()) {
                throw new AceError(409, "Application " + StandIns.decode(s[1]) + " already exists");
            }
            if (cc.find("spaces", String.valueOf(body.get("space_guid"))) == null) {
                throw new AceError(404, "Unknown space: " + body.get("space_guid"));
            }
            cc.create("apps", StandIns.map("name", StandIns.decode(s[1]), "space_guid", body.get("space_guid"), "description",
                    body.get("description"), "memberApplications", body.get("member_guids"), "primaryMember",
                    body.get("primaryMember_guid"), "state", "STOPPED", "instances", 1));
            return null;
        } else if (s.length == 3 && s[2].equals("modifyComposite") && method.equals("PUT")) {
            Map<String, Object> body = StandIns.json(exchange);
            Map<String, Object> app = appByName(s[1]);
            if (!CloudControllerStub.entity(app).containsKey("memberApplications")) {
                throw new AceError(400, "Application " + StandIns.decode(s[1]) + " is not a composite application");
            }
            cc.update(app, StandIns.map("memberApplications", body.get("member_guids"), "primaryMember",
                    body.get("primaryMember_guid"), "description", body.get("description")));
            return null;
        }
        throw new AceError(404, "Unknown request " + method + " /rest/" + String.join("/", s));
    }

    @SuppressWarnings("unchecked")
    private Object services(HttpExchange exchange, String method, String[] s, Map<String, List<String>> query,
            Map<String, Object> user) throws IOException {
        String op = method + " " + (s.length > 1 ? s[1] : "");
        if (op.equals("POST newServiceOffering")) {
            Map<String, Object> definition = StandIns.json(exchange);
            if (!cc.where("services", "label", definition.get("label")).stream()
                    .filter(o -> String.valueOf(definition.get("provider")).equals(CloudControllerStub.entity(o).get("provider")))
                    .findAny().isEmpty()) {
                throw new AceError(409, "Service offering " + definition.get("label") + " already exists");
            }
            Map<String, Object> service = cc.create("services", StandIns.map("label", definition.get("label"), "provider",
                    definition.get("provider"), "url", definition.get("url"), "description", definition.get("description"),
                    "version", definition.get("version"), "active", true, "bindable", true, "extra", "{}"));
            savePlans(service, (List<Map<String, Object>>) definition.get("plans"));
            return cc.render("services", service, 1);
        } else if (op.equals("PUT v2") && s.length == 4 && s[2].equals("serviceOffering")) {
            Map<String, Object> service = service(s[3]);
            Map<String, Object> definition = StandIns.json(exchange);
            Map<String, Object> changes = new LinkedHashMap<String, Object>();
            for (String key : new String[] { "url", "description", "version" }) {
                if (definition.get(key) != null) {
                    changes.put(key, definition.get(key));
                }
            }
            cc.update(service, changes);
            savePlans(service, (List<Map<String, Object>>) definition.get("plans"));
            return cc.render("services", service, 1);
        } else if (op.equals("PUT serviceOffering") && s.length == 3) {
            service(s[2]);
            Map<String, Object> metadata = StandIns.json(exchange);
            if (!"true".equals(StandIns.param(query, "isNew")) && serviceMetadata.containsKey(s[2])) {
                serviceMetadata.get(s[2]).putAll(metadata);
            } else {
                serviceMetadata.put(s[2], metadata);
            }
            return null;
        } else if (op.equals("DELETE serviceOffering") && s.length == 3) {
            service(s[2]);
            Map<String, Object> metadata = serviceMetadata.get(s[2]);
            if (metadata != null && Boolean.TRUE.equals(metadata.get("official")) && !"true".equals(StandIns.param(query, "force"))) {
                throw new AceError(403, "The service offering is official; delete it with force");
            }
            for (Map<String, Object> plan : cc.where("service_plans", "service_guid", s[2])) {
                for (Map<String, Object> visibility : cc.where("service_plan_visibilities", "service_plan_guid", CloudControllerStub.guid(plan))) {
                    cc.delete("service_plan_visibilities", CloudControllerStub.guid(visibility));
                }
                cc.delete("service_plans", CloudControllerStub.guid(plan));
            }
            cc.delete("services", s[2]);
            serviceMetadata.remove(s[2]);
            return null;
        } else if (method.equals("PUT") && s.length == 4 && s[2].equals("icon")) {
            service(s[1]);
            icons.put("services/" + s[1] + "/" + s[3], StandIns.body(exchange));
            return null;
        } else if (op.equals("POST newServiceBroker")) {
            Map<String, Object> definition = StandIns.json(exchange);
            if (!cc.where("service_brokers", "name", definition.get("name")).isEmpty()) {
                throw new AceError(409, "Service broker " + definition.get("name") + " already exists");
            }
            List<String> warnings = new ArrayList<String>();
            for (Map<String, Object> visibility : (List<Map<String, Object>>) definition.getOrDefault("visibilities", new ArrayList<Object>())) {
                if (organization((String) visibility.get("organization_name"), (String) visibility.get("organization_guid")) == null) {
                    warnings.add("Unknown organization " + visibility.get("organization_name") + " for plan " + visibility.get("plan_id"));
                }
            }
            Map<String, Object> broker = cc.create("service_brokers", StandIns.map("name", definition.get("name"), "broker_url",
                    definition.get("broker_url"), "auth_username", definition.get("auth_username"), "creatorId", user.get("user_id"),
                    "username", user.get("user_name"), "owningOrg", definition.get("owningOrganization"), "use_bss_proxy",
                    !"true".equals(StandIns.param(query, "noBSSProxy"))));
            Map<String, Object> answer = cc.render("service_brokers", broker, 0);
            if (!warnings.isEmpty()) {
                answer.put("warnings", warnings);
            }
            return answer;
        } else if (op.equals("PUT updateServiceBroker") || op.equals("PUT deleteServiceBroker")) {
            Map<String, Object> definition = StandIns.json(exchange);
            Object name = definition.get("originalName") != null ? definition.get("originalName") : definition.get("name");
            List<Map<String, Object>> brokers = cc.where("service_brokers", "name", name);
            if (brokers.isEmpty()) {
                throw new AceError(404, "Unknown service broker: " + name);
            }
            Map<String, Object> broker = brokers.get(0);
            if (s[1].equals("deleteServiceBroker")) {
                cc.delete("service_brokers", CloudControllerStub.guid(broker));
                return null;
            }
            Map<String, Object> changes = new LinkedHashMap<String, Object>();
            for (String key : new String[] { "name", "broker_url", "auth_username" }) {
                if (definition.get(key) != null) {
                    changes.put(key, definition.get(key));
                }
            }
            return cc.render("service_brokers", cc.update(broker, changes), 0);
        } else if (op.equals("GET getServiceBrokerInfo") && s.length == 3) {
            List<Map<String, Object>> brokers = cc.where("service_brokers", "name", StandIns.decode(s[2]));
            if (brokers.isEmpty()) {
                return StandIns.map("broker_exists", false);
            }
            Map<String, Object> broker = CloudControllerStub.entity(brokers.get(0));
            return StandIns.map("broker_exists", true, "creatorId", broker.get("creatorId"), "username", broker.get("username"),
                    "owningOrg", broker.get("owningOrg"));
        }
        throw new AceError(404, "Unknown request " + method + " /rest/" + String.join("/", s));
    }

    private Map<String, Object> service(String guid) {
        Map<String, Object> service = cc.find("services", guid);
        if (service == null) {
            throw new AceError(404, "Unknown service offering: " + guid);
        }
        return service;
    }

    private Map<String, Object> organization(String name, String guid) {
        if (guid != null) {
            return cc.find("organizations", guid);
        }
        List<Map<String, Object>> orgs = cc.where("organizations", "name", name);
        return orgs.isEmpty() ? null : orgs.get(0);
    }

    /**
     * Creates or updates each plan by name, and gives each non-public plan a visibility in each
     * organization it names.
     */
    @SuppressWarnings("unchecked")
    private void savePlans(Map<String, Object> service, List<Map<String, Object>> plans) {
        if (plans == null) {
            return;
        }
        String serviceGuid = CloudControllerStub.guid(service);
        for (Map<String, Object> plan : plans) {
            Map<String, Object> fields = StandIns.map("name", plan.get("name"), "description", plan.get("description"), "free", true,
                    "public", Boolean.TRUE.equals(plan.get("public")), "service_guid", serviceGuid);
            Map<String, Object> saved = null;
            for (Map<String, Object> existing : cc.where("service_plans", "service_guid", serviceGuid)) {
                if (String.valueOf(plan.get("name")).equals(CloudControllerStub.entity(existing).get("name"))) {
                    saved = cc.update(existing, fields);
                }
            }
            if (saved == null) {
                saved = cc.create("service_plans", fields);
            }
            List<Map<String, Object>> visibilities = (List<Map<String, Object>>) plan.get("visibilities");
            if (visibilities != null) {
                for (Map<String, Object> visibility : visibilities) {
                    Map<String, Object> org = organization((String) visibility.get("organization_name"),
                            (String) visibility.get("organization_guid"));
                    if (org == null) {
                        throw new AceError(404, "Unknown organization: " + visibility.get("organization_name"));
                    }
                    cc.create("service_plan_visibilities", StandIns.map("service_plan_guid", CloudControllerStub.guid(saved),
                            "organization_guid", CloudControllerStub.guid(org)));
                }
            }
        }
    }

    private Object templates(HttpExchange exchange, String method, String[] s) throws IOException {
        if (s[1].equals("registry") && method.equals("GET")) {
            return new LinkedHashMap<String, String>(templates);
        } else if (s.length == 2 && method.equals("PUT")) {
            String url = (String) StandIns.json(exchange).get("metadataURL");
            try {
                new URL(url).toURI();
            } catch (Exception e) {
                throw new AceError(400, "Invalid template metadata URL: " + url);
            }
            templates.put(StandIns.decode(s[1]), url);
            return null;
        } else if (s.length == 2 && method.equals("DELETE")) {
            if (templates.remove(StandIns.decode(s[1])) == null) {
                throw new AceError(404, "Unknown template: " + StandIns.decode(s[1]));
            }
            return null;
        } else if (s.length == 3 && s[2].equals("fromApp") && method.equals("POST")) {
            Map<String, Object> body = StandIns.json(exchange);
            if (cc.find("apps", String.valueOf(body.get("app_guid"))) == null) {
                throw new AceError(404, "Unknown app: " + body.get("app_guid"));
            }
            templates.put(StandIns.decode(s[1]), "/v2/apps/" + body.get("app_guid"));
            return null;
        } else if (s.length == 3 && s[1].equals("createApp") && method.equals("POST")) {
            Map<String, Object> body = StandIns.json(exchange);
            String template = StandIns.decode(s[2]);
            if (!templates.containsKey(template)) {
                throw new AceError(404, "Unknown template: " + template);
            }
            List<Map<String, Object>> spaces = cc.where("spaces", null, null);
            if (spaces.isEmpty()) {
                throw new AceError(404, "No space to create the application in");
            }
            Map<String, Object> app = cc.create("apps", StandIns.map("name", body.get("applicationName"), "space_guid",
                    CloudControllerStub.guid(spaces.get(0)), "state", Boolean.TRUE.equals(body.get("start")) ? "STARTED" : "STOPPED",
                    "instances", 1, "memory", 512, "template", template));
            return StandIns.map("app_guid", CloudControllerStub.guid(app));
        }
        throw new AceError(404, "Unknown request " + method + " /rest/" + String.join("/", s));
    }

    private Object certs(HttpExchange exchange, String method, String[] s) throws IOException {
        if (s[1].equals("sslServerNames") && method.equals("GET")) {
            List<String> names = new ArrayList<String>();
            for (Map.Entry<String, Map<String, Map<String, Object>>> org : certs.entrySet()) {
                if (s.length == 2 || org.getKey().equals(s[2])) {
                    names.addAll(org.getValue().keySet());
                }
            }
            return StandIns.map("sslServerNames", names);
        } else if (s[1].equals("info") && s.length == 3 && method.equals("GET")) {
            for (Map<String, Map<String, Object>> org : certs.values()) {
                if (org.containsKey(s[2])) {
                    return org.get(s[2]);
                }
            }
            throw new AceError(404, "No certificate for host " + s[2]);
        } else if (s[1].equals("certinfo") && method.equals("POST")) {
            try {
                return certInfo((String) StandIns.json(exchange).get("certificate"));
            } catch (Exception e) {
                return StandIns.map("error", "Unable to parse the certificate: " + e.getMessage());
            }
        } else if (s.length == 2 && method.equals("PUT")) {
            if (cc.find("organizations", s[1]) == null) {
                throw new AceError(404, "Unknown organization: " + s[1]);
            }
            Map<String, Object> payload = StandIns.json(exchange);
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            try {
                info.put("cert", certInfo((String) payload.get("certificate")));
                if (payload.get("intermediateCertificate") != null) {
                    info.put("intermediate", certInfo((String) payload.get("intermediateCertificate")));
                }
            } catch (Exception e) {
                return bytes("{\"error\": " + StandIns.MAPPER.writeValueAsString("Unable to parse the certificate: " + e.getMessage()) + "}");
            }
            certs.computeIfAbsent(s[1], k -> new ConcurrentHashMap<String, Map<String, Object>>()).put((String) payload.get("hostname"), info);
            return bytes("{}");
        } else if (s.length == 3 && method.equals("DELETE")) {
            Map<String, Map<String, Object>> org = certs.get(s[1]);
            if (org == null || org.remove(s[2]) == null) {
                throw new AceError(404, "No certificate for host " + s[2]);
            }
            return bytes("{}");
        }
        throw new AceError(404, "Unknown request " + method + " /rest/" + String.join("/", s));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * NotBefore, NotAfter, Subject and Issuer of a Base64-encoded certificate file (PEM or DER).
     */
    private static Map<String, Object> certInfo(String base64) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        return StandIns.map("NotBefore", cert.getNotBefore().toString(), "NotAfter", cert.getNotAfter().toString(), "Subject",
                cert.getSubjectX500Principal().getName(), "Issuer", cert.getIssuerX500Principal().getName());
    }

    /**
     * Guids of the apps, service offerings or service instances (or the templates) each of whose
     * named fields contains the given text, ignoring case.
     */
    private Object search(String kind, Map<String, List<String>> query) {
        if (kind.equals("templates")) {
            List<Object> found = new ArrayList<Object>();
            for (Map.Entry<String, String> template : templates.entrySet()) {
                Map<String, Object> info = StandIns.map("id", template.getKey(), "name", template.getKey(), "descriptionURL",
                        template.getValue());
                if (matches(info, query)) {
                    found.add(info);
                }
            }
            return found;
        }
        String type = kind.equals("apps") ? "apps" : kind.equals("offerings") ? "services" : kind.equals("services") ? "service_instances" : null;
        if (type == null) {
            throw new AceError(404, "Unknown search " + kind);
        }
        List<String> guids = new ArrayList<String>();
        for (Map<String, Object> resource : cc.where(type, null, null)) {
            if (matches(CloudControllerStub.entity(resource), query)) {
                guids.add(CloudControllerStub.guid(resource));
            }
        }
        return guids;
    }

    private static boolean matches(Map<String, Object> fields, Map<String, List<String>> query) {
        for (Map.Entry<String, List<String>> criterion : query.entrySet()) {
            Object value = fields.get(criterion.getKey());
            if (value == null || !value.toString().toLowerCase().contains(criterion.getValue().get(0).toLowerCase())) {
                return false;
            }
        }
        return true;
    }
}
