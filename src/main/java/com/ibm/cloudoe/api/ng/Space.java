/*
 * Read-only view of a space record: name, organization guid and the URLs of its developer, manager
 * and auditor lists, with no setters. Construction is limited to this package and subclasses.
 * addDomain links a domain to this space by sending a PUT through the client.
 */
package com.ibm.cloudoe.api.ng;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Space extends NGResource {

	protected Space(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}


    @Override
    public String getName() {
        return (String) entity.get("name");
    }

    public String getOrganizationGuid() {
        return (String) entity.get("organization_guid");
    }

    public String getDevelopersUrl() {
        return (String) entity.get("developers_url");
    }

    public String getManagersUrl() {
        return (String) entity.get("managers_url");
    }

    public String getAuditorsUrl() {
        return (String) entity.get("auditors_url");
    }


	@Override
	String getResourceType() {
		return "spaces";
	}


	@Override
	String[] getRequiredFields() {
		return new String[] {"name", "organization_guid"};
	}


	public void addDomain(Domain useDomain) {
		HttpResponse response = null;
		try {
			// The path joins this space's guid and the domain's guid, and the PUT is sent with a
			// null body.
			response = fromClient.request("/v2/spaces/" + getGuid()
					+ "/domains/" + useDomain.getGuid(), "PUT",
					"application/json", null);
		} finally {
			// The response body is discarded in finally whether or not the call succeeded; if
			// request throws, response stays null and nothing is consumed.
			if(response != null)
				EntityUtils.consumeQuietly(response.getEntity());
		}
		
	}


}
