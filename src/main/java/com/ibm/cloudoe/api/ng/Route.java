/*
 * Wraps a route record kept in the inherited entity map, with host, space guid and domain guid
 * written through set and read back by key. The Space and Domain overloads store only that
 * object's guid, so the object must already carry one. getDomain follows the domain_url held in
 * the entity and builds a new Domain from the client's response on each call.
 */
package com.ibm.cloudoe.api.ng;

import java.util.Map;

public class Route extends NGResource {
    protected Route(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	public Route() {
		super();
	}

	public String getHost() {
        return (String) entity.get("host");
    }
    
    public Route setHost(String host) {
    	set("host", host);
		return this;
    }
    
    public Route setSpace(String space_guid) {
        set("space_guid", space_guid);
		return this;
    }
    
    public Route setSpace(Space space) {
    	setSpace(space.getGuid());
    	return this;
    }
    
    public String getSpaceGuid() {
        return (String) entity.get("space_guid");
    }
    
    public String getDomainGuid() {
        return (String) entity.get("domain_guid");
    }

    public Route setDomain(String domain_guid) {
    	set("domain_guid", domain_guid);
		return this;
    }
    
    public Route setDomain(Domain domain) {
    	setDomain(domain.getGuid());
    	return this;
    }
    
	@Override
	String getResourceType() {
		return "routes";
	}

	@Override
	String[] getRequiredFields() {
		// These three keys are the fields listed as required for a route: host plus the two guids
		// the setters store.
		return new String[] {"host", "domain_guid", "space_guid"};
	}

    public Domain getDomain() {
    	Map<String, Object> json = fromClient.getJson((String) entity.get("domain_url"));
    	return new Domain(json, fromClient);
    }

}
