package com.huawei.localcore.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * Mapping of a file extension to its language and telemetry name
 *
 */
@Data
public class LanguageMap {
    /**
     * These JSON names match the field names, so they keep the mapping stable if the fields are
     * renamed.
     */
    @JSONField(name = "extension")
    private String extension;
    @JSONField(name = "language")
    private String language;
    @JSONField(name = "telemetry")
    private String telemetry;
}
