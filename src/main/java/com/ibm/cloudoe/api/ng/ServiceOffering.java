/*
 * Models a service offering (the services resource), identified by its label and provider, with
 * its plans, ACL lists, an extra JSON blob and an auth token. Plans come from a list embedded
 * through setPlans when present, otherwise from the plans URL via the client. doDelete removes the
 * offering's plans and then its auth token, which is located by scanning all tokens for the same
 * label and provider. The extra field is stored as a JSON string that setExtra serializes from a
 * map and getExtraAsJson parses back.
 */
package com.ibm.cloudoe.api.ng;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonManagedReference;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceOffering extends NGResource {
	private static final Logger logger = LoggerFactory.getLogger(ServiceOffering.class);

	public ServiceOffering(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}
	
	public ServiceOffering() {
		super();
	}

    public String getLabel() {
        return (String) entity.get("label");
    }
    
    @Override
    public String getName() {
        // getName, getLabel and setName all use the label key, so name and label are one value for
        // this resource.
        return (String) entity.get("label");
    }
    
    public ServiceOffering setLabel(String label) {
    	set("label", label);
		return this;
    }

    public ServiceOffering setName(String label) {
    	set("label", label);
		return this;
    }
    
    public String getProvider() {
        return (String) entity.get("provider");
    }

    @SuppressWarnings("unchecked")
	public List<String> getTags() {
    	return (List<String>)entity.get("tags");
    }

	public ServiceOffering setTags(List<String> tags) {
		setObject("tags", tags);
		return this;
	}

	public ServiceOffering setTags(String[] tags) {
    	// Arrays.asList wraps the array without copying, so the list passed to setObject is backed
    	// by the caller's array.
    	return setTags(Arrays.asList(tags));
    }

    public ServiceOffering setProvider(String provider) {
    	set("provider", provider);
		return this;
    }

    @SuppressWarnings("unchecked")
    public List<String> getRequires() {
    	return (List<String>)entity.get("requires");
    }

	public ServiceOffering setRequires(List<String> requires) {
		setObject("requires", requires);
		return this;
	}

	public ServiceOffering setRequires(String[] requires) {
		return setRequires(Arrays.asList(requires));
	}

    public String getDescription() {
        return (String) entity.get("description");
    }
    
    public ServiceOffering setDescription(String description) {
    	set("description", description);
		return this;
    }

    public String getVersion() {
        return (String) entity.get("version");
    }

    public ServiceOffering setVersion(String version) {
    	set("version", version);
		return this;
    }

    public String getURL() {
        return (String) entity.get("url");
    }
    
    public ServiceOffering setURL(String url) {
    	set("url", url);
		return this;
    }

    public String getInfoURL() {
        return (String) entity.get("info_url");
    }
    
    public ServiceOffering setInfoURL(String url) {
    	set("info_url", url);
		return this;
    }

    public int getTimeout() {
        return getInt(entity.get("timeout"));
    }
    
    public ServiceOffering setTimeout(int timeout) {
    	set("timeout", timeout);
		return this;
    }

    @SuppressWarnings("unchecked")
	public List<String> getACLUsers() {
    	// Reads users from inside the nested acls object; the unchecked cast assumes that entry is
    	// a list of strings.
    	return (List<String>) getValue("acls", "users");
    }
    
    public ServiceOffering setACLUsers(List<String> aclUsers) {
    	setValue("acls", "users", aclUsers);
		return this;
    }
    
    public String getExtra() {
        return (String) entity.get("extra");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getExtraAsJson() {
		// A null field and unparseable JSON both end in a new empty HashMap, the latter after a
		// logged warning, so callers cannot tell a missing value from a malformed one or an empty
		// object.
		String str = (String)entity.get("extra");
		if(str != null) {
	    	ObjectMapper mapper = new ObjectMapper();
			try {
				Reader rdr = new StringReader(str);
				Map<String, Object> json =
						(Map<String, Object>)mapper.readValue(rdr, new TypeReference<Map<String, Object>>() {});
				return json;
			} catch (IOException  e) {
				logger.warn("parsing service.extra as json ", e);
			}
		}
		return new HashMap<String, Object>();
    }

    public ServiceOffering setExtra(Map<String, Object> extra) {
    	// A null map is stored as "{}", and when serialization fails the warning is logged and
    	// "{}" is still stored in place of the map.
    	String extraStr = "{}";
    	if(extra != null) {
	    	ObjectMapper mapper = new ObjectMapper();
			try {
				extraStr = mapper.writeValueAsString(extra);
			} catch (IOException  e) {
				logger.warn("writing service.extra", e);
			}
    	}
    	
		set("extra", extraStr);
		return this;
    }

	public String getUniqueID() {
		return (String)entity.get("unique_id");
	}

	public void createAuthToken(String authToken) {
		ServiceToken token = new ServiceToken();
		// The token is tied to this offering by copying its provider and label, the same pair
		// getServiceToken matches on later; the values the new token has set are what gets posted.
		token.setToken(authToken).setProvider(getProvider()).setLabel(getLabel());
		fromClient.postJson("/v2/service_auth_tokens", token.getSetValues());
	}

    @SuppressWarnings("unchecked")
	public List<String> getACLWildcards() {
    	return (List<String>) getValue("acls", "wildcards");
    }

    public ServiceOffering setACLWildcards(List<String> wildCards) {
    	setValue("acls", "wildcards", wildCards);
		return this;
    }


	@JsonManagedReference
	public ServicePlan[] getServicePlans() {
		Object object = entity.get("service_plans");
		if(object instanceof List) {
			// plans already embedded in the entity (see setPlans)
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> plans = (List<Map<String, Object>>)object;
			ServicePlan[] servicePlans = new ServicePlan[plans.size()];
			for(int i=0; i<servicePlans.length; i++)
				servicePlans[i] = new ServicePlan(plans.get(i), fromClient);
			return servicePlans;
		} else {
			// Without an embedded list, plans are fetched from service_plans_url; each resource
			// map becomes a ServicePlan sharing this client.
			List<Map<String, Object>> resources = fromClient.getAllResources((String) entity.get("service_plans_url"));
			ServicePlan[] servicePlans = new ServicePlan[resources.size()];
			for(int i=0; i<servicePlans.length; i++)
				servicePlans[i] = new ServicePlan(resources.get(i), fromClient);
			return servicePlans;
		}
	}

	@Override
	public void doDelete() {
		// Plans are deleted first, then the matching auth token if one exists; when plans were
		// embedded with setPlans, those embedded entries are what get passed to delete.
		ServicePlan[] servicePlans = getServicePlans();
		for(int i=0; i<servicePlans.length; i++)
			fromClient.delete(servicePlans[i]);
		
		ServiceToken serviceToken = getServiceToken();
		if(serviceToken != null)
			fromClient.delete(serviceToken);
	}

	public ServiceToken getServiceToken() {
		// Lists every token on the client and returns the first whose label and provider both
		// equal this offering's, or null when none matches.
		List<Map<String, Object>> allResources = fromClient.getAllResources("/v2/service_auth_tokens");
		for(Map<String, Object> map : allResources) {
			ServiceToken serviceToken = new ServiceToken(map, fromClient);
			if(serviceToken.getLabel().equals(getLabel()) && serviceToken.getProvider().equals(getProvider()))
				return serviceToken;
		}
		return null;
	}


	@Override
	String getResourceType() {
		return "services";
	}


	@Override
	String[] getRequiredFields() {
		return new String[] { "label", "provider", "url", "description", "version" };
	}

	public void setPlans(ArrayList<Map<String, Object>> publicPlans) {
		// Writes the list straight into the entity, so later getServicePlans calls wrap these maps
		// instead of asking the client.
		entity.put("service_plans", publicPlans);
	}
}
