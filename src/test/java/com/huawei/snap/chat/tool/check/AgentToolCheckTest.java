/*
 * Builds tool-call objects with call and hands them to two check handlers. handle returns true to
 * let a call through and false to refuse it, and the refusal text is left in the handler's
 * resultMsg field. The agent id sits inside requestBody, and the mode tests add currentMode at the
 * top level of the call.
 */
package com.huawei.snap.chat.tool.check;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * Before a code agent's tool call runs, its arguments are checked: a call missing a required argument is refused
 * with a message telling the model what to send instead, and an edit outside what the current mode allows is refused.
 * Other agents' calls pass unchecked.
 */
class AgentToolCheckTest {
    /**
     * Gives each call the shape name, arguments and requestBody, with only agentId set in
     * requestBody.
     */
    private static JSONObject call(String agentId, String tool, JSONObject arguments) {
        JSONObject call = new JSONObject();
        call.put("name", tool);
        call.put("arguments", arguments);
        call.put("requestBody", new JSONObject().fluentPut("agentId", agentId));
        return call;
    }

    @Test
    void codeAgentCallWithoutRequiredArgumentIsRefused() {
        // resultMsg is read from the same instance that refused, because handle sets it on that
        // instance.
        AgentToolArgumentCheckHandle check = new AgentToolArgumentCheckHandle();
        JSONObject pathOnly = new JSONObject().fluentPut("path", "a.txt");

        assertFalse(check.handle(call("CodeAgent", "write_to_file", pathOnly), null));
        assertTrue(check.resultMsg.contains("Missing value for required parameter content"), check.resultMsg);
        assertTrue(check.resultMsg.contains("<write_to_file>"), check.resultMsg);

        // fluentPut changes pathOnly itself and returns it, so this call carries both path and
        // content.
        assertTrue(new AgentToolArgumentCheckHandle().handle(
            call("CodeAgent", "write_to_file", pathOnly.fluentPut("content", "x")), null));
        // An agent other than CodeAgent passes even with empty arguments.
        assertTrue(new AgentToolArgumentCheckHandle().handle(
            call("OtherAgent", "write_to_file", new JSONObject()), null));
        // a call with no arguments at all lacks every required one
        assertFalse(new AgentToolArgumentCheckHandle().handle(call("CodeAgent", "write_to_file", new JSONObject()), null));
    }

    @Test
    void editsAreRefusedInAskModeAndAllowedOnlyOnMarkdownFilesInArchitectMode() {
        AgentToolModelSupportCheckHandle check = new AgentToolModelSupportCheckHandle();
        JSONObject java = new JSONObject().fluentPut("path", "src/A.java");
        JSONObject markdown = new JSONObject().fluentPut("path", "docs/plan.MD");

        // Ask mode refuses an edit even on a markdown file, while read_file passes in the same
        // mode.
        assertFalse(check.handle(call("CodeAgent", "replace_in_file", markdown).fluentPut("currentMode", "ask"), null));
        assertTrue(check.resultMsg.contains("Tool replace_in_file is not allowed in ask mode."), check.resultMsg);
        assertTrue(check.handle(call("CodeAgent", "read_file", java).fluentPut("currentMode", "ask"), null));
        assertTrue(check.handle(call("CodeAgent", "write_to_file", java).fluentPut("currentMode", "code"), null));
        // The path ends in .MD, so the markdown match in architect mode ignores case.
        assertTrue(check.handle(call("CodeAgent", "write_to_file", markdown).fluentPut("currentMode", "architect"), null));
        assertFalse(check.handle(call("CodeAgent", "write_to_file", java).fluentPut("currentMode", "architect"), null));
    }
}
