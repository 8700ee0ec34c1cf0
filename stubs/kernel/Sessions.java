/*
 * Part of the kernel stand-in (see KernelStandIn): sessions, their messages and parts, and the agent loop a prompt
 * runs (model stand-in -> tools -> model ...), published as the /event stream's session and message events.
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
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
            kernel.route("GET", prefix + "/{id}/message", r -> page(messages(r.param("id")), r));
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
                String text = Commands.prompt(r.param("directory").isEmpty() ? get(r.param("id")).getString("directory")
                    : r.param("directory"), body.getString("command"), body.getString("arguments"));
                if (text == null) {
                    throw new IllegalArgumentException("Command not found: " + body.getString("command"));
                }
                prompt.put("parts", JSONArray.parseArray(JSON.toJSONString(new Object[] {Map.of("type", "text",
                    "text", text)})));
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
        kernel.route("POST", "/cag/browser/open/reply", r -> KernelStandIn.Reply.json(
            reply(r.json().getString("requestId"), r.json())));
        kernel.route("GET", "/session/status", r -> KernelStandIn.Reply.json(status()));
        kernel.route("GET", "/cag/session/total", r -> KernelStandIn.Reply.json(Map.of("total", list(r).size())));
        kernel.route("POST", "/cag/session/keywordsearch", r -> KernelStandIn.Reply.json(search(r.json())));
        kernel.route("GET", "/cag/session/keywordsearch", r -> KernelStandIn.Reply.json(search(
            KernelStandIn.mutable(Map.of("keyword", r.param("keyword").isEmpty() ? r.param("search") : r.param("keyword"))))));
        kernel.route("GET", "/cag/session/{id}/file/diff", r -> KernelStandIn.Reply.json(
            kernel.list(kernel.store("sessionFiles"), r.param("id"))));
        kernel.route("POST", "/cag/session/{id}/file/diff", r -> { // the files the plug-in generated in the session
            kernel.store("sessionFiles").put(r.param("id"), r.json().getJSONArray("diffs"));
            kernel.save();
            return KernelStandIn.Reply.json(KernelStandIn.OK);
        });
        kernel.route("GET", "/cag/session/file-diffs/session/{id}", r -> KernelStandIn.Reply.json(Map.of("diffs",
            kernel.list(kernel.store("fileDiffs"), r.param("id")))));
        kernel.route("POST", "/cag/session/file-diffs/batch", r -> {
            if (r.json().getJSONArray("diffs") != null) { // the plug-in keeps the changed files of each session here
                for (Object value : r.json().getJSONArray("diffs")) {
                    JSONObject diff = (JSONObject) value;
                    JSONArray kept = kernel.list(kernel.store("fileDiffs"), diff.getString("session_id"));
                    synchronized (kernel.state) {
                        kept.removeIf(old -> java.util.Objects.equals(((JSONObject) old).getString("call_id"),
                            diff.getString("call_id")) && java.util.Objects.equals(((JSONObject) old)
                            .getString("file_path"), diff.getString("file_path")));
                        kept.add(diff);
                    }
                }
                kernel.save();
                return KernelStandIn.Reply.json(KernelStandIn.OK);
            }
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
        kernel.route("POST", "/cag/session/save", r -> {
            // a chat saved by the plug-in keeps its chat id (as "ses_<chatId>"); saving it again replaces its messages
            JSONObject body = r.json();
            String id = body.getString("chatId") == null ? null
                : (body.getString("chatId").startsWith("ses_") ? "" : "ses_") + body.getString("chatId");
            JSONObject session = id != null && sessions().containsKey(id) ? update(id, body) : create(body, r.param("directory"));
            if (id != null && !id.equals(session.getString("id"))) {
                synchronized (kernel.state) {
                    sessions().put(id, sessions().remove(session.getString("id")));
                    session.put("id", id);
                }
            }
            if (body.get("messages") instanceof JSONArray saved) {
                synchronized (kernel.state) {
                    JSONArray kept = messages(session.getString("id"));
                    kept.clear();
                    for (int i = 0; i < saved.size(); i++) { // the page's messages as they came, with an info
                        JSONObject message = saved.getJSONObject(i);
                        if (message.getJSONObject("info") == null) {
                            JSONObject info = new JSONObject(true);
                            info.put("id", message.getString("id") != null ? message.getString("id")
                                : KernelStandIn.newId("msg"));
                            info.put("sessionID", session.getString("id"));
                            info.put("role", message.getString("role"));
                            message.put("info", info);
                        }
                        kept.add(message);
                    }
                }
            }
            kernel.save();
            return KernelStandIn.Reply.json(session);
        });
        kernel.route("POST", "/cag/session/migrate", r -> {
            // sessions kept by older versions as JSON files in the given folder come in once
            JSONObject body = r.json();
            java.nio.file.Path dir = body.getString("directory") == null ? null
                : java.nio.file.Paths.get(body.getString("directory"));
            int migrated = 0;
            if (dir != null && java.nio.file.Files.isDirectory(dir)) {
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
                    for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.filter(
                        f -> f.toString().endsWith(".json"))::iterator) {
                        String key = "migrated:" + file.getFileName();
                        if (kernel.store("migrated").containsKey(key)) {
                            continue;
                        }
                        JSONObject old = JSON.parseObject(java.nio.file.Files.readString(file));
                        create(new JSONObject(Map.of("title", String.valueOf(old.getOrDefault("title",
                            file.getFileName().toString())))), "");
                        kernel.store("migrated").put(key, true);
                        migrated++;
                    }
                }
            }
            kernel.save();
            return KernelStandIn.Reply.json(Map.of("success", true, "migrated", migrated));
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
                long updated = updated(session);
                if ((roots && session.getString("parentID") != null)
                    || (!directory.isEmpty() && !directory.equals(session.getString("directory")))
                    || updated < time(request.param("date_from"), Long.MIN_VALUE)
                    || updated > time(request.param("date_to"), Long.MAX_VALUE)) {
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

    /** A time given as epoch milliseconds or as a date (yyyy-MM-dd, the end of the day for date_to). */
    private static long time(String text, long fallback) {
        if (text.isEmpty()) {
            return fallback;
        }
        if (text.chars().allMatch(Character::isDigit)) {
            return Long.parseLong(text);
        }
        java.time.LocalDate date = java.time.LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
        java.time.ZonedDateTime start = date.atStartOfDay(java.time.ZoneId.systemDefault());
        return (fallback == Long.MAX_VALUE ? start.plusDays(1).toInstant().toEpochMilli() - 1
            : start.toInstant().toEpochMilli());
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
        if (body.containsKey("extraInfo")) { // the plug-in sends it as JSON text
            JSONObject metadata = session.getJSONObject("metadata") == null ? new JSONObject() : session.getJSONObject("metadata");
            metadata.put("extraInfo", JSON.parse(body.getString("extraInfo")));
            session.put("metadata", metadata);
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

    /**
     * A page of messages (only the user's with userOnly=true): the last "limit" ones before the "before" cursor (or
     * after the "after" cursor), oldest first; x-next-cursor names the message older ones end before, if any.
     */
    private KernelStandIn.Reply page(JSONArray messages, KernelStandIn.Request request) {
        List<Object> all = new ArrayList<>(messages);
        if ("true".equals(request.param("userOnly"))) {
            all.removeIf(m -> !"user".equals(((JSONObject) m).getJSONObject("info").getString("role")));
        }
        int from = 0;
        int to = all.size();
        String before = request.param("before");
        String after = request.param("after");
        for (int i = 0; i < all.size(); i++) {
            String id = ((JSONObject) all.get(i)).getJSONObject("info").getString("id");
            if (id.equals(before)) {
                to = i;
            }
            if (id.equals(after)) {
                from = i + 1;
            }
        }
        int limit = parse(request.param("limit"), to - from);
        if (!after.isEmpty()) {
            to = Math.min(to, from + limit);
        } else {
            from = Math.max(from, to - limit);
        }
        JSONArray page = new JSONArray(new ArrayList<>(all.subList(from, Math.max(from, to))));
        Map<String, String> headers = from > 0 && !page.isEmpty()
            ? Map.of("x-next-cursor", page.getJSONObject(0).getJSONObject("info").getString("id")) : Map.of();
        return new KernelStandIn.Reply(200, "application/json", page.toJSONString(), headers);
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

    /** Asks the plug-in (permission.asked, question.asked or browser.open.request) and waits for the reply. */
    JSONObject ask(String type, JSONObject properties) throws Exception {
        String id = KernelStandIn.newId(type.startsWith("question") ? "que" : type.startsWith("browser") ? "brw" : "per");
        properties.put(type.startsWith("browser") ? "requestId" : "id", id);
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
