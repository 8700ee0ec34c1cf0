package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Job: the plug-in's start-up (app lifecycle listener, startup activities, sign-in start) and its closing (its
 * temporary folder .idea/codemate deleted with what it holds, the rest of .idea kept).
 */
class StartupTest {
    @Test
    void startsRunsItsStartupActivitiesAndCloses(@TempDir Path folder) throws Exception {
        // A page inside .idea/codemate checks that the folder is deleted together with its
        // contents, not only when it is empty.
        Files.createDirectories(folder.resolve(".idea/codemate/pages"));
        Files.writeString(folder.resolve(".idea/codemate/pages/page.html"), "");
        // misc.xml stands for the rest of .idea, which closing must leave in place.
        Files.writeString(folder.resolve(".idea/misc.xml"), "<project/>");
        List<String> lines = HostRun.run(folder, "wait 500");
        String output = String.join("\n", lines);
        assertTrue(lines.contains("[startup] com.huawei.codeelf.common.activity.CommonStartupActivity"), output);
        assertTrue(lines.contains("[startup] com.huawei.toolkit.listener.LoginInit"), output);
        assertFalse(lines.stream().anyMatch(line -> line.startsWith("[error]")), output);
        assertTrue(lines.contains("[host] closed"), output); // the plug-in's shutdown hooks may still log after it
        assertFalse(Files.exists(folder.resolve(".idea/codemate")), output);
        assertTrue(Files.exists(folder.resolve(".idea/misc.xml")), output);
    }
}
