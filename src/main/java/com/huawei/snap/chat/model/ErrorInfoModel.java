package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 发往页面的错误信息
 */
@Data
public class ErrorInfoModel {
    /**
     * 错误码
     */
    private String errorCode;

    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * 错误详情
     */
    private JSONObject errorDetail;

    /**
     * traceId
     */
    private String traceId;
}
