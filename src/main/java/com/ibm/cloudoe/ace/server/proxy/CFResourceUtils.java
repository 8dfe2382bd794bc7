/*
 * Keeps a registry of resource definitions keyed by type, built on first use, where each
 * definition lists fields that refer to other types. Request paths are mapped to definitions
 * through this registry, and nested response maps are walked along the same field graph. Every
 * public lookup calls initResources first, so the map exists before it is read. loadListeners
 * reads proxyListeners.json and attaches listener instances to the named types and methods.
 * collectGuids and flattenResource pull guid values out of response maps, and flattenResource
 * recurses through the field graph up to a depth limit.
 */
package com.ibm.cloudoe.ace.server.proxy;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.configuration.IConfiguration;
import com.ibm.cloudoe.ace.configuration.ReadOnlyJsonConfiguration;
import com.ibm.cloudoe.ace.server.proxy.ResourceDef.ResourceField;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CFResourceUtils {

	/**
	 * Package-visible so that ResourceDef.getResourceDef can read it directly. That read does not
	 * build the map, so it relies on a lookup here having run first.
	 */
	static Map<String, ResourceDef> resources;

	/**
	 * A later definition with the same type replaces the earlier one. The definition is returned
	 * so that callers can set privilege flags on it.
	 */
	private static ResourceDef addResource(ResourceDef def) {
		resources.put(def.type, def);
		return def;
	}

	/**
	 * Builds the map only once, one thread at a time, so that no lookup sees it half built. Later
	 * calls see the non-null map and return, and every public lookup calls this first.
	 */
	private static synchronized void initResources() {
		if (resources == null) {
			resources = new HashMap();
			// Kept in def so that POST can be given a fixed privilege flag. Without the flag,
			// privilege for POST on organizations is decided by listeners.
			ResourceDef def = addResource(new ResourceDef("organizations", false, new ResourceField[] {
					new ResourceField("auditors", "users"), new ResourceField("private_domains", "private_domains"),
					new ResourceField("managers", "users"), new ResourceField("billing_managers", "users"),
					new ResourceField("spaces", "spaces"), new ResourceField("users", "users") }));

			// When the orgCreationAllowed setting is true, POST on organizations is always treated
			// as privileged.
			if (ACEConfiguration.getInstance().getBooleanValue("orgCreationAllowed")) {
				def.setIsPriviledged("POST", true);
			}

			addResource(new ResourceDef("users", false, new ResourceField[] {
					new ResourceField("audited_spaces", "spaces"),
					new ResourceField("billing_managed_organizations", "organizations"),
					new ResourceField("default_space", "spaces"),
					new ResourceField("managed_organizations", "organizations"),
					new ResourceField("managed_spaces", "spaces"), new ResourceField("organizations", "organizations"),
					new ResourceField("spaces", "spaces") }));

			addResource(new ResourceDef("spaces", false, new ResourceField[] {
					new ResourceField("applications", "apps"), new ResourceField("auditors", "users"),
					new ResourceField("developers", "users"), new ResourceField("domains", "domains"),
					new ResourceField("managers", "users"), new ResourceField("organization", "organizations"),
					new ResourceField("service_instances", "service_instances"),
					new ResourceField("services", "services") }));

			// The boolean marks entries that carry a metadata block with a guid. flattenResource
			// emits a DefinedMap only for types where it is true.
			addResource(new ResourceDef("apps", true,
					new ResourceField[] { new ResourceField("space", "spaces"),
							new ResourceField("servicebinding", "service_instances"),
							new ResourceField("restage", "restage"), new ResourceField("routes", "routes") }));

			addResource(new ResourceDef("service_plans", false,
					new ResourceField[] { new ResourceField("service", "services") }));

			addResource(new ResourceDef("services", true,
					new ResourceField[] { new ResourceField("space", "spaces"),
							new ResourceField("servicebinding", "service_instances"),
							new ResourceField("routes", "routes") }));

			addResource(new ResourceDef("service_instances", true,
					new ResourceField[] { new ResourceField("space", "spaces"),
							new ResourceField("servicebinding", "service_instances"),
							new ResourceField("servicebinding", "service_instances"),
							new ResourceField("routes", "routes") }));

			addResource(new ResourceDef("service_bindings", false,
					new ResourceField[] { new ResourceField("space", "spaces"),
							new ResourceField("serviceplan", "service_plans"), new ResourceField("routes", "routes") }));

			// Summary types are reached from a URL whose third segment is summary, such as
			// apps/g1/summary. Their fields point to other summary types, so they form a separate
			// graph.
			addResource(new ResourceDef("apps_summary", true,
					new ResourceField[] { new ResourceField("services", "service_instances_summary") }));

			addResource(new ResourceDef("service_bindings_summary", false,
					new ResourceField[] { new ResourceField("service_plan", "service_plans_summary") }));

			addResource(new ResourceDef("service_instances_summary", true,
					new ResourceField[] { new ResourceField("service_plan", "service_plans_summary") }));

			addResource(new ResourceDef("service_plans_summary", false,
					new ResourceField[] { new ResourceField("service", "services_summary") }));

			addResource(new ResourceDef("services_summary", true, new ResourceField[] {}));

			addResource(new ResourceDef("spaces_summary", false, new ResourceField[] {
					new ResourceField("apps", "apps_summary"), new ResourceField("services", "service_instances_summary") }));

			addResource(new ResourceDef("organizations_summary", true,
					new ResourceField[] { new ResourceField("spaces", "spaces_summary") }));

			addResource(new ResourceDef("user_provided_service_instances", true, new ResourceField[] {}));

			addResource(new ResourceDef("restage", false, new ResourceField[] {}));

			// users_summary has no fields, and its fixed GET flag makes GET on it always
			// privileged.
			def = addResource(new ResourceDef("users_summary", false, new ResourceField[] {}));
			def.setIsPriviledged("GET", true);
		}
	}

	/**
	 * The first segment picks the top-level type, and a third segment picks a related type, either
	 * through the field list or, for summary, the matching _summary type. For example,
	 * "/v2/spaces/g1/developers?x=1" becomes [spaces, g1, developers], and the spaces field
	 * developers resolves to users. "/v2/apps/g1/summary" resolves to apps_summary. Segments after
	 * the third are ignored, and an unknown type or field gives null.
	 */
	public static ResourceDef getResourceDefForURL(String url) {
		initResources();
		String[] segments = getResourceURLSegments(url);
		// An empty array comes only from a path of slashes such as "/", and then null is returned.
		if (segments.length > 0) {
			ResourceDef def = resources.get(segments[0]);
			if (segments.length > 2 && def != null) {
				String type = segments[2];
				if ("summary".equals(type)) {
					type = segments[0] + "_summary";
					def = resources.get(type);
				} else {
					def = def.getResourceDef(type);
				}

			}
			return def;
		}
		return null;
	}

	public static ResourceDef getResource(String type) {
		initResources();
		return resources.get(type);
	}

	/**
	 * Strips a query string and a leading "/v2/" before splitting. For example,
	 * "/v2/apps/g1?inline=1" yields [apps, g1]. A path without that prefix keeps its leading
	 * slash, so "/apps" yields ["", "apps"], whose first segment matches no type.
	 */
	public static String[] getResourceURLSegments(String url) {
		int inx = url.indexOf('?');
		if (inx > 0) {
			url = url.substring(0, inx);
		}
		if (url.startsWith("/v2/")) {
			url = url.substring(4);
		}
		return url.split("/");
	}

	/**
	 * The lookup result is used unchecked, so an unregistered resourceName throws
	 * NullPointerException.
	 */
	public static void addListener(String resourceName, String method, ProxyListener listener) {
		initResources();
		ResourceDef resourceDef = resources.get(resourceName);
		resourceDef.addListener(method, listener);
	}

	/**
	 * Each entry names a listener class and comma-separated method and type lists. One instance is
	 * created per entry and registered under every method and type pair. For example, method "GET,
	 * PUT" with type "apps,spaces" adds the same instance four times. Spaces around the commas are
	 * dropped by the split pattern.
	 */
	public static void loadListeners() throws IOException {
		try (InputStream inputStream = CFResourceUtils.class.getResourceAsStream("proxyListeners.json")) {
			ReadOnlyJsonConfiguration readOnlyJsonConfiguration = new ReadOnlyJsonConfiguration(inputStream);
			IConfiguration[] listeners = readOnlyJsonConfiguration.getSubConfigs("proxyListeners");
			for (int i = 0; i < listeners.length; i++) {
				IConfiguration listenerDef = listeners[i];
				ProxyListener listener = listenerDef.getValueAsInstance("class", ProxyListener.class);
				String methodsStr = listenerDef.getStringValue("method");
				String[] methods = methodsStr.split("\\s*,\\s*");
				String typeStr = listenerDef.getStringValue("type");
				String[] types = typeStr.split("\\s*,\\s*");
				for (int j = 0; j < methods.length; j++) {
					for (int k = 0; k < types.length; k++) {
						addListener(types[k], methods[j], listener);
					}
				}
			}
		}
	}

	/**
	 * Takes the guid from the metadata map when it is present, and otherwise from the top level. A
	 * missing guid adds null, so the output keeps one entry per input, in order.
	 */
	public static List<String> collectGuids(List<Map<String, Object>> resourceList) {
		List<String> guids = new ArrayList<String>();
		for (Map<String, Object> resource : resourceList) {
			Map<String, Object> resourceMetadata = (Map) resource.get("metadata");
			String guid = null;
			if (resourceMetadata != null) {
				guid = (String) resourceMetadata.get("guid");
			} else {
				guid = (String) resource.get("guid");
			}

			guids.add(guid);
		}
		return guids;
	}

	/**
	 * Pairs a resource map with the guid that flattenResource found for it.
	 */
	public static class DefinedMap {
		public Map<String, Object> resource;
		public String guid;

		public DefinedMap(Map<String, Object> resource, String guid) {
			this.resource = resource;
			this.guid = guid;
		}
	}

	/**
	 * depth counts levels including this one: depth 1 yields at most this resource, and depth 2
	 * adds its direct references. For example, an apps entry at depth 2 whose entity.space is a
	 * map is added itself. The space is then visited at depth 1, but spaces has no metadata, so
	 * nothing is added for it.
	 */
	public static List<DefinedMap> flattenResource(Map<String, Object> resource, ResourceDef resourceDef, int depth) {

		List<DefinedMap> flattedResources = new ArrayList<DefinedMap>();

		if(depth <= 0) {
			return flattedResources;
		}

		if(resourceDef == null) {
			return flattedResources;
		}

		if (resourceDef.hasMetadata) {
			Map<String, Object> resourceMetadata = (Map) resource.get("metadata");
			String guid = null;
			if (resourceMetadata != null) {
				guid = (String) resourceMetadata.get("guid");
			} else {
				guid = (String) resource.get("guid");
			}

			flattedResources.add(new DefinedMap(resource, guid));
		}

		// Children are visited only while depth remains. A list recurses once per element, and
		// values of any other kind are skipped.
		if (depth > 1) {
			Map<String, Object> resourceEntity = (Map) resource.get("entity");
			// Summary-style maps have no entity, so a map with its own top-level guid serves as
			// its own entity.
			if (resourceEntity == null) {
				if(resource.containsKey("guid")) {
					resourceEntity = (Map) resource;
				}

			}
			for (int i = 0; i < resourceDef.fields.length; i++) {
				ResourceField resourceField = resourceDef.fields[i];
				// Fields whose refType is not in the registry, such as routes, are skipped.
				ResourceDef nestedDef = getResource(resourceField.refType);
				if(nestedDef != null && resourceEntity != null) {
					Object object = resourceEntity.get(resourceField.name);
					if (object instanceof Map) {
						Map<String, Object> subResource = (Map<String, Object>) object;
						flattedResources.addAll(CFResourceUtils.flattenResource(subResource, nestedDef, depth - 1));
					} else if (object instanceof List) {
						List<Map<String, Object>> resources = (List<Map<String, Object>>) object;
						for (Map<String, Object> subResource : resources) {
							flattedResources.addAll(CFResourceUtils.flattenResource(subResource, nestedDef, depth - 1));
						}
					}
				}
			}
		}
		return flattedResources;
	}
}
