/*
 * Part of the cloud stand-in: the agent center. /api/get-user-agent lists the user's agents ({"agents":[...]}) that
 * support the asking IDE (supported_client) in their order, a page of them when offset and limit are given: the
 * chat (the edition's default agent), the code agent, the unit-test (DT) agent, the workspace agent (answers about
 * the project's code) and the inline chat (not shown in the IDE, its id is learned from the list); an ArkTS agent of
 * the DevEco IDE only. No agent of the OMO category is listed: one such agent switches the plug-in's list to the OMO
 * agents, which leaves out the code agent and the DT agent. The OMO agent's detail is still served, under the id the
 * plug-in asks for when none is listed: /api/agent-detail-query?agent_id=ID gives it (no sub-agents, its model list
 * under gpts.models); the other agents have no detail here (404), so the plug-in keeps its bundled details.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

final class Agents {
    static final String OMO_AGENT = "d645c5b054e34d50924da52864d5ac02";

    static final String OMO_MODEL = "omo-coder";

    /** agent id, original id, English name, Chinese name, English and Chinese description, shown, clients. */
    private static final String[][] USER_AGENTS = {
        {"agent-chat", "Pangu_Doer_in_CodeArts", "Chat", "智能问答", "Answers questions about code", "回答代码相关问题",
            "true", "all"},
        {"code-agent", "", "Code Agent", "编码智能体", "Plans and edits code in the project", "在项目中规划并修改代码",
            "true", "all"},
        {"agent-dt", "DT-Agent", "DT Agent", "测试智能体", "Writes and runs unit tests", "编写并运行单元测试", "true", "all"},
        {"agent-workspace", "Workspace", "Workspace", "工作区", "Answers questions about the project's code",
            "回答项目代码相关问题", "true", "all"},
        {"inline-chat", "", "Inline Chat", "行内对话", "Edits code in the editor", "在编辑器中修改代码", "false", "all"},
        {"agent-arkts", "", "ArkTS Agent", "ArkTS 智能体", "Builds HarmonyOS pages", "构建鸿蒙页面", "true", "DS"}};

    private Agents() {
    }

    static void register(CloudStandIn cloud) {
        cloud.handle("/api/get-user-agent", Agents::list);
        cloud.handle("/api/agent-detail-query", Agents::detail);
    }

    private static String list(CloudStandIn.Request request) {
        String client = CloudStandIn.param(request, "supported_client");
        JSONArray agents = new JSONArray();
        for (int i = 0; i < USER_AGENTS.length; i++) {
            String[] row = USER_AGENTS[i];
            List<String> clients = List.of(row[7].split(","));
            if (!clients.contains("all") && !clients.contains(client)) {
                continue;
            }
            JSONObject agent = new JSONObject(true);
            agent.put("agent_id", row[0]);
            agent.put("original_id", row[1]);
            agent.put("alias", Map.of("alias_en_us", row[2], "alias_zh_cn", row[3]));
            agent.put("agent_description", Map.of("human", Map.of("human_en_us", row[4], "human_zh_cn", row[5])));
            agent.put("show_in_ide", Boolean.parseBoolean(row[6]));
            agent.put("category", 0);
            agent.put("supported_clients", clients);
            agent.put("agent_order", i);
            agents.add(agent);
        }
        String offset = CloudStandIn.param(request, "offset");
        String limit = CloudStandIn.param(request, "limit");
        int from = offset.isEmpty() ? 0 : Math.min(agents.size(), Integer.parseInt(offset));
        int to = limit.isEmpty() ? agents.size() : Math.min(agents.size(), from + Integer.parseInt(limit));
        return new JSONObject(Map.of("agents", agents.subList(from, to), "total", agents.size())).toJSONString();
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
