/*
 * Describes a binding between an application and a service instance, stored as an entity map of
 * the app guid, the instance guid and nested binding options. Setters return this so calls can be
 * chained, and the object overloads copy only the guid. getServiceInstance reads
 * service_instance_url from the entity and builds a fresh ServiceInstance from the client's JSON
 * on every call.
 */
package com.ibm.cloudoe.api.ng;

import java.util.Map;

public class ServiceBinding extends NGResource {

	public ServiceBinding() {
		super();
	}

	protected ServiceBinding(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

    @Override
    public String getName() {
        return (String) entity.get("name");
    }

    public ServiceBinding setName(String name) {
        set("name", name);
		return this;
    }

	@SuppressWarnings("unchecked")
	public Map<String, Object> getCredentials() {
		// Unchecked cast: a credentials value that is not a Map fails here with
		// ClassCastException, and a missing one returns null.
		return (Map<String, Object>)entity.get("credentials");
	}

	public ServiceInstance getServiceInstance() {
		Map<String, Object> json = fromClient.getJson((String) entity.get("service_instance_url"));
		return new ServiceInstance(json, fromClient);
	}
	
	public ServiceBinding setServiceInstance(String instanceGuid) {
		set("service_instance_guid", instanceGuid);
		return this;
	}

	public ServiceBinding setServiceInstance(ServiceInstance instance) {
		set("service_instance_guid", instance.getGuid());
		return this;
	}

	public ServiceBinding setApplication(String appGuid) {
		set("app_guid", appGuid);
		return this;
	}

	public ServiceBinding setApplication(Application app) {		
		return setApplication(app.getGuid());

	}

	public ServiceBinding setBindingOption(String name, String value) {
		// The pair goes under the nested binding_options entry through setValue, not as a
		// top-level field like the guids.
		setValue("binding_options", name, value);
		return this;		
	}

	@Override
	String getResourceType() {
		return "service_bindings";
	}

	@Override
	String[] getRequiredFields() {
		return new String[] {"app_guid", "service_instance_guid"};
	}

}
