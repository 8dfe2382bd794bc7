/*
 * Links one service plan to one organization by holding both guids in the entity, and both are
 * required fields. ServicePlan filters arrays of these records by getServicePlanGuid to find the
 * visibilities it returns and deletes.
 */
package com.ibm.cloudoe.api.ng;

import java.util.Map;

public class ServicePlanVisibility extends NGResource {

	ServicePlanVisibility(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	public ServicePlanVisibility() {
		super();
	}

    public ServicePlanVisibility setServicePlanGuid(String servicePlanGuid) {
    	set("service_plan_guid", servicePlanGuid);
		return this;
    }

    public String getServicePlanGuid() {
        return (String) entity.get("service_plan_guid");
    }

    public ServicePlanVisibility setOrganizationGuid(String organization_guid) {
    	set("organization_guid", organization_guid);
		return this;
    }

    public String getOrganizationGuid() {
        return (String) entity.get("organization_guid");
    }
    

	@Override
	String getResourceType() {
		return "service_plan_visibilities";
	}


	@Override
	String[] getRequiredFields() {
		return new String[]{"service_plan_guid", "organization_guid"};
	}
}
