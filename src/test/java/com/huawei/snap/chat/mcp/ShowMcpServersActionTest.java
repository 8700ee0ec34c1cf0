/*
 * Writes settings for a filesystem MCP server started with npx and given the temporary folder,
 * then runs the host in a separate JVM. The script opens the tool window and notes.txt and
 * launches the MCP page. It then queues answers for the action's three choices (server, tools,
 * tool), runs the action and prints the editor text. The test checks the popup lines and that the
 * tool's result was pasted into the editor.
 */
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
 * Using an MCP tool from the editor: a stdio server of mcp_settings.json (the filesystem server from the npm registry,
 * run with npx) connects, the MCP servers action lists it, its tools with their parameters, and a tool without
 * required parameters is called through the MCP Java SDK; its text result is pasted at the caret.
 */
class ShowMcpServersActionTest {
    @Test
    void aChosenToolIsCalledAndItsResultPastedIntoTheEditor(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve(".snap"));
        // The temporary folder is the server's last argument, which is why it is the directory the
        // tool reports.
        Files.writeString(folder.resolve(".snap/mcp_settings.json"), "{\"mcpServers\": {\"files\": {\"command\": \"npx\","
            + " \"args\": [\"-y\", \"@modelcontextprotocol/server-filesystem\", \"" + folder + "\"], \"timeout\": 60000}}}");
        // "end" has no newline, so the check can see the pasted result directly before the file's
        // own text.
        Files.writeString(folder.resolve("notes.txt"), "end");
        // The answers are queued before the action so that each of its popups picks its entry in
        // turn; "text" prints the editor content.
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "open notes.txt", "wait 10000",
            "post SnapChat {\"isMcp\":true,\"type\":\"webviewDidLaunch\"}", "wait 8000",
            "answer files", "answer tools", "answer list_allowed_directories",
            "action com.huawei.snap.chat.mcp.ShowMcpServersAction", "wait 3000", "text");
        String output = String.join("\n", lines);
        assertTrue(lines.contains("[popup] MCP Servers: files"), output);
        // The tools popup shows each tool with its parameters as name:type pairs in parentheses.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[popup] tools: ")
            && line.contains("read_text_file(head:number,path:string,tail:number)")), output);
        assertTrue(output.contains("[editor-text] Allowed directories:\n" + folder + "end"), output);
    }

    /**
     * Starts host.Host in a new JVM with the current java executable and classpath, passing the
     * folder and a script file; the appended quit ends the host after the last command.
     */
    private static List<String> run(Path folder, String... commands) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        // stderr is merged into stdout, so one stream carries all output; it is read to the end
        // before waitFor, so a full pipe cannot stall the child.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor bounds the exit to 120 seconds, and the failure message carries the whole
        // output.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output.lines().toList();
    }
}
