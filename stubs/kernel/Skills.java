/*
 * Part of the kernel stand-in: the skills store. A skill is a folder holding SKILL.md (a YAML header with name and
 * description, then the instructions): project skills in <project>/.snap/skills, user skills in ~/.snap/skills, team
 * skills (synchronised by the plug-in) in ~/.snap/cache/team/skills.
 * Enabled states are kept in the stand-in's state.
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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class Skills {
    private static final String HEADER = "---";

    private static final String SKILL_FILE = "SKILL.md";

    private Skills() {
    }

    static void register(KernelStandIn kernel) {
        kernel.route("GET", "/v1/skills", request -> list(kernel, request));
        kernel.route("GET", "/v1/skills/detail", request -> {
            Path file = dir(request, request.param("source")).resolve(request.param("name")).resolve(SKILL_FILE);
            if (!Files.isRegularFile(file)) {
                return new KernelStandIn.Reply(404, "application/json", "{\"status\":\"ERROR\",\"message\":\"no such skill\"}");
            }
            return KernelStandIn.Reply.json(read(kernel, file, request.param("source")));
        });
        kernel.route("POST", "/v1/skills", request -> {
            JSONObject skill = request.json();
            Path folder = dir(request, skill.getString("source")).resolve(skill.getString("name"));
            if (Files.exists(folder.resolve(SKILL_FILE))) {
                return error("a skill named " + skill.getString("name") + " already exists");
            }
            write(folder.resolve(SKILL_FILE), skill);
            return success(read(kernel, folder.resolve(SKILL_FILE), skill.getString("source")));
        });
        kernel.route("PUT", "/v1/skills", request -> {
            JSONArray skills = JSON.parseArray(request.body());
            for (int i = 0; i < skills.size(); i++) {
                JSONObject skill = skills.getJSONObject(i);
                Path root = dir(request, skill.getString("source"));
                String origin = skill.getString("originName") == null ? skill.getString("name") : skill.getString("originName");
                Path old = root.resolve(origin);
                Path folder = root.resolve(skill.getString("name"));
                if (!old.equals(folder)) {
                    if (Files.exists(folder)) {
                        return error("a skill named " + skill.getString("name") + " already exists");
                    }
                    if (Files.exists(old)) {
                        Files.move(old, folder);
                    }
                }
                JSONObject merged = Files.isRegularFile(folder.resolve(SKILL_FILE))
                    ? read(kernel, folder.resolve(SKILL_FILE), skill.getString("source")) : new JSONObject(true);
                merged.putAll(skill);
                if (skill.get("content") != null) { // the page edits the text as content
                    merged.put("instruction", skill.get("content"));
                }
                write(folder.resolve(SKILL_FILE), merged);
                if (skill.get("open") != null) { // switched on or off
                    synchronized (kernel.state) {
                        kernel.store("skillStatus").put(skill.getString("name"), skill.getBooleanValue("open"));
                    }
                    kernel.save();
                }
            }
            return success(null);
        });
        kernel.route("DELETE", "/v1/skills", request -> {
            Path folder = dir(request, request.param("source")).resolve(request.param("name"));
            if (!Files.isDirectory(folder)) {
                return error("no skill named " + request.param("name"));
            }
            try (Stream<Path> paths = Files.walk(folder)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
            return success(null);
        });
        kernel.route("PATCH", "/v1/skills/sync", request -> { // cloud skill refresh: the team skills synchronised
            List<JSONObject> skills = new ArrayList<>();
            add(kernel, request, "team", skills);
            return KernelStandIn.Reply.json(Map.of("status", "SUCCESS", "total", skills.size(), "skills", skills));
        });
        kernel.route("PUT", "/config/skills/{name}/status", request -> {
            JSONObject status = kernel.store("skillStatus");
            synchronized (kernel.state) {
                status.put(request.param("name"), request.json().getBooleanValue("enabled"));
            }
            kernel.save();
            return success(null);
        });
    }

    private static KernelStandIn.Reply list(KernelStandIn kernel, KernelStandIn.Request request) throws IOException {
        String source = request.param("source");
        List<JSONObject> skills = new ArrayList<>();
        for (String level : source.isEmpty() ? List.of("project", "user") : List.of(source)) {
            add(kernel, request, level, skills);
        }
        String name = request.param("name");
        boolean onlyOpen = "true".equals(request.param("onlyOpen"));
        skills.removeIf(skill -> !name.isEmpty() && !skill.getString("name").contains(name)
            || onlyOpen && !skill.getBooleanValue("open"));
        int pageSize = request.param("pageSize").isEmpty() ? 20 : Integer.parseInt(request.param("pageSize"));
        int pageNum = request.param("pageNum").isEmpty() ? 1 : Integer.parseInt(request.param("pageNum"));
        int from = Math.min(skills.size(), (pageNum - 1) * pageSize);
        JSONObject reply = new JSONObject(true);
        reply.put("status", "SUCCESS");
        reply.put("total", skills.size());
        reply.put("skills", new JSONArray(new ArrayList<>(skills.subList(from, Math.min(skills.size(), from + pageSize)))));
        return KernelStandIn.Reply.json(reply);
    }

    /** Adds the skills of the level's folder. */
    private static void add(KernelStandIn kernel, KernelStandIn.Request request, String level, List<JSONObject> skills)
        throws IOException {
        Path root = dir(request, level);
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> folders = Files.list(root)) {
            for (Path folder : folders.sorted().toList()) {
                if (Files.isRegularFile(folder.resolve(SKILL_FILE))) {
                    skills.add(read(kernel, folder.resolve(SKILL_FILE), level));
                }
            }
        }
    }

    private static Path dir(KernelStandIn.Request request, String source) {
        if ("user".equalsIgnoreCase(source)) {
            return Path.of(System.getProperty("user.home"), ".snap", "skills");
        }
        if ("team".equalsIgnoreCase(source)) {
            // the team skills the plug-in synchronises from the skill center
            return Path.of(System.getProperty("user.home"), ".snap", "cache", "team", "skills");
        }
        List<String> header = request.headers().get("x-opencode-directory");
        String project = header == null || header.isEmpty() ? request.param("directory") : header.get(0);
        if (project.isEmpty()) {
            throw new IllegalArgumentException("no project directory");
        }
        return Path.of(URLDecoder.decode(project, StandardCharsets.UTF_8), ".snap", "skills");
    }

    private static JSONObject read(KernelStandIn kernel, Path file, String level) throws IOException {
        String text = Files.readString(file).replace("\r\n", "\n");
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        JSONObject skill = new JSONObject(true);
        String name = file.getParent().getFileName().toString();
        skill.put("id", level + ":" + name);
        skill.put("name", name);
        skill.put("source", level);
        skill.put("filePath", file.toString());
        Object open = kernel.store("skillStatus").get(name);
        skill.put("open", open == null || Boolean.TRUE.equals(open));
        String content = text;
        if (text.startsWith(HEADER + "\n")) {
            int end = text.indexOf("\n" + HEADER, HEADER.length());
            if (end > 0) {
                for (String line : text.substring(HEADER.length() + 1, end).split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && !"name".equals(line.substring(0, colon).trim())) {
                        skill.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                content = text.substring(Math.min(text.length(), end + HEADER.length() + 2));
            }
        }
        skill.put("instruction", content);
        skill.put("content", content);
        return skill;
    }

    private static void write(Path file, JSONObject skill) throws IOException {
        Files.createDirectories(file.getParent());
        String description = skill.getString("description") == null ? "" : skill.getString("description");
        Object body = skill.get("instruction") != null ? skill.get("instruction") : skill.get("content");
        Files.writeString(file, HEADER + "\nname: " + file.getParent().getFileName() + "\ndescription: "
            + description.replace('\n', ' ') + "\n" + HEADER + "\n" + (body == null ? "" : body));
    }

    private static KernelStandIn.Reply success(Object skill) {
        JSONObject reply = new JSONObject(true);
        reply.put("status", "SUCCESS");
        if (skill != null) {
            reply.put("skill", skill);
        }
        return KernelStandIn.Reply.json(reply);
    }

    private static KernelStandIn.Reply error(String message) {
        return KernelStandIn.Reply.json(Map.of("status", "ERROR", "message", message));
    }
}
