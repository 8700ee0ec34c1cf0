/* Stand-in for the object storage client: holds the keys and settings it was made with. */
package com.obs.services;

public class ObsClient {
    private final String accessKey;

    private final String securityToken;

    private final String endPoint;

    public ObsClient(String accessKey, String secretKey, ObsConfiguration config) {
        this(accessKey, secretKey, null, config);
    }

    public ObsClient(String accessKey, String secretKey, String securityToken, ObsConfiguration config) {
        // secretKey unused, unlike the real client.
        this.accessKey = accessKey;
        this.securityToken = securityToken;
        this.endPoint = config.getEndPoint();
    }

    public String getEndPoint() {
        return endPoint;
    }
}
