package com.huawei.codeelf.common.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * A failed request as the toolkit's HTTP client reports it: the address, the HTTP status and the service's answer.
 */
@Data
public class ToolkitErrorResponse {
    private String url;

    /**
     * Stays 0 when the report carries no status.
     */
    private int statusCode;

    private JSONObject responsebody;
}
