/*
 * Carries the fields of a create-application request as a plain bean; the name, url, runtime and
 * framework strings stay null until they are set.
 */
package com.ibm.cloudoe.api;

/**
 * Body of a request that creates an application from a template.
 */
public class CreateAppPayload {

    private String applicationName;
    private String url;
    /**
     * A primitive, so an object that is never given a value holds false rather than null.
     */
    private boolean start;
    private String runtime;
    private String framework;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public String getFramework() {
        return framework;
    }

    public void setFramework(String framework) {
        this.framework = framework;
    }
}
