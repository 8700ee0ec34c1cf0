/*
 * Fills a RequestDottingInfoBuilder with timing, token, model and output-line data taken from
 * stream responses and model output, then turns it into a JSON string of extra parameters in
 * getExtraParams. The update methods change the builder in place, and getExtraParams reads back
 * the start, first-token and response-end times they set to work out latencies, so the updates
 * have to run before it for those figures to mean anything. The line-count helpers return counts
 * as strings, splitting trimmed text on newlines. addReferenceCount and getExpertRulesList count
 * global contexts and expert rules by type for the "contexts" and "expertRules" entries.
 */
package com.huawei.snap.dotting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.gtscodeagent.GTSCodeAgentService;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.CommonStreamResponse;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DottingUtil {
    private static final Logger log = LoggerFactory.getLogger(DottingUtil.class);

    /**
     * Marks the end of a response: response end and render time get the same current time.
     * First-token time is set only while it is still 0, so a first token recorded earlier in the
     * stream is kept. questionText is not read here.
     */
    public static void updateRequestDottingInfo(RequestDottingInfoBuilder requestDottingInfo, int completionTokens, String questionText,
                                                RequestStatusType requestStatus) {
        long curTime = System.currentTimeMillis();
        requestDottingInfo.setRespEndTime(curTime);
        if (requestDottingInfo.getFirstTokenTime() == 0L) {
            requestDottingInfo.setFirstTokenTime(curTime);
        }
        requestDottingInfo.setRenderTime(curTime);
        requestDottingInfo.setCompletionTokens(completionTokens);
        requestDottingInfo.setRequestStatus(requestStatus);
    }

    /**
     * Runs the token-count overload first, then overwrites the model id only when the response
     * names a non-blank model and prompt tokens only when they are positive, so a sparse final
     * response does not erase values set earlier.
     */
    public static void updateRequestDottingInfo(RequestDottingInfoBuilder requestDottingInfo, CommonStreamResponse response, String questionText,
                                                RequestStatusType requestStatus) {
        updateRequestDottingInfo(requestDottingInfo, response.getCompletionTokens(), questionText, requestStatus);
        if (StringUtils.isNotBlank(response.getModel())) {
            requestDottingInfo.setModelId(response.getModel());
        }
        if (response.getPromptTokens() > 0) {
            requestDottingInfo.setPromptTokens(response.getPromptTokens());
        }
    }

    /**
     * Whitespace-only text is counted as "" and gives "0". Other text is counted by
     * getContentLine, e.g. "a\nb\n" gives "2". The original output is stored unchanged, blank or
     * not.
     */
    public static void updateRequestDottingInfo(RequestDottingInfoBuilder requestDottingInfo, String questionText) {
        // 以下两个字段记录原始模型输出及按照\n计算的行数
        requestDottingInfo.setOriginModelOutput(questionText);
        requestDottingInfo.setOriginOutputLines(getContentLine(StringUtil.isEmptyOrSpaces(questionText) ? "" : questionText));
    }

    public static void updateRDottingOutputLines(RequestDottingInfoBuilder requestDottingInfo, String codeLines) {
        // Writes "0" when no line count is given; otherwise the given value is stored.
        if (null == codeLines) {
            requestDottingInfo.setOutputLines("0");
        } else {
            requestDottingInfo.setOutputLines(codeLines);
        }
    }

    /**
     * Unlike the overload taking completion tokens, this copies prompt tokens, total tokens, model
     * and the ids without checks, so a null or 0 in the response replaces an earlier value. The
     * RAG flywheel is written only when present, as its toString form.
     */
    public static void updateRequestDottingInfo(RequestDottingInfoBuilder requestDottingInfo, CommonStreamResponse response) {
        if (response.getRagFlywheel() != null) {
            requestDottingInfo.setRagFlywheel(response.getRagFlywheel().toString());
        }
        
        // 上报系统后端推理请求Id
        requestDottingInfo.setRequestId(response.getId());
        requestDottingInfo.setPrompt(response.getPrompt());
        requestDottingInfo.setPromptTokens(response.getPromptTokens());
        requestDottingInfo.setTotalTokens(response.getTotalTokens());
        requestDottingInfo.setModelId(response.getModel());
        // 上报Prompt Management提示词Id
        requestDottingInfo.setPromptId(response.getPromptId());
    }

    /**
     * The chat id is set first; every other field comes from the shared response overload.
     */
    public static void updateCompletionAnswerRequestDottingInfo(RequestDottingInfoBuilder requestDottingInfo, CommonStreamResponse response) {
        requestDottingInfo.setChatId(response.getChatId());
        updateRequestDottingInfo(requestDottingInfo, response);
    }

    protected static void updateLanguage(RequestInfo requestInfo) {
        // Replaces the stored language in place with the telemetry name that LanguageMapUtil maps
        // it to.
        requestInfo.setLanguage(LanguageMapUtil.getTelemetryFromLanguage(requestInfo.getLanguage()));
    }

    /**
     * 获取内容的行数，按照\n计算
     *
     * @param content code
     * @return 行数字符串
     */
    public static String getContentLine(String content) {
        if (StringUtils.isNotBlank(content)) {
            // Trimming first stops a trailing newline from counting as an extra line: "a\nb\n"
            // becomes "a\nb" and gives 2. Null or blank content skips this and yields "0".
            String[] split = content.trim().split("\n");
            return String.valueOf(split.length);
        }
        return "0";
    }

    /**
     * 获取代码补丁行数
     *
     * @param content code
     * @param isDiffContent 是否为diff内容
     * @return 行数字符串
     */
    public static String getReplaceContentLine(String content, boolean isDiffContent) {
        if (StringUtils.isNotBlank(content)) {
            if (isDiffContent) {
                // diff内容，累加各项的changeLineSize
                int contentLine = 0;
                // Diff content must be a JSON array of objects, and their changeLineSize values
                // are summed. For example, [{"changeLineSize":3},{"changeLineSize":2}] gives "5".
                // Malformed JSON lets the parse exception reach the caller.
                List<JSONObject> contents = JSONArray.parseArray(content, JSONObject.class);
                for (JSONObject contentObj : contents) {
                    // An item without changeLineSize gives null here, and unboxing it in the sum
                    // throws NullPointerException.
                    Integer changeLineSize = contentObj.getInteger("changeLineSize");
                    contentLine += changeLineSize;
                }
                return String.valueOf(contentLine);
            } else {
                return getContentLine(content);
            }
        }
        return "0";
    }

    /**
     * get input content line num: if json type, joins the non-blank contents of "text" items and counts their lines;
     * otherwise counts the lines of the raw input.
     *
     * @param inputContent input content
     * @return input line count
     */
    public static String getInputContentLine(String inputContent) {
        try {
            // Any exception in this block, from text that is not a JSON array or from an element
            // that is not a JSONObject, falls back to counting the raw input's lines.
            JSONArray jsonArray = JSONArray.parseArray(inputContent);
            StringBuilder sb = new StringBuilder();
            jsonArray.forEach(object -> {
                JSONObject jsonObject = (JSONObject) object;
                if ("text".equals(jsonObject.getString("type"))) {
                    String content = jsonObject.getString("content");
                    if (StringUtils.isNotBlank(content)) {
                        // Text contents are appended with no separator, so the last line of one
                        // item joins the first line of the next. ["a\nb","c"] becomes "a\nbc",
                        // which counts as 2 lines.
                        sb.append(content);
                    }
                }
            });
            return getContentLine(sb.toString());
        } catch (Exception e) {
            return getContentLine(inputContent);
        }
    }

    /**
     * 扩展参数
     *
     * @param requestDottingInfo 请求上报信息
     * @param project 当前项目
     * @return 扩展参数json字符串，出错时返回空字符串
     */
    public static String getExtraParams(RequestDottingInfoBuilder requestDottingInfo, Project project) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Average milliseconds per completion token, with the float cast keeping the fraction.
            // For example, start 1000, end 3000 and 400 tokens give 5.0. Zero tokens give 0
            // instead of dividing by zero.
            float averageTokenTime = requestDottingInfo.getCompletionTokens() != 0
                    ? ((float) (requestDottingInfo.getRespEndTime() - requestDottingInfo.getStartTime()) / requestDottingInfo.getCompletionTokens())
                    : 0;
            // firstToken and inferenceTime are durations measured from the start time, while
            // firstTokenTime is the absolute timestamp.
            jsonObject.put("firstToken", requestDottingInfo.getFirstTokenTime() - requestDottingInfo.getStartTime());
            jsonObject.put("firstTokenTime", requestDottingInfo.getFirstTokenTime());
            jsonObject.put("inferenceTime", requestDottingInfo.getRespEndTime() - requestDottingInfo.getStartTime());
            jsonObject.put("feedbackTime", System.currentTimeMillis());
            jsonObject.put("averageTokenTime", averageTokenTime);
            jsonObject.put("gpt", getGpt(requestDottingInfo));
            jsonObject.put("personalPrompt", requestDottingInfo.getPersonalPrompt());
            jsonObject.put("projectLevelPrompt", requestDottingInfo.getProjectLevelPrompt());
            jsonObject.put("taskSource", requestDottingInfo.getTaskSource());
            // Adds the "contexts" and "expertRules" entries built from the global context list and
            // the expert rules.
            addReferenceCount(jsonObject, requestDottingInfo);
            // A trigger time of 0 means it was never recorded, so the key is left out.
            if (requestDottingInfo.getTriggerChatTime() != 0) {
                jsonObject.put("triggerChatTime", requestDottingInfo.getTriggerChatTime());
            }
            if (requestDottingInfo.getTriggerCodeGenerateTime() != 0) {
                jsonObject.put("triggerCodeGenerateTime", requestDottingInfo.getTriggerCodeGenerateTime());
            }
            if (StringUtils.isNotEmpty(requestDottingInfo.getRagFlywheel())) {
                jsonObject.put("rag_flywheel", requestDottingInfo.getRagFlywheel());
            }
            jsonObject.put("attemptNumber", requestDottingInfo.getAttemptNumber());
            jsonObject.put("prompt", requestDottingInfo.getPrompt());
            jsonObject.put("prompt_tokens", requestDottingInfo.getPromptTokens());
            jsonObject.put("completionTokens", requestDottingInfo.getCompletionTokens());
            jsonObject.put("totalTokens", requestDottingInfo.getTotalTokens());
            // Null timing and routing values are written as "" so each of these keys carries a
            // string instead of null.
            jsonObject.put("codeAgentPreprocessTime", requestDottingInfo.getCodeAgentPreprocessTime() == null ? "" : requestDottingInfo.getCodeAgentPreprocessTime());
            jsonObject.put("agentCodeSearchTime", requestDottingInfo.getAgentCodeSearchTime() == null ? "" : requestDottingInfo.getAgentCodeSearchTime());
            jsonObject.put("inferFirstTokenTime", requestDottingInfo.getInferFirstTokenTime() == null ? "" : requestDottingInfo.getInferFirstTokenTime());
            jsonObject.put("inferTotalTime", requestDottingInfo.getInferTotalTime() == null ? "" : requestDottingInfo.getInferTotalTime());
            jsonObject.put("userRoutingEnv", requestDottingInfo.getUserRoutingEnv() == null ? "" : requestDottingInfo.getUserRoutingEnv());

            jsonObject.put("originModelOutput", requestDottingInfo.getOriginModelOutput() == null ? "" : requestDottingInfo.getOriginModelOutput());
            jsonObject.put("originOutputLines", requestDottingInfo.getOriginOutputLines() == null ? "" : requestDottingInfo.getOriginOutputLines());

            // genMode is written only for the two known values; any other mode is omitted.
            if ("multi_line".equals(requestDottingInfo.getGenMode()) || "single_line".equals(requestDottingInfo.getGenMode())) {
                jsonObject.put("genMode", requestDottingInfo.getGenMode());
            }
            // Extension id and version go into a single map wrapped in a one-element list. The key
            // is added only when at least one of the two is non-blank.
            List<Map> extensionInfoList = new ArrayList<>();
            Map<String, String> extensionInfo = new HashMap<>();
            if (StringUtils.isNotBlank(requestDottingInfo.getExtensionId())) {
                extensionInfo.put("extensionId", requestDottingInfo.getExtensionId());
            }
            if (StringUtils.isNotBlank(requestDottingInfo.getExtensionVersion())) {
                extensionInfo.put("extensionVersion", requestDottingInfo.getExtensionVersion());
            }
            if (!extensionInfo.isEmpty()) {
                extensionInfoList.add(extensionInfo);
                jsonObject.put("extensionInfo", extensionInfoList);
            }
            if (StringUtils.isNotBlank(requestDottingInfo.getPromptId())) {
                jsonObject.put("prompt_id", requestDottingInfo.getPromptId());
            }

            if (CollectionUtils.isNotEmpty(requestDottingInfo.getKnowledgeAssetIds())) {
                jsonObject.put("knowledge_asset_ids", requestDottingInfo.getKnowledgeAssetIds());
            }

            jsonObject.put("w3Search", requestDottingInfo.getW3Search());
            jsonObject.put("intentRecognition", requestDottingInfo.getIntentRecognition());
            if (requestDottingInfo.getRelatedQuestion() != null) {
                jsonObject.put("relatedQuestion", requestDottingInfo.getRelatedQuestion());
            }
            if (StringUtils.isNotBlank(requestDottingInfo.getPreParams())) {
                jsonObject.put("preParams", requestDottingInfo.getPreParams());
            }
            if (StringUtils.isNotBlank(requestDottingInfo.getPostParams())) {
                jsonObject.put("postParams", requestDottingInfo.getPostParams());
            }
            // Inline chat cards get extra fields from InlineChatService based on the question
            // type. AgentService below is called for every request, whatever the card type.
            if (MenuTaskEnum.IN_LINE_CHAT.getType().equals(requestDottingInfo.getCardType())) {
                InlineChatService.getInstance(project).addExtraParams(jsonObject, requestDottingInfo.getInlineChatQuestionType());
            }
            if (StringUtils.isNotBlank(requestDottingInfo.getPutCardName())) {
                jsonObject.put("putCardName", requestDottingInfo.getPutCardName());
            }
            AgentService.getInstance(project).addExtraParams(jsonObject, requestDottingInfo);
            return jsonObject.toJSONString();
        } catch (Exception ex) {
            log.error("[getExtraParams] error ==> {}", ex.getMessage());
        }

        return "";

    }

    /**
     * Returns one {type, count} object per distinct "match_mode", counting each rule after
     * converting it with JSONObject.toJSON; a null rule list gives an empty array. For example,
     * modes always, always and auto give always:2 and auto:1. Entry order follows the HashMap, so
     * it is not fixed.
     */
    private static JSONArray getExpertRulesList(RequestDottingInfoBuilder requestDottingInfo) {
        JSONArray jsonArray = new JSONArray();


        JSONArray expertRules = requestDottingInfo.getExpertRules();
        if (expertRules == null) {
            return jsonArray;
        }

        // A rule with no match_mode produces a null key, which Collectors.groupingBy rejects with
        // NullPointerException; getExtraParams catches that and returns "".
        Map<String, Long> typeCounts = expertRules.stream()
                .map(rule -> (JSONObject) JSONObject.toJSON(rule))
                .collect(Collectors.groupingBy(rule -> rule.getString("match_mode"), Collectors.counting()));

        typeCounts.forEach((type, count) -> {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("count", count);
            jsonArray.add(obj);
        });

        return jsonArray;
    }

    /**
     * For a non-blank agent id that AgentUtil recognises as the GTS code agent, the value comes
     * from GTSCodeAgentService; in every other case the builder's own gpt value is used.
     */
    private static String getGpt(RequestDottingInfoBuilder requestDottingInfo) {
        String agentId = requestDottingInfo.getAgentId();
        if (StringUtils.isNotBlank(agentId) && AgentUtil.isGTSCodeAgent(agentId)) {
            return GTSCodeAgentService.getInstance().getGpt();
        }
        return requestDottingInfo.getGpt();
    }

    /**
     * 增加上下文引用的数量
     *
     * @param jsonObject         json对象
     * @param requestDottingInfo 请求上报信息
     */
    private static void addReferenceCount(JSONObject jsonObject, RequestDottingInfoBuilder requestDottingInfo) {
        // Counts contexts per "type" and folds all expert rule counts into one "expert rules" key.
        // For example, two file contexts, one folder context and rules always:2 and auto:1 give
        // file 2, folder 1 and expert rules 3.
        JSONArray jsonArray = new JSONArray();
        Map<String, Integer> map = new HashMap<>();
        JSONArray contexts = requestDottingInfo.getGlobalContextList();
        if (contexts != null && !contexts.isEmpty()) {
            contexts.forEach(context -> {
                JSONObject item = (JSONObject) context;
                // Items without a type are counted together under a null key, which HashMap
                // allows.
                String type = (String) item.get("type");
                if (map.containsKey(type)) {
                    int size = map.get(type);
                    map.put(type, size + 1);
                } else {
                    map.put(type, 1);
                }
            });
        }
        JSONArray alwaysRules = getExpertRulesList(requestDottingInfo);
        if (alwaysRules != null && !alwaysRules.isEmpty()) {
            for (int i = 0; i < alwaysRules.size(); i++) {
                JSONObject rule = alwaysRules.getJSONObject(i);
                // count is always present here because getExpertRulesList builds every entry with
                // it. Narrowing to int is needed because merge works on the map's Integer values.
                long count = rule.getLong("count");
                map.merge("expert rules", (int) count, Integer::sum); // 累加各类专家规则的数量
            }
        }
        // 填充参考上下文数量和专家规则数量
        map.forEach((key, value) -> {
            JSONObject obj = new JSONObject();
            obj.put("type", key);
            obj.put("count", value);
            jsonArray.add(obj);
        });
        // expertRules keeps the per-match_mode breakdown while contexts holds the combined totals.
        // Both keys are always written, even when empty.
        jsonObject.put("expertRules", alwaysRules);
        jsonObject.put("contexts", jsonArray);
    }
}
