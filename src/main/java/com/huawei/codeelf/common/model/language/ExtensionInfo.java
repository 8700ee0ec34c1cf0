/*
 * Describes one extension routing entry from the policy bundle, with every field kept as a string.
 */
package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class ExtensionInfo {

    @JSONField(name = "extension_id")
    private String extensionId;

    @JSONField(name = "extension_name")
    private String extensionName;

    @JSONField(name = "extension_version")
    private String extensionVersion;

    /**
     * Stages are kept as a single string rather than a list.
     */
    @JSONField(name = "extension_stages")
    private String extensionStages;
}
