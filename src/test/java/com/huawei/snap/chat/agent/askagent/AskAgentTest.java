/*
 * Each test writes host commands into a script: sign-in and question first, then pauses and page
 * messages. It runs `host.Host` in a child JVM over the temp folder and collects all its output
 * lines. It then checks two kinds of lines: page messages, parsed from the `[js]
 * window.postMessageForJava(...)` lines, and model requests, from the `[cloud] POST
 * /api/get-chat-answer` lines. `executeTool` builds the page message that hands tool calls back
 * with the user's answer. The pauses between commands give earlier answers time to arrive before
 * the next page message is posted.
 */
package com.huawei.snap.chat.agent.askagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The ask agent (the default agent in agent mode), from the host start with a signed-in user and the chat window open
 * (the page's part played by posting its messages): the model's tool calls reach the page; the page hands them back
 * (executeTool) and the plug-in runs them locally (read file, list files, search with ripgrep) and asks the model again
 * with their results; a rejected call goes back only with the user's feedback; edits and writes are previewed and, once
 * the page stages them, written into the files.
 */
class AskAgentTest {
    /**
     * These commands sign in, open the chat tool window, agree to the disclaimer and select the
     * CodeMate agent. Pauses follow the sign-in and the window opening.
     */
    private static final String[] START = {
        "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\","
            + "\\\"password\\\":\\\"dev-password\\\"}\"}", "wait 2500", "toolwindow huawei.codespiritToolWindow", "wait 2500",
        "post SnapChat {\"type\":\"agreeDisclaimer\"}",
        "post SnapChat {\"type\":\"sendSelectedGpt\",\"value\":\"{\\\"agent_id\\\":\\\"CodeMate\\\"}\"}"};

    @Test
    void theModelsToolCallsRunLocallyAndTheirResultsGoBackToTheModel(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/A.java"), "class A {\n  int x = 1;\n}\n");
        JSONArray calls = JSON.parseArray("[{\"name\":\"read_file\",\"id\":\"call-1\",\"arguments\":{\"file\":[{\"path\":"
            + "\"src/A.java\",\"lineRange\":[]}]}},{\"name\":\"list_files\",\"id\":\"call-2\",\"arguments\":{\"path\":\"src\","
            + "\"recursive\":\"true\"}},{\"name\":\"search_files\",\"id\":\"call-3\",\"arguments\":{\"regex\":\"int x\","
            + "\"path\":\"src\"}}]");
        // The `\\n` in Java becomes `\n` inside the JSON question, so the input has three lines.
        // The pause lets the model's tool calls reach the page before `executeTool` is posted.
        List<String> lines = run(folder, question("read src/A.java\\nlist src\\nsearch int x in src"), "wait 4000",
            "post SnapChat " + executeTool(calls), "wait 5000");
        String output = String.join("\n", lines);
        List<JSONObject> page = pageMessages(lines);
        // The first page message with a non-empty `output` array holds the offered tool calls. The
        // full output is the failure message.
        JSONArray offered = page.stream().map(m -> m.getJSONArray("output")).filter(o -> o != null && !o.isEmpty())
            .findFirst().orElseThrow(() -> new AssertionError(output));
        assertEquals(List.of("read_file", "list_files", "search_files"),
            offered.stream().map(o -> ((JSONObject) o).getString("name")).collect(Collectors.toList()), output);
        String answer = page.stream().filter(m -> "isNormal".equals(m.getString("optType")) && m.getString("value") != null)
            .map(m -> m.getString("value")).collect(Collectors.joining());
        // If "Tool results:" is missing, `indexOf` gives -1 and `Math.max` keeps the whole answer,
        // so the checks below still run.
        String results = answer.substring(Math.max(0, answer.indexOf("Tool results:")));
        assertTrue(results.contains("read_file: ") && results.contains("2|  int x = 1;"), output);
        assertTrue(results.contains("list_files: ") && results.contains("\"path\":\"A.java\""), output);
        assertTrue(results.contains("search_files: ") && results.contains("src/A.java\",\"file_result\""), output);
        // the results the user let run reach the model as they are, not marked rejected
        JSONArray sent = lines.stream().filter(line -> line.startsWith("[cloud] POST /api/get-chat-answer "))
            .map(line -> JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("task_parameters"))
            .map(task -> task.getJSONArray("tool_result")).filter(r -> r != null).findFirst().orElseThrow();
        // The request must carry all three results, and none with a `status` key.
        assertTrue(sent.size() == 3 && sent.stream().noneMatch(r -> ((JSONObject) r).containsKey("status")), output);
    }

    @Test
    void anEditAndAWriteArePreviewedAndStagedIntoTheFiles(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/A.java"), "class A {\n  int x = 1;\n}\n");
        JSONArray blocks = JSON.parseArray("[{\"name\":\"replace_in_file\",\"arguments\":{\"path\":\"src/A.java\",\"diff\":"
            + "\"<<<<<<< SEARCH\\nint x = 1;\\n=======\\nint x = 2;\\n>>>>>>> REPLACE\"}},{\"name\":\"write_to_file\","
            + "\"arguments\":{\"path\":\"src/B.txt\",\"content\":\"hello\"}}]");
        // The `true` argument makes the fastjson object keep keys in insertion order.
        JSONObject stage = new JSONObject(true);
        stage.put("blocks", blocks);
        stage.put("mode", "code");
        JSONObject message = new JSONObject(true);
        message.put("type", "stageGenerateContent");
        message.put("chatId", "chat-1");
        message.put("value", stage.toJSONString());
        List<String> lines = run(folder, question("edit src/A.java: int x = 1; => int x = 2;\\nwrite src/B.txt: hello"),
            "wait 4000", "post SnapChat " + message.toJSONString(), "wait 1500");
        String output = String.join("\n", lines);
        // The first element of the first non-empty `output` array is the edit's preview. Its
        // unified diff must add the new line.
        JSONObject edit = pageMessages(lines).stream().map(m -> m.getJSONArray("output")).filter(o -> o != null && !o.isEmpty())
            .map(o -> o.getJSONObject(0)).findFirst().orElseThrow(() -> new AssertionError(output));
        assertTrue(edit.getJSONObject("arguments").getString("unified_diff").contains("+  int x = 2;"), output);
        assertEquals("class A {\n  int x = 2;\n}\n", Files.readString(folder.resolve("src/A.java")), output);
        assertEquals("hello", Files.readString(folder.resolve("src/B.txt")), output);
    }

    @Test
    void aRejectedCallGoesBackOnlyWithTheUsersFeedback(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/A.java"), "class A {\n  int x = 1;\n}\n");
        JSONArray calls = JSON.parseArray("[{\"name\":\"read_file\",\"id\":\"call-1\",\"arguments\":{\"file\":[{\"path\":"
            + "\"src/A.java\",\"lineRange\":[]}]}}]");
        // This rejection is serialized before feedback is added to the call, so it carries none.
        // `executeTool` turns the message into a string at once.
        String silent = executeTool(calls, "no");
        // The same call now gets user feedback, so the second rejection carries "not that file".
        calls.getJSONObject(0).put("feedback", JSON.parseArray("[{\"value\":{\"input\":\"not that file\"}}]"));
        // The echo line marks the boundary between the two rejections in the output.
        List<String> lines = run(folder, question("read src/A.java"), "wait 4000", "post SnapChat " + silent,
            "wait 1500", "echo rejected-without-feedback", "post SnapChat " + executeTool(calls, "no"), "wait 5000");
        String output = String.join("\n", lines);
        int echo = lines.indexOf("[echo] rejected-without-feedback");
        List<Integer> asks = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("[cloud] POST /api/get-chat-answer ")) {
                asks.add(i);
            }
        }
        // Exactly two model requests are required. The first is the question, before the marker.
        // The second comes after the rejection with feedback. So the rejection without feedback
        // asked the model nothing.
        assertTrue(asks.size() == 2 && asks.get(0) < echo && asks.get(1) > echo, output);
        String answer = pageMessages(lines).stream().filter(m -> "isNormal".equals(m.getString("optType"))
            && m.getString("value") != null).map(m -> m.getString("value")).collect(Collectors.joining());
        // The rejected call goes back with an empty result and the user's feedback in the
        // rejection note.
        assertTrue(answer.contains("read_file: {} (USER_REJECT_ERROR: not that file)"), output);
    }

    /** The commands that sign in, open the chat window and ask the ask agent the question. */
    private static String[] question(String text) {
        List<String> commands = new ArrayList<>(List.of(START));
        // The text is spliced into the JSON without escaping, so callers pass it already escaped;
        // for example, `\\n` for a line break.
        commands.add("post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"agentId\":\"CodeMate\","
            + "\"isAgentMode\":true,\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"" + text + "\"}}]}");
        return commands.toArray(new String[0]);
    }

    /** The page's executeTool message handing the tool calls back (the user lets them run). */
    private static String executeTool(JSONArray calls) {
        return executeTool(calls, "yes");
    }

    /** The page's executeTool message with the user's answer to the calls ("yes" runs them, "no" rejects them). */
    private static String executeTool(JSONArray calls, String operation) {
        // `tool_result` holds every call. The request body carries it as a JSON string.
        JSONObject taskParameters = new JSONObject();
        taskParameters.put("tool_result", calls);
        JSONObject requestBody = new JSONObject(true);
        requestBody.put("type", "addFreeTextQuestion");
        requestBody.put("agentId", "CodeMate");
        requestBody.put("chatId", "chat-1");
        requestBody.put("taskParameters", taskParameters.toJSONString());
        JSONObject value = new JSONObject(true);
        // Only the first call's fields (name, id, arguments, feedback) are copied into the value.
        // With several calls, the others appear only in `requestBody`.
        value.putAll(calls.getJSONObject(0));
        value.put("chatId", "chat-1");
        value.put("operation", operation);
        value.put("diffViewPreview", false);
        value.put("currentMode", "code");
        value.put("requestBody", requestBody);
        JSONObject message = new JSONObject(true);
        message.put("type", "executeTool");
        message.put("value", value.toJSONString());
        return message.toJSONString();
    }

    private static List<String> run(Path folder, String[] start, String... commands) throws Exception {
        List<String> all = new ArrayList<>(List.of(start));
        all.addAll(List.of(commands));
        // A final `quit` is appended to the script so the host ends after the last command.
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", all) + "\nquit\n");
        // The child runs on the same Java binary and class path. Its standard error is merged into
        // the output being read.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        // Reading to the end of the stream waits for the child to close its output. The 120-second
        // wait after it only bounds the exit, and the child is killed if it has not ended by then.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output.lines().collect(Collectors.toList());
    }

    /** The messages the plug-in delivered to the page (window.postMessageForJava), in order. */
    private static List<JSONObject> pageMessages(List<String> lines) {
        String prefix = "[js] window.postMessageForJava(";
        // A line counts only if it has the prefix and ends in ");". The two closing characters are
        // cut off before the JSON is parsed.
        return lines.stream().filter(line -> line.startsWith(prefix) && line.endsWith(");"))
            .map(line -> JSON.parseObject(line.substring(prefix.length(), line.length() - 2))).collect(Collectors.toList());
    }
}
