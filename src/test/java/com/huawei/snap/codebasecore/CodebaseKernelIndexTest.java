package com.huawei.snap.codebasecore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Codebase index through the kernel from the host start, signed in: the auto-index schedule starts a full index of the
 * project in the kernel, polls its progress until the kernel reports it indexed, then ends its status task; a chat
 * question with the codebase as context then names the project's codebase (id and branch from the kernel).
 */
class CodebaseKernelIndexTest {
    @Test
    void theScheduleIndexesTheProjectInTheKernelAndStopsPollingWhenIndexed(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Main.java"), "public class Main {\n}\n");
        // Sign in, open the tool window and give the schedule 27.5 seconds to index. Then agree to
        // the disclaimer before asking with the codebase as context; an empty chatId starts a new
        // chat.
        Path script = Files.writeString(folder.resolve("script.txt"), "login {\"loginType\":\"IAM\",\"iamUserInfo\":"
            + "\"{\\\"tenant\\\":\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}"
            + "\nwait 2500\ntoolwindow huawei.codespiritToolWindow\nwait 27500\npost SnapChat {\"type\":\"agreeDisclaimer\"}"
            + "\npost SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"value\":[{\"type\":\"text\","
            + "\"value\":{\"input\":\"where is Main?\"}},{\"type\":\"codebase\",\"value\":{}}]}\nwait 4000\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        // Reading to the end waits for the child to close its output; the timeout guards only a
        // child that closes it early.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        List<String> lines = output.lines().toList();
        assertTrue(lines.stream().anyMatch(line -> line.contains("[codebase] codebase start index url: ")), output);
        // The kernel's progress must reach INDEXED at 100 and list the project's file.
        assertTrue(lines.stream().anyMatch(line -> line.contains("[codebase] query CodeBase process response: ")
            && line.contains("src/Main.java\"") && line.contains("\"task_status\":\"INDEXED\",\"progress\":\"100\"")),
            output);
        // Polling must end once the index is done.
        assertTrue(lines.stream().anyMatch(line -> line.endsWith("[agentcore-codebase] Cancelling status query task")),
            output);
        // No status query may fail. The question after this must carry a 32-character codebase id
        // and an empty branch, as the folder has no Git repository.
        assertTrue(lines.stream().noneMatch(line -> line.endsWith("Query task status failed")), output);
        // a question with the codebase as context names the project's codebase in the kernel
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.matches(".*\"codebase_id\":\"\\w{32}\".*") && line.contains("\"type\":\"codebase\"")
            && line.contains("\"branch\":\"\"")), output);
    }
}
