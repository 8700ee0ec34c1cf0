/*
 * Opens the chat tool window in the host, posts a showDisclaimer message, and checks the printed
 * lines. The disclaimer dialog must have closed with ok, and no line may report a failed load of
 * its HTML.
 */
package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Job: the chat page's disclaimer link opens the disclaimer dialog with its text loaded.
 */
class DisclaimerTest {
    @Test
    void showsTheDisclaimerDialog(@TempDir Path folder) throws Exception {
        // The waits give the window 2.5 s to load and the dialog 1.5 s to open before the script
        // quits.
        List<String> lines = HostRun.run(folder, "toolwindow huawei.codespiritToolWindow", "wait 2500",
            "post SnapChat {\"type\":\"showDisclaimer\"}", "wait 1500");
        String output = String.join("\n", lines);
        assertTrue(lines.contains("[dialog] DutyFreeDialog \"Duty declare title\" -> ok"), output);
        assertTrue(lines.stream().noneMatch(line -> line.contains("Load DutyFree.html fail")), output);
    }
}
