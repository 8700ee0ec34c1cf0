package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Job: the problems tool window: its stripe button shows it with the content its factory builds (the status bar's
 * settings action is in SettingsPageTest).
 */
class ProblemsWindowTest {
    @Test
    void showsTheProblemsWindow(@TempDir Path folder) throws Exception {
        List<String> lines = HostRun.run(folder, "toolwindow CodeArts Snap Problems", "wait 500");
        // One content tab shows that the factory built the window's content.
        assertTrue(lines.contains("[toolwindow] shown CodeArts Snap Problems (1 contents)"), String.join("\n", lines));
    }
}
