/*
 * Part of the cloud stand-in: the requirements-to-code (GTS) service the Story2Code agent queries. It keeps the
 * requirements (each with its source type, owner and function points) and the coding rules of each Git repository in
 * ~/.gts/service.json ({"requirements":[{"reqId","name","type","ownerId","description","functionPoints":[{"id",
 * "name","description"}]}],"rules":[{"gitUrl","name","content"}]}) and answers from them: the requirement sources,
 * a page of the owner's requirements of a source (by number), the rules of a repository, the function points of a
 * requirement and the prompt of a function point.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class Gts {
    private Gts() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/api/query-req-source", request -> CloudStandIn.ok(requirements().stream()
            .map(requirement -> requirement.getString("type")).distinct().collect(Collectors.toList())));
        cloud.handle("/api/query-display-reqs", Gts::requirementPage);
        cloud.handle("/api/query-display-rules", request -> rules(request.json().getString("gitUrl")));
        cloud.handle("/api/query-function-points", request -> CloudStandIn.ok(Map.of("functionPoints",
            requirements().stream().filter(r -> r.getString("reqId").equals(CloudStandIn.param(request, "reqId")))
                .flatMap(r -> points(r).stream()).collect(Collectors.toList()))));
        cloud.handle("/api/query-function-point-prompt", Gts::pointPrompt);
    }

    /** The page of the owner's requirements of the source type whose number holds reqId. */
    private static String requirementPage(CloudStandIn.Request request) {
        String type = CloudStandIn.param(request, "type");
        List<JSONObject> found = requirements().stream()
            .filter(r -> r.getString("ownerId").equals(CloudStandIn.param(request, "ownerId")))
            .filter(r -> type.isEmpty() || type.equals(r.getString("type")))
            .filter(r -> r.getString("reqId").contains(CloudStandIn.param(request, "reqId")))
            .collect(Collectors.toList());
        int size = Math.max(1, Integer.parseInt(CloudStandIn.param(request, "pageSize")));
        int number = Math.max(1, Integer.parseInt(CloudStandIn.param(request, "pageNum")));
        int from = Math.min(found.size(), (number - 1) * size);
        JSONObject page = new JSONObject(true);
        page.put("pageSum", (found.size() + size - 1) / size);
        page.put("pageNo", number);
        page.put("pageSize", size);
        JSONObject data = new JSONObject(true);
        data.put("page", page);
        data.put("type", type);
        data.put("requirements", found.subList(from, Math.min(found.size(), from + size)).stream()
            .map(r -> {
                JSONObject shown = new JSONObject(true);
                shown.putAll(r);
                shown.remove("functionPoints");
                return shown;
            }).collect(Collectors.toList()));
        return CloudStandIn.ok(data);
    }

    private static String rules(String gitUrl) {
        List<Object> rules = store().getJSONArray("rules") == null ? List.of() : store().getJSONArray("rules").stream()
            .filter(rule -> ((JSONObject) rule).getString("gitUrl").equals(gitUrl)).collect(Collectors.toList());
        JSONObject page = new JSONObject(true);
        page.put("pageSum", rules.isEmpty() ? 0 : 1);
        page.put("pageNo", 1);
        page.put("pageSize", rules.size());
        JSONObject data = new JSONObject(true);
        data.put("page", page);
        data.put("rules", rules);
        return CloudStandIn.ok(data);
    }

    /** The prompt to code a function point: its requirement, the point and what it asks. */
    private static String pointPrompt(CloudStandIn.Request request) {
        String id = CloudStandIn.param(request, "functionPointId");
        for (JSONObject requirement : requirements()) {
            for (JSONObject point : points(requirement)) {
                if (point.getString("id").equals(id)) {
                    return CloudStandIn.ok("Requirement " + requirement.getString("reqId") + " "
                        + requirement.getString("name") + ": " + requirement.getString("description")
                        + "\nImplement its function point " + id + " " + point.getString("name") + ": "
                        + point.getString("description"));
                }
            }
        }
        return CloudStandIn.ok("");
    }

    private static List<JSONObject> points(JSONObject requirement) {
        JSONArray points = requirement.getJSONArray("functionPoints");
        return points == null ? List.of() : points.toJavaList(JSONObject.class);
    }

    private static List<JSONObject> requirements() {
        JSONArray requirements = store().getJSONArray("requirements");
        return requirements == null ? List.of() : requirements.toJavaList(JSONObject.class);
    }

    private static JSONObject store() {
        Path file = Path.of(System.getProperty("user.home"), ".gts", "service.json");
        try {
            return Files.isRegularFile(file) ? JSONObject.parseObject(Files.readString(file, StandardCharsets.UTF_8))
                : new JSONObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
