package com.ibm.cloudoe.api.ace;

/**
 * Body of a request that makes a template from an existing application.
 */
public class CreateTemplateFromAppInfo {

	private String templateName;
	private String app_guid;

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getApp_guid() {
		return app_guid;
	}

	public void setApp_guid(String app_guid) {
		this.app_guid = app_guid;
	}
}
