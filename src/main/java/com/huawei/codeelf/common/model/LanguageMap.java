package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * Mapping of a file extension to a language.
 */
@Data
public class LanguageMap {

    /**
     * Fastjson key names match the field names, so JSON written or read uses these exact keys.
     */
    @JSONField(name = "extension")
    private String extension;

    @JSONField(name = "language")
    private String language;

    @JSONField(name = "telemetry")
    private String telemetry;
}
