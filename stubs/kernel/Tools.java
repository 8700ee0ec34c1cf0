/*
 * Part of the kernel stand-in (see KernelStandIn): the tools the model may call, done for real in the project folder
 * (read, write, edit, list, glob, grep, bash, question, task, browser_open), and the tools of the project's connected
 * MCP servers (Mcp). bash asks permission unless allowed always.
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Tools {
    private final KernelStandIn kernel;

    private final Sessions sessions;

    private final Path root;

    private final String sessionId;

    private final JSONObject info;

    private final JSONObject part;

    Tools(KernelStandIn kernel, Sessions sessions, String directory, String sessionId, JSONObject info, JSONObject part) {
        this.kernel = kernel;
        this.sessions = sessions;
        this.root = Paths.get(directory == null ? "." : directory);
        this.sessionId = sessionId;
        this.info = info;
        this.part = part;
    }

    /** The tools as the model sees them (OpenAI function form). */
    static JSONArray schemas() {
        JSONArray tools = new JSONArray();
        tools.add(schema("read", "Read a file", "filePath"));
        tools.add(schema("write", "Write a file", "filePath", "content"));
        tools.add(schema("edit", "Replace text in a file", "filePath", "oldString", "newString"));
        tools.add(schema("list", "List a folder", "path"));
        tools.add(schema("glob", "Find files by pattern", "pattern"));
        tools.add(schema("grep", "Search file contents by regular expression", "pattern"));
        tools.add(schema("bash", "Run a shell command", "command"));
        tools.add(schema("question", "Ask the user", "questions"));
        tools.add(schema("task", "Run a sub-agent", "description", "prompt", "subagent_type"));
        tools.add(schema("browser_open", "Open a page in the user's browser", "url"));
        tools.add(schema("getErrorMessage", "Compile errors of a file, from the IDE", "filePath"));
        tools.add(schema("coverageAnalysis", "Line coverage of a method by its test class, from the IDE", "sourceFilePath",
            "testFilePath", "methodSignature"));
        return tools;
    }

    private static JSONObject schema(String name, String description, String... params) {
        JSONObject properties = new JSONObject(true);
        for (String param : params) {
            properties.put(param, Map.of("type", "string"));
        }
        return KernelStandIn.mutable(Map.of("type", "function", "function", Map.of("name", name, "description", description,
            "parameters", Map.of("type", "object", "properties", properties, "required", List.of(params)))));
    }

    /** The pattern to ask permission for, or null when the tool may run. */
    String permissionOf(String tool, JSONObject input) {
        if (!"bash".equals(tool)) {
            return null;
        }
        JSONObject permission = kernel.store("permission");
        String mode = permission.getString("bash");
        if ("allow".equals(mode) || "always_allow".equals(permission.getString("mode")) || permission.getJSONArray("always") != null
            && permission.getJSONArray("always").contains(tool)) {
            return null;
        }
        for (Object allowed : kernel.list(kernel.store("whitelist"), "commands")) {
            if (input.getString("command").startsWith(String.valueOf(allowed))) {
                return null;
            }
        }
        return input.getString("command");
    }

    void allowAlways(String tool) {
        kernel.list(kernel.store("permission"), "always").add(tool);
        kernel.save();
    }

    String run(String tool, JSONObject input) throws Exception {
        switch (tool) {
            case "read":
                return Files.readString(file(input));
            case "write": {
                Path file = file(input);
                String before = Files.isRegularFile(file) ? Files.readString(file) : "";
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, input.getString("content"), StandardCharsets.UTF_8);
                diff(file, before, input.getString("content"));
                return "Wrote file successfully.";
            }
            case "edit": {
                Path file = file(input);
                String before = Files.readString(file);
                String old = input.getString("oldString");
                if (old == null || !before.contains(old)) {
                    throw new IllegalArgumentException("oldString not found in content");
                }
                String after = before.replace(old, input.getString("newString"));
                Files.writeString(file, after, StandardCharsets.UTF_8);
                diff(file, before, after);
                return "Edit applied successfully.";
            }
            case "list": {
                Path dir = root.resolve(input.getString("path") == null ? "." : input.getString("path"));
                try (Stream<Path> files = Files.list(dir)) {
                    return files.map(p -> p.getFileName() + (Files.isDirectory(p) ? "/" : "")).sorted()
                        .collect(Collectors.joining("\n"));
                }
            }
            case "glob": {
                PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + input.getString("pattern"));
                try (Stream<Path> files = Files.walk(root)) {
                    return files.filter(Files::isRegularFile).map(root::relativize).filter(matcher::matches)
                        .map(Path::toString).sorted().collect(Collectors.joining("\n"));
                }
            }
            case "grep": {
                Pattern pattern = Pattern.compile(input.getString("pattern"));
                StringBuilder out = new StringBuilder();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        List<String> lines;
                        try {
                            lines = Files.readAllLines(file);
                        } catch (IOException e) {
                            continue;
                        }
                        for (int i = 0; i < lines.size(); i++) {
                            if (pattern.matcher(lines.get(i)).find()) {
                                out.append(root.relativize(file)).append(':').append(i + 1).append(':')
                                    .append(lines.get(i)).append('\n');
                            }
                        }
                    }
                }
                return out.toString();
            }
            case "bash":
                return bash(input.getString("command"));
            case "question": {
                JSONObject asked = new JSONObject(true);
                asked.put("sessionID", sessionId);
                Object questions = input.get("questions");
                asked.put("questions", questions instanceof String s && s.trim().startsWith("[") ? JSON.parseArray(s)
                    : questions instanceof JSONArray ? questions : List.of(Map.of("question", String.valueOf(questions))));
                asked.put("tool", Map.of("messageID", info.getString("id"), "callID", part.getString("callID")));
                JSONObject reply = sessions.ask("question.asked", asked);
                if (reply.getBooleanValue("rejected")) {
                    throw new IllegalStateException("The user dismissed this question");
                }
                return "User answered: " + JSON.toJSONString(reply.get("answers"));
            }
            case "browser_open": {
                JSONObject asked = new JSONObject(true);
                asked.put("sessionID", sessionId);
                asked.put("url", input.getString("url"));
                JSONObject reply = sessions.ask("browser.open.request", asked);
                if (!"success".equals(reply.getString("status"))) {
                    throw new IllegalStateException("The browser could not be opened: " + reply.getString("error"));
                }
                return "Opened " + input.getString("url");
            }
            case "getErrorMessage":
                return Comm.current.request(KernelStandIn.mutable(Map.of("tool_name", tool, "arguments", input,
                    "session_id", sessionId)));
            case "coverageAnalysis": { // the output carries the covered share as metadata, which the plug-in shows
                JSONObject answer = Comm.current.answer(KernelStandIn.mutable(Map.of("tool_name", tool, "arguments", input,
                    "session_id", sessionId)));
                return JSON.toJSONString(Map.of("output", String.valueOf(answer.getString("tool_result")), "metadata",
                    Map.of("lineCoverage", String.valueOf(answer.getString("lineCoverage")))));
            }
            case "task": {
                JSONObject child = sessions.create(KernelStandIn.mutable(Map.of("parentID", sessionId,
                    "title", String.valueOf(input.getOrDefault("description", "sub-agent")))), root.toString());
                part.getJSONObject("state").put("metadata", Map.of("sessionId", child.getString("id")));
                kernel.publish("message.part.updated", Map.of("part", part)); // running, with its child session
                JSONObject body = new JSONObject();
                body.put("agent", input.getString("subagent_type"));
                body.put("model", Map.of("modelID", String.valueOf(info.getString("modelID")),
                    "providerID", String.valueOf(info.getString("providerID"))));
                body.put("parts", List.of(Map.of("type", "text", "text", String.valueOf(input.get("prompt")))));
                new AgentLoop(kernel, sessions, child, body, root.toString()).run();
                JSONArray messages = sessions.messages(child.getString("id"));
                JSONObject last = messages.getJSONObject(messages.size() - 1);
                return last.getJSONArray("parts").stream().map(JSONObject.class::cast)
                    .filter(p -> "text".equals(p.getString("type"))).map(p -> p.getString("text"))
                    .collect(Collectors.joining("\n"));
            }
            default: {
                String output = Mcp.call(root.toString(), tool, input); // a tool of a connected MCP server
                if (output == null) {
                    throw new IllegalArgumentException("Unknown tool: " + tool);
                }
                part.getJSONObject("state").put("metadata", Map.of("isMcp", true));
                return output;
            }
        }
    }

    private Path file(JSONObject input) {
        String path = input.getString("filePath") == null ? input.getString("path") : input.getString("filePath");
        if (path == null) {
            throw new IllegalArgumentException("filePath is required");
        }
        return root.resolve(path);
    }

    private void diff(Path file, String before, String after) {
        JSONObject metadata = new JSONObject(true);
        metadata.put("filediff", Map.of("file", file.toAbsolutePath().toString(), "before", before, "after", after,
            "additions", after.split("\n", -1).length, "deletions", before.isEmpty() ? 0 : before.split("\n", -1).length));
        metadata.put("exists", !before.isEmpty());
        metadata.put("executeResult", "succeed");
        part.getJSONObject("state").put("metadata", metadata);
    }

    private String bash(String command) throws Exception {
        boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
        Process process = new ProcessBuilder(windows ? List.of("cmd", "/c", command) : List.of("sh", "-c", command))
            .directory(root.toFile()).redirectErrorStream(true).start();
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException("Command timed out: " + command);
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        part.getJSONObject("state").put("metadata", Map.of("exit", process.exitValue(), "output", output));
        return output + (process.exitValue() == 0 ? "" : "\nexit code " + process.exitValue());
    }
}
