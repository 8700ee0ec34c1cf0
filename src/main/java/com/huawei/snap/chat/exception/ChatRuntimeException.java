/*
 * Unchecked exception that carries only a message; serialVersionUID is fixed for serialization.
 */
package com.huawei.snap.chat.exception;

/**
 * Unchecked failure in chat processing.
 */
public class ChatRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ChatRuntimeException(String message) {
        super(message);
    }
}
