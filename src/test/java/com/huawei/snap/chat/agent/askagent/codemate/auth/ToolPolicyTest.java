package com.huawei.snap.chat.agent.askagent.codemate.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;

import org.junit.jupiter.api.Test;

import java.util.Map;

/**
 * The ask agent's tool approval rules: what runs at once, what asks the user, and how answers are remembered.
 */
class ToolPolicyTest {
    @Test
    void readsRunEditsAskAndDenialsWinOverEverything() {
        DefaultPolicyEngine engine = new DefaultPolicyEngine();
        assertEquals(PolicyDecision.ALLOW, engine.evaluate("read_file", ToolKind.READ, Map.of()));
        assertEquals(PolicyDecision.ASK_USER, engine.evaluate("write_to_file", ToolKind.EDIT, Map.of()));

        // a one-time approval is not remembered; an "always" one is, until reset
        engine.recordAllowDecision("write_to_file", false);
        assertEquals(PolicyDecision.ASK_USER, engine.evaluate("write_to_file", ToolKind.EDIT, Map.of()));
        engine.recordAllowDecision("write_to_file", true);
        assertEquals(PolicyDecision.ALLOW, engine.evaluate("write_to_file", ToolKind.EDIT, Map.of()));
        engine.reset();
        assertEquals(PolicyDecision.ASK_USER, engine.evaluate("write_to_file", ToolKind.EDIT, Map.of()));

        // a denied tool stays denied in auto mode and after a reset
        engine.deny("execute_command");
        // The denial is recorded before auto mode and the reset. The checks below show it outlasts
        // both, while auto mode still allows edits without asking.
        engine.setAutoMode(true);
        engine.reset();
        assertEquals(PolicyDecision.DENY, engine.evaluate("execute_command", ToolKind.EXECUTE, Map.of()));
        // Auto mode is itself kept across the reset; it alone lets the edit run here.
        assertEquals(PolicyDecision.ALLOW, engine.evaluate("write_to_file", ToolKind.EDIT, Map.of()));
    }
}
