/* Stand-in for the cloud SDK's exception for a host that cannot be reached. */
package com.huaweicloud.sdk.core.exception;

public class HostUnreachableException extends ConnectionException {
    public HostUnreachableException(String message, Throwable cause) {
        super(message, cause);
    }
}
