/*
 * Part of the cloud stand-in: the agent center. /api/get-user-agent lists the user's agents ({"agents":[...]}): one
 * agent of the OMO category (category 1, shown in the IDE), the multi-agent coding system the chat page's kernel
 * plug-in brings; /api/agent-detail-query?agent_id=ID gives its detail (no sub-agents, its model list under
 * gpts.models); other agents have no detail here (404), so the plug-in keeps its bundled ones.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

final class Agents {
    static final String OMO_AGENT = "5a1f0c3e9b7d4e2a8c6f1b0d3e5a7c9f";

    static final String OMO_MODEL = "omo-coder";

    private Agents() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/api/get-user-agent", Agents::list);
        cloud.handle("/api/agent-detail-query", Agents::detail);
    }

    private static String list(CloudStandIn.Request request) {
        JSONObject agent = new JSONObject(true);
        agent.put("agent_id", OMO_AGENT);
        agent.put("agent_name", "Sisyphus");
        agent.put("show_in_ide", true);
        agent.put("category", 1);
        agent.put("alias", Map.of("alias_zh_cn", "Sisyphus", "alias_en_us", "Sisyphus"));
        agent.put("agent_description", Map.of("human", Map.of("human_zh_cn", "多智能体协作编码", "human_en_us",
            "Multi-agent coding")));
        agent.put("supported_clients", List.of("all"));
        agent.put("agent_order", 0);
        return new JSONObject(Map.of("agents", List.of(agent))).toJSONString();
    }

    private static String detail(CloudStandIn.Request request) {
        if (!OMO_AGENT.equals(CloudStandIn.param(request, "agent_id"))) {
            return CloudStandIn.reply(404, Map.of(), "{\"error_code\":\"CE.0404\",\"error_msg\":\"no such agent\"}");
        }
        JSONObject model = new JSONObject(true);
        model.put("model_alias", OMO_MODEL);
        model.put("model_name", OMO_MODEL);
        model.put("model_parameters", Map.of("model_id", OMO_MODEL, "supported_clients", List.of("all"),
            "input_length", 64000));
        JSONObject detail = new JSONObject(true);
        detail.put("sub_agents", new JSONArray());
        detail.put("gpts", Map.of("models", List.of(model)));
        return detail.toJSONString();
    }
}
