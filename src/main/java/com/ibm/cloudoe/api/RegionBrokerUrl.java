package com.ibm.cloudoe.api;

/**
 * The broker URL a service broker uses in one region.
 */
public class RegionBrokerUrl {

    private String region;
    private String broker_url;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBroker_url() {
        return broker_url;
    }

    public void setBroker_url(String broker_url) {
        this.broker_url = broker_url;
    }
}
