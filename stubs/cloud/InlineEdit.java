/*
 * Part of the cloud stand-in (see ChatStandIn): the answer to an inline chat question (task "in-line-chat"). No model
 * can be had here, so the edit is computed from the request: each line "OLD => NEW" of the question (user_prompt)
 * replaces OLD by NEW in the code to edit (task_parameters.code_snippet_to_edit); the answer is that code in a fenced
 * block. Inline chat takes the last text event as the answer, so ChatStandIn streams it whole so far in each event.
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

final class InlineEdit {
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
        return "```" + language + "\n" + code + "\n```";
    }
}
