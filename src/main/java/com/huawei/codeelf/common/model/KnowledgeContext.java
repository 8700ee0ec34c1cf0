package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A knowledge base the user picked as context of a question.
 */
@Data
public class KnowledgeContext {
    /**
     * These names bind the snake_case keys both when reading and writing JSON.
     */
    @JSONField(name = "kb_sn")
    private String kbSn;

    @JSONField(name = "kb_name")
    private String kbName;
}
