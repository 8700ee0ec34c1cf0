/*
 * Holds the two tool-result protocol version tags, "V3" and "V4".
 */
package com.huawei.snap.chat.agent.askagent.codemate;

public interface Constant {
    String TOOL_RESULT_PROTOCOL_V3 = "V3";

    String TOOL_RESULT_PROTOCOL_V4 = "V4";
}
