package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

import lombok.Data;

/**
 * Where to upload a feedback file: the storage address to PUT it to, the headers of that PUT and the name the
 * feedback refers to it by.
 */
@Data
public class FeedbackUrlBody {
    @JSONField(name = "url")
    private String url;

    @JSONField(name = "headers")
    private Map<String, String> headers;

    /**
     * Bound to the JSON key "file_name".
     */
    @JSONField(name = "file_name")
    private String fileName;
}
