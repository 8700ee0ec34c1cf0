/*
 * Drives the plug-in in a separate host JVM from a command script, then checks both the lines the
 * host prints and the settings file it rewrites. The run helper starts that process and returns
 * its merged output as lines.
 */
package com.huawei.snap.chat.mcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Configured MCP servers from the chat page's MCP messages: the servers of mcp_settings.json are loaded at launch and
 * started through the kernel (an unreachable one reports its error), one is switched off and another deleted in the
 * file, and the settings file opens in an editor.
 */
class McpServersTest {
    @Test
    void thePageShowsTogglesDeletesServersAndOpensTheSettingsFile(@TempDir Path folder) throws Exception {
        Path settings = folder.resolve(".snap/mcp_settings.json");
        Files.createDirectories(settings.getParent());
        // web is a remote entry with a url and a type, while local is a command entry, so the file
        // covers both kinds of entry.
        Files.writeString(settings, "{\"mcpServers\": {\"web\": {\"url\": \"http://127.0.0.1:9/mcp\", \"type\": \"streamableHttp\"},"
            + " \"local\": {\"command\": \"no-such-mcp-server\", \"args\": []}}}");
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            "post SnapChat {\"isMcp\":true,\"type\":\"webviewDidLaunch\"}", "wait 3000",
            "post SnapChat {\"isMcp\":true,\"type\":\"toggleMcpServer\",\"serverId\":\"web\",\"disabled\":true}", "wait 2000",
            "post SnapChat {\"isMcp\":true,\"type\":\"deleteMcpServer\",\"serverId\":\"local\"}", "wait 2000",
            "post SnapChat {\"isMcp\":true,\"type\":\"openMcpSettings\"}", "wait 1500");
        String output = String.join("\n", lines);
        // A single page message must list both ids, with web disconnected and its error given as a
        // string rather than null.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[js] window.postMessageForJava(")
            && line.contains("\"type\":\"mcpServers\"") && line.contains("\"id\":\"local\"")
            && line.contains("\"id\":\"web\",\"name\":\"web\",\"status\":\"disconnected\",\"error\":\"")), output);
        String written = Files.readString(settings);
        // (?s) lets .* cross the line breaks of the rewritten file; with local removed, a
        // "disabled": true after "web": { can only belong to web.
        assertTrue(written.matches("(?s).*\"web\": \\{.*\"disabled\": true.*"), written);
        assertFalse(written.contains("\"local\""), written);
        // TempDir gives an absolute path, and the host's line must match that path exactly.
        assertTrue(lines.contains("[editor] opened " + settings), output);
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Reading to the end of the stream first keeps the child from stalling on a full pipe; a
        // false waitFor after 120 seconds fails the test with the output.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output.lines().toList();
    }
}
