/*
 * Lombok data holder of token usage counts split by source.
 */
package com.huawei.snap.chat.agent.codeagent.vo;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * Token Context VO
 */
@Data
public class TokenContext {

    /**
     * fastjson reads and writes these snake_case keys, not the field names, so renaming a field
     * keeps its JSON key.
     */
    @JSONField(name = "system_prompts_usage")
    private int systemPrompts;

    @JSONField(name = "tools_usage")
    private int tools;

    @JSONField(name = "messages_usage")
    private int messages;

    @JSONField(name = "mcp_usage")
    private int mcp;

    @JSONField(name = "skills_usage")
    private int skills;

}
