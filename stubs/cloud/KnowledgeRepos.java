/*
 * Stand-in for the cloud service's code knowledge repositories (the knowledge-repo list and each repository's assets
 * that the code generation settings page shows): a two-repository catalogue, paged by page_num/page_size (or the
 * camel-case names), assets of the repository named by kb_sn.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

final class KnowledgeRepos {
    /** Repository sn -> name and its assets (paasAssetId -> name). */
    private static final Map<String, Map.Entry<String, Map<String, String>>> REPOS = Map.of(
        "kb-payments", Map.entry("Payments handbook", Map.of("asset-refunds", "Refund rules", "asset-cards", "Card checks")),
        "kb-style", Map.entry("Team conventions", Map.of("asset-java", "Java style")));

    private KnowledgeRepos() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/api/knowledge-repo-list", request -> page(request, REPOS.keySet().stream().sorted()
            .map(sn -> item("sn", sn, REPOS.get(sn).getKey())).toList()));
        cloud.handle("/api/asset-list", request -> {
            String kbSn = CloudStandIn.param(request, "kb_sn").isEmpty()
                ? CloudStandIn.param(request, "kbSn") : CloudStandIn.param(request, "kb_sn");
            Map<String, String> assets = REPOS.containsKey(kbSn) ? REPOS.get(kbSn).getValue() : Map.of();
            return page(request, assets.keySet().stream().sorted().map(id -> item("paasAssetId", id, assets.get(id))).toList());
        });
    }

    private static JSONObject item(String idKey, String id, String name) {
        JSONObject item = new JSONObject(true);
        item.put(idKey, id);
        item.put("name", name);
        return item;
    }

    /** The page of the items the request asks for (page numbers from 1). */
    private static String page(CloudStandIn.Request request, List<JSONObject> items) {
        int number = Math.max(1, number(request, "page_num", "pageNum", 1));
        int size = Math.max(1, number(request, "page_size", "pageSize", items.size()));
        int from = Math.min(items.size(), (number - 1) * size);
        JSONObject data = new JSONObject(true);
        data.put("total", items.size());
        data.put("list", new JSONArray(List.copyOf(items.subList(from, Math.min(items.size(), from + size)))));
        return CloudStandIn.ok(data);
    }

    private static int number(CloudStandIn.Request request, String name, String camelName, int absent) {
        String value = CloudStandIn.param(request, name).isEmpty() ? CloudStandIn.param(request, camelName)
            : CloudStandIn.param(request, name);
        return value.isEmpty() ? absent : Integer.parseInt(value);
    }
}
