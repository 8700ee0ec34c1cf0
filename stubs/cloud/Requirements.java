/*
 * Part of the cloud stand-in: the requirement service behind the chat's requirement recommendations (the addresses of
 * aicode.properties): the requirement sources (/api/query-req-source), a three-requirement catalogue searched by
 * source and number, a page at a time (/api/query-display-reqs), the function points of a requirement, one for each
 * sentence of its description (/api/query-function-points?reqId=), and the prompt of a function point, built from
 * the point and its requirement (/api/query-function-point-prompt?functionPointId=). Replies are {"code":200,
 * "success":true,"data":...}; an unknown requirement or point gets code 404.
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Requirements {
    private static final List<Map<String, String>> REQUIREMENTS = List.of(
        Map.of("requirementNo", "REQ-101", "source", "board", "title", "Shopping cart",
            "description", "Add an item to the cart. Remove an item from the cart. Show the cart's total price."),
        Map.of("requirementNo", "REQ-102", "source", "board", "title", "Order history",
            "description", "List the user's past orders. Show the items of one order."),
        Map.of("requirementNo", "BUG-7", "source", "tracker", "title", "Total ignores discounts",
            "description", "Apply the item's discount when the cart total is computed."));

    private Requirements() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/api/query-req-source", request -> CloudStandIn.ok(
            REQUIREMENTS.stream().map(r -> r.get("source")).distinct().toList()));
        cloud.handle("/api/query-display-reqs", Requirements::search);
        cloud.handle("/api/query-function-points", request -> {
            Map<String, String> requirement = requirement(CloudStandIn.param(request, "reqId"));
            return requirement == null ? notFound() : CloudStandIn.ok(Map.of("functionPoints", points(requirement)));
        });
        cloud.handle("/api/query-function-point-prompt", request -> {
            String id = CloudStandIn.param(request, "functionPointId");
            Map<String, String> requirement = requirement(id.contains(".") ? id.substring(0, id.lastIndexOf('.')) : "");
            JSONObject point = requirement == null ? null : points(requirement).stream()
                .filter(p -> p.getString("id").equals(id)).findFirst().orElse(null);
            return point == null ? notFound() : CloudStandIn.ok("Implement this function point of " + requirement.get(
                "requirementNo") + " (" + requirement.get("title") + "): " + point.getString("name"));
        });
    }

    private static String search(CloudStandIn.Request request) {
        String source = CloudStandIn.param(request, "type");
        String number = CloudStandIn.param(request, "reqId");
        List<Map<String, String>> found = REQUIREMENTS.stream()
            .filter(r -> source.isEmpty() || r.get("source").equals(source))
            .filter(r -> r.get("requirementNo").contains(number)).toList();
        int size = CloudStandIn.param(request, "pageSize").isEmpty() ? 10 : Integer.parseInt(CloudStandIn.param(request, "pageSize"));
        int page = CloudStandIn.param(request, "pageNum").isEmpty() ? 1 : Integer.parseInt(CloudStandIn.param(request, "pageNum"));
        int from = Math.min(found.size(), (page - 1) * size);
        return CloudStandIn.ok(Map.of("page", Map.of("pageSum", (found.size() + size - 1) / size, "pageNo", page,
            "pageSize", size), "type", source, "requirements", found.subList(from, Math.min(found.size(), from + size))));
    }

    private static Map<String, String> requirement(String number) {
        return REQUIREMENTS.stream().filter(r -> r.get("requirementNo").equals(number)).findFirst().orElse(null);
    }

    private static List<JSONObject> points(Map<String, String> requirement) {
        List<JSONObject> points = new ArrayList<>();
        for (String sentence : requirement.get("description").split("(?<=\\.)\\s+")) {
            JSONObject point = new JSONObject(true);
            point.put("id", requirement.get("requirementNo") + "." + (points.size() + 1));
            point.put("name", sentence);
            points.add(point);
        }
        return points;
    }

    private static String notFound() {
        return "{\"code\":404,\"success\":false,\"message\":\"no such requirement\"}";
    }
}
