/*
 * Part of the kernel stand-in (see KernelStandIn): one goal per session (/cag/goal: create, status, pause, clear,
 * complete, modify; "/goal resume" as a prompt resumes it), kept in the state, with goal.* events; each finished
 * agent step adds its tokens to the goal's usage and pauses the goal when its budget is spent.
 */
package kernel;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

final class Goals {
    private final KernelStandIn kernel;

    Goals(KernelStandIn kernel) {
        this.kernel = kernel;
    }

    void register() {
        kernel.route("POST", "/cag/goal/create", r -> {
            JSONObject body = r.json();
            String sessionId = required(body, "sessionId");
            kernel.sessions.get(sessionId);
            JSONObject goal = new JSONObject(true);
            goal.put("sessionId", sessionId);
            goal.put("objective", required(body, "objective"));
            goal.put("tokenBudget", body.getInteger("tokenBudget"));
            goal.put("tokensUsed", 0);
            goal.put("status", "active");
            goal.put("createdAt", System.currentTimeMillis());
            synchronized (kernel.state) {
                kernel.store("goals").put(sessionId, goal);
            }
            kernel.save();
            kernel.publish("goal.created", Map.of("sessionId", sessionId, "goal", goal));
            return KernelStandIn.Reply.json(goal);
        });
        kernel.route("GET", "/cag/goal/{sessionId}", r -> {
            JSONObject goal = kernel.store("goals").getJSONObject(r.param("sessionId"));
            return goal == null ? new KernelStandIn.Reply(404, "application/json", "{\"error\":\"No goal for session "
                + r.param("sessionId") + "\"}") : KernelStandIn.Reply.json(goal);
        });
        kernel.route("POST", "/cag/goal/pause", r -> KernelStandIn.Reply.json(status(r.json(), "paused")));
        kernel.route("POST", "/cag/goal/complete", r -> KernelStandIn.Reply.json(status(r.json(), "completed")));
        kernel.route("POST", "/cag/goal/modify", r -> {
            JSONObject goal = goal(r.json());
            goal.put("objective", required(r.json(), "objective"));
            kernel.save();
            kernel.publish("goal.status.updated", Map.of("sessionId", goal.getString("sessionId"),
                "status", goal.getString("status"), "goal", goal));
            return KernelStandIn.Reply.json(goal);
        });
        kernel.route("POST", "/cag/goal/clear", r -> {
            JSONObject goal = goal(r.json());
            synchronized (kernel.state) {
                kernel.store("goals").remove(goal.getString("sessionId"));
            }
            kernel.save();
            kernel.publish("goal.deleted", Map.of("sessionId", goal.getString("sessionId")));
            return KernelStandIn.Reply.json(KernelStandIn.OK);
        });
    }

    /** The session's goal when it is active, else null. */
    JSONObject active(String sessionId) {
        JSONObject goal = kernel.store("goals").getJSONObject(sessionId);
        return goal != null && "active".equals(goal.getString("status")) ? goal : null;
    }

    /** "/goal resume": makes the goal active again; returns the text the agent works on. */
    String resume(String sessionId) {
        JSONObject goal = kernel.store("goals").getJSONObject(sessionId);
        if (goal == null) {
            throw new IllegalArgumentException("No goal for session " + sessionId);
        }
        setStatus(goal, "active");
        return "Continue working on the goal: " + goal.getString("objective");
    }

    /** Adds a step's tokens to the session's active goal; a spent budget pauses it. */
    void addTokens(String sessionId, int tokens) {
        JSONObject goal = active(sessionId);
        if (goal == null) {
            return;
        }
        int used = goal.getIntValue("tokensUsed") + tokens;
        goal.put("tokensUsed", used);
        kernel.publish("goal.token.updated", Map.of("sessionId", sessionId, "tokenUsage", used,
            "tokenBudget", String.valueOf(goal.get("tokenBudget"))));
        Integer budget = goal.getInteger("tokenBudget");
        if (budget != null && used >= budget) {
            setStatus(goal, "paused");
        }
        kernel.save();
    }

    private JSONObject status(JSONObject body, String status) {
        JSONObject goal = goal(body);
        setStatus(goal, status);
        return goal;
    }

    private void setStatus(JSONObject goal, String status) {
        goal.put("status", status);
        kernel.save();
        kernel.publish("goal.status.updated", Map.of("sessionId", goal.getString("sessionId"), "status", status,
            "goal", goal));
    }

    private JSONObject goal(JSONObject body) {
        String sessionId = required(body, "sessionId");
        JSONObject goal = kernel.store("goals").getJSONObject(sessionId);
        if (goal == null) {
            throw new IllegalArgumentException("No goal for session " + sessionId);
        }
        return goal;
    }

    private static String required(JSONObject body, String key) {
        String value = body.getString(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return value;
    }
}
