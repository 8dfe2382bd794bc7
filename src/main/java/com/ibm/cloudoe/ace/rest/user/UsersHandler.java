/*
 * Fetches a UAA user as JSON through the privileged client and copies up to five fields into a
 * flat string map.
 */
package com.ibm.cloudoe.ace.rest.user;

import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.api.ng.NGClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks up a user's details in the UAA with ACE's privileged client.
 */
public class UsersHandler {

	/**
	 * Answers the user's id, userName, givenName, familyName and email.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getUserInfo(String userGuid) {
		Map<String, Object> json;
		try {
			json = NGClient.getPriviledgedUAAClient().getUser(userGuid).asJSON();
		} catch (CloudServerException e) {
			// Keeps the original HTTP status but reports it as a user-info error that names the
			// guid.
			throw new CloudServerException(e.getHttpStatus(), e, LocalizedMessage.SCIM_NO_USER_INFO, userGuid);
		}
		Map<String, String> info = new HashMap<String, String>();
		info.put("id", (String) json.get("id"));
		info.put("userName", (String) json.get("userName"));
		Map<String, Object> name = (Map<String, Object>) json.get("name");
		// Without a name object, givenName and familyName are left out of the map rather than set
		// to null.
		if (name != null) {
			info.put("givenName", (String) name.get("givenName"));
			info.put("familyName", (String) name.get("familyName"));
		}
		List<Map<String, Object>> emails = (List<Map<String, Object>>) json.get("emails");
		// Only the first email is kept, and with none the email key is absent.
		if (emails != null && !emails.isEmpty()) {
			info.put("email", (String) emails.get(0).get("value"));
		}
		return info;
	}
}
