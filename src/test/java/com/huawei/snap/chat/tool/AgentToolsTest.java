/*
 * Each test starts the host through a script: it signs in, opens the chat window and then posts an
 * executeTool message, as the page would after the user answers a tool call. The test then reads
 * the host's output for the first "[cloud] POST /api/get-chat-answer" line, the follow-up request
 * that carries the tool result to the model. The helpers build the call and the message and add
 * the sign-in steps before the test's own commands.
 */
package com.huawei.snap.chat.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostScript;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent tools of the chat as an agent's call reaches them from the page (executeTool, the user letting it run):
 * the codebase search asks the cloud codebase service about the project's Git repository, and the MCP tool use calls
 * the tool of a server configured in mcp_settings.json (a stdio server the test writes); each hands its result to the
 * model with the next question; the file search finds the project's files holding the pattern, and none for a path
 * outside the project. The ask agent's call the user marks as repeated is refused by the tool checks, the
 * model getting the user's feedback as its error result.
 */
class AgentToolsTest {
    /**
     * Host script steps put before every test's commands: an IAM login, a wait, opening the tool
     * window, another wait, then the disclaimer agreement, so the chat is ready before any tool
     * message arrives.
     */
    private static final String[] START = {
        "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\","
            + "\\\"password\\\":\\\"dev-password\\\"}\"}", "wait 2500", "toolwindow huawei.codespiritToolWindow", "wait 2500",
        "post SnapChat {\"type\":\"agreeDisclaimer\"}"};

    @Test
    void codebaseSearchGivesTheModelTheRepositorysMatchingCode(@TempDir Path folder) throws Exception {
        Path project = Files.createDirectories(folder.resolve("app/src"));
        Files.writeString(project.resolve("Pay.java"), "class Pay {\n  int refundLimit = 3;\n}\n");
        Files.writeString(project.resolve("Other.java"), "class Other {\n}\n");
        // A bare repository under hub/grp/app.git acts as origin; the commit is pushed there
        // through a file URI, so the project has a remote repository to search.
        File hub = folder.resolve("hub/grp/app.git").toFile();
        Git.init().setBare(true).setDirectory(hub).call().close();
        try (Git git = Git.init().setDirectory(project.getParent().toFile()).call()) {
            git.add().addFilepattern("src").call();
            git.commit().setMessage("init").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com").call();
            git.remoteAdd().setName("origin").setUri(new org.eclipse.jgit.transport.URIish("file://" + hub)).call();
            git.push().setRemote("origin").call();
        }
        // The host runs in app, the Git working tree, and the user's answer is "yes"; the wait
        // gives the follow-up request time to appear.
        List<String> lines = run(project.getParent(), "post SnapChat " + executeTool(call("codebase_search", new JSONObject().fluentPut("query", "refund limit")), "yes"),
            "wait 4000");
        String output = String.join("\n", lines);
        String ask = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .findFirst().orElseThrow(() -> new AssertionError(output));
        // The request must carry the matching line as path:line: text, and must not mention the
        // file that has no match.
        assertTrue(ask.contains("src/Pay.java:2: int refundLimit = 3;") && !ask.contains("Other.java"), output);
    }

    @Test
    void useMcpToolCallsTheConfiguredServersToolAndHandsTheModelItsResult(@TempDir Path folder) throws Exception {
        // A line-based JSON-RPC server: it skips messages without an id (notifications), answers
        // initialize by echoing the protocol version, answers tools/list with count_words, and
        // answers any other method with the word count of arguments.text.
        Path server = Files.writeString(folder.resolve("words.py"), String.join("\n",
            "import json, sys",
            "for line in sys.stdin:",
            "    m = json.loads(line)",
            "    if 'id' not in m: continue",
            "    if m['method'] == 'initialize':",
            "        r = {'protocolVersion': m['params']['protocolVersion'], 'capabilities': {'tools': {}},"
                + " 'serverInfo': {'name': 'words', 'version': '1'}}",
            "    elif m['method'] == 'tools/list':",
            "        r = {'tools': [{'name': 'count_words', 'description': 'counts words',"
                + " 'inputSchema': {'type': 'object', 'properties': {'text': {'type': 'string'}}}}]}",
            "    else:",
            "        r = {'content': [{'type': 'text', 'text': '%d words' % len(m['params']['arguments']['text'].split())}]}",
            "    print(json.dumps({'jsonrpc': '2.0', 'id': m['id'], 'result': r}), flush=True)", ""));
        Files.createDirectories(folder.resolve(".snap"));
        // The config sits under .snap in the project and starts the script with python3.
        Files.writeString(folder.resolve(".snap/mcp_settings.json"), "{\"mcpServers\": {\"words\": {\"command\": \"python3\","
            + " \"args\": [\"" + server + "\"]}}}");
        // The tool's arguments travel as a JSON string; "one two three" splits into 3 words, so
        // the result is "3 words".
        JSONObject arguments = new JSONObject(true).fluentPut("server_name", "words").fluentPut("tool_name", "count_words")
            .fluentPut("arguments", "{\"text\":\"one two three\"}");
        // webviewDidLaunch with isMcp goes first so the configured servers are loaded before the
        // tool call.
        List<String> lines = run(folder, "post SnapChat {\"isMcp\":true,\"type\":\"webviewDidLaunch\"}", "wait 4000",
            "post SnapChat " + executeTool(call("use_mcp_tool", arguments), "yes"), "wait 4000");
        String output = String.join("\n", lines);
        String ask = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .findFirst().orElseThrow(() -> new AssertionError(output));
        assertTrue(ask.contains("3 words"), output);
    }

