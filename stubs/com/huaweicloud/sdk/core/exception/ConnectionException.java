/* Stand-in for the cloud SDK's exception for a failed connection. */
package com.huaweicloud.sdk.core.exception;

public class ConnectionException extends SdkException {
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
