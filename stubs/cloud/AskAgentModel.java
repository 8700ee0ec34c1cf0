/*
 * Part of the cloud stand-in (see ChatStandIn): the model behind the chat service for the ask agent (the default agent
 * in agent mode, whose request carries task_parameters.isNewClient). No model can be had here, so its turn is computed
 * from the request: lines of the question like "read PATH", "list PATH", "search REGEX in PATH", "edit PATH: OLD => NEW"
 * and "write PATH: TEXT" become function calls of the ask agent's local tools (ids "call-N", N the line's number); a
 * request that carries tool results (after the plug-in ran the tools) is answered in text that quotes each result.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

final class AskAgentModel {
    private AskAgentModel() {
    }

    /** Whether the request is an ask agent's turn. */
    static boolean applies(JSONObject body) {
        JSONObject task = body.getJSONObject("task_parameters");
        return task != null && task.getBooleanValue("isNewClient") && task.containsKey("prompt_version");
    }

    /** The model's turn: an event with the function calls the question asks for, else the answer to the results. */
    static String turn(JSONObject body, String question, java.util.function.Consumer<JSONObject> event) {
        JSONArray calls = toolCalls(body, question);
        if (calls.isEmpty()) {
            return results(body) != null ? answer(body) : "No tool asked for: " + question;
        }
        JSONObject data = new JSONObject(true);
        data.put("text", "");
        data.put("output", calls);
        event.accept(data);
        return "Calling " + calls.size() + " tool(s).";
    }

    /** The function calls the question's lines ask for (empty when it asks for none, or after tool results). */
    static JSONArray toolCalls(JSONObject body, String question) {
        JSONArray calls = new JSONArray();
        if (results(body) != null) {
            return calls;
        }
        List<String> lines = question.lines().map(String::strip).toList();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            JSONObject arguments = new JSONObject(true);
            String name;
            if (line.startsWith("read ")) {
                name = "read_file";
                JSONObject file = new JSONObject(true);
                file.put("path", line.substring(5).strip());
                file.put("lineRange", new JSONArray());
                arguments.put("file", List.of(file));
            } else if (line.startsWith("list ")) {
                name = "list_files";
                arguments.put("path", line.substring(5).strip());
                arguments.put("recursive", "true");
            } else if (line.startsWith("search ") && line.contains(" in ")) {
                name = "search_files";
                arguments.put("regex", line.substring(7, line.lastIndexOf(" in ")).strip());
                arguments.put("path", line.substring(line.lastIndexOf(" in ") + 4).strip());
            } else if (line.startsWith("edit ") && line.contains(": ") && line.contains(" => ")) {
                name = "replace_in_file";
                String rest = line.substring(line.indexOf(": ") + 2);
                arguments.put("path", line.substring(5, line.indexOf(": ")).strip());
                arguments.put("diff", "<<<<<<< SEARCH\n" + rest.substring(0, rest.indexOf(" => ")) + "\n=======\n"
                    + rest.substring(rest.indexOf(" => ") + 4) + "\n>>>>>>> REPLACE");
            } else if (line.startsWith("write ") && line.contains(": ")) {
                name = "write_to_file";
                arguments.put("path", line.substring(6, line.indexOf(": ")).strip());
                arguments.put("content", line.substring(line.indexOf(": ") + 2).replace("\\n", "\n"));
            } else {
                continue;
            }
            JSONObject call = new JSONObject(true);
            call.put("type", "function_call");
            call.put("id", "call-" + (i + 1));
            call.put("name", name);
            call.put("arguments", arguments);
            calls.add(call);
        }
        return calls;
    }

    /** The text answer: each tool result the request carries, by its tool name, with its error if it failed. */
    static String answer(JSONObject body) {
        StringBuilder text = new StringBuilder("Tool results:");
        for (Object item : results(body)) {
            JSONObject result = item instanceof JSONObject ? (JSONObject) item : JSON.parseObject(String.valueOf(item));
            Object content = result.containsKey("llmContent") ? result.get("llmContent") : result.get("result");
            text.append("\n").append(result.getString("name")).append(": ").append(JSON.toJSONString(content));
            JSONObject error = result.getJSONObject("toolError");
            if (error != null) {
                text.append(" (").append(error.getString("type")).append(": ").append(error.getString("message")).append(")");
            }
        }
        return text.toString();
    }

    static JSONArray results(JSONObject body) {
        Object results = body.getJSONObject("task_parameters").get("tool_result");
        if (results == null) { // the requirements-to-code agent's request carries them as tool_results
            results = body.getJSONObject("task_parameters").get("tool_results");
        }
        if (results instanceof String) {
            results = JSON.parseArray((String) results);
        }
        return results instanceof JSONArray && !((JSONArray) results).isEmpty() ? (JSONArray) results : null;
    }
}
