/*
 * Unchecked exception that holds only a message.
 */
package com.huawei.snap.chat.exception;

public class PreviewException extends RuntimeException {

    public PreviewException(String message) {
        super(message);
    }
}
