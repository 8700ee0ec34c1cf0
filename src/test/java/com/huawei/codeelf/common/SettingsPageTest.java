package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Job: the plug-in's settings page opens unchanged, and its status-bar action opens the Settings dialog at it.
 */
class SettingsPageTest {
    @Test
    void settingsPageOpensAndTheStatusBarActionShowsIt(@TempDir Path folder) throws Exception {
        List<String> lines = HostRun.run(folder,
            "settings com.huawei.codeelf.common.settings.configurable.CodeElfConfigurable",
            "action com.huawei.codeelf.common.statusbar.actions.ShowSettingAction");
        String output = String.join("\n", lines);
        assertTrue(lines.contains("[settings] CodeArts Snap opened, modified: false"), output);
        assertTrue(lines.contains("[settings] Settings dialog opened at CodeArts Snap"), output);
    }
}
