/*
 * Jackson bean describing a service broker: its name and original name, URL and credentials,
 * owning organization, partner and proxy flags, per-region URLs, and plan visibilities per
 * organization. Most accessors keep underscores, such as getBroker_url, so a bean-based mapper
 * uses keys like broker_url and auth_username. The annotated accessors fix key names that the
 * method names alone would not give.
 */
package com.ibm.cloudoe.api;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class CloudOEServiceBrokerDefinition {

    String name;
    String originalName;
    String broker_url;
    String auth_username;
    String auth_password;
    String owningOrganization;
    boolean use_bss_proxy;

    /**
     * One visibility entry pairing an organization, by name and guid, with a plan id; its
     * accessors yield the keys organization_name, organization_guid and plan_id.
     */
    public static class ServiceBrokerPlanVisibilities {

        String organization_name;
        String organization_guid;
        String plan_id;

        public String getOrganization_name() {
            return organization_name;
        }

        public void setOrganization_name(String organization_name) {
            this.organization_name = organization_name;
        }

        public String getOrganization_guid() {
            return organization_guid;
        }

        public void setOrganization_guid(String organization_guid) {
            this.organization_guid = organization_guid;
        }

        public String getPlan_id() {
            return plan_id;
        }

        public void setPlan_id(String plan_id) {
            this.plan_id = plan_id;
        }

    }

    /**
     * Both flags start false, so input without these keys leaves the broker syndicated and its
     * visibilities honoured.
     */
    boolean notSyndicated = false;
    boolean ignoreVisibilities = false;

    ServiceBrokerPlanVisibilities[] visibilities;
    private List<RegionBrokerUrl> regionBrokerUrls;
    private boolean partner;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getBroker_url() {
        return broker_url;
    }

    public void setBroker_url(String broker_url) {
        this.broker_url = broker_url;
    }

    public String getAuth_password() {
        return auth_password;
    }

    public void setAuth_password(String authPassword) {
        auth_password = authPassword;
    }

    public String getAuth_username() {
        return auth_username;
    }

    public void setAuth_username(String authUserName) {
        auth_username = authUserName;
    }

    public boolean isPartner()
    {
        return partner;
    }
    
    public void setPartner(boolean partner)
    {
        this.partner = partner;
    }
    
    public String getOwningOrganization()
    {
        return owningOrganization;
    }

    public void setOwningOrganization(String owningOrganization)
    {
        this.owningOrganization = owningOrganization;
    }
    
    public ServiceBrokerPlanVisibilities[] getVisibilities() {
        return visibilities;
    }

    public void setVisibilities(ServiceBrokerPlanVisibilities[] visibilities) {
        this.visibilities = visibilities;
    }

    /**
     * Binds the list to the key region_broker_urls rather than regionBrokerUrls, which the getter
     * name would otherwise give.
     */
    @JsonProperty("region_broker_urls")
    public List<RegionBrokerUrl> getRegionBrokerUrls()
    {
        return regionBrokerUrls;
    }

    @JsonProperty("region_broker_urls")
    public void setRegionBrokerUrls(List<RegionBrokerUrl> regionBrokerUrls)
    {
        this.regionBrokerUrls = regionBrokerUrls;
    }

    public boolean isUse_bss_proxy()
    {
        return use_bss_proxy;
    }

    public void setUse_bss_proxy(boolean use_bss_proxy)
    {
        this.use_bss_proxy = use_bss_proxy;
    }

    @JsonProperty("notSyndicated")
    public boolean isNotSyndicated() {
        return notSyndicated;
    }

    /**
     * The annotation, not the method name, ties this setter to the key notSyndicated, so reading
     * and writing use the same key as isNotSyndicated.
     */
    @JsonProperty("notSyndicated") 
    public void setNotSyndated(boolean notSyndicated) {
        this.notSyndicated = notSyndicated;
    }

    @JsonProperty("ignoreVisibilities")
    public boolean isIgnoreVisibilities() {
        return ignoreVisibilities;
    }

    @JsonProperty("ignoreVisibilities")
    public void setIgnoreVisibilities(boolean ignoreVisibilities) {
        this.ignoreVisibilities = ignoreVisibilities;
    }    
}
