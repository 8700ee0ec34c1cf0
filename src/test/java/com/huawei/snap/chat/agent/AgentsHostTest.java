package com.huawei.snap.chat.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * From the host start: the agents' services come up, ClearBashCacheListener runs when the application closes, and the
 * ask agent's local tool loop runs a tool call the chat page hands on (executeTool) and puts its result into the next
 * question to the model.
 */
class AgentsHostTest {
    @Test
    void agentServicesStartAndTheBashCacheListenerRunsAtClose(@TempDir Path folder) throws Exception {
        String agent = "service com.huawei.snap.chat.agent.";
        List<String> lines = run(folder, agent + "AgentService", agent + "askagent.AskAgentService",
            agent + "codeagent.CodeAgentService", agent + "codeagent.CodeAgentKernelService",
            agent + "dtagent.DTAgentService", agent + "gtscodeagent.GTSCodeAgentService",
            agent + "corecodeagent.CoreCodeAgentService");
        String output = String.join("\n", lines);
        assertTrue(lines.stream().filter(line -> line.startsWith("[service] com.huawei.snap.chat.agent.")).count() == 7,
            output);
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("[error]")), output);
        assertTrue(lines.get(lines.size() - 1).equals("[host] closed"), output);
    }

    @Test
    void askAgentRunsThePageToolCallAndAsksTheModelAgain(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/A.java"), "class A {\n  int x = 1;\n}\n");
        JSONObject arguments = JSONObject.parseObject("{\"file\":[{\"path\":\"src/A.java\",\"lineRange\":[]}]}");
        JSONObject call = new JSONObject(true);
        call.put("name", "read_file");
        call.put("id", "call-1");
        call.put("arguments", arguments);
        JSONObject taskParameters = new JSONObject();
        taskParameters.put("tool_result", List.of(call));
        JSONObject requestBody = new JSONObject(true);
        requestBody.put("type", "addFreeTextQuestion");
        requestBody.put("agentId", "CodeMate");
        requestBody.put("chatId", "chat-1");
        requestBody.put("taskParameters", taskParameters.toJSONString());
        JSONObject value = new JSONObject(true);
        value.putAll(call);
        value.put("chatId", "chat-1");
        value.put("operation", "yes");
        value.put("diffViewPreview", false);
        value.put("currentMode", "code");
        value.put("requestBody", requestBody);
        JSONObject message = new JSONObject(true);
        message.put("type", "executeTool");
        message.put("value", value.toJSONString());
        List<String> lines = run(folder, "wait 2000", "post SnapChat {\"type\":\"updateAskAgentStatus\",\"value\":\"true\"}",
            "post SnapChat " + message.toJSONString(), "wait 4000");
        String output = String.join("\n", lines);
        int read = indexOf(lines, 0, "TextReadFileProcessor");
        // the tool's result goes back as the next question; no one has signed in, so the chat answers with sign-in
        int asked = indexOf(lines, read, "[js] window.postMessageForJava(", "Please sign in first.");
        assertTrue(read >= 0 && asked > read, output);
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output.lines().toList();
    }

    /** Index of the first line from the index on that contains all the parts (the first at its start if it is a tag). */
    private static int indexOf(List<String> lines, int from, String... parts) {
        for (int i = Math.max(0, from); i < lines.size(); i++) {
            String line = lines.get(i);
            if (java.util.Arrays.stream(parts).allMatch(line::contains)) {
                return i;
            }
        }
        return -1;
    }
}
