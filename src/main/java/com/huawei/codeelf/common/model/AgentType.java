/*
 * Names each agent or workspace kind and maps it to the label that getType returns. RAGAGENT and
 * RAG_AGENT both carry "RagAgent".
 */
package com.huawei.codeelf.common.model;

public enum AgentType {

    AGENT_CHAT("ChatAgent"),

    AGENT_CODE("CodeAgent"),

    AGENT_CHECK("CheckAgent"),

    AGENT_REPO("RepoAgent"),

    WORKSPACE("Workspace"),

    RAGAGENT("RagAgent"),
    INFERHUB_AGENT("InferhubAgent"),
    PROMPT_CENTER("PromptCenter"),
    AGENT_CENTER("AgentCenter"),
    RAG_AGENT("RagAgent");

    private final String type;

    AgentType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
