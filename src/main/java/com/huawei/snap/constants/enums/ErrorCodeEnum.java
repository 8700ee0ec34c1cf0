/*
 * Defines error codes, each paired with an English message; the OBJECT shape makes Jackson write
 * each constant as a JSON object, with its code under error_code and its message under error_msg,
 * instead of as the constant's name.
 */
package com.huawei.snap.constants.enums;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 错误码及错误描述
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ErrorCodeEnum {

    /**
     * The code is a dotted component prefix plus a number, and the message tells the caller to
     * retry the request.
     */
    CODE_AGENT_TOOL_CALLS_EXCEPTION("ChatAgent.00001214",
            "The tool call was not parsed correctly. Retry the current request.");


    /**
     * 错误码
     */
    @JsonProperty("error_code")
    private final String errorCode;

    /**
     * 错误描述
     */
    @JsonProperty("error_msg")
    private final String errorMsg;

    /**
     * 传递的状态码
     */
    private int respCode;

    /**
     * 额外信息
     */
    private String details;

    /**
     * Only code and message are set here; respCode keeps its default of 0 and details stays null.
     */
    ErrorCodeEnum(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getRespCode() {
        return respCode;
    }

    public String getDetails() {
        return details;
    }
}
