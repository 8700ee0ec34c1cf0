/*
 * Links an agent id to a model id, with two boolean flags that default to false.
 */
package com.huawei.snap.chat.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 智能体模型信息
 */
@Getter
@Setter
public class AgentModelInfo {
    private String agentId;

    private String modelId;

    private boolean intentRecognition;

    private boolean W3Search;
}
