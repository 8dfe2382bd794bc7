/*
 * Declares searches over applications, service offerings, service instances and templates, each
 * taking filter strings and field names, plus a shutdown call.
 */
package com.ibm.cloudoe.api;

import com.ibm.cloudoe.ace.templates.TemplateInfo;

public interface CloudOESearchEngine {

	String[] searchApplications(String[] searchFilters, String[] fieldNames);

	String[] searchServiceOfferings(String[] searchFilters, String[] fieldNames);

	String[] searchServiceInstances(String[] searchFilters, String[] fieldNames);

	TemplateInfo[] searchTemplates(String[] searchFilters, String[] fieldNames);

	void shutdown();

}
