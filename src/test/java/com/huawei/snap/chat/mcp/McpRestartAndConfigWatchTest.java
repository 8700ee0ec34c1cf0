package com.huawei.snap.chat.mcp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Restarting a configured MCP server from the chat page sends the server list twice, the last with its new status;
 * editing mcp_settings.json in the editor and saving it reloads the servers (the settings file watcher), and the page is
 * sent the server switched off; a file saved broken is reported.
 */
class McpRestartAndConfigWatchTest {
    @Test
    void aRestartIsShownAndASavedSettingsFileIsReloaded(@TempDir Path folder) throws Exception {
        String settings = "{\"mcpServers\": {\"web\": {\"url\": \"http://127.0.0.1:9/mcp\", \"type\": \"streamableHttp\"}}}";
        Files.createDirectories(folder.resolve(".snap"));
        Files.writeString(folder.resolve(".snap/mcp_settings.json"), settings);
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            "post SnapChat {\"isMcp\":true,\"type\":\"webviewDidLaunch\"}", "wait 3000",
            "echo restart", "post SnapChat {\"isMcp\":true,\"type\":\"restartMcpServer\",\"serverId\":\"web\"}", "wait 3000",
            "echo edit", "open .snap/mcp_settings.json", "caret " + settings.indexOf("\"url\""),
            "type \"disabled\": true, ", "save", "wait 3000", "caret 0", "type ]", "save", "wait 2000");
        String output = String.join("\n", lines);
        List<String> restart = servers(lines.subList(lines.indexOf("[echo] restart"), lines.indexOf("[echo] edit")));
        // both sends carry the same list, which the restart goes on changing, so the first shows "connecting" only
        // when it is written out before the kernel's status is read
        assertTrue(restart.size() == 2
            && restart.get(1).contains("\"id\":\"web\",\"name\":\"web\",\"status\":\"disconnected\""), output);
        assertTrue(servers(lines.subList(lines.indexOf("[echo] edit"), lines.size())).stream()
            .anyMatch(line -> line.contains("\"disabled\":true")), output);
        assertTrue(lines.contains("[notification] ERROR CodeArts Snap: Mcp exception incorrect config"), output);
    }

    /** The server lists sent to the page. */
    private static List<String> servers(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("[js] window.postMessageForJava(")
            && line.contains("\"type\":\"mcpServers\"")).toList();
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output.lines().toList();
    }
}
