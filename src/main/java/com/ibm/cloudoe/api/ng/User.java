package com.ibm.cloudoe.api.ng;

import java.util.Map;

/**
 * A Cloud Controller user; its guid is the guid of the matching UAA user.
 */
public class User extends NGResource {

	public User() {
	}

	protected User(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	@Override
	String getResourceType() {
		return "users";
	}

	@Override
	String[] getRequiredFields() {
		return new String[] { "guid" };
	}
}