    @Test
    void theAskAgentsCallMarkedRepeatIsRefusedWithTheUsersFeedbackInsteadOfRunning(@TempDir Path folder) throws Exception {
        // Empty arguments are enough here, because the call is refused before any server would be
        // reached.
        JSONObject arguments = new JSONObject(true).fluentPut("server_name", "words").fluentPut("tool_name", "count_words")
            .fluentPut("arguments", "{}");
        // The user's feedback is an array of items whose value.input holds the text that reaches
        // the model.
        JSONObject call = call("use_mcp_tool", arguments).fluentPut("feedback",
            JSON.parseArray("[{\"value\":{\"input\":\"stop, it loops\"}}]"));
        // A free-text question in agent mode opens the chat first; the "echo tool" line marks
        // where the tool call's output starts.
        List<String> lines = run(folder, "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"agentId\":"
            + "\"CodeMate\",\"isAgentMode\":true,\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"hello\"}}]}",
            "wait 4000", "echo tool", "post SnapChat " + executeTool(call, "repeat"), "wait 4000");
        String output = String.join("\n", lines);
        // Only lines after the marker are searched, so the request of the earlier question is not
        // taken as the tool's follow-up.
        String ask = lines.subList(lines.indexOf("[echo] tool"), lines.size()).stream()
            .filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")).findFirst()
            .orElseThrow(() -> new AssertionError(output));
        assertTrue(ask.contains("\"feedback\":\"Tool repetition limit reached. User feedback:stop, it loops\"")
            && ask.contains("\"executeStatus\":\"error\""), output);
    }

    @Test
    void searchFilesFindsTheProjectsMatchingFilesAndNothingOutsideTheProject(@TempDir Path folder) throws Exception {
        Path project = Files.createDirectories(folder.resolve("app"));
        Files.writeString(Files.createDirectories(project.resolve("src")).resolve("Pay.java"), "class Pay {\n  int refundLimit;\n  int a;\n  int b;\n  int refundDays;\n}\n");
        Files.writeString(project.resolve("src/Other.java"), "class Other {\n}\n");
        Files.writeString(folder.resolve("refund.txt"), "refund\n");
        List<String> lines = run(project, "post SnapChat " + executeTool(call("search_files",
            new JSONObject().fluentPut("regex", "refund").fluentPut("path", "./src")), "yes"), "wait 2500",
            "post SnapChat " + executeTool(call("search_files", new JSONObject().fluentPut("regex", "refund")
                .fluentPut("path", "../")), "yes"), "wait 2500");
        String output = String.join("\n", lines);
        // Each follow-up request body is parsed from its first brace, and the first tool result's
        // excResult is kept, one per call in call order.
        List<String> results = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .map(line -> JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("task_parameters")
                .getJSONArray("tool_result").getJSONObject(0).getJSONObject("result").getString("excResult")).toList();
        // The search under ./src gives the absolute path of Pay.java; the one at ../ gives an
        // empty list.
        assertEquals(List.of("[\"" + project.resolve("src/Pay.java") + "\"]", "[]"), results, output);
        // Pay.java matches on lines 2 and 5: the page shows the file from its first match
        assertTrue(lines.stream().anyMatch(line -> line.contains("returnSearchFilesResult")
            && line.contains("Pay.java\\\",\\\"startLine\\\":\\\"2\\\"")), output);
    }

    /** Signs in, opens the chat window, agrees to the disclaimer, then runs the commands. */
    private static List<String> run(Path folder, String... commands) throws Exception {
        // START is copied into a new list because List.of is unmodifiable and the commands are
        // appended after it.
        List<String> all = new ArrayList<>(List.of(START));
        all.addAll(List.of(commands));
        return HostScript.run(folder, all.toArray(new String[0]));
    }

    /** An agent's tool call the user let run. */
    private static JSONObject call(String tool, JSONObject arguments) {
        // JSONObject(true) keeps insertion order; the id is always "call-1" and the status "ok".
        return new JSONObject(true).fluentPut("name", tool).fluentPut("id", "call-1").fluentPut("status", "ok")
            .fluentPut("arguments", arguments);
    }

    /** The page's executeTool message handing the call back with the user's answer (operation) for the default agent. */
    private static String executeTool(JSONObject call, String operation) {
        // requestBody is the next question the page would send, with tool_result holding the call
        // as a JSON string.
        JSONObject requestBody = new JSONObject(true).fluentPut("type", "addFreeTextQuestion").fluentPut("agentId", "CodeMate")
            .fluentPut("chatId", "chat-1").fluentPut("taskParameters",
                new JSONObject().fluentPut("tool_result", List.of(call)).toJSONString());
        JSONObject value = new JSONObject(true);
        // The call's own fields (name, id, status, arguments) come first, then the chat, the
        // user's answer and the mode.
        value.putAll(call);
        value.put("chatId", "chat-1");
        value.put("operation", operation);
        value.put("diffViewPreview", false);
        value.put("currentMode", "code");
        value.put("requestBody", requestBody);
        // value is serialized to a string inside the outer message, so the message's JSON is
        // encoded twice.
        return new JSONObject(true).fluentPut("type", "executeTool").fluentPut("value", value.toJSONString()).toJSONString();
    }
}
