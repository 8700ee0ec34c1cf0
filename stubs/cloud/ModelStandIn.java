/*
 * Part of the cloud stand-in (see CloudStandIn): the chat model behind the kernel's agent loop, OpenAI chat-completions
 * form, answered as server-sent events. No model can be had here, so the answer is computed from the request: after
 * tool results it reports them; otherwise each line of the last user text of the form "write PATH: TEXT",
 * "read PATH", "edit PATH: OLD => NEW", "run: COMMAND", "list PATH", "ask: QUESTION", "open URL",
 * "task AGENT: PROMPT" becomes a call of the tool the request offers; "mcp SERVER TOOL: {ARGUMENTS}" calls the tool
 * SERVER_TOOL, as the kernel names an MCP server's tool, also when none is offered. Spec mode: a request to invoke a
 * spec-*-agent Task tool becomes a task call of that sub-agent, and a spec sub-agent (named in the system message)
 * writes its document (specs/spec.md, design.md, tasks.md) made from the sentences of its prompt. Any other text is
 * answered by restating it.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class ModelStandIn {
    private static final Pattern COMMAND = Pattern.compile(
        "^\\s*(write|read|edit|run|list|ask|task|open|errors|coverage|mcp)\\b\\s*([^:]*?)\\s*(?::\\s*(.*))?$",
        Pattern.CASE_INSENSITIVE);

    private static final Pattern INVOKE_SPEC = Pattern.compile("(?:invoke the |调用)(spec-[a-z]+-agent)",
        Pattern.CASE_INSENSITIVE);

    private static final Pattern SPEC_AGENT = Pattern.compile("Agent: (spec-(requirement|design|task)-agent)");

    /** The folder the kernel's system message names: a model writes at absolute paths there. */
    private static final Pattern WORKING_IN = Pattern.compile("working in (.+?)\\. Agent:");

    private ModelStandIn() {
    }

    static String chat(CloudStandIn.Request request) {
        JSONObject body = request.json();
        JSONArray messages = body.getJSONArray("messages");
        Set<String> offered = body.getJSONArray("tools") == null ? Set.of() : body.getJSONArray("tools").stream()
            .map(t -> ((JSONObject) t).getJSONObject("function").getString("name")).collect(Collectors.toSet());
        JSONObject last = messages == null || messages.isEmpty() ? new JSONObject()
            : messages.getJSONObject(messages.size() - 1);
        StringBuilder out = new StringBuilder();
        if ("tool".equals(last.getString("role"))) {
            List<String> results = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0 && "tool".equals(messages.getJSONObject(i).getString("role")); i--) {
                String content = String.valueOf(messages.getJSONObject(i).getString("content")).strip();
                results.add(0, content.isEmpty() ? "(no output)" : content.split("\n")[0]);
            }
            text(out, "Done. " + String.join(" | ", results));
        } else {
            String question = String.valueOf(last.getString("content"));
            List<JSONObject> calls = new ArrayList<>();
            String system = messages == null || messages.isEmpty() ? "" : messages.getJSONObject(0).getString("content");
            Matcher specAgent = SPEC_AGENT.matcher(system == null ? "" : system);
            Matcher invoke = INVOKE_SPEC.matcher(question);
            if (specAgent.find() && offered.contains("write")) {
                Matcher folder = WORKING_IN.matcher(system);
                calls.add(specDocument(specAgent.group(2), question, folder.find() ? folder.group(1) + "/" : ""));
            } else if (invoke.find() && offered.contains("task")) {
                calls.add(call("task", invoke.group(1), question.replaceAll(
                    "(?i)[^\\n.。]*(?:invoke the |调用)spec-[a-z]+-agent[^\\n]*", "").strip()));
            }
            for (String line : calls.isEmpty() ? question.split("\n") : new String[0]) {
                Matcher matcher = COMMAND.matcher(line);
                if (matcher.matches()) {
                    JSONObject call = call(matcher.group(1).toLowerCase(), matcher.group(2),
                        matcher.group(3) == null ? "" : matcher.group(3));
                    if (offered.contains(call.getString("name")) || "mcp".equalsIgnoreCase(matcher.group(1))) {
                        calls.add(call);
                    }
                }
            }
            if (calls.isEmpty()) {
                text(out, "You asked: " + question.strip() + " (" + question.strip().split("\\s+").length + " words)");
            } else {
                text(out, "I will use " + calls.size() + " tool call(s).");
                for (int i = 0; i < calls.size(); i++) {
                    JSONObject delta = new JSONObject();
                    delta.put("tool_calls", List.of(Map.of("index", i, "id", "call_" + i + "_" + Math.abs(
                        question.hashCode()), "type", "function", "function", calls.get(i))));
                    chunk(out, delta);
                }
            }
        }
        out.append("data: [DONE]\n\n");
        return out.toString();
    }

    private static JSONObject call(String verb, String target, String rest) {
        if ("mcp".equals(verb)) { // mcp SERVER TOOL: {ARGUMENTS}, a tool of an MCP server as the kernel names it
            JSONObject function = new JSONObject(true);
            function.put("name", target.replaceAll("\\s+", "_").replaceAll("[^a-zA-Z0-9_-]", "_"));
            function.put("arguments", rest.startsWith("{") ? rest : "{}");
            return function;
        }
        Map<String, String> args = new LinkedHashMap<>();
        String name = verb;
        switch (verb) {
            case "write" -> {
                args.put("filePath", target);
                args.put("content", rest.replace("\\n", "\n"));
            }
            case "read" -> args.put("filePath", target);
            case "edit" -> {
                String[] parts = rest.split("\\s*=>\\s*", 2);
                args.put("filePath", target);
                args.put("oldString", parts[0]);
                args.put("newString", parts.length > 1 ? parts[1] : "");
            }
            case "run" -> {
                name = "bash";
                args.put("command", rest.isEmpty() ? target : rest);
            }
            case "list" -> args.put("path", target.isEmpty() ? "." : target);
            case "open" -> {
                name = "browser_open";
                args.put("url", rest.isEmpty() ? target : target + ":" + rest);
            }
            case "errors" -> {
                name = "getErrorMessage";
                args.put("filePath", target);
            }
            case "coverage" -> { // coverage TEST_FILE: SOURCE_FILE METHOD_SIGNATURE
                name = "coverageAnalysis";
                args.put("testFilePath", target);
                args.put("sourceFilePath", rest.split(" ", 2)[0]);
                args.put("methodSignature", rest.contains(" ") ? rest.split(" ", 2)[1] : "");
            }
            case "ask" -> {
                name = "question";
                args.put("questions", "[{\"question\":\"" + rest.replace("\"", "'") + "\",\"options\":[]}]");
            }
            default -> {
                args.put("subagent_type", target);
                args.put("description", target);
                args.put("prompt", rest.replace("\\n", "\n"));
            }
        }
        JSONObject function = new JSONObject(true);
        function.put("name", name);
        function.put("arguments", new JSONObject(new LinkedHashMap<>(args)).toJSONString());
        return function;
    }

    /** The write call of a spec sub-agent's document, made from the sentences of its prompt. */
    private static JSONObject specDocument(String stage, String prompt, String folder) {
        List<String> sentences = new ArrayList<>();
        for (String sentence : prompt.split("(?<=[.!?。！？])\\s*|\\n+")) {
            if (!sentence.isBlank()) {
                sentences.add(sentence.strip());
            }
        }
        StringBuilder text = new StringBuilder();
        String file;
        if ("requirement".equals(stage)) {
            file = "specs/spec.md";
            text.append("# Requirements\n\n");
            for (int i = 0; i < sentences.size(); i++) {
                text.append(i + 1).append(". The system shall: ").append(sentences.get(i)).append('\n');
            }
        } else if ("design".equals(stage)) {
            file = "specs/design.md";
            text.append("# Design\n\n## Overview\n\n").append(String.join(" ", sentences)).append("\n\n## Parts\n\n");
            sentences.forEach(sentence -> text.append("- ").append(sentence).append('\n'));
        } else {
            file = "specs/tasks.md";
            text.append("# Tasks\n\n");
            for (int i = 0; i < sentences.size(); i++) {
                text.append("- [ ] ").append(i + 1).append(". ").append(sentences.get(i)).append('\n');
            }
        }
        JSONObject function = new JSONObject(true);
        function.put("name", "write");
        function.put("arguments", new JSONObject(Map.of("filePath", folder + file, "content", text.toString()))
            .toJSONString());
        return function;
    }

    /** The text as deltas of a few words each. */
    private static void text(StringBuilder out, String text) {
        String[] words = text.split("(?<= )");
        for (int i = 0; i < words.length; i += 4) {
            JSONObject delta = new JSONObject();
            delta.put("content", String.join("", java.util.Arrays.copyOfRange(words, i, Math.min(i + 4, words.length))));
            chunk(out, delta);
        }
    }

    /**
     * Each chunk carries only object and choices, and no chunk gives finish_reason. The OpenAI
     * stream's chunks also carry id, created and model, and its last choice chunk ends with
     * finish_reason "stop" or "tool_calls".
     */
    private static void chunk(StringBuilder out, JSONObject delta) {
        JSONObject chunk = new JSONObject(true);
        chunk.put("object", "chat.completion.chunk");
        chunk.put("choices", List.of(Map.of("index", 0, "delta", delta)));
        out.append("data: ").append(chunk.toJSONString()).append("\n\n");
    }
}
