/*
 * Each case runs the host with ChatWindowTest's script helpers, then reads back the values of the
 * page's messages by type through values and checks them as JSON. The first case signs in, creates
 * two custom models, lists them, verifies one with and one without a key, and asks for the
 * built-in models, the vendors and the third-party models. The second case asks for the agent list
 * before and after sign-in, then for the last selected agent and for a later page of agents. The
 * requests come from post, which serializes the message, so any value is escaped as a JSON string.
 */
package com.huawei.snap.chat.components;

import static com.huawei.snap.chat.components.ChatWindowTest.OPEN;
import static com.huawei.snap.chat.components.ChatWindowTest.SIGN_IN;
import static com.huawei.snap.chat.components.ChatWindowTest.pageMessages;
import static com.huawei.snap.chat.components.ChatWindowTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The chat page's model settings and agent list, from the host start: custom models added on the page are kept in
 * the kernel, listed and verified (a model without a key is refused); the built-in models and the model vendors come
 * from the cloud, and an account that has not paid gets no third-party models; the agent list is the user's agents of
 * the agent center (before sign-in the bundled ones), and the last selected agent falls back to the code agent.
 */
class ChatModelsAndAgentsTest {
    /** The values of the page's messages of that type, in order. */
    private static List<Object> values(List<String> lines, String type) {
        // Values keep the order in which the page received them, so get(0) is the first answer. A
        // type that never arrived gives an empty list, and get(0) on it throws.
        return pageMessages(lines).stream().filter(m -> type.equals(m.getString("type"))).map(m -> m.get("value"))
            .collect(Collectors.toList());
    }

    private static String post(String type, String value) {
        // Passing true makes the object keep insertion order, so "type" is written before "value".
        JSONObject message = new JSONObject(true);
        message.put("type", type);
        // The value is put as a plain string, so any JSON it holds is escaped inside the message.
        message.put("value", value);
        return "post SnapChat " + message.toJSONString();
    }

    @Test
    void customModelsAreKeptListedAndVerifiedBesideTheBuiltInOnes(@TempDir Path folder) throws Exception {
        String gpt = "{\"provider\":\"openai\",\"model_id\":\"gpt-x\",\"model_name\":\"My GPT\","
            + "\"model_url\":\"http://127.0.0.1:9/v1\",\"api_key\":\"sk-1\"}";
        String qwen = "{\"provider\":\"ollama\",\"model_id\":\"qwen\",\"model_name\":\"Local Qwen\","
            + "\"model_url\":\"http://127.0.0.1:11434/v1\",\"api_key\":\"none\"}";
        // The second verify request is the first model with its api_key removed. This works only
        // while the replaced text matches gpt exactly, comma included.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 6000", post("createCustomModel", gpt),
            "wait 800", post("createCustomModel", qwen), "wait 800", post("getCustomModelList", "{}"), "wait 800",
            post("getCustomModelVerify", gpt), "wait 800",
            post("getCustomModelVerify", gpt.replace(",\"api_key\":\"sk-1\"", "")), "wait 800",
            post("getModelBuiltinList", ""), post("getLlmVendorsList", ""), post("getThirdPartyModelList", "{}"),
            "wait 2500");
        String output = String.join("\n", lines);
        JSONArray listed = ((JSONObject) values(lines, "returnCustomModelList").get(0)).getJSONObject("data")
            .getJSONArray("models");
        // The models are expected in the order they were created.
        assertEquals(List.of("gpt-x:My GPT", "qwen:Local Qwen"), listed.stream().map(m -> ((JSONObject) m)
            .getString("model_id") + ":" + ((JSONObject) m).getString("model_name")).collect(Collectors.toList()),
            output);
        // Each verify answer becomes valid plus error. The keyed model gives "true null" (no error
        // string), and the keyless one gives "false missing api_key".
        assertEquals(List.of("true null", "false missing api_key"), values(lines, "returnCustomModelVerify").stream()
            .map(v -> ((JSONObject) v).getJSONObject("data")).map(d -> d.getBoolean("valid") + " " + d.getString("error"))
            .collect(Collectors.toList()), output);
        JSONArray builtin = ((JSONObject) values(lines, "returnModelBuiltinList").get(0)).getJSONObject("data")
            .getJSONArray("models");
        // All three built-in models are listed, but snap-coder-pro is marked unavailable for this
        // account.
        assertEquals(List.of("snap-chat-lite:true", "snap-coder:true", "snap-coder-pro:false"), builtin.stream()
            .map(m -> ((JSONObject) m).getString("model_id") + ":" + ((JSONObject) m).getBoolean("available"))
            .collect(Collectors.toList()), output);
        JSONArray vendors = ((JSONObject) values(lines, "returnLlmVendorsList").get(0)).getJSONObject("data")
            .getJSONArray("vendors");
        assertEquals(List.of("openai", "anthropic", "ollama"), vendors.stream().map(v -> ((JSONObject) v)
            .getString("provider")).collect(Collectors.toList()), output);
        // For the unpaid account the third-party list is an empty object nested under data.data.
        assertEquals("{}", ((JSONObject) values(lines, "returnThirdPartyModelList").get(0)).getJSONObject("data")
            .getJSONObject("data").toJSONString(), output);
        // No request to the cloud's third-party endpoint is logged, so the empty list comes
        // without the cloud being asked.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("[cloud] GET /api/third-party")), output);
    }

    @Test
    void theAgentListIsTheUsersAgentsOfTheAgentCenter(@TempDir Path folder) throws Exception {
        // The same list request is posted twice: before sign-in, when the bundled agents answer,
        // and after it.
        String list = post("getPromptGPTsList", "{\"isInitial\":true}");
        List<String> lines = run(folder, OPEN, "wait 3000", list, "wait 1500", SIGN_IN, "wait 2500", list, "wait 1500",
            post("getLastSelectGpt", ""), "wait 1000", post("getPromptGPTsList", "{\"page\":\"1\",\"limit\":\"2\"}"),
            "wait 1500");
        String output = String.join("\n", lines);
        // Each answer is an array of agents, turned into their agent_id values joined by commas.
        // An empty agent_id leaves nothing before the first comma.
        List<String> lists = values(lines, "returnPromptGPTsList").stream().map(v -> ((JSONArray) v).stream()
            .map(a -> ((JSONObject) a).getString("agent_id")).collect(Collectors.joining(",")))
            .collect(Collectors.toList());
        // Only the last three answers are compared, so any earlier answers are ignored. In the
        // third, page 1 with a limit of 2 gives offset 1×2=2, so it returns the third and fourth
        // agents of the full list.
        assertEquals(List.of(",CodeAgent", "Pangu_Doer_in_CodeArts,CodeAgent,DT-Agent,Workspace", "DT-Agent,Workspace"),
            lists.subList(lists.size() - 3, lists.size()), output);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] GET /api/get-user-agent?")
            && line.contains("offset=2&limit=2")), output);
        // The last selected agent comes as a JSON string and has to be parsed.
        JSONObject last = JSON.parseObject((String) values(lines, "returnLastSelectGpt").get(0));
        // The fallback agent carries two different ids: real_agent_id "code-agent" and agent_id
        // "CodeAgent".
        assertEquals("code-agent", last.getString("real_agent_id"), output);
        assertEquals("CodeAgent", last.getString("agent_id"), output);
    }
}
