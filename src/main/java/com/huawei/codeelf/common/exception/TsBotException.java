/*
 * Checked exception carrying a response error type, which callers read back through
 * getTsBotRespErrorType.
 */
package com.huawei.codeelf.common.exception;

import com.huawei.codeelf.common.model.TsBotRespErrorType;

/**
 * customized exception
 *
 */
public class TsBotException extends Exception {
    private final TsBotRespErrorType tsBotRespErrorType;

    /**
     * Without a message argument, getMessage returns null.
     */
    public TsBotException(TsBotRespErrorType tsBotRespErrorType) {
        this.tsBotRespErrorType = tsBotRespErrorType;
    }

    public TsBotException(TsBotRespErrorType tsBotRespErrorType, String message) {
        super(message);
        this.tsBotRespErrorType = tsBotRespErrorType;
    }

    public TsBotRespErrorType getTsBotRespErrorType() {
        return tsBotRespErrorType;
    }
}
