package com.huawei.snap.chat.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The code agent with the project's MCP servers, from the host start: a stdio server of mcp_settings.json is shown
 * connected with its tools, in the agent editor's MCP list too (beside the built-in tools; the cloud skill and agent
 * refresh answer), and again connected after a restart; a server added by editing the settings file is shown
 * connected. The agent calls tools of both servers, whose answers reach the page as MCP results; a tool of a server
 * that is not there is answered as an unknown tool and the session completes.
 */
class McpAgentTest {
    @Test
    void theAgentCallsTheToolsOfTheProjectsMcpServers(@TempDir Path folder) throws Exception {
        // The MCP server is this test's own Java runtime running host.WordsMcpServer on the test
        // class path. The same JSON string is reused further down to add the second server.
        String server = "{\"command\": \"" + Path.of(System.getProperty("java.home"), "bin", "java")
            + "\", \"args\": [\"-cp\", \"" + System.getProperty("java.class.path") + "\", \"host.WordsMcpServer\"]}";
        String settings = "{\"mcpServers\": {\"words\": " + server + "}}";
        Files.createDirectories(folder.resolve(".snap"));
        Files.writeString(folder.resolve(".snap/mcp_settings.json"), settings);
        try (KernelPage page = new KernelPage(folder)) {
            page.send("post SnapChat {\"type\":\"sendSelectedGpt\","
                + "\"value\":\"{\\\"agent_id\\\":\\\"CodeAgent\\\"}\"}");
            page.send("post SnapChat {\"isMcp\":true,\"type\":\"webviewDidLaunch\"}");
            page.await("\"type\":\"mcpServers\",.*\"id\":\"words\",\"name\":\"words\",\"status\":\"connected\","
                + "\"error\":null,\"tools\":\\[\\{\"name\":\"word_count\"");
            page.send("post SnapChat {\"type\":\"getAgentMcpList\"}");
            page.await("\"type\":\"returnAgentMcpList\",\"value\":\\{\"words\":\\[.*\"name\":\"word_count\"");
            page.send("post SnapChat {\"type\":\"getBuiltInToolsMap\"}");
            page.await("\"type\":\"returnBuiltInToolsMap\",\"value\":\\{.*\"read\":\"Read a file\"");
            page.send("post SnapChat {\"type\":\"syncRefreshCloudSkill\",\"value\":{}}");
            page.await("\"type\":\"returnRefreshSkillRes\",\"value\":\\{.*\"status\":\"SUCCESS\"");
            page.send("post SnapChat {\"type\":\"syncRefreshCloudAgent\"}");
            page.await("\"type\":\"returnRefreshAgentRes\",\"value\":\\{.*\"status\":\"SUCCESS\"");
            page.send("post SnapChat {\"isMcp\":true,\"type\":\"restartMcpServer\",\"serverId\":\"words\"}");
            // A restart is seen as two updates: connecting, then connected again. Awaiting only
            // connected could match the earlier message.
            page.await("\"type\":\"mcpServers\",.*\"id\":\"words\",\"name\":\"words\",\"status\":\"connecting\"");
            page.await("\"type\":\"mcpServers\",.*\"id\":\"words\",\"name\":\"words\",\"status\":\"connected\"");
            page.send("open .snap/mcp_settings.json");
            // The caret goes to the "words" key, just inside the mcpServers object (offset 16).
            // The typed text therefore lands before the existing entry, and its trailing ", "
            // keeps the file valid JSON.
            page.send("caret " + settings.indexOf("\"words\""));
            page.send("type \"more\": " + server + ", ");
            page.send("save");
            // The second server is picked up only after the edited settings file is saved.
            page.await("\"type\":\"mcpServers\",.*\"id\":\"more\",\"name\":\"more\",\"status\":\"connected\"");
            // One tool call per question line: server, tool, then its JSON arguments.
            page.ask("", "", "mcp words word_count: {\\\"text\\\":\\\"one two three\\\"}\n"
                + "mcp more reverse: {\\\"text\\\":\\\"abc\\\"}");
            page.await("\"result\":\"3 words\",.*\"type\":\"agentMcpResult.agent\"");
            page.await("\"result\":\"cba\",.*\"type\":\"agentMcpResult.agent\"");
            page.await("\"status\":\"completed\"},.*\"type\":\"agentMessageDone.agent\"");
            page.ask("", "", "mcp gone echo: {\\\"text\\\":\\\"x\\\"}");
            // An unknown call is named server_tool ("gone" and "echo" give gone_echo). The session
            // still reaches completed below.
            page.await("\"errorMessage\":\"Unknown tool: gone_echo\",.*\"type\":\"agentToolCallError.agent\"");
            page.await("\"status\":\"completed\"},.*\"type\":\"agentMessageDone.agent\"");
        }
    }
}
