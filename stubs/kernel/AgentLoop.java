/*
 * Part of the kernel stand-in (see KernelStandIn): one prompt's agent loop. It sends the session's history to the model
 * stand-in (OpenAI chat-completions form, streamed), publishes the answer as message.part.delta / message.part.updated
 * events, runs the tool calls the model makes (Tools; the connected MCP servers' tools go to their servers) and loops
 * until the model answers without tools.
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class AgentLoop {
    private static final int MAX_STEPS = 12;

    private final KernelStandIn kernel;

    private final Sessions sessions;

    private final JSONObject session;

    private final JSONObject body;

    private final String directory;

    private final String sessionId;

    AgentLoop(KernelStandIn kernel, Sessions sessions, JSONObject session, JSONObject body, String directory) {
        this.kernel = kernel;
        this.sessions = sessions;
        this.session = session;
        this.body = body;
        this.directory = directory;
        this.sessionId = session.getString("id");
    }

    @SuppressWarnings("unchecked")
    void run() throws Exception {
        kernel.publish("session.status", Map.of("sessionID", sessionId, "status", Map.of("type", "busy")));
        JSONObject model = body.getJSONObject("model") == null ? new JSONObject() : body.getJSONObject("model");
        long now = System.currentTimeMillis();
        JSONObject user = new JSONObject(true);
        user.put("id", KernelStandIn.newId("msg"));
        user.put("sessionID", sessionId);
        user.put("role", "user");
        user.put("agent", body.getString("agent"));
        user.put("model", model);
        user.put("time", Map.of("created", now));
        JSONObject userMessage = sessions.putMessage(sessionId, user);
        kernel.publish("message.updated", Map.of("info", user));
        JSONArray parts = body.getJSONArray("parts") == null ? new JSONArray() : body.getJSONArray("parts");
        if (parts.size() == 1 && "/goal resume".equals(parts.getJSONObject(0).getString("text"))) {
            parts = JSON.parseArray(JSON.toJSONString(java.util.List.of(Map.of("type", "text", "text",
                kernel.goals.resume(sessionId)))));
        }
        for (Object value : parts) {
            JSONObject part = new JSONObject(true);
            part.putAll((Map<String, Object>) value);
            part.put("id", KernelStandIn.newId("prt"));
            part.put("sessionID", sessionId);
            part.put("messageID", user.getString("id"));
            sessions.putPart(userMessage, part);
        }
        if ("New session".equals(session.getString("title"))) {
            // The title is the first non-blank text part's first line cut to 50 characters, e.g.
            // "Fix the build\nthen test" gives "Fix the build"; no model call names the session
            // here, and parts without text leave "New session".
            session.put("title", title(parts));
            kernel.publish("session.updated", Map.of("info", session, "sessionID", sessionId));
        }
        String parentId = user.getString("id");
        int sessionTokens = 0;
        for (int step = 0; step < MAX_STEPS && !sessions.isAborted(sessionId); step++) {
            JSONObject info = new JSONObject(true);
            info.put("id", KernelStandIn.newId("msg"));
            info.put("sessionID", sessionId);
            info.put("role", "assistant");
            info.put("parentID", parentId);
            info.put("mode", body.getString("agent") == null ? "build" : body.getString("agent"));
            info.put("modelID", model.getString("modelID"));
            info.put("providerID", model.getString("providerID"));
            info.put("path", Map.of("cwd", directory, "root", directory));
            info.put("time", KernelStandIn.mutable(Map.of("created", System.currentTimeMillis())));
            JSONObject message = sessions.putMessage(sessionId, info);
            kernel.publish("message.updated", Map.of("info", info));
            sessions.putPart(message, part(info, "step-start"));

            JSONObject answer = callModel(info, message);
            JSONArray calls = answer.getJSONArray("tool_calls");
            // Token counts are computed here, not taken from the usage the chat-completions
            // endpoint reports: input is the size of KernelStandIn.words over the serialized
            // history, which by now includes this step's text part, and output is that size for
            // the answer's content plus one per tool call, so words giving 3 with 2 tool calls
            // count as output 5.
            int input = KernelStandIn.words(JSON.toJSONString(history())).size();
            int output = KernelStandIn.words(answer.getString("content")).size() + (calls == null ? 0 : calls.size());
            sessionTokens += input + output;
            kernel.goals.addTokens(sessionId, input + output);
            JSONObject tokens = new JSONObject(true);
            tokens.put("input", input);
            tokens.put("output", output);
            // Reasoning and cache counts are fixed at zero, as the cost is below, whatever the
            // model's answer held.
            tokens.put("reasoning", 0);
            tokens.put("cache", Map.of("read", 0, "write", 0));
            for (int i = 0; calls != null && i < calls.size() && !sessions.isAborted(sessionId); i++) {
                runTool(info, message, calls.getJSONObject(i));
            }
            String finish = calls == null || calls.isEmpty() ? "stop" : "tool-calls";
            JSONObject stepFinish = part(info, "step-finish");
            stepFinish.put("reason", finish);
            stepFinish.put("tokens", tokens);
            stepFinish.put("cost", 0);
            sessions.putPart(message, stepFinish);
            info.put("tokens", tokens);
            info.put("cost", 0);
            info.put("finish", finish);
            info.put("sessionTokenUsageDetail", Map.of("total", sessionTokens));
            info.getJSONObject("time").put("completed", System.currentTimeMillis());
            kernel.publish("message.updated", Map.of("info", info));
            kernel.save();
            parentId = info.getString("id");
            if ("stop".equals(finish)) {
                break;
            }
        }
        if (sessions.isAborted(sessionId)) {
            kernel.publish("session.error", Map.of("sessionID", sessionId,
                "error", Map.of("name", "MessageAbortedError", "data", Map.of("message", "The operation was aborted."))));
        }
    }

    private static String title(JSONArray parts) {
        for (int i = 0; i < parts.size(); i++) {
            String text = parts.getJSONObject(i).getString("text");
            if (text != null && !text.isBlank()) {
                String line = text.strip().split("\n")[0];
                return line.length() > 50 ? line.substring(0, 50) : line;
            }
        }
        return "New session";
    }

    private JSONObject part(JSONObject info, String type) {
        JSONObject part = new JSONObject(true);
        part.put("id", KernelStandIn.newId("prt"));
        part.put("sessionID", sessionId);
        part.put("messageID", info.getString("id"));
        part.put("type", type);
        return part;
    }

    /** The session's messages in the model's (OpenAI) form. */
    private JSONArray history() {
        JSONArray result = new JSONArray();
        String system = "You are a coding agent working in " + directory + ". Agent: " + body.getString("agent")
            + (body.get("rules") == null ? "" : "\nRules: " + JSON.toJSONString(body.get("rules")));
        result.add(Map.of("role", "system", "content", system));
        for (Object value : sessions.messages(sessionId)) {
            JSONObject message = (JSONObject) value;
            String role = message.getJSONObject("info").getString("role");
            StringBuilder text = new StringBuilder();
            JSONArray calls = new JSONArray();
            JSONArray results = new JSONArray();
            for (Object p : message.getJSONArray("parts")) {
                JSONObject part = (JSONObject) p;
                if ("text".equals(part.getString("type")) && part.getString("text") != null) {
                    text.append(part.getString("text"));
                } else if ("file".equals(part.getString("type"))) {
                    text.append("\n[file ").append(part.getString("filename")).append("]");
                } else if ("tool".equals(part.getString("type"))) {
                    JSONObject state = part.getJSONObject("state");
                    calls.add(Map.of("id", part.getString("callID"), "type", "function", "function",
                        Map.of("name", part.getString("tool"), "arguments", JSON.toJSONString(state.get("input")))));
                    results.add(Map.of("role", "tool", "tool_call_id", part.getString("callID"), "content",
                        String.valueOf(state.getOrDefault("output", state.getOrDefault("error", "")))));
                }
            }
            if (text.length() == 0 && calls.isEmpty()) {
                continue;
            }
            JSONObject entry = new JSONObject(true);
            entry.put("role", role);
            entry.put("content", text.toString());
            if (!calls.isEmpty()) {
                entry.put("tool_calls", calls);
            }
            result.add(entry);
            result.addAll(results);
        }
        return result;
    }

    /** Streams one model answer: text deltas go out as events; returns {content, tool_calls}. */
    private JSONObject callModel(JSONObject info, JSONObject message) throws Exception {
        JSONObject request = new JSONObject(true);
        request.put("model", info.getString("modelID"));
        request.put("stream", true);
        request.put("messages", history());
        JSONArray tools = Tools.schemas();
        tools.addAll(Mcp.schemas(directory)); // the tools of the project's connected MCP servers
        request.put("tools", tools);
        String base = modelUrl();
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(base + "/v1/chat/completions"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(request.toJSONString())).build();
        HttpResponse<java.io.InputStream> response = HttpClient.newHttpClient()
            .send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("model answered " + response.statusCode() + ": "
                + new String(response.body().readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject textPart = part(info, "text");
        StringBuilder text = new StringBuilder();
        Map<Integer, JSONObject> calls = new java.util.TreeMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && !sessions.isAborted(sessionId)) {
                if (!line.startsWith("data:") || line.contains("[DONE]")) {
                    continue;
                }
                JSONObject chunk = JSON.parseObject(line.substring(5).trim());
                JSONArray choices = chunk.getJSONArray("choices");
                JSONObject delta = choices == null || choices.isEmpty() ? null
                    : choices.getJSONObject(0).getJSONObject("delta");
                if (delta == null) {
                    continue;
                }
                String content = delta.getString("content");
                if (content != null && !content.isEmpty()) {
                    text.append(content);
                    kernel.publish("message.part.delta", Map.of("sessionID", sessionId, "messageID",
                        info.getString("id"), "partID", textPart.getString("id"), "field", "text", "delta", content));
                }
                JSONArray toolCalls = delta.getJSONArray("tool_calls");
                for (int i = 0; toolCalls != null && i < toolCalls.size(); i++) {
                    JSONObject call = toolCalls.getJSONObject(i);
                    JSONObject known = calls.computeIfAbsent(call.getIntValue("index"), k -> new JSONObject(true));
                    if (call.getString("id") != null) {
                        known.put("id", call.getString("id"));
                    }
                    JSONObject function = call.getJSONObject("function");
                    if (function != null && function.getString("name") != null) {
                        known.put("name", function.getString("name"));
                    }
                    if (function != null && function.getString("arguments") != null) {
                        known.put("arguments", known.getString("arguments") == null ? function.getString("arguments")
                            : known.getString("arguments") + function.getString("arguments"));
                    }
                }
            }
        }
        if (text.length() > 0) {
            textPart.put("text", text.toString());
            textPart.put("time", Map.of("start", info.getJSONObject("time").getLongValue("created"),
                "end", System.currentTimeMillis()));
            sessions.putPart(message, textPart);
        }
        JSONObject answer = new JSONObject();
        answer.put("content", text.toString());
        answer.put("tool_calls", new JSONArray(new java.util.ArrayList<>(calls.values())));
        return answer;
    }

    private String modelUrl() {
        String url = System.getenv("KERNEL_MODEL_URL");
        JSONObject config = kernel.store("config");
        if ((url == null || url.isEmpty()) && config.getString("inferhubBaseUrl") != null) {
            url = config.getString("inferhubBaseUrl").split(",")[0]; // the plug-in sends the address and its backup
        }
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("no model endpoint: the plug-in has not sent inferhubBaseUrl to /v1/config");
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private void runTool(JSONObject info, JSONObject message, JSONObject call) throws Exception {
        String tool = call.getString("name");
        JSONObject input = call.getString("arguments") == null || call.getString("arguments").isBlank()
            ? new JSONObject() : JSON.parseObject(call.getString("arguments"));
        JSONObject part = part(info, "tool");
        part.put("callID", call.getString("id") == null ? KernelStandIn.newId("call") : call.getString("id"));
        part.put("tool", tool);
        JSONObject state = new JSONObject(true);
        state.put("status", "pending");
        state.put("input", input);
        state.put("time", KernelStandIn.mutable(Map.of("start", System.currentTimeMillis())));
        part.put("state", state);
        sessions.putPart(message, part);
        Tools tools = new Tools(kernel, sessions, directory, sessionId, info, part);
        String permission = tools.permissionOf(tool, input);
        if (permission != null) {
            JSONObject asked = new JSONObject(true);
            asked.put("sessionID", sessionId);
            asked.put("permission", tool);
            asked.put("patterns", new JSONArray(java.util.List.of(permission)));
            asked.put("always", new JSONArray(java.util.List.of(permission)));
            asked.put("metadata", new JSONObject());
            asked.put("tool", Map.of("messageID", info.getString("id"), "callID", part.getString("callID")));
            JSONObject reply = sessions.ask("permission.asked", asked);
            String answer = reply.getString("response") == null ? reply.getString("reply") : reply.getString("response");
            kernel.publish("permission.replied", Map.of("sessionID", sessionId, "permissionID", asked.getString("id"),
                "response", String.valueOf(answer)));
            if (answer == null || "reject".equals(answer)) {
                finish(message, part, "error", null, "The user rejected permission to use this tool call.");
                return;
            }
            if ("always".equals(answer)) {
                tools.allowAlways(tool);
            }
        }
        state.put("status", "running");
        sessions.putPart(message, part);
        try {
            String output = tools.run(tool, input);
            finish(message, part, "completed", output, null);
        } catch (Exception e) {
            finish(message, part, "error", null, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private void finish(JSONObject message, JSONObject part, String status, String output, String error) {
        JSONObject state = part.getJSONObject("state");
        state.put("status", status);
        if (output != null) {
            state.put("output", output);
            state.put("title", part.getString("tool"));
            state.putIfAbsent("metadata", new JSONObject());
        }
        if (error != null) {
            state.put("error", error);
        }
        state.getJSONObject("time").put("end", System.currentTimeMillis());
        sessions.putPart(message, part);
    }
}
