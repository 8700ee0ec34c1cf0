/* Stand-in for the cloud SDK's HTTP method enum. */
package com.huaweicloud.sdk.core.http;

public enum HttpMethod {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS
}
