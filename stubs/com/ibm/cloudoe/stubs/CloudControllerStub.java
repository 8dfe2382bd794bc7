/*
 * Stand-in for the Cloud Foundry Cloud Controller, API v2: an in-memory store of v2 resources
 * ({"metadata": {...}, "entity": {...}}) with /v2/info, listing (paging through next_url,
 * q=field:value filters, inline-relations-depth), get, create, update (merging), delete, the
 * relation URLs that resources name (spaces_url, service_plans_url, ...), association PUT and
 * DELETE, and the app, space, organization and user summaries. Everything but /v2/info needs a
 * bearer token that the UAA stand-in issued; errors are CF-style JSON with code and description.
 */
package com.ibm.cloudoe.stubs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class CloudControllerStub implements HttpHandler {

    /** The to-many relations of each resource type: relation name, child type, link field. */
    private static final Map<String, String[][]> RELATIONS = new LinkedHashMap<String, String[][]>();

    static {
        RELATIONS.put("organizations", new String[][] { { "spaces", "spaces", "organization_guid" },
                { "private_domains", "private_domains", "owning_organization_guid" }, { "domains", "private_domains", "owning_organization_guid" },
                { "users", "users", null }, { "managers", "users", null }, { "billing_managers", "users", null }, { "auditors", "users", null } });
        RELATIONS.put("spaces", new String[][] { { "apps", "apps", "space_guid" }, { "routes", "routes", "space_guid" },
                { "service_instances", "service_instances", "space_guid" }, { "developers", "users", null }, { "managers", "users", null },
                { "auditors", "users", null }, { "domains", "private_domains", null } });
        RELATIONS.put("apps", new String[][] { { "routes", "routes", null }, { "service_bindings", "service_bindings", "app_guid" },
                { "events", "events", "actee" } });
        RELATIONS.put("services", new String[][] { { "service_plans", "service_plans", "service_guid" } });
        RELATIONS.put("service_plans", new String[][] { { "service_instances", "service_instances", "service_plan_guid" },
                { "service_plan_visibilities", "service_plan_visibilities", "service_plan_guid" } });
        RELATIONS.put("service_instances", new String[][] { { "service_bindings", "service_bindings", "service_instance_guid" } });
        RELATIONS.put("users", new String[][] { { "organizations", "organizations", null }, { "spaces", "spaces", null } });
        RELATIONS.put("routes", new String[][] { { "apps", "apps", null } });
    }

    private final StandIns standIns;
    private final int pageSize;
    /** Resources by type, then guid, in creation order. */
    final Map<String, Map<String, Map<String, Object>>> store = new LinkedHashMap<String, Map<String, Map<String, Object>>>();

    @SuppressWarnings("unchecked")
    CloudControllerStub(StandIns standIns) {
        this.standIns = standIns;
        this.pageSize = (Integer) standIns.settings.get("pageSize");
        List<Object> userGuids = new ArrayList<Object>(standIns.uaa.users.keySet());
        for (Object guid : userGuids) {
            create("users", StandIns.map("guid", guid, "admin", false, "active", true));
        }
        for (Map<String, Object> org : standIns.list("organizations")) {
            Map<String, Object> created = create("organizations", StandIns.map("name", org.get("name"), "status", "active",
                    "billing_enabled", false, "users_guids", userGuids, "managers_guids", userGuids));
            for (String space : (List<String>) org.get("spaces")) {
                create("spaces", StandIns.map("name", space, "organization_guid", guid(created), "developers_guids", userGuids,
                        "managers_guids", userGuids));
            }
        }
        for (String domain : (List<String>) standIns.settings.get("sharedDomains")) {
            create("shared_domains", StandIns.map("name", domain, "wildcard", true));
        }
    }

    static String guid(Map<String, Object> resource) {
        return (String) meta(resource).get("guid");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> meta(Map<String, Object> resource) {
        return (Map<String, Object>) resource.get("metadata");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> entity(Map<String, Object> resource) {
        return (Map<String, Object>) resource.get("entity");
    }

    synchronized Map<String, Map<String, Object>> collection(String type) {
        if (!store.containsKey(type)) {
            store.put(type, new LinkedHashMap<String, Map<String, Object>>());
        }
        return store.get(type);
    }

    synchronized Map<String, Object> find(String type, String guid) {
        if (type.equals("domains")) {
            Map<String, Object> found = collection("private_domains").get(guid);
            return found != null ? found : collection("shared_domains").get(guid);
        }
        return collection(type).get(guid);
    }

    /**
     * Every resource of the type whose entity has value under field, in creation order.
     */
    synchronized List<Map<String, Object>> where(String type, String field, Object value) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> resource : collection(type).values()) {
            if (field == null || String.valueOf(value).equals(String.valueOf(entity(resource).get(field)))) {
                found.add(resource);
            }
        }
        return found;
    }

    synchronized Map<String, Object> create(String type, Map<String, Object> entity) {
        String guid = entity.containsKey("guid") ? (String) entity.remove("guid") : UUID.randomUUID().toString();
        String now = now();
        Map<String, Object> resource = StandIns.map("metadata",
                StandIns.map("guid", guid, "url", "/v2/" + type + "/" + guid, "created_at", now, "updated_at", now), "entity",
                new LinkedHashMap<String, Object>(entity));
        collection(type).put(guid, resource);
        return resource;
    }

    synchronized Map<String, Object> update(Map<String, Object> resource, Map<String, Object> changes) {
        entity(resource).putAll(changes);
        meta(resource).put("updated_at", now());
        return resource;
    }

    synchronized boolean delete(String type, String guid) {
        return collection(type).remove(guid) != null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());
    }

    /**
     * A copy of the resource with its relation URLs, and its relations inlined to depth.
     */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> render(String type, Map<String, Object> resource, int depth) {
        Map<String, Object> entity = new LinkedHashMap<String, Object>(entity(resource));
        String guid = guid(resource);
        for (Map.Entry<String, Object> field : new ArrayList<Map.Entry<String, Object>>(entity(resource).entrySet())) {
            String key = field.getKey();
            if (key.endsWith("_guid") && field.getValue() instanceof String) {
                String name = key.substring(0, key.length() - 5);
                String parentType = name.equals("owning_organization") ? "organizations" : name + "s";
                entity.put(name + "_url", "/v2/" + parentType + "/" + field.getValue());
                Map<String, Object> parent = find(parentType, (String) field.getValue());
                if (depth > 0 && parent != null) {
                    entity.put(name, render(parentType, parent, depth - 1));
                }
            } else if (key.endsWith("_guids")) {
                entity.remove(key);
            }
        }
        String[][] relations = RELATIONS.get(type);
        if (relations != null) {
            for (String[] relation : relations) {
                entity.put(relation[0] + "_url", "/v2/" + type + "/" + guid + "/" + relation[0]);
                if (depth > 0) {
                    List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> child : related(type, resource, relation)) {
                        children.add(render(relation[1], child, depth - 1));
                    }
                    entity.put(relation[0], children);
                }
            }
        }
        return StandIns.map("metadata", new LinkedHashMap<String, Object>(meta(resource)), "entity", entity);
    }

    /**
     * The children of a relation: those whose link field names the parent, or, for relations
     * without one, those the parent lists under RELATION_guids or that list the parent under
     * TYPE_guids (a user's spaces: those listing the user as developer).
     */
    @SuppressWarnings("unchecked")
    synchronized List<Map<String, Object>> related(String type, Map<String, Object> parent, String[] relation) {
        if (relation[2] != null) {
            return where(relation[1], relation[2], guid(parent));
        }
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        Object listed = entity(parent).get(relation[0] + "_guids");
        for (Map<String, Object> child : collection(relation[1]).values()) {
            Object back = entity(child).get((type.equals("users") && relation[1].equals("spaces") ? "developers" : type) + "_guids");
            if ((listed instanceof List && ((List<Object>) listed).contains(guid(child)))
                    || (back instanceof List && ((List<Object>) back).contains(guid(parent)))) {
                found.add(child);
            }
        }
        return found;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        handle(exchange, StandIns.path(exchange));
    }

    /**
     * Serves a /v2 path; the ACE stand-in hands its rest/v2 requests on here.
     */
    void handle(HttpExchange exchange, String path) throws IOException {
        try {
            Map<String, List<String>> query = StandIns.params(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.equals("/v2/info")) {
                Map<String, Object> claims = standIns.uaa.claims(exchange.getRequestHeaders().getFirst("Authorization"));
                StandIns.send(exchange, 200, StandIns.map("name", "cloud-controller-stand-in", "build", "stand-in",
                        "api_version", "2.0.0", "authorization_endpoint", standIns.url("uaa"), "token_endpoint",
                        standIns.url("uaa"), "user", claims == null ? null : claims.get("user_id")));
                return;
            }
            if (standIns.uaa.claims(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
                // In this stub, a request with no Authorization header gets the same 401 code 1000
                // CF-InvalidAuthToken as one with a bad token. The real Cloud Controller reports a
                // missing token separately, as CF-NotAuthenticated with code 10002.
                error(exchange, 401, 1000, "CF-InvalidAuthToken", "Invalid Auth Token");
                return;
            }
            String[] segments = path.replaceAll("/$", "").split("/");
            if (segments.length < 3 || !segments[1].equals("v2")) {
                error(exchange, 404, 10000, "CF-NotFound", "Unknown request");
                return;
            }
            String type = segments[2];
            int depth = StandIns.param(query, "inline-relations-depth") == null ? 0
                    : Integer.parseInt(StandIns.param(query, "inline-relations-depth"));
            if (segments.length == 3) {
                if (method.equals("GET")) {
                    list(exchange, path, query, type, collectionList(type), depth);
                } else if (method.equals("POST")) {
                    Map<String, Object> body = StandIns.json(exchange);
                    String taken = nameTaken(type, body, null);
                    if (taken != null) {
                        // This stub uses one generic CF-NameTaken error with code 10014 for every
                        // type. The real Cloud Controller uses a distinct error for each type,
                        // such as CF-OrganizationNameTaken or CF-SpaceNameTaken.
                        error(exchange, 400, 10014, "CF-NameTaken", "The " + type + " name is taken: " + taken);
                        return;
                    }
                    // This stub stores the posted body as the entity without checking required
                    // fields or field types. The real Cloud Controller answers 400 when a required
                    // attribute is missing.
                    StandIns.send(exchange, 201, render(type, create(type.equals("domains") ? "private_domains" : type, body), 0));
                } else {
                    error(exchange, 405, 10000, "CF-NotAllowed", method + " is not allowed on " + path);
                }
                return;
            }
            Map<String, Object> resource = find(type, segments[3]);
            if (resource == null) {
                error(exchange, 404, 10000, "CF-NotFound", "The " + type + " could not be found: " + segments[3]);
                return;
            }
            if (segments.length == 4) {
                if (method.equals("GET")) {
                    StandIns.send(exchange, 200, render(type, resource, depth));
                } else if (method.equals("PUT")) {
                    Map<String, Object> body = StandIns.json(exchange);
                    String taken = nameTaken(type, body, segments[3]);
                    if (taken != null) {
                        error(exchange, 400, 10014, "CF-NameTaken", "The " + type + " name is taken: " + taken);
                        return;
                    }
                    StandIns.send(exchange, 201, render(type, update(resource, body), 0));
                } else if (method.equals("DELETE")) {
                    // This stub deletes an organization or space even when spaces, apps or other
                    // children still point to it, and those children stay in the store. The real
                    // Cloud Controller refuses such a delete with CF-AssociationNotEmpty unless
                    // recursive=true is given.
                    delete(type.equals("domains") ? "private_domains" : type, segments[3]);
                    StandIns.send(exchange, 204, null);
                } else {
                    error(exchange, 405, 10000, "CF-NotAllowed", method + " is not allowed on " + path);
                }
            } else if (segments[4].equals("summary") && method.equals("GET")) {
                StandIns.send(exchange, 200, summary(type, resource));
            } else if (segments.length == 5 && method.equals("GET")) {
                String[] relation = relation(type, segments[4]);
                if (relation == null) {
                    error(exchange, 404, 10000, "CF-NotFound", "Unknown relation " + segments[4]);
                    return;
                }
                list(exchange, path, query, relation[1], related(type, resource, relation), depth);
            } else if (segments.length == 6 && (method.equals("PUT") || method.equals("DELETE"))) {
                associate(resource, segments[4], segments[5], method.equals("PUT"));
                StandIns.send(exchange, 201, render(type, resource, 0));
            } else {
                error(exchange, 404, 10000, "CF-NotFound", "Unknown request " + method + " " + path);
            }
        } catch (RuntimeException e) {
            // This stub maps every RuntimeException to a 400 CF-MessageParseError, including
            // failures that have nothing to do with parsing the request. The real Cloud Controller
            // uses that error only for a malformed request and reports internal failures as 500
            // CF-ServerError.
            error(exchange, 400, 1001, "CF-MessageParseError", String.valueOf(e));
        }
    }

    private List<Map<String, Object>> collectionList(String type) {
        if (type.equals("domains")) {
            List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(collection("private_domains").values());
            all.addAll(collection("shared_domains").values());
            return all;
        }
        return new ArrayList<Map<String, Object>>(collection(type).values());
    }

    private static String[] relation(String type, String name) {
        String[][] relations = RELATIONS.get(type);
        if (relations != null) {
            for (String[] relation : relations) {
                if (relation[0].equals(name)) {
                    return relation;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private synchronized void associate(Map<String, Object> resource, String relation, String childGuid, boolean add) {
        List<Object> guids = (List<Object>) entity(resource).get(relation + "_guids");
        guids = guids == null ? new ArrayList<Object>() : new ArrayList<Object>(guids);
        guids.remove(childGuid);
        if (add) {
            guids.add(childGuid);
        }
        entity(resource).put(relation + "_guids", guids);
    }

    /**
     * The clashing name when another resource of the type has the same name (or label and
     * provider) under the same parent; otherwise null.
     */
    private synchronized String nameTaken(String type, Map<String, Object> body, String selfGuid) {
        Object name = body.containsKey("label") ? body.get("label") : body.get("name");
        if (name == null || type.equals("users") || type.equals("service_plan_visibilities")) {
            return null;
        }
        for (Map<String, Object> other : collection(type).values()) {
            Map<String, Object> e = entity(other);
            if (!guid(other).equals(selfGuid) && name.equals(e.containsKey("label") ? e.get("label") : e.get("name"))
                    && same(e, body, "provider") && same(e, body, "space_guid") && same(e, body, "organization_guid")
                    && same(e, body, "service_guid")) {
                return String.valueOf(name);
            }
        }
        return null;
    }

    private static boolean same(Map<String, Object> a, Map<String, Object> b, String key) {
        return !b.containsKey(key) || String.valueOf(a.get(key)).equals(String.valueOf(b.get(key)));
    }

    /**
     * One page of resources that pass the q filters, with next_url while more remain.
     */
    private void list(HttpExchange exchange, String path, Map<String, List<String>> query, String type,
            List<Map<String, Object>> all, int depth) throws IOException {
        List<Map<String, Object>> matching = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> resource : all) {
            if (matches(resource, query.get("q"))) {
                matching.add(resource);
            }
        }
        String perPageParam = StandIns.param(query, "results-per-page");
        // This stub accepts any results-per-page value with no range check. The real Cloud
        // Controller rejects values outside 1 to 100 with a 400 query-parameter error.
        int perPage = perPageParam == null ? pageSize : Integer.parseInt(perPageParam);
        String pageParam = StandIns.param(query, "page");
        int page = pageParam == null ? 1 : Integer.parseInt(pageParam);
        int pages = Math.max(1, (matching.size() + perPage - 1) / perPage);
        List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
        for (int i = (page - 1) * perPage; i < Math.min(matching.size(), page * perPage); i++) {
            resources.add(render(type, matching.get(i), depth));
        }
        StandIns.send(exchange, 200, StandIns.map("total_results", matching.size(), "total_pages", pages, "prev_url",
                page > 1 ? pageUrl(path, query, page - 1) : null, "next_url", page < pages ? pageUrl(path, query, page + 1) : null,
                "resources", resources));
    }

    private static String pageUrl(String path, Map<String, List<String>> query, int page) {
        StringBuilder url = new StringBuilder(path).append("?page=").append(page);
        for (Map.Entry<String, List<String>> param : query.entrySet()) {
            if (!param.getKey().equals("page")) {
                for (String value : param.getValue()) {
                    url.append('&').append(StandIns.encode(param.getKey())).append('=').append(StandIns.encode(value));
                }
            }
        }
        return url.toString();
    }

    /**
     * Every filter must hold: field:value (equal), field>value or field<value (compared as text).
     */
    private static boolean matches(Map<String, Object> resource, List<String> filters) {
        if (filters != null) {
            for (String filter : filters) {
                int at = filter.indexOf(':');
                int gt = filter.indexOf('>');
                int lt = filter.indexOf('<');
                int op = at >= 0 ? at : gt >= 0 ? gt : lt;
                if (op < 0) {
                    continue;
                }
                String field = filter.substring(0, op);
                String value = filter.substring(op + 1);
                Object actual = field.equals("guid") ? guid(resource) : entity(resource).get(field);
                if (field.equals("timestamp") && actual == null) {
                    actual = meta(resource).get("created_at");
                }
                int compared = String.valueOf(actual).compareTo(value);
                if (actual == null || (op == at && compared != 0) || (op == gt && compared <= 0) || (op == lt && compared >= 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The CC summaries: the resource's fields at the top level with its guid, and its relations
     * inlined as summaries too.
     */
    synchronized Map<String, Object> summary(String type, Map<String, Object> resource) {
        Map<String, Object> summary = new LinkedHashMap<String, Object>(entity(resource));
        summary.put("guid", guid(resource));
        for (String key : new ArrayList<String>(summary.keySet())) {
            if (key.endsWith("_guids")) {
                summary.remove(key);
            }
        }
        if (type.equals("apps")) {
            summary.put("running_instances", "STARTED".equals(summary.get("state")) ? summary.getOrDefault("instances", 1) : 0);
            List<Object> services = new ArrayList<Object>();
            for (Map<String, Object> binding : where("service_bindings", "app_guid", guid(resource))) {
                Map<String, Object> instance = find("service_instances", (String) entity(binding).get("service_instance_guid"));
                if (instance != null) {
                    services.add(summary("service_instances", instance));
                }
            }
            summary.put("services", services);
            List<Object> routes = new ArrayList<Object>();
            for (Map<String, Object> route : related("apps", resource, relation("apps", "routes"))) {
                routes.add(summary("routes", route));
            }
            summary.put("routes", routes);
        } else if (type.equals("spaces")) {
            List<Object> apps = new ArrayList<Object>();
            for (Map<String, Object> app : where("apps", "space_guid", guid(resource))) {
                apps.add(summary("apps", app));
            }
            summary.put("apps", apps);
            List<Object> services = new ArrayList<Object>();
            for (Map<String, Object> instance : where("service_instances", "space_guid", guid(resource))) {
                services.add(summary("service_instances", instance));
            }
            summary.put("services", services);
        } else if (type.equals("organizations")) {
            List<Object> spaces = new ArrayList<Object>();
            for (Map<String, Object> space : where("spaces", "organization_guid", guid(resource))) {
                spaces.add(StandIns.map("guid", guid(space), "name", entity(space).get("name"), "app_count",
                        where("apps", "space_guid", guid(space)).size(), "service_count",
                        where("service_instances", "space_guid", guid(space)).size()));
            }
            summary.put("spaces", spaces);
        } else if (type.equals("service_instances")) {
            Map<String, Object> plan = find("service_plans", String.valueOf(summary.get("service_plan_guid")));
            if (plan != null) {
                Map<String, Object> planSummary = StandIns.map("guid", guid(plan), "name", entity(plan).get("name"));
                Map<String, Object> service = find("services", String.valueOf(entity(plan).get("service_guid")));
                if (service != null) {
                    planSummary.put("service", summary("services", service));
                }
                summary.put("service_plan", planSummary);
            }
            summary.put("bound_app_count", where("service_bindings", "service_instance_guid", guid(resource)).size());
        } else if (type.equals("users")) {
            Map<String, Object> entity = new LinkedHashMap<String, Object>(summary);
            entity.remove("guid");
            for (String relation : new String[] { "organizations", "spaces" }) {
                List<Object> inlined = new ArrayList<Object>();
                for (Map<String, Object> child : related("users", resource, relation("users", relation))) {
                    inlined.add(render(relation, child, 0));
                }
                entity.put(relation, inlined);
            }
            return StandIns.map("metadata", new LinkedHashMap<String, Object>(meta(resource)), "entity", entity);
        }
        return summary;
    }

    static void error(HttpExchange exchange, int status, int code, String errorCode, String description) throws IOException {
        StandIns.send(exchange, status, StandIns.map("code", code, "description", description, "error_code", errorCode));
    }
}
