/*
 * Two string constants naming the DT sub-agent: one CamelCase, one hyphenated.
 */
package com.huawei.snap.chat.agent.dtagent.compile.constant;

public interface DTConstant {
    String DT_SUB_AGENT = "DeveloperTestAgent";
    String DT_SUB_AGENT_V2 = "developer-test-agent";
}
