package io.jenkins.plugins.har.cli;

import hudson.Extension;
import hudson.util.Secret;

import jenkins.model.GlobalConfiguration;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * The Harness CLI Configuration section of Manage Jenkins → System.
 *
 * <p>Its token, URL, organization and project are the credentials used when a
 * build brings none of its own.
 */
@Extension
@Symbol("harness")
public class HarnessGlobalConfiguration extends GlobalConfiguration {
    private String apiUrl;
    private Secret apiToken;
    private String orgId;
    private String projectId;

    /**
     * Loads the saved values.
     */
    public HarnessGlobalConfiguration() {
        // Runs before any setter, so later saves start from the values already persisted.
        load();
    }

    /**
     * Returns the registered configuration.
     *
     * @return the instance, or null when none is registered
     */
    public static HarnessGlobalConfiguration get() {
        // Callers must handle null. The tests clear the list after each case, so nothing is found
        // until configure registers an instance again.
        return GlobalConfiguration.all().get(HarnessGlobalConfiguration.class);
    }

    /** @return the Harness API URL */
    public String getApiUrl() {
        return apiUrl;
    }

    /** @param apiUrl the Harness API URL */
    @DataBoundSetter
    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
        // Each setter saves on its own, so binding all four fields saves four times.
        save();
    }

    /** @return the Harness API token */
    public Secret getApiToken() {
        return apiToken;
    }

    /** @param apiToken the Harness API token */
    @DataBoundSetter
    public void setApiToken(Secret apiToken) {
        this.apiToken = apiToken;
        save();
    }

    /** @return the default organization */
    public String getOrgId() {
        return orgId;
    }

    /** @param orgId the default organization */
    @DataBoundSetter
    public void setOrgId(String orgId) {
        this.orgId = orgId;
        save();
    }

    /** @return the default project */
    public String getProjectId() {
        return projectId;
    }

    /** @param projectId the default project */
    @DataBoundSetter
    public void setProjectId(String projectId) {
        this.projectId = projectId;
        save();
    }
}
