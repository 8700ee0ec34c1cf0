/*
 * Part of the kernel stand-in (see KernelStandIn): the settings the plug-in keeps in the kernel, as stores of the
 * kernel's state. Collections (rules, agents, preferences, memory, cron tasks, skills, models) take
 * create / list / get / update / delete; configs (kernel config, global config, permissions, white list, network
 * policy, experience, memory status) take get and merge. Cron tasks can be fired (a prompt in a new session) and keep
 * their run logs.
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

final class Stores {
    private Stores() {
    }

    static void register(KernelStandIn kernel) {
        collection(kernel, "/cag/rules", "rules");
        collection(kernel, "/cag/agent", "agents");
        collection(kernel, "/cag/preference", "preferences");
        collection(kernel, "/cag/memory", "memories");
        collection(kernel, "/cag/cron/tasks", "cron");
        collection(kernel, "/config/skills", "skills");
        collection(kernel, "/cag/model", "models");
        config(kernel, "/v1/config", "config");
        config(kernel, "/config", "config");
        config(kernel, "/global/config", "globalConfig");
        config(kernel, "/cag/global/config", "globalConfig");
        config(kernel, "/cag/global/global-config-plugin", "globalConfig");
        config(kernel, "/permission/global", "permission");
        config(kernel, "/permission/bash/mode", "permission");
        config(kernel, "/whitelist/global/white-list", "whitelist");
        config(kernel, "/sandbox/network-policy", "networkPolicy");
        config(kernel, "/cag/experience/config", "experience");
        config(kernel, "/cag/evolve/daemon/config", "evolve");
        config(kernel, "/cag/memory/status", "memoryStatus");
        kernel.route("GET", "/permission", r -> KernelStandIn.Reply.json(new JSONArray()));
        kernel.route("POST", "/whitelist/global/white-list", r -> { // commands that run without asking: add or delete
            JSONObject store = kernel.store("whitelist");
            JSONArray commands = kernel.list(store, "commands");
            JSONArray given = r.json().getJSONArray("commands") == null ? new JSONArray() : r.json().getJSONArray("commands");
            synchronized (kernel.state) {
                commands.removeAll(given);
                if ("add".equalsIgnoreCase(r.json().getString("action"))) {
                    commands.addAll(given);
                } else if (!"delete".equalsIgnoreCase(r.json().getString("action"))) {
                    throw new IllegalArgumentException("unknown action: " + r.json().getString("action"));
                }
            }
            kernel.save();
            return KernelStandIn.Reply.json(store);
        });
        kernel.route("PATCH", "/permission/global/{type}", r -> { // a tool's rule: pattern -> allow, ask or deny
            JSONObject store = kernel.store("permission");
            synchronized (kernel.state) {
                JSONObject rules = store.getJSONObject(r.param("type")) == null ? new JSONObject(true)
                    : store.getJSONObject(r.param("type"));
                rules.put(r.json().getString("pattern"), r.json().getString("action"));
                store.put(r.param("type"), rules);
            }
            kernel.save();
            return KernelStandIn.Reply.json(store);
        });
        kernel.route("POST", "/sandbox/network-policy", r -> { // the plug-in sends networkPolicy and reads policy
            JSONObject store = kernel.store("networkPolicy");
            store.put("policy", r.json().getString("networkPolicy"));
            kernel.save();
            return KernelStandIn.Reply.json(store);
        });
        kernel.route("POST", "/cag/agent/toggle", r -> {
            JSONObject agent = find(kernel, "agents", r.param("name").isEmpty() ? r.json().getString("name") : r.param("name"));
            agent.put("enabled", r.json().containsKey("disable") ? !r.json().getBooleanValue("disable")
                : !agent.getBooleanValue("enabled"));
            kernel.save();
            return KernelStandIn.Reply.json(agent);
        });
        kernel.route("GET", "/cag/agent/single", r -> KernelStandIn.Reply.json(find(kernel, "agents", r.param("name"))));
        kernel.route("POST", "/cag/agent/fresh", r -> KernelStandIn.Reply.json(Map.of("status", "SUCCESS",
            "agents", items(kernel, "agents"), "total", items(kernel, "agents").size()))); // the agents it keeps
        kernel.route("GET", "/v1/builtin-tools", r -> { // the agent editor's built-in tools: name -> description
            JSONObject tools = new JSONObject(true);
            Tools.schemas().forEach(tool -> tools.put(((JSONObject) tool).getJSONObject("function").getString("name"),
                ((JSONObject) tool).getJSONObject("function").getString("description")));
            return KernelStandIn.Reply.json(tools);
        });
        kernel.route("POST", "/cag/model/update", r -> KernelStandIn.Reply.json(put(kernel, "models", r.json(), null)));
        kernel.route("POST", "/cag/model/delete", r -> KernelStandIn.Reply.json(Map.of("success",
            remove(kernel, "models", r.json().getString("id") != null ? r.json().getString("id")
                : r.json().getString("name")))));
        kernel.route("POST", "/cag/model/disableAll", r -> {
            items(kernel, "models").forEach(item -> ((JSONObject) item).put("enabled", false));
            kernel.save();
            return KernelStandIn.Reply.json(Map.of("models", items(kernel, "models")));
        });
        kernel.route("POST", "/cag/model/verify", r -> {
            // a custom model is usable when it names its endpoint, its model and its key (CustomizedModel's names)
            JSONObject body = r.json();
            List<String> missing = new java.util.ArrayList<>();
            for (String key : new String[] {"model_url", "model_id", "api_key"}) {
                if (body.getString(key) == null || body.getString(key).isBlank()) {
                    missing.add(key);
                }
            }
            return KernelStandIn.Reply.json(missing.isEmpty()
                ? Map.of("valid", true, "model_id", body.getString("model_id"))
                : Map.of("valid", false, "error", "missing " + String.join(", ", missing)));
        });
        kernel.route("GET", "/cag/memory/import", r -> KernelStandIn.Reply.json(items(kernel, "memories")));
        kernel.route("GET", "/cag/memory/import/prompt", r -> {
            StringBuilder prompt = new StringBuilder("Remember the following:\n");
            items(kernel, "memories").forEach(item -> prompt.append("- ").append(((JSONObject) item)
                .getOrDefault("content", ((JSONObject) item).getString("id"))).append('\n'));
            return KernelStandIn.Reply.json(Map.of("prompt", prompt.toString()));
        });
        kernel.route("POST", "/cag/memory/import", r -> {
            // the memory file's text becomes one memory of the kernel
            java.nio.file.Path file = java.nio.file.Path.of(String.valueOf(r.json().getString("filePath")));
            if (!java.nio.file.Files.isRegularFile(file)) {
                return KernelStandIn.Reply.json(Map.of("status", "ERROR", "message", "no such file: " + file));
            }
            JSONObject memory = new JSONObject(Map.of("content", java.nio.file.Files.readString(file).strip(),
                "source", file.toString()));
            return KernelStandIn.Reply.json(Map.of("status", "SUCCESS", "memory", put(kernel, "memories", memory, null)));
        });
        kernel.route("POST", "/cag/cron/tasks/delete", r -> {
            JSONArray ids = r.json().getJSONArray("ids");
            JSONArray results = new JSONArray();
            int deleted = 0;
            for (int i = 0; ids != null && i < ids.size(); i++) {
                boolean done = remove(kernel, "cron", ids.getString(i));
                deleted += done ? 1 : 0;
                results.add(Map.of("id", ids.getString(i), "success", done));
            }
            return KernelStandIn.Reply.json(Map.of("results", results, "deletedCount", deleted,
                "failedCount", results.size() - deleted));
        });
        kernel.route("POST", "/cag/cron/tasks/fire", r -> {
            JSONObject task = find(kernel, "cron", r.json().getJSONArray("ids").getString(0)); // the page fires one
            JSONObject session = kernel.sessions.create(KernelStandIn.mutable(Map.of("title", "Cron: "
                + task.getString("name"))), r.param("directory"));
            JSONObject log = new JSONObject(true);
            log.put("id", KernelStandIn.newId("log"));
            log.put("taskId", task.getString("id"));
            log.put("sessionId", session.getString("id"));
            log.put("firedAt", System.currentTimeMillis());
            log.put("status", "fired");
            kernel.list(kernel.store("cronLogs"), "items").add(log);
            task.put("lastFiredAt", log.get("firedAt"));
            kernel.save();
            String prompt = task.getString("prompt") == null ? task.getString("content") : task.getString("prompt");
            JSONObject body = new JSONObject();
            body.put("parts", List.of(Map.of("type", "text", "text", String.valueOf(prompt))));
            body.put("model", task.getJSONObject("model") == null ? new JSONObject() : task.getJSONObject("model"));
            kernel.workers().submit(() -> {
                try {
                    new AgentLoop(kernel, kernel.sessions, session, body, r.param("directory")).run();
                    log.put("status", "completed");
                } catch (Exception e) {
                    log.put("status", "failed");
                    log.put("error", String.valueOf(e));
                }
                kernel.save();
                return null;
            });
            return KernelStandIn.Reply.json(Map.of("firedCount", 1, "results", List.of(log)));
        });
        kernel.route("POST", "/cag/cron/tasks", r -> KernelStandIn.Reply.json(cronBatch(kernel, r, "createdCount")));
        kernel.route("PUT", "/cag/cron/tasks", r -> KernelStandIn.Reply.json(cronBatch(kernel, r, "updatedCount")));
        kernel.route("GET", "/cag/cron/tasks/logs", r -> {
            JSONArray logs = new JSONArray();
            for (Object value : kernel.list(kernel.store("cronLogs"), "items")) {
                JSONObject log = (JSONObject) value;
                if (r.param("taskId").isEmpty() || r.param("taskId").equals(log.getString("taskId"))) {
                    logs.add(log);
                }
            }
            return KernelStandIn.Reply.json(Map.of("logs", logs, "total", logs.size()));
        });
    }

    /** Creates or updates the cron tasks of the body's "tasks": their count under countKey, the tasks as results. */
    private static Map<String, Object> cronBatch(KernelStandIn kernel, KernelStandIn.Request r, String countKey) {
        JSONArray results = new JSONArray();
        JSONArray tasks = r.json().getJSONArray("tasks");
        for (int i = 0; tasks != null && i < tasks.size(); i++) {
            results.add(put(kernel, "cron", tasks.getJSONObject(i), null));
        }
        return Map.of(countKey, results.size(), "results", results);
    }

    /** A collection at base: list, create, get, update and delete by id (path segment, query or body). */
    static void collection(KernelStandIn kernel, String base, String name) {
        kernel.route("GET", base, r -> {
            JSONArray items = items(kernel, name);
            return KernelStandIn.Reply.json(base.endsWith("cron/tasks")
                ? Map.of("tasks", items, "total", items.size())
                : base.equals("/cag/agent") ? Map.of("agents", items, "total", items.size())
                : base.equals("/cag/model") ? Map.of("models", items, "total", items.size()) : items);
        });
        kernel.route("POST", base, r -> KernelStandIn.Reply.json(put(kernel, name, r.json(), null)));
        kernel.route("PUT", base, r -> KernelStandIn.Reply.json(put(kernel, name, r.json(), idOf(r))));
        kernel.route("PATCH", base, r -> KernelStandIn.Reply.json(put(kernel, name, r.json(), idOf(r))));
        kernel.route("DELETE", base, r -> KernelStandIn.Reply.json(Map.of("success", remove(kernel, name, idOf(r)))));
        kernel.route("GET", base + "/{id}", r -> KernelStandIn.Reply.json(find(kernel, name, r.param("id"))));
        kernel.route("PUT", base + "/{id}", r -> KernelStandIn.Reply.json(put(kernel, name, r.json(), r.param("id"))));
        kernel.route("PATCH", base + "/{id}", r -> KernelStandIn.Reply.json(put(kernel, name, r.json(), r.param("id"))));
        kernel.route("POST", base + "/{id}", r -> KernelStandIn.Reply.json(put(kernel, name, r.json(), r.param("id"))));
        kernel.route("DELETE", base + "/{id}", r -> KernelStandIn.Reply.json(
            Map.of("success", remove(kernel, name, r.param("id")))));
    }

    /** A config at path: get the object, merge into it. */
    static void config(KernelStandIn kernel, String path, String name) {
        kernel.route("GET", path, r -> KernelStandIn.Reply.json(kernel.store(name)));
        KernelStandIn.Handler merge = r -> {
            JSONObject store = kernel.store(name);
            synchronized (kernel.state) {
                Object body = r.body().isBlank() ? new JSONObject() : JSON.parse(r.body());
                if (body instanceof JSONObject object) {
                    store.putAll(object);
                } else {
                    store.put("items", body);
                }
            }
            kernel.save();
            return KernelStandIn.Reply.json(store);
        };
        kernel.route("PATCH", path, merge);
        kernel.route("PUT", path, merge);
        kernel.route("POST", path, merge);
    }

    private static String idOf(KernelStandIn.Request request) {
        for (String key : new String[] {"id", "name", "key", "type"}) {
            if (!request.param(key).isEmpty()) {
                return request.param(key);
            }
        }
        JSONObject body = request.json();
        for (String key : new String[] {"id", "name", "key", "type"}) {
            if (body.getString(key) != null) {
                return body.getString(key);
            }
        }
        return null;
    }

    static JSONArray items(KernelStandIn kernel, String name) {
        return kernel.list(kernel.store(name), "items");
    }

    static JSONObject find(KernelStandIn kernel, String name, String id) {
        synchronized (kernel.state) {
            for (Object value : items(kernel, name)) {
                JSONObject item = (JSONObject) value;
                if (id != null && (id.equals(item.getString("id")) || id.equals(item.getString("name")))) {
                    return item;
                }
            }
        }
        throw new IllegalArgumentException(name + " not found: " + id);
    }

    static JSONObject put(KernelStandIn kernel, String name, JSONObject body, String id) {
        synchronized (kernel.state) {
            JSONObject item = null;
            String key = id != null ? id : body.getString("id") != null ? body.getString("id") : body.getString("name");
            for (Object value : items(kernel, name)) {
                JSONObject candidate = (JSONObject) value;
                if (key != null && (key.equals(candidate.getString("id")) || key.equals(candidate.getString("name")))) {
                    item = candidate;
                }
            }
            if (item == null) {
                item = new JSONObject(true);
                item.put("id", id != null ? id : body.getString("id") != null ? body.getString("id")
                    : KernelStandIn.newId(name));
                item.put("createdAt", System.currentTimeMillis());
                item.put("enabled", true);
                items(kernel, name).add(item);
            }
            item.putAll(body);
            item.put("updatedAt", System.currentTimeMillis());
            kernel.save();
            return item;
        }
    }

    static boolean remove(KernelStandIn kernel, String name, String id) {
        synchronized (kernel.state) {
            boolean removed = items(kernel, name).removeIf(value -> id != null
                && (id.equals(((JSONObject) value).getString("id")) || id.equals(((JSONObject) value).getString("name"))));
            kernel.save();
            return removed;
        }
    }
}
