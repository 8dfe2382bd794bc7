/*
 * Models a service broker registration: name, broker URL and the auth username and password are
 * kept in the entity map, each with a getter and a chaining setter. All four are listed as
 * required fields. A warnings list is kept as a plain field beside the entity map and can be
 * replaced wholesale through setWarnings.
 */
package com.ibm.cloudoe.api.ng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceBroker extends NGResource {
	
	public ServiceBroker(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	public ServiceBroker() {
		super();
	}

    @Override
    public String getName() {
        return (String) entity.get("name");
    }

    public ServiceBroker setName(String name) {
        set("name", name);
		return this;
    }
    
    public String getURL() {
        return (String) entity.get("broker_url");
    }
    
    public ServiceBroker setURL(String url) {
    	set("broker_url", url);
		return this;
    }
    
    public String getAuthUsername() {
        return (String) entity.get("auth_username");
    }
    
    public ServiceBroker setAuthUsername(String auth_username) {
    	set("auth_username", auth_username);
		return this;
    }
    
    public String getAuthPassword() {
        return (String) entity.get("auth_password");
    }
    
    public ServiceBroker setAuthPassword(String auth_password) {
    	set("auth_password", auth_password);
		return this;
    }


	@Override
	String getResourceType() {
		return "service_brokers";
	}
    
    /**
     * Starts as an empty list; getWarnings returns this same list object, so changes a caller
     * makes to it show up here.
     */
    List<String> warnings = new ArrayList<String>();


	public List<String> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}

	@Override
	String[] getRequiredFields() {
		return new String[] {"name", "broker_url", "auth_username", "auth_password" };
	}

	
}
