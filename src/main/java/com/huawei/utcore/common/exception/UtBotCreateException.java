/*
 * Unchecked exception that carries only a message and adds no state of its own.
 */
package com.huawei.utcore.common.exception;

public class UtBotCreateException extends RuntimeException {
    /**
     * @param msg 错误信息
     */
    public UtBotCreateException(String msg) {
        super(msg);
    }
}
