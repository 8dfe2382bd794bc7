package com.ibm.cloudoe.api.ng;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Client for the UAA's SCIM user interface.
 */
public class UAAClient extends BaseClient {

	public UAAClient(String uaaEndpoint) {
		super(uaaEndpoint);
	}

	public UAAClient(String uaaEndpoint, String authToken) {
		super(uaaEndpoint, authToken);
	}

	/**
	 * Creates a user whose user name and email are userName.
	 */
	public UAAUser createUser(String userName, String password) {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("userName", userName);
		json.put("password", password);
		json.put("emails", Arrays.asList(Collections.singletonMap("value", userName)));
		return new UAAUser(postJson("/Users", json));
	}

	public UAAUser getUser(String userGuid) {
		return new UAAUser(getJson("/Users/" + userGuid));
	}

	/**
	 * Returns null when the UAA has no user of that name.
	 */
	@SuppressWarnings("unchecked")
	public UAAUser getUserByName(String userName) {
		String filter = NGClient.urlParmEncode("userName eq \"" + userName + "\"");
		List<Map<String, Object>> resources = (List<Map<String, Object>>) getJson("/Users?filter=" + filter).get("resources");
		return resources == null || resources.isEmpty() ? null : new UAAUser(resources.get(0));
	}

	public void deleteUser(String userGuid) {
		delete("/Users/" + userGuid);
	}
}
