/* Stand-in for the cloud SDK's region: an id and its endpoint. */
package com.huaweicloud.sdk.core.region;

public class Region {
    private final String id;

    private final String endpoint;

    public Region(String id, String endpoint) {
        this.id = id;
        this.endpoint = endpoint;
    }

    public String getId() {
        return id;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
