/* Stand-in for the cloud SDK's IAM v3 model KeystoneListProjectsResponse (JSON names as the IAM API gives them). */
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class KeystoneListProjectsResponse {
    @JsonProperty("projects")
    private List<ProjectResult> projects;

    @JsonProperty("links")
    private Links links;

    public List<ProjectResult> getProjects() {
        return projects;
    }

    public void setProjects(List<ProjectResult> projects) {
        this.projects = projects;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }
}
