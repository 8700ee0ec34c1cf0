package com.huawei.snap.codebasecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostScript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The codebase page's index controls through the kernel, from the host start, signed in, once the project's index
 * schedule has indexed it: pause pauses the kernel's task and stops polling; resume continues it and polls until
 * indexed; delete drops the kernel's index and the page shows it expired.
 */
class CodebaseIndexControlsTest {
    @Test
    void pauseResumeAndDeleteReachTheKernelAndThePage(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Main.java"), "public class Main {\n}\n");
        // The 27.5-second wait lets the index schedule finish indexing before pause is sent.
        List<String> lines = HostScript.run(folder, "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":"
            + "\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}",
            "wait 2500", "toolwindow huawei.codespiritToolWindow", "wait 27500", "post SnapChat {\"type\":\"localPauseIndex\"}",
            "wait 2000",
            "post SnapChat {\"type\":\"localRestartIndex\"}", "wait 4000", "post SnapChat {\"type\":\"localDeleteIndex\"}",
            "wait 2000");
        String output = String.join("\n", lines);
        // Only statuses after the pause command count. If its echo were missing, indexOf would
        // give -1 and subList would throw.
        int pause = lines.indexOf("[command] post SnapChat {\"type\":\"localPauseIndex\"}");
        // indexStatus sits inside an escaped JSON string, so the pattern matches a backslash
        // before each quote.
        Pattern status = Pattern.compile("\"type\":\"returnRemoteVectorStoreStatus\".*indexStatus\\\\\":\\\\\"(\\w+)");
        List<String> statuses = lines.subList(pause, lines.size()).stream().map(status::matcher).filter(Matcher::find)
            .map(matcher -> matcher.group(1)).toList();
        // One status per step, in order: pause, then resume passing through INDEXING to INDEXED,
        // then delete.
        assertEquals(List.of("PAUSE", "INDEXING", "INDEXED", "EXPIRED"), statuses, output);
        // Restart reaches the kernel as "continue".
        for (String step : List.of("pause", "continue", "delete")) {
            assertTrue(lines.stream().anyMatch(line -> line.endsWith("[codebase] codebase " + step
                + " index response: {\"status\":\"ok\"}")), output);
        }
    }
}
