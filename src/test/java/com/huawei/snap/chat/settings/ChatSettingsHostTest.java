/*
 * Starts the host JVM with a two-command script, one opening the chat settings page by its
 * configurable class and one asking for the status bar widgets manager, and checks the line the
 * host prints for each.
 */
package com.huawei.snap.chat.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * From the host start: the chat settings page opens unmodified, and the status bar widget of the chat window shows
 * the signed-out state (no one has signed in).
 */
class ChatSettingsHostTest {
    @Test
    void chatSettingsPageOpensAndStatusBarShowsSignedOut(@TempDir Path folder) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"),
            "settings com.huawei.snap.chat.settings.configurable.ChatConfigurable\n"
                + "service com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor has no time limit here, and a non-zero exit code fails the test with the full
        // output.
        assertEquals(0, process.waitFor(), output);
        List<String> lines = output.lines().toList();
        // Only the prefix and the unmodified ending are checked, not the page name between them.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[settings] ") && line.endsWith(" opened, modified: false")),
            output);
        // Likewise, the widget id is fixed and the line must end in logout.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[statusbar] com.huawei.codebot.codeelf.widget: ")
            && line.endsWith(" logout")), output);
    }
}
