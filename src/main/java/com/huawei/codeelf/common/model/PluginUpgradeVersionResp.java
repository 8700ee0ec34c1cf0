/*
 * Response describing a plugin version and the IDE version range it supports; fastjson maps
 * snake_case keys onto these fields.
 */
package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * Plugin upgrade version response.
 */
@Data
public class PluginUpgradeVersionResp {
    @JSONField(name = "plugin_id")
    String pluginId;

    @JSONField(name = "plugin_version")
    String pluginVersion;

    /**
     * No JSONField annotation, so the key is the field name.
     */
    String type;

    @JSONField(name = "min_ide_version")
    String minIdeVersion;

    @JSONField(name = "max_ide_version")
    String maxIdeVersion;


}
