/*
 * Part of the cloud stand-in (see CloudStandIn): the chat service of the chat window. A session call returns a new
 * chat id; an answer call streams, as server-sent events ("data:{...}" lines), the answer header (answer id, title and
 * related questions), the answer text a few words an event, and "[DONE]" with the outcome code, the title, the related
 * questions and the token usage. No model can be had here, so the answer is
 * computed from the request: it restates the question and counts its words; the editor menu and slash tasks are answered
 * from the code and lines sent (see MenuAnswer); a request that offers the chat's tools (task_parameters.plugin_tools)
 * gets the write_to_file, replace_in_file, read_file, list_files and use_mcp_tool calls its question's lines ask for
 * (see agentToolCalls) in agent form, or after tool results the text quoting them; the workspace agent's first round
 * gets the question's words as the keywords to search the project for; a question with the codebase as context first
 * gets the cloud's codebase search results (none: the cloud has no copy of the repository), and the plug-in asks again
 * with its own. The prompt center's merge prompt (code to merge into the function at the caret) is made from its
 * request too. The requirements-to-code agent (req2code) is answered in agent form: each event also carries the output
 * items so far, the text and the function calls its question's lines ask for (see agentToolCalls), or after tool
 * results the text quoting them. A text answer to a request that asks for streamed pieces (is_delta_response)
 * comes as deltas instead of texts: each event's delta holds the next words, the first event says the answer is so.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatStandIn {
    private static final AtomicInteger IDS = new AtomicInteger();

    private static final int WORDS_PER_EVENT = 3;

    private static final Set<String> CHAT_TOOLS = Set.of("write_to_file", "replace_in_file", "read_file", "list_files",
        "use_mcp_tool");

    private static final Pattern MCP_LINE = Pattern.compile("^\\s*mcp\\s+(\\S+)\\s+([^\\s:]+)\\s*(?::\\s*(.*?))?\\s*$");

    private ChatStandIn() {
    }

    /** A new chat session: {"chat_id": ...}. */
    static String session(CloudStandIn.Request request) {
        JSONObject reply = new JSONObject(true);
        reply.put("chat_id", "chat-" + IDS.incrementAndGet());
        return reply.toJSONString();
    }

    /** The streamed answer to the question of the request (its user prompt, else its question). */
    static String answer(CloudStandIn.Request request) {
        JSONObject body = request.json();
        if ("in-line-chat".equals(body.getString("task"))) {
            return InlineEdit.answer(body);
        }
        if (UtAnswer.applies(body) && UtAnswer.isBatch(body)) { // a batch of unit-test tasks, each task's events by index
            StringBuilder out = new StringBuilder();
            UtAnswer.batch(body, data -> event(out, data));
            return out.toString();
        }
        String question = body.getString("user_prompt");
        if (question == null || question.isBlank()) {
            question = String.valueOf(body.getString("question"));
        }
        question = question.strip();
        String[] words = question.isEmpty() ? new String[0] : question.split("\\s+");
        StringBuilder out = new StringBuilder();
        JSONObject header = new JSONObject(true);
        header.put("type", "answer");
        header.put("id", "answer-" + IDS.incrementAndGet());
        header.put("chat_id", body.getString("chat_id"));
        header.put("model", body.getString("model_id"));
        header.put("title", words.length <= 6 ? question : String.join(" ", java.util.Arrays.copyOf(words, 6)));
        JSONArray related = new JSONArray();
        if (words.length > 0) {
            related.add("Tell me more about " + words[words.length - 1]);
        }
        header.put("related_question_answer", related);
        event(out, header);
        if (codebaseFirstRound(body)) { // the cloud has no copy of the repository: its baseline search finds nothing
            JSONObject codebase = new JSONObject(true);
            codebase.put("type", "codebase");
            codebase.put("custom_extra_info", JSONObject.parseObject("{\"baseline\":[],\"personal\":[],\"chains\":[]}"));
            event(out, codebase);
            JSONObject done = new JSONObject(true);
            done.put("text", "[DONE]");
            done.put("error_code", "0000");
            event(out, done);
            return out.toString();
        }
        String answer = "You asked: " + question + " (" + words.length + " words)";
        String menu = MenuAnswer.answer(body); // an editor menu or slash task: answered from the code and lines sent
        if (menu != null) {
            answer = menu;
        }
        if (AskAgentModel.applies(body)) { // the ask agent's model turn: its tool calls, or the answer to their results
            answer = AskAgentModel.turn(body, question, data -> event(out, data));
        }
        if (UtAnswer.applies(body)) { // a unit-test task: the test in one event
            answer = UtAnswer.answer(body);
        }
        JSONObject parameters = body.getJSONObject("task_parameters");
        if ("workspace".equals(body.getString("task")) && parameters != null && parameters.getIntValue("round") == 1) {
            answer = workspaceKeywords(body);
        }
        JSONArray calls = null; // the requirements-to-code agent answers in agent form: its output items
        if ("req2code".equals(body.getString("agent_id"))) {
            calls = agentToolCalls(body, question);
            answer = !calls.isEmpty() ? "Calling " + calls.size() + " tool(s)."
                : AskAgentModel.results(body) != null ? AskAgentModel.answer(body) : answer;
        }
        boolean offersTools = parameters != null && parameters.containsKey("plugin_tools");
        if (calls == null && offersTools && !AskAgentModel.applies(body)) {
            calls = chatToolCalls(body, question); // the chat's tools, as the question's lines ask for them
            answer = !calls.isEmpty() ? "Calling " + calls.size() + " tool(s)."
                : AskAgentModel.results(body) != null ? AskAgentModel.answer(body) : answer;
            calls = calls.isEmpty() ? null : calls;
        }
        String[] parts = UtAnswer.applies(body) ? new String[] {answer} : answer.split(" ");
        boolean pieces = body.getBooleanValue("is_delta_response") && calls == null && !UtAnswer.applies(body)
            && !AskAgentModel.applies(body); // a text answer in the streamed-pieces form the request asks for
        StringBuilder sofar = new StringBuilder();
        for (int i = 0; i < parts.length; i += WORDS_PER_EVENT) {
            StringBuilder chunk = new StringBuilder();
            for (int j = i; j < Math.min(parts.length, i + WORDS_PER_EVENT); j++) {
                chunk.append(j == 0 ? "" : " ").append(parts[j]);
            }
            JSONObject text = pieces ? deltaPiece(chunk.toString(), i == 0) : new JSONObject(true);
            if (!pieces) {
                text.put("text", chunk.toString());
            }
            if (calls != null) { // each event: the whole output so far, its text and the function calls
                JSONObject item = new JSONObject(true);
                item.put("type", "output_text");
                item.put("text", sofar.append(chunk).toString());
                JSONArray output = new JSONArray();
                output.add(item);
                output.addAll(calls);
                text.put("output", output);
            }
            event(out, text);
        }
        JSONObject done = new JSONObject(true); // the last event closes the answer: its outcome, title, related questions, usage
        done.put("text", "[DONE]");
        done.put("error_code", "0000");
        done.put("title", header.get("title"));
        done.put("related_question_answer", related);
        done.put("prompt_tokens", words.length);
        done.put("completion_tokens", parts.length);
        done.put("total_tokens", words.length + parts.length);
        event(out, done);
        return out.toString();
    }

    /**
     * A piece of the answer as a delta (its text as the content): the first piece also says the answer comes so
     * (is_delta_response), which starts the plug-in's aggregation of the pieces into the answer so far.
     */
    private static JSONObject deltaPiece(String chunk, boolean first) {
        JSONObject piece = new JSONObject(true);
        if (first) {
            piece.put("is_delta_response", true);
        }
        piece.put("delta", java.util.Map.of("role", "assistant", "content", chunk));
        return piece;
    }

    /**
     * The chat's tool calls (write_to_file, replace_in_file, read_file, list_files, use_mcp_tool) the question's lines
     * ask for (see agentToolCalls), of the tools the request offers (task_parameters.plugin_tools).
     */
    private static JSONArray chatToolCalls(JSONObject body, String question) {
        JSONArray tools = array(body.getJSONObject("task_parameters").get("plugin_tools"));
        JSONArray calls = new JSONArray();
        for (Object call : agentToolCalls(body, question)) {
            String name = ((JSONObject) call).getString("name");
            if (CHAT_TOOLS.contains(name) && tools.stream()
                .anyMatch(tool -> tool instanceof JSONObject object && name.equals(object.getString("tool_name")))) {
                calls.add(call);
            }
        }
        return calls;
    }

    /**
     * The tool calls the question's lines ask for, in the form the core and requirements agents' readers parse: those
     * the ask agent's model makes, a read_file of one file by its path; a line "mcp SERVER TOOL: {ARGUMENTS}" (as the
     * kernel's model takes it) is a use_mcp_tool call of that tool when a server of the request's mcp_servers has it.
     */
    private static JSONArray agentToolCalls(JSONObject body, String question) {
        JSONArray calls = AskAgentModel.toolCalls(body, question);
        for (Object item : calls) {
            JSONObject call = (JSONObject) item;
            if ("read_file".equals(call.getString("name"))) {
                String path = call.getJSONObject("arguments").getJSONArray("file").getJSONObject(0).getString("path");
                call.put("arguments", new JSONObject(true).fluentPut("path", path));
            }
        }
        JSONArray servers = array(body.getJSONObject("task_parameters").get("mcp_servers"));
        List<String> lines = AskAgentModel.results(body) != null ? List.of() : question.lines().toList();
        for (int i = 0; i < lines.size(); i++) {
            Matcher mcp = MCP_LINE.matcher(lines.get(i));
            if (mcp.matches() && servers.stream().anyMatch(server -> server instanceof JSONObject object
                && mcp.group(1).equals(object.getString("server_name")) && array(object.get("tools")).stream()
                .anyMatch(tool -> mcp.group(2).equals(((JSONObject) tool).getString("tool_name"))))) {
                String rest = mcp.group(3) == null ? "" : mcp.group(3);
                JSONObject arguments = new JSONObject(true).fluentPut("server_name", mcp.group(1))
                    .fluentPut("tool_name", mcp.group(2)).fluentPut("arguments", rest.startsWith("{") ? rest : "{}");
                calls.add(new JSONObject(true).fluentPut("type", "function_call").fluentPut("id", "call-" + (i + 1))
                    .fluentPut("name", "use_mcp_tool").fluentPut("arguments", arguments));
            }
        }
        calls.sort(Comparator.comparingInt(call -> Integer.parseInt(((JSONObject) call).getString("id").substring(5))));
        return calls;
    }

    /** A list of the request, sent as an array or as its JSON text (none: empty). */
    private static JSONArray array(Object value) {
        return value instanceof String text ? JSON.parseArray(text) : value == null ? new JSONArray() : (JSONArray) value;
    }

    /** The prompt center's merge prompt: the question asking to merge the reference into the function at the caret. */
    static String mergePrompt(CloudStandIn.Request request) {
        JSONObject body = request.json();
        String prompt = "Requirement: " + body.getString("requirement") + "\nMerge " + body.getString("referenceContext")
            + " into the function " + body.getJSONObject("contextSnippet").getString("functionName") + ":\n"
            + body.getString("functionContext");
        return CloudStandIn.ok(prompt);
    }

    /** The workspace agent's first round: the keywords to search the project for, the words of the question it was asked. */
    private static String workspaceKeywords(JSONObject body) {
        JSONArray keywords = new JSONArray();
        for (Object message : body.getJSONArray("messages")) {
            for (String word : ((JSONObject) message).getString("content").toLowerCase(java.util.Locale.ROOT).split("\\W+")) {
                if (word.length() > 2 && !keywords.contains(word)) {
                    keywords.add(word);
                }
            }
        }
        return "# Keywords\n```json\n" + keywords.toJSONString() + "\n```";
    }

    /** A question with the codebase as context whose search results are not in it yet (the first of two rounds). */
    private static boolean codebaseFirstRound(JSONObject body) {
        JSONObject parameters = body.getJSONObject("task_parameters");
        JSONArray contexts = parameters == null ? null : parameters.getJSONArray("contexts");
        return contexts != null && contexts.stream().anyMatch(context -> context instanceof JSONObject object
            && "codebase".equals(object.getString("type")) && !object.containsKey("baseline"));
    }

    private static void event(StringBuilder out, JSONObject data) {
        out.append("data:").append(data.toJSONString()).append("\n\n");
    }
}
