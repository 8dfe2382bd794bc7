/*
 * Represents one event record read through the client: each getter casts a field of the inherited
 * entity data to String, and the two overrides supply the resource path segment and the fields a
 * record must carry.
 */
package com.ibm.cloudoe.api.ng;

import java.util.Map;

public class Event extends NGResource {

	public Event() {}

	public Event(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	public String getActee() {
		return (String) entity.get("actee");
	}
	
	public String getActeeName() {
        return (String) entity.get("actee_name");
    }
 
	public String getActeeType() {
        return (String) entity.get("actee_type");
    }
	
	public String getOrganizationGuid() {
        return (String) entity.get("organization_guid");
    }
	
	@Override
	String[] getRequiredFields() {
		// Only these three keys are listed as required; getters such as getActee and getSpaceGuid
		// read keys outside this list.
		return new String[] { "timestamp", "actee_name","actee_type" };
	}

	@Override
	String getResourceType() {
		return "events";
	}

	public String getSpaceGuid() {
        return (String) entity.get("space_guid");
    }
	
	public String getType() {
        return (String) entity.get("type");
    }
	
	public String getTimestamp() {
        return (String) entity.get("timestamp");
    }

    }
