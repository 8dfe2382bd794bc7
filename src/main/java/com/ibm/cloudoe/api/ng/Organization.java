/*
 * Models an organization resource on top of `NGResource`: plain getters and setters read and write
 * `entity`, and chainable setters return this. Each relation getter reads a URL from `entity`,
 * fetches every resource at it through `fromClient`, and wraps each returned map as a `Space`,
 * `Domain` or `User`. Those getters need an instance built from JSON with a client, since the
 * no-argument constructor leaves both `entity` and `fromClient` null.
 */
package com.ibm.cloudoe.api.ng;

import java.util.List;
import java.util.Map;

public class Organization extends NGResource {

	/**
	 * Creates an unsaved organization with no metadata or entity; setters only fill `setValues`.
	 */
	public Organization() {

	}

	protected Organization(Map<String, Object> json, NGClient fromClient) {
		super(json, fromClient);
	}

	@Override
	public String getName() {
		return (String) entity.get("name");
	}

	public Organization setName(String name) {
		set("name", name);
		return this;
	}

	public boolean isBillingEnabled() {
		return getBoolean(entity.get("billing_enabled"));
	}

	public Organization setBillingEnabled(boolean enabled) {
		set("billing_enabled", enabled);
		return this;
	}

	public Space[] getSpaces() {
		// Each element of the fetched list is wrapped with the same client, so the spaces can
		// follow their own links.
		List<Map<String, Object>> spaceList = fromClient.getAllResources((String) entity.get("spaces_url"));
		Space[] spaces = new Space[spaceList.size()];
		for (int i = 0; i < spaces.length; i++) {
			spaces[i] = new Space(spaceList.get(i), fromClient);
		}
		return spaces;
	}
	
	public Domain[] getDomains() {
		List<Map<String, Object>> domainList = fromClient.getAllResources((String) entity.get("domains_url"));
		Domain[] domains = new Domain[domainList.size()];
		for (int i = 0; i < domains.length; i++) {
			domains[i] = new Domain(domainList.get(i), fromClient);
		}
		return domains;
	}
	
	public User[] getUsers() {
		List<Map<String, Object>> usersList = fromClient.getAllResources((String) entity.get("users_url"));
		User[] users = new User[usersList.size()];
		for (int i = 0; i < users.length; i++) {
			users[i] = new User(usersList.get(i), fromClient);
		}
		return users;
	}
	
	public String getUsersUrl() {
		return (String) entity.get("users_url");
	}
	
	/**
	 * Managers, billing managers and auditors are all returned as `User` objects; only the URL key
	 * differs.
	 */
	public User[] getManagers() {
		List<Map<String, Object>> managersList = fromClient.getAllResources((String) entity.get("managers_url"));
		User[] managers = new User[managersList.size()];
		for (int i = 0; i < managers.length; i++) {
			managers[i] = new User(managersList.get(i), fromClient);
		}
		return managers;
	}
	
	public User[] getBillingManagers() {
		List<Map<String, Object>> billingManagersList = fromClient.getAllResources((String) entity.get("billing_managers_url"));
		User[] billingManagers = new User[billingManagersList.size()];
		for (int i = 0; i < billingManagers.length; i++) {
			billingManagers[i] = new User(billingManagersList.get(i), fromClient);
		}
		return billingManagers;
	}

	public User[] getAuditors() {
		List<Map<String, Object>> auditorsList = fromClient.getAllResources((String) entity.get("auditors_url"));
		User[] auditors = new User[auditorsList.size()];
		for (int i = 0; i < auditors.length; i++) {
			auditors[i] = new User(auditorsList.get(i), fromClient);
		}
		return auditors;
	}
	
	
	@Override
	String getResourceType() {
		return "organizations";
	}

	@Override
	String[] getRequiredFields() {
		String[] fields = {"name"};
		return fields;
	}
}
