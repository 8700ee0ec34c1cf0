/*
 * Carries the settings sent when a code agent starts: target directory, codebase URL, base branch,
 * token, plugin path and environment, each serialized by fastjson under the snake_case key in its
 * JSONField annotation.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AgentInitInfo {
    @JSONField(name = "target_dir")
    private String targetDir;

    @JSONField(name = "codebase_url")
    private String codebaseUrl;

    @JSONField(name = "base_branch")
    private String baseBranch;

    @JSONField(name = "token")
    private String token;

    @JSONField(name = "turbo_plugin_path")
    private String turboPluginPath;

    @JSONField(name = "env")
    private String env;
}
