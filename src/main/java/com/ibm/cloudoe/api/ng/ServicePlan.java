/*
 * Models a plan under a service offering: name, description, the free, public and active flags and
 * the service guid live in the entity, with links to its offering, instances and visibilities.
 * Visibilities are found by filtering a full visibility list by this plan's guid. The no-argument
 * form fetches that list from the client each time, while the array form lets a caller fetch once
 * and reuse it across many plans. doDelete uses the lookup to remove each of the plan's
 * visibilities.
 */
package com.ibm.cloudoe.api.ng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonBackReference;

public class ServicePlan extends NGResource {

	ServicePlan(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	public ServicePlan() {
		super();
	}

    @Override
    public String getName() {
        return (String) entity.get("name");
    }

    public ServicePlan setName(String name) {
        set("name", name);
		return this;
    }

    public String getDescription() {
        return (String) entity.get("description");
    }
    
    public ServicePlan setDescription(String description) {
    	set("description", description);
		return this;
    }

    public boolean isFree() {
        return getBoolean(entity.get("free"));
    }
    
    public ServicePlan setFree(boolean free) {
    	set("free", free);
		return this;
    }

    public boolean isPublic() {
        return getBoolean(entity.get("public"));
    }
    
    public ServicePlan setPublic(boolean isPublic) {
    	set("public", isPublic);
		return this;
    }

    public boolean isActive() {
        return getBoolean(entity.get("active"));
    }
    
    public ServicePlan setActive(boolean isActive) {
    	set("active", isActive);
		return this;
    }

    public ServicePlan setServiceGuid(String serviceGuid) {
    	set("service_guid", serviceGuid);
		return this;
    }

	@JsonBackReference
	public ServiceOffering getServiceOffering() {
		// Fetches the parent offering from service_url on every call; the Jackson back reference
		// marks this as the child side of ServiceOffering's managed plan list.
		Map<String, Object> json = fromClient.getJson((String) entity.get("service_url"));
		return new ServiceOffering(json, fromClient);
	}

	public String getUnique_id() {
		return (String) entity.get("unique_id");
	}

	public ServicePlan setUnique_id(String unique_id) {
		set("unique_id", unique_id);
		return this;
	}

	@JsonBackReference
	public ServiceInstance[] getServiceInstances() {
		// Each map from service_instances_url becomes a new ServiceInstance sharing this client;
		// an empty result gives a zero-length array.
		List<Map<String, Object>> resources = fromClient.getAllResources((String) entity.get("service_instances_url"));
		ServiceInstance[] serviceInstances = new ServiceInstance[resources.size()];
		for(int i=0; i<serviceInstances.length; i++)
			serviceInstances[i] = new ServiceInstance(resources.get(i), fromClient);
		return serviceInstances;
	}

	public ServicePlanVisibility[] getVisibilities() {
		ServicePlanVisibility[] resources = fromClient.getVisibilities();
		return getVisibilities(resources);
	}

	public ServicePlanVisibility[] getVisibilities(ServicePlanVisibility[] allPlansVisibilities) {
		List<ServicePlanVisibility> visibilities = new ArrayList<ServicePlanVisibility>();
		// Calling equals on this plan's guid skips entries whose plan guid is null; for example,
		// given visibilities for plans A, A and B, plan A gets an array of two and a plan with no
		// match gets an empty array.
		String guid = getGuid();
		for (ServicePlanVisibility visibility : allPlansVisibilities) {
			if(guid.equals(visibility.getServicePlanGuid()))
				visibilities.add(visibility);
		}
		return visibilities.toArray(new ServicePlanVisibility[visibilities.size()]);
	}

	@Override
	public void doDelete() {
		// Each call asks the client for every visibility anew and deletes only those carrying this
		// plan's guid.
		ServicePlanVisibility[] servicePlanVisibilities = getVisibilities();
		for(int i=0; i<servicePlanVisibilities.length; i++)
			fromClient.delete(servicePlanVisibilities[i]);
	}


	@Override
	String getResourceType() {
		return "service_plans";
	}


	@Override
	String[] getRequiredFields() {
		return new String[]{"name", "free", "description", "service_guid"};
	}
}
