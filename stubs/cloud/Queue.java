/*
 * Part of the cloud stand-in: the model queue (/api/queue-status?model=M&task_id=T). Each model answers SLOTS tasks
 * at once; a task joins the model's queue at its first status request (GET), is "working" once it has a slot and
 * "waiting" (with its position and the queue's length) until then; DELETE ends the task and frees its slot. A request
 * without model or task is refused (400).
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Queue {
    private static final int SLOTS = 1;

    /** model -> waiting task ids in arrival order. */
    private static final Map<String, List<String>> WAITING = new HashMap<>();

    /** model -> the tasks that have a slot. */
    private static final Map<String, Set<String>> WORKING = new HashMap<>();

    private Queue() {
    }

    static synchronized String status(CloudStandIn.Request request) {
        String model = CloudStandIn.param(request, "model");
        String task = CloudStandIn.param(request, "task_id");
        if (model.isEmpty() || task.isEmpty()) {
            return CloudStandIn.reply(400, Map.of(), "{\"error_code\":\"CE.0400\",\"error_msg\":\"model and task_id needed\"}");
        }
        List<String> waiting = WAITING.computeIfAbsent(model, m -> new ArrayList<>());
        Set<String> working = WORKING.computeIfAbsent(model, m -> new LinkedHashSet<>());
        if ("DELETE".equals(request.method())) {
            waiting.remove(task);
            working.remove(task);
        } else if (!working.contains(task) && !waiting.contains(task)) {
            waiting.add(task);
        }
        while (!waiting.isEmpty() && working.size() < SLOTS) {
            working.add(waiting.remove(0));
        }
        JSONObject status = new JSONObject(true);
        status.put("task_id", task);
        status.put("model", model);
        int position = waiting.indexOf(task) + 1;
        status.put("status", working.contains(task) ? "working" : position > 0 ? "waiting" : "done");
        status.put("queue_length", waiting.size());
        status.put("queue_position", position);
        status.put("message", position > 0 ? "Waiting for " + model + ": " + position + " of " + waiting.size() : "");
        return status.toJSONString();
    }
}
