package com.huawei.snap.chat.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Spec mode of the code agent, from the host start: the first question runs the requirement stage, each "to the next
 * phase" the next stage; each stage's sub-agent runs in a child session of the chat and writes its document
 * (specs/spec.md, design.md, tasks.md), which the page is told of as the stage reached.
 */
class SpecModeTest {
    @Test
    void eachStagesSubAgentWritesItsDocument(@TempDir Path folder) throws Exception {
        String spec = "\"agentModel\":\"spec\",";
        try (KernelPage page = new KernelPage(folder)) {
            page.ask("", spec, "A todo list. Users add items. Users remove items.");
            // The first stage's child session names the chat session as its parent. That id is
            // kept so the later stages continue the same chat.
            String session = stage(page, "spec-requirement-agent", "spec.md", "requirementDesign", folder);
            page.ask(session, spec + "\"isSpecModelChating\":true,", "to the next phase: Design Creation");
            stage(page, "spec-design-agent", "design.md", "frameworkDesign", folder);
            page.ask(session, spec + "\"isSpecModelChating\":true,", "to the next phase: Task Planning");
            stage(page, "spec-task-agent", "tasks.md", "taskDesign", folder);
        }
        assertTrue(Files.readString(folder.resolve("specs/spec.md")).contains("The system shall: Users add items."));
        assertTrue(Files.readString(folder.resolve("specs/design.md")).startsWith("# Design"));
        // The task list carries the text of the last question as its first unchecked task.
        assertTrue(Files.readString(folder.resolve("specs/tasks.md")).contains("- [ ] 1. to the next phase: Task Planning"));
    }

    /** Waits for the stage's child session, its document and the end of the chat's turn; returns the chat's session. */
    private static String stage(KernelPage page, String agent, String file, String stage, Path folder) {
        // group(1) captures the parentId, the chat's own session id.
        String session = page.await("\"assembledTitle\":\"" + agent + "\",\"parentId\":\"(ses_\\w+)\",\"selfSessionId\":"
            + "\"ses_\\w+\".*\"type\":\"createSubAgentRelation.agent\"").group(1);
        page.await("\"fileName\":\"" + file + "\",\"chatId\":\"" + session + "\",\"filePath\":\"[^\"]+\",\"absolutePath\":\""
            + folder.resolve("specs").resolve(file) + "\",\"type\":\"onNextSpecModelStatus\",\"currentSpecModel\":\"" + stage);
        // The chat's own session has an empty parentId. Waiting for it to complete keeps the next
        // question from arriving while the current turn still runs.
        page.await("\"parentId\":\"\",\"selfSessionId\":\"" + session + "\",\"sessionId\":\"" + session
            + "\",\"status\":\"completed\"");
        return session;
    }
}
