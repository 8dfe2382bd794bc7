/*
 * Holds a service offering definition as Jackson reads it from JSON. The top-level object fills
 * this class through its setters, each entry of plans becomes a Plan, and each entry of a plan's
 * visibilities becomes a ServicePlanVisibilities. Every class ignores unknown keys, so extra JSON
 * fields are dropped instead of failing the read.
 */
package com.ibm.cloudoe.api;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A service offering definition file as bound by Jackson: label and provider, the other fields a
 * service offering requires (url, description, version), its plans, and free-form metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudOEServiceConfigurationDefinition {

    /**
     * Jackson reaches these package-private fields through the public getter and setter pairs; a
     * key missing from the JSON leaves its field null.
     */
    String label;
    String provider;
    String url;
    String description;
    String version;
    /**
     * Null, not an empty array, when the JSON has no plans key.
     */
    Plan[] plans;
    /**
     * Free-form JSON read without a schema, so the values are whatever Jackson makes of untyped
     * JSON: nested maps, lists, strings, numbers or booleans.
     */
    Map<String, Object> metadata;

    /**
     * One organization a non-public plan is visible to, named or given by guid.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServicePlanVisibilities {

        /**
         * The underscored names keep the bean property names equal to the JSON keys:
         * setOrganization_name binds the key organization_name.
         */
        String organization_name;
        String organization_guid;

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
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Plan {

        String name;
        String description;
        /**
         * A plain boolean, so a plan whose JSON omits public reads as false, that is, not public.
         */
        boolean isPublic;
        ServicePlanVisibilities[] visibilities;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * The JSON key is public, a Java keyword that can't name a field, so both accessors are
         * pinned to that key explicitly.
         */
        @JsonProperty("public")
        public boolean isPublic() {
            return isPublic;
        }

        @JsonProperty("public")
        public void setPublic(boolean isPublic) {
            this.isPublic = isPublic;
        }

        public ServicePlanVisibilities[] getVisibilities() {
            return visibilities;
        }

        public void setVisibilities(ServicePlanVisibilities[] visibilities) {
            this.visibilities = visibilities;
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Plan[] getPlans() {
        return plans;
    }

    public void setPlans(Plan[] plans) {
        this.plans = plans;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
