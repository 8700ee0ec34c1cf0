/*
 * Part of the cloud stand-in (see ChatStandIn): the streamed answer to an inline chat question (task "in-line-chat").
 * No model can be had here, so the edit is computed from the request: each line "OLD => NEW" of the question
 * (user_prompt) replaces OLD by NEW in the code to edit (task_parameters.code_snippet_to_edit); the answer is that code
 * in a fenced block. Inline chat takes the last text event as the answer, so each text event holds the whole answer so
 * far (a line more each); "[DONE]" closes it with the success code.
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

final class InlineEdit {
    private static final AtomicInteger IDS = new AtomicInteger();

    private InlineEdit() {
    }

    static String answer(JSONObject body) {
        JSONObject parameters = body.getJSONObject("task_parameters");
        String code = parameters == null ? "" : String.valueOf(parameters.getString("code_snippet_to_edit"));
        for (String line : String.valueOf(body.getString("user_prompt")).split("\n")) {
            int arrow = line.indexOf("=>");
            if (arrow > 0 && !line.substring(0, arrow).isBlank()) {
                code = code.replace(line.substring(0, arrow).strip(), line.substring(arrow + 2).strip());
            }
        }
        String language = parameters == null ? "" : String.valueOf(parameters.getString("language"));
        String answer = "```" + language + "\n" + code + "\n```";
        StringBuilder out = new StringBuilder();
        JSONObject header = new JSONObject(true);
        header.put("type", "answer");
        header.put("id", "inline-answer-" + IDS.incrementAndGet());
        header.put("chat_id", body.getString("chat_id"));
        header.put("model", body.getString("model_id"));
        event(out, header);
        for (int end = answer.indexOf('\n'); end >= 0; end = answer.indexOf('\n', end + 1)) {
            event(out, new JSONObject(true).fluentPut("text", answer.substring(0, end + 1)));
        }
        event(out, new JSONObject(true).fluentPut("text", answer));
        event(out, new JSONObject(true).fluentPut("text", "[DONE]").fluentPut("error_code", "0000"));
        return out.toString();
    }

    private static void event(StringBuilder out, JSONObject data) {
        out.append("data:").append(data.toJSONString()).append("\n\n");
    }
}
