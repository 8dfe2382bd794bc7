package com.ibm.cloudoe.ace.rest.oauth;

import com.ibm.cloudoe.ace.server.NotLoggedInUtils;
import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;
import com.ibm.cloudoe.api.ng.AuthToken;

import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The claims of an OAuth access token, read from the Base64URL payload of the JWT.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonWebToken {

	private String user_id;
	private String user_name;
	private String client_id;
	private String exp;
	private List<String> scope;

	/**
	 * Accepts the token with or without a leading "bearer ". A null token gives null; anything
	 * that is not a JWT means the caller is not logged in.
	 */
	public static JsonWebToken decodeToken(String token) {
		if (token == null) {
			return null;
		}
		String[] parts = AuthToken.stripBearer(token).trim().split("\\.");
		if (parts.length < 2) {
			throw NotLoggedInUtils.notLoggedIn();
		}
		try {
			return ObjectMapperFactory.getMapper().readValue(Base64.decodeBase64(parts[1]), JsonWebToken.class);
		} catch (IOException e) {
			throw NotLoggedInUtils.notLoggedIn();
		}
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	/**
	 * Expiry time in seconds since the epoch.
	 */
	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public List<String> getScope() {
		return scope;
	}

	public void setScope(List<String> scope) {
		this.scope = scope;
	}
}
