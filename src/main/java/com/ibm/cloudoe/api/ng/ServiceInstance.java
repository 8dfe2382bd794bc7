/*
 * Represents a service instance: name, space guid and plan guid are written into the entity, and
 * linked records are fetched through the client on demand. getServicePlan and getServiceBindings
 * each follow a URL field in the entity and build new wrapper objects on every call instead of
 * caching them. The Jackson managed-reference annotation on getServicePlan pairs with the
 * back-reference annotations on ServicePlan's getters.
 */
package com.ibm.cloudoe.api.ng;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonManagedReference;

public class ServiceInstance extends NGResource {
	
	ServiceInstance(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	public ServiceInstance() {
		super();
	}

    @Override
    public String getName() {
        return (String) entity.get("name");
    }

    public ServiceInstance setName(String name) {
        set("name", name);
		return this;
    }
    
    public ServiceInstance setSpace(String spaceGuid) {
    	set("space_guid", spaceGuid);
		return this;
    }
    
    public ServiceInstance setSpace(Space space) {
    	set("space_guid", space.getGuid());
		return this;
    }
    
	@JsonManagedReference
    public ServicePlan getServicePlan() {
    	// With no service_plan_url in the entity the method returns null without calling the
    	// client.
    	if(entity.get("service_plan_url") == null)
    		return null;
    	
		Map<String, Object> json = fromClient.getJson((String) entity.get("service_plan_url"));
		return new ServicePlan(json, fromClient);
	}

	public ServiceInstance setServicePlan(String planGuid) {
    	set("service_plan_guid", planGuid);
		return this;
	}
	
	public ServiceInstance setServicePlan(ServicePlan servicePlan) {
    	set("service_plan_guid", servicePlan.getGuid());
		return this;
	}

	public ServiceBinding[] getServiceBindings() {
		// One map per binding comes back; each becomes a ServiceBinding sharing this client, and
		// an empty list yields a zero-length array.
		List<Map<String, Object>> resources = fromClient.getAllResources((String) entity.get("service_bindings_url"));
		ServiceBinding[] serviceBindings = new ServiceBinding[resources.size()];
		for(int i=0; i<serviceBindings.length; i++)
			serviceBindings[i] = new ServiceBinding(resources.get(i), fromClient);
		return serviceBindings;
	}


	@Override
	String getResourceType() {
		return "service_instances";
	}
    
	
	@Override
	String[] getRequiredFields() {
		return new String[]{"name", "space_guid", "service_plan_guid"};
	}
    
}
