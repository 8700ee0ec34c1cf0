package com.huawei.snap.chat.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/**
 * /goal from the page, through GoalMessageHandler and GoalService to the kernel, from the host start: a goal is set on
 * the chat's session; asking its status while the session is idle pauses it; it is modified, resumed (the kernel
 * works on it as a new turn, whose tokens count against the budget), completed and cleared, after which no goal is
 * found.
 */
class GoalTest {
    @Test
    void aGoalIsSetPausedModifiedResumedCompletedAndCleared(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            // A first turn creates the chat's session, which the goal is set on.
            page.ask("", "", "list .");
            String session = page.await("\"sessionId\":\"(ses_\\w+)\",\"status\":\"completed\"").group(1);
            // The shared start of each goal value, left open so fields can be appended before the
            // closing brace.
            String goal = "{\\\"sessionId\\\":\\\"" + session + "\\\"";
            page.send("post SnapChat {\"type\":\"setGoal\",\"value\":\"" + goal
                + ",\\\"objective\\\":\\\"Tidy up\\\",\\\"tokenBudget\\\":5000}\"}");
            page.await("\"type\":\"returnGoalStatus\",\"value\":\\{\"goal\":\\{.*\"objective\":\"Tidy up\",.*\"status\":\"active\"");
            // The session is idle here, so asking the status pauses the active goal.
            page.send("post SnapChat {\"type\":\"getGoalStatus\",\"value\":\"" + goal + "}\"}");
            page.await("\"type\":\"goalStatusUpdate\",.*\"status\":\"paused\"}");
            page.send("post SnapChat {\"type\":\"modifyGoal\",\"value\":\"" + goal + ",\\\"objective\\\":\\\"Tidy more\\\"}\"}");
            page.await("\"type\":\"goalStatusUpdate\",.*\"objective\":\"Tidy more\",.*\"status\":\"paused\"}");
            // Resuming starts a new kernel turn, whose tokens are then counted against the budget.
            page.send("post SnapChat {\"type\":\"resumeGoal\",\"value\":\"" + goal + "}\"}");
            page.await("\"type\":\"goalStatusUpdate\",.*\"status\":\"active\"}");
            // tokenUsage must be at least 1; tokenBudget comes back as the string "5000" though it
            // was sent as a number.
            page.await("\"type\":\"goalTokenUsage\",\"value\":\\{\"goal\":null,\"tokenUsage\":[1-9]\\d*,\"tokenBudget\":\"5000\"");
            page.send("post SnapChat {\"type\":\"completeGoal\",\"value\":\"" + goal + "}\"}");
            page.await("\"type\":\"goalStatusUpdate\",.*\"status\":\"completed\"}");
            page.send("post SnapChat {\"type\":\"clearGoal\",\"value\":\"" + goal + "}\"}");
            page.await("\"type\":\"goalStatusUpdate\",\"value\":\\{\"goal\":null,");
            page.send("post SnapChat {\"type\":\"getGoalStatus\",\"value\":\"" + goal + "}\"}");
            // Once cleared, the status request fails with success false and names the session.
            page.await("\"success\":false,\"type\":\"returnGoalStatus\",\"error\":\"No goal for session " + session);
        }
    }
}
