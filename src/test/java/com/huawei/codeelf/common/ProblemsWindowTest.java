package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Job: the problems tool window shows its content, and the status bar menu's settings action opens the plug-in's
 * settings page.
 */
class ProblemsWindowTest {
    @Test
    void showsTheProblemsWindowAndOpensTheSettings(@TempDir Path folder) throws Exception {
        List<String> lines = HostRun.run(folder, "toolwindow CodeArts Snap Problems", "wait 500",
            "action com.huawei.codeelf.common.statusbar.actions.ShowSettingAction", "wait 500");
        String output = String.join("\n", lines);
        assertTrue(lines.contains("[toolwindow] shown CodeArts Snap Problems (1 contents)"), output);
        assertTrue(lines.contains("[settings] Settings dialog opened at CodeArts Snap"), output);
    }
}
