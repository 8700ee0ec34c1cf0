package com.huawei.snap.chat.mcp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.HostScript;

/**
 * With the cloud core agent selected, restarting a configured MCP server from the chat page sends the server list
 * twice, the last with its new status (a working server connected with its tools, one that cannot be reached
 * disconnected); editing mcp_settings.json in the editor and saving it reloads the servers (the settings file watcher):
 * the page is sent the server switched off and the server added connected, and the agent's next question offers the
 * connected servers' tools; a file saved broken is reported.
 */
class McpRestartAndConfigWatchTest {
    /**
     * Must match the cloud core agent's id character for character, including the full-width
     * parentheses.
     */
    private static final String CORE = "CodeAgent\uff08CloudCore\uff09";

    @Test
    void aRestartIsShownAndASavedSettingsFileIsReloaded(@TempDir Path folder) throws Exception {
        // "words" runs host.WordsMcpServer in a new JVM on this test's class path, so it needs no
        // installed runtime.
        String words = "{\"command\": \"" + Path.of(System.getProperty("java.home"), "bin", "java")
            + "\", \"args\": [\"-cp\", \"" + System.getProperty("java.class.path") + "\", \"host.WordsMcpServer\"]}";
        // "web" points at a loopback port that is expected to give no MCP answer, so its restart
        // ends disconnected.
        String settings = "{\"mcpServers\": {\"words\": " + words + ", \"web\": {\"url\": \"http://127.0.0.1:9/mcp\", "
            + "\"type\": \"streamableHttp\"}}}";
        Files.createDirectories(folder.resolve(".snap"));
        Files.writeString(folder.resolve(".snap/mcp_settings.json"), settings);
        // Echo lines mark the phases checked below. The later position ("url") is edited first, so
        // the offset of "words", earlier in the text, still holds for the second insertion. Typing
        // "]" at offset 0 saves the file as broken JSON.
        List<String> lines = HostScript.run(folder, "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":"
            + "\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}", "wait 2500",
            "toolwindow huawei.codespiritToolWindow", "wait 3000", "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":\"{\\\"agent_id\\\":\\\"" + CORE + "\\\"}\"}",
            "post SnapChat {\"isMcp\":true,\"type\":\"webviewDidLaunch\"}", "wait 3000",
            "echo restart", "post SnapChat {\"isMcp\":true,\"type\":\"restartMcpServer\",\"serverId\":\"web\"}", "wait 3000",
            "echo restart words", "post SnapChat {\"isMcp\":true,\"type\":\"restartMcpServer\",\"serverId\":\"words\"}",
            "wait 3000", "echo edit", "open .snap/mcp_settings.json", "caret " + settings.indexOf("\"url\""),
            "type \"disabled\": true, ", "caret " + settings.indexOf("\"words\""), "type \"more\": " + words + ", ", "save",
            "wait 5000", "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"agentId\":\"" + CORE + "\","
                + "\"taskParameters\":{},\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"Count words\"}}]}",
            "wait 4000", "echo broken", "caret 0", "type ]", "save", "wait 2000");
        String output = String.join("\n", lines);
        // Only the lists sent between the first two markers, that is, after restarting "web".
        List<String> restart = servers(lines.subList(lines.indexOf("[echo] restart"), lines.indexOf("[echo] restart words")));
        // both sends carry the same list, which the restart goes on changing, so the first shows "connecting" only
        // when it is written out before the server's status is set
        assertTrue(restart.size() == 2
            && restart.get(1).contains("\"id\":\"web\",\"name\":\"web\",\"status\":\"disconnected\""), output);
        // A reachable server ends connected, with no error and with its tools listed.
        List<String> restartWords = servers(lines.subList(lines.indexOf("[echo] restart words"), lines.indexOf("[echo] edit")));
        assertTrue(restartWords.size() == 2 && restartWords.get(1).contains("\"id\":\"words\",\"name\":\"words\","
            + "\"status\":\"connected\",\"error\":null,\"tools\":[{\"name\":\"word_count\""), output);
        // This phase spans the save, the reload and the question, up to the "broken" marker.
        List<String> edit = servers(lines.subList(lines.indexOf("[echo] edit"), lines.indexOf("[echo] broken")));
        assertTrue(edit.stream().anyMatch(line -> line.contains("\"disabled\":true")), output);
        assertTrue(edit.stream().anyMatch(line -> line.contains("\"id\":\"more\",\"name\":\"more\",\"status\":\"connected\"")),
            output);
        // The first get-chat-answer request is the question; its JSON body starts at the first
        // '{'.
        String asked = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")).findFirst()
            .orElseThrow(() -> new AssertionError(output));
        String offered = JSON.parseObject(asked.substring(asked.indexOf('{'))).getJSONObject("task_parameters")
            .getJSONArray("mcp_servers").toJSONString();
        // "more" runs the same program as "words", so each should offer the same tools. "web", now
        // disabled, must not be offered.
        assertTrue(offered.matches(".*\"server_name\":\"more\",.*\"tool_name\":\"word_count\".*")
            && offered.matches(".*\"server_name\":\"words\",.*\"tool_name\":\"reverse\".*")
            && !offered.contains("\"server_name\":\"web\""), output);
        // Saving the broken file gives an error notification.
        assertTrue(lines.contains("[notification] ERROR CodeArts Snap: Mcp exception incorrect config"), output);
    }

    /** The server lists sent to the page. */
    private static List<String> servers(List<String> lines) {
        // Each message to the page is logged as a script run through window.postMessageForJava.
        return lines.stream().filter(line -> line.startsWith("[js] window.postMessageForJava(")
            && line.contains("\"type\":\"mcpServers\"")).toList();
    }
}
