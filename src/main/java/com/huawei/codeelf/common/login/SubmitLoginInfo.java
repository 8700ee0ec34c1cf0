/*
 * Holds the IDE type, IDE version and plugin version that are serialized, using the snake_case
 * names given to Gson, as the login report payload.
 */
package com.huawei.codeelf.common.login;

import com.google.gson.annotations.SerializedName;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.openapi.util.Pair;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SubmitLoginInfo {
    /**
     * Prints all three reported fields through their Lombok getters.
     */
    @Override
    public String toString() {
        return "SubmitLoginInfo(ide_type=" + this.getIde_type() + ", ide_version=" + this.getIde_version() + ", plugin_version=" + this.getPlugin_version() + ")";
    }

    /**
     * IDE类型
     */
    @SerializedName("ide_type")
    private String ide_type;
    /**
     * IDE版本
     */
    @SerializedName("ide_version")
    private String ide_version;
    /**
     * 插件版本
     */
    @SerializedName("plugin_version")
    private String plugin_version;

    /**
     * Reads all values once at construction, so each instance captures the IDE details current at
     * that moment. A plugin version of "1.2.3" is stored as "v1.2.3".
     */
    public SubmitLoginInfo() {
        Pair<String, String> ideInfo = PluginInfoUtils.getIdeInfo();
        this.ide_type = ideInfo.getFirst();
        this.ide_version = ideInfo.getSecond();
        this.plugin_version = "v" + PluginInfoUtils.getPluginVersion();
    }
}
