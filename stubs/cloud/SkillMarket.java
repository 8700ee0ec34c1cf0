/*
 * Part of the cloud stand-in: the skill market of the prompt center (a two-skill catalogue: list, total, categories,
 * detail, download link and the skill's zip), the team skill center (query and download) and the user's rules kept in
 * the prompt center (/api/skill-rules-operate: create, take offline, update and delete; the query with type 1 lists
 * them by status, 0 online).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SkillMarket {
    private static final List<JSONObject> SKILLS = List.of(
        skill(101, "commit-message", "Commit message", "Writes a commit message from the staged changes.", "1.0.0",
            "git", "Read the staged diff and write a one-line summary, a blank line and the reasons."),
        skill(102, "unit-test-review", "Unit test review", "Reviews unit tests for missing cases.", "1.2.0", "test",
            "List the branches of the code under test and name the ones no test reaches."));

    private static final String RULES_PATH = "/api/skill-rules-operate";

    /** The user's rules by id: name, content, description, using_scope, ... and status (0 online, 1 offline). */
    private static final Map<String, JSONObject> RULES = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final AtomicInteger RULE_IDS = new AtomicInteger();

    private SkillMarket() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/promptcenter/skill-market/list", SkillMarket::list);
        cloud.handle("/promptcenter/skill-market/total", request -> "{\"total\":" + SKILLS.size() + "}");
        cloud.handle("/promptcenter/skill-market/category", request -> CloudStandIn.ok(List.of(
            Map.of("label_key", "git", "label_en", "Git", "label_zh", "Git"),
            Map.of("label_key", "test", "label_en", "Testing", "label_zh", "测试"))));
        cloud.handle("/promptcenter/skill-market/detail", request -> byId(CloudStandIn.param(request, "skill_id")).toJSONString());
        cloud.handle("/promptcenter/skill-market/download", request -> new JSONObject(Map.of("obs_url",
            cloud.baseUrl() + "/promptcenter/skill-market/file?skill_id=" + CloudStandIn.param(request, "skill_id")))
            .toJSONString());
        cloud.handle("/promptcenter/skill-market/file", request -> CloudStandIn.binary(zip(byId(CloudStandIn.param(request, "skill_id")))));
        cloud.handle(RULES_PATH, SkillMarket::operateRule);
        cloud.handle("/api/skill-center-query", request -> {
            if ("1".equals(CloudStandIn.param(request, "type"))) { // the user's rules
                String status = CloudStandIn.param(request, "status");
                List<JSONObject> rules;
                synchronized (RULES) {
                    rules = RULES.values().stream().filter(rule -> status.isEmpty()
                        || status.equals(rule.getString("status"))).toList();
                }
                return CloudStandIn.ok(Map.of("list", rules, "total", rules.size()));
            }
            JSONArray list = new JSONArray();
            for (JSONObject skill : SKILLS) {
                JSONObject item = new JSONObject(true);
                item.put("name", skill.getString("skill_name"));
                item.put("file_md5", Integer.toHexString(skill.toJSONString().hashCode()));
                item.put("id", skill.get("skill_id"));
                list.add(item);
            }
            return CloudStandIn.ok(Map.of("list", list, "total", list.size()));
        });
        cloud.handle("/api/skill-download-file", request -> {
            String id = request.path().substring(request.path().lastIndexOf('/') + 1);
            return new JSONObject(Map.of("code", 0, "data", Map.of("downloadUrl",
                cloud.baseUrl() + "/promptcenter/skill-market/file?skill_id=" + id, "headers", Map.of()))).toJSONString();
        });
    }

    /** POST: a new rule (a name is needed); PUT ID/offline: takes it offline; PUT ID: updates; DELETE ID. */
    private static String operateRule(CloudStandIn.Request request) {
        String[] path = request.path().substring(RULES_PATH.length()).replaceFirst("^/", "").split("/");
        JSONObject body = request.json();
        synchronized (RULES) {
            if (path[0].isEmpty()) {
                String name = body.getString("name") == null ? "" : body.getString("name").strip();
                if (name.isEmpty()) {
                    return ruleError(400, "The rule name is required.");
                }
                JSONObject rule = new JSONObject(true);
                rule.put("id", "rule-" + RULE_IDS.incrementAndGet());
                rule.putAll(body);
                rule.put("status", body.getBooleanValue("auto_deploy") ? 0 : 1);
                RULES.put(rule.getString("id"), rule);
                return CloudStandIn.ok(rule);
            }
            JSONObject rule = RULES.get(path[0]);
            if (rule == null) {
                return ruleError(404, "No rule with the id " + path[0] + ".");
            }
            if ("DELETE".equals(request.method())) {
                return CloudStandIn.ok(RULES.remove(path[0]));
            }
            if (path.length > 1 && "offline".equals(path[1])) {
                rule.put("status", 1);
                return CloudStandIn.ok(rule);
            }
            rule.putAll(body);
            rule.put("status", body.getBooleanValue("auto_deploy") ? 0 : 1);
            return CloudStandIn.ok(rule);
        }
    }

    private static String ruleError(int status, String message) {
        return CloudStandIn.reply(status, Map.of(),
            new JSONObject(Map.of("error_code", "PC." + status, "error_msg", message)).toJSONString());
    }

    private static String list(CloudStandIn.Request request) {
        JSONObject query = request.json();
        String keyword = query.getString("search_keyword") == null ? "" : query.getString("search_keyword").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject skill : SKILLS) {
            if (keyword.isEmpty() || skill.toJSONString().toLowerCase(Locale.ROOT).contains(keyword)) {
                found.add(skill);
            }
        }
        int size = query.getIntValue("page_size") > 0 ? query.getIntValue("page_size") : 20;
        int from = Math.min(found.size(), (Math.max(1, query.getIntValue("page_num")) - 1) * size);
        return new JSONObject(Map.of("skills", found.subList(from, Math.min(found.size(), from + size)),
            "total", found.size())).toJSONString();
    }

    private static JSONObject byId(String id) {
        for (JSONObject skill : SKILLS) {
            if (skill.getString("skill_id").equals(id)) {
                return skill;
            }
        }
        throw new IllegalArgumentException("no skill " + id);
    }

    /** The skill's package: a folder named after it holding SKILL.md. */
    private static byte[] zip(JSONObject skill) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(skill.getString("skill_name") + "/SKILL.md"));
            zip.write(("---\nname: " + skill.getString("skill_name") + "\ndescription: "
                + skill.getString("description_en") + "\n---\n" + skill.getString("help_en") + "\n")
                .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static JSONObject skill(long id, String name, String title, String description, String version, String label,
        String help) {
        JSONObject skill = new JSONObject(true);
        skill.put("skill_id", id);
        skill.put("skill_name", name);
        skill.put("name_en", title);
        skill.put("name_zh", title);
        skill.put("description_en", description);
        skill.put("description_zh", description);
        skill.put("version", version);
        skill.put("source", 1);
        skill.put("labels", List.of(label));
        skill.put("license", "Apache-2.0");
        skill.put("help_en", help);
        skill.put("help_zh", help);
        return skill;
    }
}
