package com.ibm.cloudoe.api.ace;

/**
 * Body of a template registration: the URL of the template's metadata.
 */
public class RegisterTemplateRequest {

	private String metadataURL;

	public RegisterTemplateRequest() {
	}

	public RegisterTemplateRequest(String metadataURL) {
		this.metadataURL = metadataURL;
	}

	public String getMetadataURL() {
		return metadataURL;
	}

	public void setMetadataURL(String metadataURL) {
		this.metadataURL = metadataURL;
	}
}
