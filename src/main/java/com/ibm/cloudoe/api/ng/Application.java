package com.ibm.cloudoe.api.ng;

import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.api.CloudOEException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Application resource of type "apps"; getRequiredFields lists name, space_guid and buildpack as
 * required.
 */
public class Application extends NGResource {

	public Application(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	public Application() {
	}

	/**
	 * Set the stack information for an application
	 * 
	 * Set the stack information for an application. Currently, this only looks for a stack by name.
	 * 
	 * @param client the client used to look up the stack
	 * @param stackName name of stack
	 * @throws CloudOEException if no stack information is returned for the name
	 * @throws CloudServerException if the stack is unknown or its url and guid can't be determined
	 */
	public Application setStackInfo(NGClient client, String stackName) {
		Map<String, Object> stackInfoMap = client.getStackInfo(stackName);
		// An empty lookup result is reported as an invalid stack name, before any field is read.
		if (stackInfoMap.isEmpty())
			throw new CloudOEException("Invalid application stack specified '" + stackName + "'.");
		
		String stackUrl = null;
		String stackGuid = null;
		
		// Check to see if we have a valid stack.  If we don't throw an exception. Otherwise, continue.
		if (stackInfoMap.containsKey("total_results")) {
            // A zero count means no stack has this name. If "total_results" is absent, this block
            // is skipped and the null check at the end throws instead.
            int totalResults = (Integer) stackInfoMap.get("total_results");
            if (totalResults == 0) {
                throw new CloudServerException(LocalizedMessage.INVALID_STACK_NAME, stackName); 
            }

            // Get the stack's entity information
            ArrayList<?> resources = (ArrayList<?>) stackInfoMap.get("resources");
            if (resources == null)
            	throw new CloudServerException(LocalizedMessage.ERROR_GETTING_STACK_INFO, stackName);
            
            // Only the first resource is read; the non-zero total_results is what lets index 0 be
            // read.
            @SuppressWarnings("unchecked")
            Map<String, Object> elements = (Map<String, Object>) resources.get(0);
            if (elements == null)
            	throw new CloudServerException(LocalizedMessage.ERROR_GETTING_STACK_INFO, stackName);
            
            for (Iterator<Map.Entry<String, Object>> iter = elements.entrySet().iterator(); iter.hasNext();) {
            	Map.Entry<String, Object> mapEntry = iter.next();            
                // Get the stack url
                String key = mapEntry.getKey();
                // Stops at the first key ending in "metadata" and takes url and guid from that
                // map.
                if (key.endsWith("metadata")) { //$NON-NLS-1$
                	@SuppressWarnings("unchecked")
					Map<String, Object> valueMap = (Map<String, Object>) mapEntry.getValue();
                    stackUrl = (String)valueMap.get("url"); //$NON-NLS-1$
                    stackGuid = (String)valueMap.get("guid"); //$NON-NLS-1$
                    break;
                }
            }
            
        }
		
		// Both values must be present; a missing url or guid, or no metadata entry, ends here.
		if (stackUrl == null || stackGuid == null)
			throw new CloudServerException(LocalizedMessage.ERROR_GETTING_STACK_INFO, stackName);
		
		set("stack_url", stackUrl);
		set("stack_guid", stackGuid);
		
		return this;
	}


	public String getStackUrl() {
		return (String) entity.get("stack_url");
	}

	public int getInstances() {
		return getInt(entity.get("instances")); //$NON-NLS-1$
	}

	public Application setInstances(int instances) {
		set("instances", instances); //$NON-NLS-1$
		return this;
	}

	public int getMemory() {
		return getInt(entity.get("memory"));
	}

	public Application setMemory(int memory) {
		set("memory", memory);
		return this;
	}


	@SuppressWarnings("unchecked")
	public Map<String, Object> getEnvironmentJSON() {
		return (Map<String, Object>) entity.get("environment_json");
	}

	/**
	 * Writes the pending values and, when it is present, the cached entity, so getEnvironmentJSON
	 * sees the new map at once.
	 */
	public Application setEnvironmentJSON(Map<String, Object> json) {
		setValues.put("environment_json", json); //$NON-NLS-1$
		if (entity != null) {
			entity.put("environment_json", json); //$NON-NLS-1$
		}
		return this;
	}

	public int getRunningInstances() {
		return getInt(entity.get("running_instances")); //$NON-NLS-1$
	}

	public String getState() {
		return (String) entity.get("state"); //$NON-NLS-1$
	}

	public Application setState(String state) {
		set("state", state); //$NON-NLS-1$
		return this;
	}

	public boolean isProduction() {
		return getBoolean(entity.get("production")); //$NON-NLS-1$
	}

	
	public String getBuildpack() {
		return (String) entity.get("buildpack");		
	}
	
	public Application setBuildpack(String buildpack) {
		set("buildpack", buildpack);
		return this;
	}

	public String getCommand() {
		return (String) entity.get("command");		
	}
	
	public Application setCommand(String command) {
		set("command", command);
		return this;
	}

	
	public String getSpaceGuid() {
		return (String) entity.get("space_guid");		
	}
	
	public Space getSpace() {
		// Fetches the space from the server on every call; nothing is cached.
		Map<String, Object> json = fromClient.getJson("/v2/spaces/"+entity.get("space_guid"));
		return new Space(json, fromClient);
	}
	
	public Application setSpace(String spaceGuid) {
		set("space_guid", spaceGuid);
		return this;
	}

	public Application setSpace(Space space) {
		set("space_guid", space.getGuid());
		return this;
	}
	
	
	public Application setName(String name) {
		set("name", name);
		return this;
	}
	

	/**
	 * Set the uris for the application in the client
	 * 
	 * If any of the hostnames do not currently exist, the domain is checked to see if it exists in the space's organization.
	 * If it does not, the domain is created.  If the host name does not exist in the space, it is also created.
	 * 
	 * @param uris are the uris to set.
	 * @return the last route that had to be created, or null if none was created
	 */
	public Route updateURIs(String[] uris) {
		Route createdRoute = null;
		if (fromClient == null) {
			throw new IllegalArgumentException("application must exist before setting uris");
		}
		// getSpace() costs one request here, and another in each loop pass that creates a domain.
		String orgGuid = getSpace().getOrganizationGuid();
		Domain [] domains = fromClient.getAllDomains(orgGuid);
		
		// create a hash of the domains
		HashMap<String, Domain> domainsHash = new HashMap<String, Domain>();
		for (int i=0; i<domains.length; i++) {
			domainsHash.put(domains[i].getName(), domains[i]);
		}	
		
		for (int i=0; i<uris.length; i++) {
			// first we need to find the domain
			URI newUri = URI.create(uris[i]);
			String authority = (newUri.getScheme() != null) ? newUri.getAuthority() : newUri.getPath();

			// search for domain match
			Domain useDomain = null;
			String host = null;
			// The first domain name that is the authority or its dot-joined suffix is taken. HashMap
			// order is not fixed, so which one is picked when several names match is not fixed
			// either.
			for (Map.Entry<String, Domain> entry : domainsHash.entrySet()) {
				String domain = entry.getKey();
				if (authority != null && (authority.equals(domain) || authority.endsWith("." + domain))) {
					useDomain = entry.getValue();
					if (domain.length() < authority.length()) {
						// The host is the text before the domain, minus the joining dot:
						// "app.example.com" with domain "example.com" gives host "app".
						host = authority.substring(0, authority.length() - domain.length() - 1);
					}
					break;
				}
			}
            // An authority equal to a known domain has no host part and is rejected.
            if (useDomain != null && host == null) {
				throw new IllegalArgumentException("Invalid URI " + uris[i] + " -- host not specified for domain " + useDomain.getName());
            } else if (useDomain == null) {
				// For an unknown domain, split at the first dot: "app.new.org" gives host "app"
				// and a new wildcard domain "new.org" owned by the space's organization. No dot,
				// or a leading dot, is rejected.
				int inx = authority.indexOf('.');
				if (inx <= 0) {
					throw new IllegalArgumentException("Invalid URI ");
				}
				host = authority.substring(0, inx);
				String domainName = authority.substring(inx + 1);
				useDomain = new Domain();
				useDomain.setName(domainName).setWildcard(true).setOwningOrganization(getSpace().getOrganizationGuid());
				fromClient.createDomain(useDomain);
			}	
			
			// search for the matching route using this domain and host in this space
			Route route = null;
			// Routes are looked up by host only, then filtered to this space and the chosen
			// domain.
			Route[] routes = fromClient.getRoutes(null, host);
			for (int j=0; j<routes.length && route == null; j++) {
				if (routes[j].getSpaceGuid().equals(getSpaceGuid()) && routes[j].getDomainGuid().equals(useDomain.getGuid())) {
					route = routes[j];
				}
			}
			
			if (route == null) {
				// route doesn't exist in this space so create it now
				route = new Route();
				route.setSpace(getSpaceGuid()).setDomain(useDomain.getGuid()).setHost(host);
				fromClient.createRoute(route);
				// Overwritten on each pass, so only the last route created is returned.
				createdRoute = route;
			}
			
			// add the route to the application
			Map<String, Object> returnJson = fromClient.putJson("/v2/apps/"+getGuid() + "/routes/"+route.getGuid(), null);
			entity.putAll(returnJson);
		}
		
		return createdRoute;
	}

	/**
	 * Same as one pass of updateURIs, but with a known domain guid. The route match also compares
	 * the host.
	 */
	public Route updateURI(String host, String domain_guid) {

		if (fromClient == null) {
			throw new IllegalArgumentException("application must exist before setting uris");
		}
			
		// search for the matching route using this domain and host in this space
		Route route = null;
        Route createdRoute = null;

		Route[] routes = fromClient.getRoutes(null, host);
		for (int j=0; j<routes.length && route == null; j++) {
            Route existingRoute = routes[j];  //shorthand
			if (existingRoute.getSpaceGuid().equals(getSpaceGuid()) && existingRoute.getDomainGuid().equals(domain_guid) && existingRoute.getHost().equals(host)) {
				route = routes[j];
			}
		}
		
		if (route == null) {
			// route doesn't exist in this space so create it now
			route = new Route();
			route.setSpace(getSpaceGuid()).setDomain(domain_guid).setHost(host);
			fromClient.createRoute(route);
            createdRoute = route;
		}
		
		// add the route to the application
		Map<String, Object> returnJson = fromClient.putJson("/v2/apps/"+getGuid() + "/routes/"+route.getGuid(), null);
		entity.putAll(returnJson);
		
		return createdRoute;
	}
	
	
	/**
	 * One ServiceBinding per resource listed at the entity's service_bindings_url, in the order
	 * returned.
	 */
	public ServiceBinding[] getServiceBindings() {
		List<Map<String, Object>> resources = fromClient.getAllResources((String) entity.get("service_bindings_url"));
		ServiceBinding[] serviceBindings = new ServiceBinding[resources.size()];
		for (int i = 0; i < serviceBindings.length; i++) {
			serviceBindings[i] = new ServiceBinding(resources.get(i), fromClient); 
		}
		return serviceBindings;
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.cloudoe.api.ng.NGResource#getResourceType()
	 */
	@Override
	String getResourceType() {
		return "apps";
	}

	/* (non-Javadoc)
	 * @see com.ibm.cloudoe.api.ng.NGResource#getRequiredFields()
	 */
	@Override
	String[] getRequiredFields() {
		return new String[] { "name", "space_guid", "buildpack" };
	}
	
	public String getFile(int instance, String path) {
		if (fromClient == null)
			throw new IllegalArgumentException("application must exist");
		
		// Normalizes the path: "/" becomes "" and "logs" becomes "/logs". Instance 0 with "logs"
		// gives /v2/apps/<guid>/instances/0/files/logs.
		if ("/".equals(path))
			path = "";
		else if (!path.startsWith("/"))
			path = "/"+path;
		
		String url = "/v2/apps/" + getGuid() + "/instances/" + instance + "/files" + path;
		return fromClient.getString(url);
	}

	/**
	 * Returns the same map as getEnvironmentJSON.
	 */
	public Map<String, Object> getEnvironment() {
		return (Map<String, Object>) entity.get("environment_json");
	}

	@Override
	public void doDelete() {
		for (ServiceBinding binding : getServiceBindings()) {
			fromClient.delete(binding);
		}
	}
	
	public Route[] getRoutes() {
		List<Map<String, Object>> resources = fromClient.getAllResources((String) entity.get("routes_url"));
		Route routes[] = new Route[resources.size()];
		for (int i = 0; i < routes.length; i++) {
			routes[i] = new Route(resources.get(i), fromClient);
		}
		return routes;
	}
}
