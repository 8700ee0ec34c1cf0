/*
 * Part of the kernel stand-in (see KernelStandIn): sessions, their messages and parts, and the agent loop a prompt
 * runs (model stand-in -> tools -> model ...), published as the /event stream's session and message events.
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class Sessions {
    private final KernelStandIn kernel;

    private final Set<String> aborted = ConcurrentHashMap.newKeySet();

    /** Pending permission and question requests: id -> the future their reply completes. */
    private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();

    Sessions(KernelStandIn kernel) {
        this.kernel = kernel;
    }

    void register() {
        for (String prefix : new String[] {"/cag/session", "/session"}) {
            kernel.route("POST", prefix, r -> KernelStandIn.Reply.json(create(r.json(), r.param("directory"))));
            kernel.route("GET", prefix, r -> KernelStandIn.Reply.json(list(r)));
            kernel.route("GET", prefix + "/{id}", r -> KernelStandIn.Reply.json(get(r.param("id"))));
            kernel.route("PATCH", prefix + "/{id}", r -> KernelStandIn.Reply.json(update(r.param("id"), r.json())));
            kernel.route("DELETE", prefix + "/{id}", r -> KernelStandIn.Reply.json(delete(r.param("id"))));
            kernel.route("GET", prefix + "/{id}/children", r -> KernelStandIn.Reply.json(children(r.param("id"))));
            kernel.route("GET", prefix + "/{id}/message", r -> KernelStandIn.Reply.json(messages(r.param("id"))));
            kernel.route("GET", prefix + "/{id}/message/{mid}",
                r -> KernelStandIn.Reply.json(message(r.param("id"), r.param("mid"))));
            kernel.route("POST", prefix + "/{id}/abort", r -> KernelStandIn.Reply.json(abort(r.param("id"))));
            kernel.route("POST", prefix + "/{id}/prompt_async", r -> {
                prompt(r.param("id"), r.json(), r.param("directory"));
                return new KernelStandIn.Reply(204, "application/json", "");
            });
            kernel.route("POST", prefix + "/{id}/command", r -> {
                JSONObject body = r.json();
                JSONObject prompt = new JSONObject();
                String[] model = body.getString("model") == null ? new String[0] : body.getString("model").split("/", 2);
                if (model.length == 2) {
                    prompt.put("model", Map.of("providerID", model[0], "modelID", model[1]));
                }
                prompt.put("agent", body.getString("agent"));
                prompt.put("parts", JSONArray.parseArray(JSON.toJSONString(new Object[] {Map.of("type", "text",
                    "text", "/" + body.getString("command") + " " + body.getString("arguments"))})));
                prompt(r.param("id"), prompt, r.param("directory"));
                return KernelStandIn.Reply.json(KernelStandIn.OK);
            });
            kernel.route("POST", prefix + "/{id}/permissions/{pid}",
                r -> KernelStandIn.Reply.json(reply(r.param("pid"), r.json())));
        }
        kernel.route("POST", "/permission/{pid}/reply", r -> KernelStandIn.Reply.json(reply(r.param("pid"), r.json())));
        kernel.route("POST", "/question/{qid}/reply", r -> KernelStandIn.Reply.json(reply(r.param("qid"), r.json())));
        kernel.route("POST", "/question/{qid}/reject", r -> KernelStandIn.Reply.json(
            reply(r.param("qid"), KernelStandIn.mutable(Map.of("rejected", true)))));
        kernel.route("GET", "/session/status", r -> KernelStandIn.Reply.json(status()));
        kernel.route("GET", "/cag/session/total", r -> KernelStandIn.Reply.json(Map.of("total", sessions().size())));
        kernel.route("POST", "/cag/session/keywordsearch", r -> KernelStandIn.Reply.json(search(r.json())));
        kernel.route("GET", "/cag/session/keywordsearch", r -> KernelStandIn.Reply.json(search(
            KernelStandIn.mutable(Map.of("keyword", r.param("keyword"))))));
        kernel.route("GET", "/cag/session/{id}/file/diff", r -> KernelStandIn.Reply.json(diffs(r.param("id"))));
        kernel.route("GET", "/cag/session/file-diffs/session/{id}", r -> KernelStandIn.Reply.json(diffs(r.param("id"))));
        kernel.route("POST", "/cag/session/file-diffs/batch", r -> {
            JSONObject result = new JSONObject(true);
            JSONArray ids = r.json().getJSONArray("sessionIDs");
            for (int i = 0; ids != null && i < ids.size(); i++) {
                result.put(ids.getString(i), diffs(ids.getString(i)));
            }
            return KernelStandIn.Reply.json(result);
        });
        kernel.route("GET", "/cag/session/{id}/message/{mid}/extra-info",
            r -> KernelStandIn.Reply.json(info(r.param("id"), r.param("mid")).getJSONObject("extraInfo")));
        kernel.route("PATCH", "/cag/session/{id}/message/{mid}/extra-info", r -> {
            JSONObject info = info(r.param("id"), r.param("mid"));
            JSONObject extra = info.getJSONObject("extraInfo") == null ? new JSONObject() : info.getJSONObject("extraInfo");
            extra.putAll(r.json());
            info.put("extraInfo", extra);
            kernel.save();
            return KernelStandIn.Reply.json(extra);
        });
        kernel.route("GET", "/cag/session/parts/query-by-call-ids", r -> KernelStandIn.Reply.json(partsByCall(
            r.param("callIDs"))));
    }

    JSONObject sessions() {
        return kernel.store("sessions");
    }

    JSONObject create(JSONObject body, String directory) {
        long now = System.currentTimeMillis();
        JSONObject session = new JSONObject(true);
        session.put("id", KernelStandIn.newId("ses"));
        session.put("directory", directory);
        session.put("parentID", body.getString("parentID"));
        session.put("title", body.getString("title") == null ? "New session" : body.getString("title"));
        session.put("version", "stand-in");
        session.put("time", KernelStandIn.mutable(Map.of("created", now, "updated", now)));
        synchronized (kernel.state) {
            sessions().put(session.getString("id"), session);
        }
        kernel.save();
        kernel.publish("session.created", Map.of("info", session, "sessionID", session.getString("id")));
        return session;
    }

    private JSONArray list(KernelStandIn.Request request) {
        boolean roots = "true".equals(request.param("roots"));
        String directory = request.param("directory");
        JSONArray result = new JSONArray();
        synchronized (kernel.state) {
            for (Object value : sessions().values()) {
                JSONObject session = (JSONObject) value;
                if ((roots && session.getString("parentID") != null)
                    || (!directory.isEmpty() && !directory.equals(session.getString("directory")))) {
                    continue;
                }
                result.add(session);
            }
        }
        result.sort((a, b) -> Long.compare(updated((JSONObject) b), updated((JSONObject) a)));
        int offset = parse(request.param("offset"), 0);
        int limit = parse(request.param("limit"), result.size());
        return new JSONArray(result.subList(Math.min(offset, result.size()), Math.min(offset + limit, result.size())));
    }

    private static long updated(JSONObject session) {
        return session.getJSONObject("time").getLongValue("updated");
    }

    private static int parse(String text, int fallback) {
        try {
            return text.isEmpty() ? fallback : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    JSONObject get(String id) {
        JSONObject session = sessions().getJSONObject(id);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + id);
        }
        return session;
    }

    private JSONObject update(String id, JSONObject body) {
        JSONObject session = get(id);
        if (body.containsKey("title")) {
            session.put("title", body.getString("title"));
        }
        session.getJSONObject("time").put("updated", System.currentTimeMillis());
        kernel.save();
        kernel.publish("session.updated", Map.of("info", session, "sessionID", id));
        return session;
    }

    private boolean delete(String id) {
        get(id);
        for (Object child : children(id)) {
            delete(((JSONObject) child).getString("id"));
        }
        synchronized (kernel.state) {
            sessions().remove(id);
            kernel.store("messages").remove(id);
        }
        kernel.save();
        kernel.publish("session.deleted", Map.of("info", Map.of("id", id), "sessionID", id));
        return true;
    }

    private JSONArray children(String id) {
        JSONArray result = new JSONArray();
        synchronized (kernel.state) {
            sessions().values().stream().map(JSONObject.class::cast)
                .filter(s -> id.equals(s.getString("parentID"))).forEach(result::add);
        }
        return result;
    }

    JSONArray messages(String id) {
        get(id);
        return kernel.list(kernel.store("messages"), id);
    }

    private JSONObject message(String id, String messageId) {
        for (Object value : messages(id)) {
            if (messageId.equals(((JSONObject) value).getJSONObject("info").getString("id"))) {
                return (JSONObject) value;
            }
        }
        throw new IllegalArgumentException("Message not found: " + messageId);
    }

    private JSONObject info(String id, String messageId) {
        return message(id, messageId).getJSONObject("info");
    }

    private JSONObject status() {
        JSONObject result = new JSONObject(true);
        synchronized (kernel.state) {
            for (String id : sessions().keySet()) {
                result.put(id, Map.of("type", busy.contains(id) ? "busy" : "idle"));
            }
        }
        return result;
    }

    private final Set<String> busy = ConcurrentHashMap.newKeySet();

    private JSONArray search(JSONObject body) {
        String keyword = String.valueOf(body.getOrDefault("keyword", body.getOrDefault("query", ""))).toLowerCase();
        JSONArray result = new JSONArray();
        synchronized (kernel.state) {
            for (Object value : sessions().values()) {
                JSONObject session = (JSONObject) value;
                if (session.getString("parentID") == null && (session.getString("title").toLowerCase().contains(keyword)
                    || kernel.list(kernel.store("messages"), session.getString("id")).toJSONString().toLowerCase()
                    .contains(keyword))) {
                    result.add(session);
                }
            }
        }
        return result;
    }

    /** The files the session's tools changed, with their text before and after. */
    private JSONArray diffs(String id) {
        JSONArray result = new JSONArray();
        for (Object value : messages(id)) {
            for (Object part : ((JSONObject) value).getJSONArray("parts")) {
                JSONObject state = ((JSONObject) part).getJSONObject("state");
                JSONObject diff = state == null || state.getJSONObject("metadata") == null ? null
                    : state.getJSONObject("metadata").getJSONObject("filediff");
                if (diff != null) {
                    result.add(diff);
                }
            }
        }
        return result;
    }

    private JSONArray partsByCall(String callIds) {
        Set<String> wanted = Set.of(callIds.split(","));
        JSONArray result = new JSONArray();
        synchronized (kernel.state) {
            for (Object list : kernel.store("messages").values()) {
                for (Object message : (JSONArray) list) {
                    for (Object part : ((JSONObject) message).getJSONArray("parts")) {
                        if (wanted.contains(((JSONObject) part).getString("callID"))) {
                            result.add(part);
                        }
                    }
                }
            }
        }
        return result;
    }

    private boolean abort(String id) {
        get(id);
        if (busy.contains(id)) {
            aborted.add(id);
            pending.values().forEach(f -> f.complete(KernelStandIn.mutable(Map.of("rejected", true))));
        }
        return true;
    }

    private boolean reply(String requestId, JSONObject body) {
        CompletableFuture<JSONObject> future = pending.remove(requestId);
        if (future == null) {
            throw new IllegalArgumentException("No pending request " + requestId);
        }
        future.complete(body);
        return true;
    }

    /** Asks the plug-in (permission.asked or question.asked) and waits for the reply. */
    JSONObject ask(String type, JSONObject properties) throws Exception {
        String id = KernelStandIn.newId(type.startsWith("question") ? "que" : "per");
        properties.put("id", id);
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        pending.put(id, future);
        kernel.publish(type, properties);
        try {
            return future.get(10, TimeUnit.MINUTES);
        } finally {
            pending.remove(id);
        }
    }

    private void prompt(String sessionId, JSONObject body, String directory) {
        JSONObject session = get(sessionId);
        if (!busy.add(sessionId)) {
            throw new IllegalArgumentException("Session is busy: " + sessionId);
        }
        kernel.workers().submit(() -> {
            try {
                new AgentLoop(kernel, this, session, body, directory.isEmpty() ? session.getString("directory")
                    : directory).run();
            } catch (Exception e) {
                kernel.publish("session.error", Map.of("sessionID", sessionId,
                    "error", Map.of("name", "UnknownError", "data", Map.of("message", String.valueOf(e)))));
            } finally {
                busy.remove(sessionId);
                aborted.remove(sessionId);
                kernel.publish("session.status", Map.of("sessionID", sessionId, "status", Map.of("type", "idle")));
                kernel.publish("session.idle", Map.of("sessionID", sessionId));
            }
        });
    }

    boolean isAborted(String sessionId) {
        return aborted.contains(sessionId);
    }

    /** Stores a message (info and parts) of a session, or replaces its info. */
    JSONObject putMessage(String sessionId, JSONObject info) {
        JSONArray list = messages(sessionId);
        synchronized (kernel.state) {
            for (Object value : list) {
                if (info.getString("id").equals(((JSONObject) value).getJSONObject("info").getString("id"))) {
                    ((JSONObject) value).put("info", info);
                    return (JSONObject) value;
                }
            }
            JSONObject message = new JSONObject(true);
            message.put("info", info);
            message.put("parts", new JSONArray());
            list.add(message);
            get(sessionId).getJSONObject("time").put("updated", System.currentTimeMillis());
            return message;
        }
    }

    /** Stores a part (by id) in its message and publishes message.part.updated. */
    void putPart(JSONObject message, JSONObject part) {
        synchronized (kernel.state) {
            JSONArray parts = message.getJSONArray("parts");
            parts.removeIf(p -> part.getString("id").equals(((JSONObject) p).getString("id")));
            parts.add(part);
        }
        kernel.publish("message.part.updated", Map.of("part", part));
    }
}
