package com.huawei.snap.chat.agent.codeagent.vo;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 内核错误信息
 */
@Data
public class ErrorInfo {
    /**
     * 状态码
     */
    private int code;

    /**
     * 错误信息
     */
    private String message;

    /**
     * 错误数据
     */
    private JSONObject data;

    /**
     * 错误名
     */
    private String name;
}
