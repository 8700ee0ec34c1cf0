package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Job: at start-up the plug-in asks the plug-in repository for its newest build and offers a newer one.
 */
class PluginUpdateCheckTest {
    @Test
    void offersTheNewerBuildTheRepositoryLists(@TempDir Path folder) throws Exception {
        // No commands, only a wait: the update check runs at start-up on its own.
        List<String> lines = HostRun.run(folder, "wait 3000");
        String output = String.join("\n", lines);
        assertTrue(lines.contains("[cloud] GET /api/marketplace-plugins"), output);
        assertTrue(lines.contains("[notification] INFORMATION CodeArts Snap: Version 1.1.0 of CodeArts Snap is available."),
            output);
    }
}
