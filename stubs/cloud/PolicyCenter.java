/*
 * Part of the cloud stand-in (see CloudStandIn): the policy center's bundle (/api/policy-bundle), the switches and
 * limits the service sets for the plug-in that asks (its IDE, plug-in name and version): edit suggestions open for that
 * IDE, and one enabled plug-in config for that plug-in whose config text gives the chat's length limits per agent (the
 * limits the plug-in has before any bundle, so a bundle changes none of them). The bundle is the reply's body itself.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

final class PolicyCenter {
    /** The chat's length limits per agent, as the plug-in has them before any bundle. */
    private static final String LIMITS = "[{'agent':'CodeMate','context_length_limit':20000,"
        + "'input_length_limit_dialog':20000},{'agent':'Pangu_Doer_in_CodeArts','context_length_limit':20000,"
        + "'input_length_limit_dialog':20000},{'agent':'Workspace','context_length_limit':20000},"
        + "{'agent':'INLINECHAT','context_length_limit':20000,'input_length_limit_dialog':2000},"
        + "{'agent':'LocalCore','context_length_limit':8000,'above_below_token_limit':1500,"
        + "'xl_context_token_limit':1000}]";

    private PolicyCenter() {
    }

    /** The bundle for the plug-in that posted the request. */
    static String bundle(CloudStandIn.Request request) {
        JSONObject body = request.json();
        JSONObject editSuggestion = new JSONObject(true);
        editSuggestion.put("language", "all");
        editSuggestion.put("ide", body.getString("ide"));
        editSuggestion.put("open_status", "open");
        editSuggestion.put("plugin", body.getString("plugin_name"));
        JSONObject pluginConfig = new JSONObject(true);
        pluginConfig.put("plugin_name", body.getString("plugin_name"));
        pluginConfig.put("plugin_version", body.getString("plugin_version"));
        pluginConfig.put("ide", body.getString("ide"));
        pluginConfig.put("config", JSON.parseArray(LIMITS).toJSONString());
        pluginConfig.put("enabled", "true");
        JSONObject bundle = new JSONObject(true);
        bundle.put("edit_suggestion", List.of(editSuggestion));
        bundle.put("plugin_config", List.of(pluginConfig));
        return bundle.toJSONString();
    }
}
