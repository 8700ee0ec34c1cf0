/*
 * Part of the kernel stand-in: the rules store. Rules are .mdc files (a YAML header with description, trigger type
 * and globs, then the rule text): project rules in <project>/.snap/rules, user rules in ~/.snap/rules.
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class Rules {
    private static final String HEADER = "---";

    private Rules() {
    }

    static void register(KernelStandIn kernel) {
        kernel.route("GET", "/cag/rules", Rules::list);
        kernel.route("POST", "/cag/rules", Rules::add);
        kernel.route("PUT", "/cag/rules", Rules::update);
        kernel.route("DELETE", "/cag/rules", Rules::delete);
    }

    private static KernelStandIn.Reply list(KernelStandIn.Request request) throws IOException {
        String source = request.param("source");
        List<JSONObject> rules = new ArrayList<>();
        for (String level : source.isEmpty() ? List.of("PROJECT", "USER") : List.of(source.toUpperCase())) {
            Path dir = dir(request, level);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".mdc")).sorted().toList()) {
                    rules.add(read(file, level));
                }
            }
        }
        String name = request.param("name");
        String triggerType = request.param("triggerType");
        rules.removeIf(rule -> !name.isEmpty() && !rule.getString("name").contains(name)
            || !triggerType.isEmpty() && !triggerType.equalsIgnoreCase(rule.getString("triggerType")));
        int pageSize = request.param("pageSize").isEmpty() ? 20 : Integer.parseInt(request.param("pageSize"));
        int pageNum = request.param("pageNum").isEmpty() ? 1 : Integer.parseInt(request.param("pageNum"));
        int from = Math.min(rules.size(), (pageNum - 1) * pageSize);
        JSONObject reply = new JSONObject(true);
        reply.put("status", "SUCCESS");
        reply.put("total", rules.size());
        reply.put("rules", new JSONArray(new ArrayList<>(rules.subList(from, Math.min(rules.size(), from + pageSize)))));
        return KernelStandIn.Reply.json(reply);
    }

    private static KernelStandIn.Reply add(KernelStandIn.Request request) throws IOException {
        JSONObject rule = request.json();
        Path file = dir(request, rule.getString("source")).resolve(rule.getString("name") + ".mdc");
        if (Files.exists(file)) {
            return error("a rule named " + rule.getString("name") + " already exists");
        }
        write(file, rule);
        return success(read(file, level(rule)));
    }

    private static KernelStandIn.Reply update(KernelStandIn.Request request) throws IOException {
        JSONArray rules = JSON.parseArray(request.body());
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            Path dir = dir(request, rule.getString("source"));
            String originName = rule.getString("originName") == null ? rule.getString("name") : rule.getString("originName");
            Path old = dir.resolve(originName + ".mdc");
            Path file = dir.resolve(rule.getString("name") + ".mdc");
            if (!old.equals(file) && Files.exists(file)) {
                return error("a rule named " + rule.getString("name") + " already exists");
            }
            JSONObject merged = Files.exists(old) ? read(old, level(rule)) : new JSONObject(true);
            merged.putAll(rule);
            Files.deleteIfExists(old);
            write(file, merged);
        }
        return success(null);
    }

    private static KernelStandIn.Reply delete(KernelStandIn.Request request) throws IOException {
        Path file = dir(request, request.param("source")).resolve(request.param("name") + ".mdc");
        if (!Files.deleteIfExists(file)) {
            return error("no rule named " + request.param("name"));
        }
        return success(null);
    }

    private static String level(JSONObject rule) {
        return rule.getString("source") == null ? "PROJECT" : rule.getString("source").toUpperCase();
    }

    private static Path dir(KernelStandIn.Request request, String source) {
        if ("USER".equalsIgnoreCase(source)) {
            return Path.of(System.getProperty("user.home"), ".snap", "rules");
        }
        List<String> header = request.headers().get("x-opencode-directory");
        String project = header == null || header.isEmpty() ? request.param("directory") : header.get(0);
        if (project.isEmpty()) {
            throw new IllegalArgumentException("no project directory");
        }
        return Path.of(URLDecoder.decode(project, StandardCharsets.UTF_8), ".snap", "rules");
    }

    private static JSONObject read(Path file, String level) throws IOException {
        String text = Files.readString(file).replace("\r\n", "\n");
        JSONObject rule = new JSONObject(true);
        String name = file.getFileName().toString().replaceFirst("\\.mdc$", "");
        rule.put("id", level.toLowerCase() + ":" + name);
        rule.put("name", name);
        rule.put("source", level);
        rule.put("filePath", file.toString());
        rule.put("triggerType", "Manual");
        rule.put("open", true);
        String content = text;
        if (text.startsWith(HEADER + "\n")) {
            int end = text.indexOf("\n" + HEADER, HEADER.length());
            if (end > 0) {
                for (String line : text.substring(HEADER.length() + 1, end).split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        rule.put(line.substring(0, colon).trim(), value(line.substring(colon + 1).trim()));
                    }
                }
                content = text.substring(Math.min(text.length(), end + HEADER.length() + 2));
            }
        }
        rule.put("content", content);
        return rule;
    }

    private static Object value(String text) {
        return "true".equals(text) || "false".equals(text) ? (Object) Boolean.valueOf(text) : text;
    }

    private static void write(Path file, JSONObject rule) throws IOException {
        Files.createDirectories(file.getParent());
        StringBuilder text = new StringBuilder(HEADER).append('\n');
        for (String key : List.of("description", "triggerType", "globs", "open")) {
            Object value = rule.get(key);
            if (value != null) {
                text.append(key).append(": ").append(String.valueOf(value).replace('\n', ' ')).append('\n');
            }
        }
        text.append(HEADER).append('\n');
        Object content = rule.get("content") != null ? rule.get("content") : rule.get("instruction");
        text.append(content == null ? "" : content);
        Files.writeString(file, text.toString());
    }

    private static KernelStandIn.Reply success(Object rule) {
        JSONObject reply = new JSONObject(true);
        reply.put("status", "SUCCESS");
        if (rule != null) {
            reply.put("rule", rule);
        }
        return KernelStandIn.Reply.json(reply);
    }

    private static KernelStandIn.Reply error(String message) {
        return KernelStandIn.Reply.json(Map.of("status", "ERROR", "message", message));
    }
}
