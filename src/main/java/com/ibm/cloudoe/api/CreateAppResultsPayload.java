/*
 * Carries one application guid, set at construction; its accessors make a bean-based JSON mapper
 * name it app_guid.
 */
package com.ibm.cloudoe.api;

public class CreateAppResultsPayload {

    private String app_guid;

    public CreateAppResultsPayload(String appGuid) {
        this.app_guid = appGuid;
    }

    public String getApp_guid() {
        return app_guid;
    }

    public void setApp_guid(String app_guid) {
        this.app_guid = app_guid;
    }
}
