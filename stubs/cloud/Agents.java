/*
 * Part of the cloud stand-in: the agent center's detail of the OMO agent (the multi-agent coding system the chat
 * page's kernel plug-in brings), under the id the plug-in asks for when no OMO agent is listed:
 * /api/agent-detail-query?agent_id=ID gives it (no sub-agents, its model list under gpts.models). The user's agent
 * list is not served (this user is not offered the OMO agents in the list) and other agents have no detail here (404),
 * so the plug-in keeps its bundled ones.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

final class Agents {
    static final String OMO_AGENT = "d645c5b054e34d50924da52864d5ac02";

    static final String OMO_MODEL = "omo-coder";

    private Agents() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/api/agent-detail-query", Agents::detail);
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
