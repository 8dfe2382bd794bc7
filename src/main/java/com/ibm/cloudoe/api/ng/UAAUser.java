package com.ibm.cloudoe.api.ng;

import java.util.Map;

/**
 * A user as the UAA's SCIM interface describes it.
 */
public class UAAUser {

	private final Map<String, Object> json;

	public UAAUser(Map<String, Object> json) {
		this.json = json;
	}

	public String getGuid() {
		return (String) json.get("id");
	}

	public Map<String, Object> asJSON() {
		return json;
	}
}
