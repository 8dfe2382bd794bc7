package com.ibm.cloudoe.api.ace;

/**
 * Answer to a request that signs a user in: the bearer token to send from then on.
 */
public class LoginResponsePayload {

	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
