/*
 * Holds a service auth token together with the label and provider that tie it to a service
 * offering. ServiceOffering builds one from its own label and provider when creating a token, and
 * later finds it again by comparing those same two fields.
 */
package com.ibm.cloudoe.api.ng;

import java.util.Map;

public class ServiceToken extends NGResource {

	ServiceToken(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	public ServiceToken() {
		super();
	}

    public String getLabel() {
        return (String) entity.get("label");
    }
    

    public ServiceToken setLabel(String label) {
    	set("label", label);
		return this;
    }

    public String getProvider() {
        return (String) entity.get("provider");
    }

    public ServiceToken setProvider(String provider) {
    	set("provider", provider);
		return this;
    }

    public String getToken() {
        return (String) entity.get("token");
    }

    public ServiceToken setToken(String token) {
    	set("token", token);
		return this;
    }

    
	@Override
	String getResourceType() {
		return "service_auth_tokens";
	}


	@Override
	String[] getRequiredFields() {
		return new String[]{"label", "provider", "token"};
	}
}
