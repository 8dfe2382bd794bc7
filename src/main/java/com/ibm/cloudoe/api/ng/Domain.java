package com.ibm.cloudoe.api.ng;

import java.util.Map;

public class Domain extends NGResource {

	public Domain() {}

	/**
	 * Constructor that creates a domain from a given map of data, and the owning NG Client Object
	 * 
	 * @param json for the domain creation
	 * @param fromClient the owning client
	 */
	protected Domain(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	@Override
	String[] getRequiredFields() {
		// A domain needs a name, an owning organization guid and the wildcard flag, and all three
		// are listed as required.
		return new String[] { "name", "owning_organization_guid", "wildcard" };
	}

	@Override
	public String getName() {
    	return (String) entity.get("name");
	}

    public Domain setName(String name) {
        set("name", name);
        return this;
    }

	public String getOwningOrganizationGuid() {
	    return (String) entity.get("owning_organization_guid");
	}

    public Domain setOwningOrganization(String guid) {
        set("owning_organization_guid", guid);
        return this;
    }

    public boolean isWildcard() {
        return getBoolean("wildcard");
    }

    public Domain setWildcard(boolean isWildcard) {
        set("wildcard", isWildcard);
        return this;
    }

	@Override
	String getResourceType() {
		// This class maps only to the private_domains resource type.
		return "private_domains";
	}

}
