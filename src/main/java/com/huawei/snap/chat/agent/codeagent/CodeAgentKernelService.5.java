package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.settings.ChatLangOptions;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.InferhubProvider;
import com.huawei.snap.chat.model.ModelConfig;
import com.huawei.snap.chat.model.SubAgentProperty;
import com.intellij.openapi.project.Project;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentKernelService {
    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);

    // current spec stage -> subagent expected to follow it
    private static final Map<String, String> SPEC_SEQUENCE_PAIR = new HashMap<String, String>() {
        {
            // The empty key is the state before any spec subagent ran; it maps to the first agent
            // of the sequence.
            put("", "spec-requirement-agent");
            put("requirementDesign", "spec-design-agent");
            put("frameworkDesign", "spec-task-agent");
            // Empty successors mark the last stages; only an empty subagent type can match them.
            put("taskDesign", "");
            put("taskExecute", "");
        }
    };

    Project project;

    private final Map<String, Boolean> isSpecSubagentMap = new ConcurrentHashMap<>();

    private final Map<String, String> currentSpecModelMap = new ConcurrentHashMap<>();

    private final Map<String, String> lastFileOriginMap = new ConcurrentHashMap<>();

    private final Map<String, String> lastWrittenFileNameMap = new ConcurrentHashMap<>();

    private final Map<String, String> lastWrittenFilePathMap = new ConcurrentHashMap<>();

    private final Map<String, String> lastWrittenFileAbsolutePathMap = new ConcurrentHashMap<>();

    private final Map<String, Integer> invokeSpecAgentTimesMap = new ConcurrentHashMap<>();

    private final Map<String, String> agentModelMap = new ConcurrentHashMap<>();

    // sessionId -> (specModel -> hasLightedUp)
    private final Map<String, Map<String, Boolean>> hasManuallyLightUpMap = new ConcurrentHashMap<>();

    @NotNull
    private Map<String, Object> getStringObjectMap(List<ModelConfig> modelConfigs) {
        Map<String, SubAgentProperty> tempMap = new HashMap<>();
        for (ModelConfig modelConfig : modelConfigs) {
            SubAgentProperty.Property limit = new SubAgentProperty.Property();
            limit.setContext(modelConfig.getModelParameters().getContextWindow());
            limit.setOutput(modelConfig.getModelParameters().getMaxTokens());
            limit.setInput(modelConfig.getModelParameters().getInputLength());
            SubAgentProperty property = new SubAgentProperty();
            String id = modelConfig.getModelParameters().getModelId();
            // Falls back to the alias when the model id is missing, and the chosen id is also the
            // map key, so two configs sharing an id keep only the last one.
            if (id == null || id.isEmpty()) {
                id = modelConfig.getModelAlias();
            }
            property.setId(id);
            property.setLimit(limit);
            // Reasoning is left unset when no thinking type is given; any nonzero value counts as
            // reasoning enabled.
            if (modelConfig.getModelParameters().getThinkingType() != null) {
                property.setReasoning(modelConfig.getModelParameters().getThinkingType() != 0);
            }
            tempMap.put(id, property);
        }
        InferhubProvider inferhubProvider = new InferhubProvider(
                "inferhub-provider",
                "@ai-sdk/github-copilot",
                tempMap);
        Map<String, Object> provider = new HashMap<>();
        provider.put("inferhub-provider", inferhubProvider);
        return provider;
    }

    public void updateCurrentSpecModel(String filePath, String toolName, String sessionId) {
        if (filePath.endsWith("spec.md")
            || filePath.endsWith("design.md")
            || filePath.endsWith("tasks.md")) {
            // File write/read operations
            boolean isWriteOrEdit = "write".equalsIgnoreCase(toolName) || "edit".equalsIgnoreCase(toolName);
            String lastFileOrigin = lastFileOriginMap.get(sessionId);
            boolean lastIsRead = "read".equalsIgnoreCase(lastFileOrigin);
            // Once a spec file has been seen, a later non-write, non-read tool on a spec file is
            // ignored, so the recorded file info stays pinned to the last write, edit or read.
            if (lastFileOrigin != null && !isWriteOrEdit && !lastIsRead){
                return;
            } else {
                lastFileOriginMap.put(sessionId, toolName);
                Path path = Paths.get(filePath);
                lastWrittenFileNameMap.put(sessionId, path.getFileName().toString());
                lastWrittenFilePathMap.put(sessionId, filePath);
                lastWrittenFileAbsolutePathMap.put(sessionId, path.toAbsolutePath().toString());
                log.info("[SDD-Map] updateCurrentSpecModel: sessionId={}, lastFileOriginMap={}, lastWrittenFileNameMap={}, lastWrittenFilePathMap={}, lastWrittenFileAbsolutePathMap={}",
                        sessionId, lastFileOriginMap, lastWrittenFileNameMap, lastWrittenFilePathMap,
                        lastWrittenFileAbsolutePathMap);
            }
        } else if (!"read".equalsIgnoreCase(toolName)
            && currentSpecModelMap.getOrDefault(sessionId, "").equals("taskExecute")) {
            // a non-read operation during taskExecute refreshes the spec state
            log.info("need updateCurrentSpecState filePath: {} toolName: {} sessionId: {}", filePath, toolName, sessionId);
            // Passing an empty subagent type only matches stages whose expected successor is
            // empty, so from taskExecute this lights the stage up once and then does nothing on
            // later calls.
            updateCurrentSpecState("", sessionId);
        }
    }

    public void updateCurrentSubagentModel(String subagentType, String sessionId) {
        log.info("[SDD-Map] updateCurrentSubagentModel enter: subagentType={}, sessionId={}", subagentType, sessionId);
        // Subagent names are compared ignoring case; any other type leaves the current stage
        // unchanged.
        if (subagentType.equalsIgnoreCase("spec-requirement-agent")) {
            currentSpecModelMap.put(sessionId, "requirementDesign");
        } else if (subagentType.equalsIgnoreCase("spec-design-agent")) {
            currentSpecModelMap.put(sessionId, "frameworkDesign");
        } else if (subagentType.equalsIgnoreCase("spec-task-agent")) {
            currentSpecModelMap.put(sessionId, "taskDesign");
        }
        log.info("[SDD-Map] updateCurrentSubagentModel: sessionId={}, specModel={}", sessionId, currentSpecModelMap.get(sessionId));
    }

    public void sendCommandMessage(JSONObject part) {
        try {
            String commandRsp = part.getString("text");
            // Parts without text produce no chat message.
            if (commandRsp == null || commandRsp.isEmpty()) {
                return;
            }

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            List<ModelOutPut> modelOutPuts = new ArrayList<>();
            ModelOutPut modelOutPut = new ModelOutPut();
            modelOutPut.setText(commandRsp);
            modelOutPut.setType("output_text");
            modelOutPuts.add(modelOutPut);
            chatMessage.setOutput(modelOutPuts);
            chatMessage.setAnswerId(part.getString("messageID"));
            chatMessage.setChatId(part.getString("sessionID"));
            // Any failure while building or sending is logged and swallowed so that one bad part
            // does not stop the caller.
            ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(chatMessage), true, false);
        } catch (Exception e) {
            log.warn("Send command message failed{}", e.getMessage());
        }
    }

    public void updateCurrentSpecState(String subagentType, String sessionId) {
        String currentSpecModel = currentSpecModelMap.getOrDefault(sessionId, "");

        // The inner map is a plain HashMap per session; it is created on first use so the lookup
        // below never sees null.
        Map<String, Boolean> hasManuallyLightUp = hasManuallyLightUpMap.computeIfAbsent(sessionId, k -> new HashMap<>());

        // Only fires once per stage per session: the stage must be set, not yet lit, and the
        // subagent must be the one the sequence table expects next. An unknown stage string would
        // make the table lookup return null and throw here.
        if (!"".equals(currentSpecModel)
            && !hasManuallyLightUp.getOrDefault(currentSpecModel, false)
            && SPEC_SEQUENCE_PAIR.get(currentSpecModel).equals(subagentType)) {
            JSONObject specNextStage = new JSONObject();
            specNextStage.put("type", "onNextSpecModelStatus");
            specNextStage.put("chatId", sessionId);
            specNextStage.put("fileName", lastWrittenFileNameMap.get(sessionId));
            specNextStage.put("filePath", lastWrittenFilePathMap.get(sessionId));
            specNextStage.put("absolutePath", lastWrittenFileAbsolutePathMap.get(sessionId));
            specNextStage.put("currentSpecModel", currentSpecModel);
            specNextStage.put("isAuto", true);
            String specNextStageStr = JSON.toJSONString(specNextStage);
            log.info("sendNextStageMessage specNextStage: {}", specNextStageStr);
            ChatMessageManager.getInstance(project).sendCodeAgentMessage(specNextStageStr, false, false);

            // The file info is cleared after the notice is sent, so the next stage records its own
            // spec file rather than reusing this one.
            lastFileOriginMap.remove(sessionId);
            lastWrittenFileNameMap.remove(sessionId);
            lastWrittenFilePathMap.remove(sessionId);
            lastWrittenFileAbsolutePathMap.remove(sessionId);
            log.info("[SDD-Map] updateCurrentSpecState remove file info: sessionId={}", sessionId);
            // Counts how many times a stage was advanced for the session; missing entries start at
            // zero, so the first advance stores 1.
            invokeSpecAgentTimesMap.put(sessionId, invokeSpecAgentTimesMap.getOrDefault(sessionId, 0) + 1);
            log.info("[SDD-Map] invokeSpecAgentTimesMap.put: sessionId={}, times={}", sessionId, invokeSpecAgentTimesMap.getOrDefault(sessionId, 0));

            // Marking the stage here prevents the same stage notice from being sent again until
            // refreshSpecState clears the session.
            hasManuallyLightUp.put(currentSpecModel, true);
            log.info("[SDD-Map] hasManuallyLightUp(inner map).put: sessionId={}, specModel={}", sessionId, currentSpecModel);

            log.info("Stage {} has been lighted up!", currentSpecModel);
        } else {
            log.info("Stage {} has already been lightup!", currentSpecModel);
        }
    }

    public void updateSpecUserQuestion(JSONObject jsonObjectMessage, String sessionId) {
        try {
            // A blank session id would put blank keys into every per-session map, so the whole
            // update is skipped.
            if (StringUtils.isBlank(sessionId)) {
                log.warn("updateSpecUserQuestion skipped: sessionId is blank");
                return;
            }
            // A missing agentModel is stored as empty, so the map always holds the latest value
            // for the session.
            String agentModel = Optional.ofNullable(jsonObjectMessage.getString("agentModel")).orElse("");
            agentModelMap.put(sessionId, agentModel);
            log.info("[SDD-Map] agentModelMap.put: sessionId={}, agentModel={}", sessionId, agentModel);
            boolean isSpecModelChating = Optional.ofNullable(jsonObjectMessage.getBoolean("isSpecModelChating")).orElse(
                false);

            // Spec mode adds the requirement prompt on the first turn and the next-stage prompt
            // once spec chatting has started.
            if (Objects.equals(agentModel, "spec") && !isSpecModelChating) {
                addSpecPrompt(jsonObjectMessage);
            } else if (Objects.equals(agentModel, "spec") && isSpecModelChating) {
                updateNextStagePrompt(jsonObjectMessage, sessionId);
            }
            if (jsonObjectMessage.getJSONObject("taskParameters") != null) {
                updateIsSpecSubagent(jsonObjectMessage.getJSONObject("taskParameters").getInnerMap(), sessionId);
            }
        } catch (Exception e) {
            log.warn("Failed to get spec parameters: ", e);
        }
    }

    private static void addDTPrompt(JSONObject jsonObjectMessage) {
        // 取出 value 数组
        JSONArray valueArray = jsonObjectMessage.getJSONArray("value");
        if (valueArray == null || valueArray.isEmpty()) {
            return;
        }
        // 遍历找到 type=text 的项并修改 input
        for (int idx = 0; idx < valueArray.size(); idx++) {
            // The cast throws if an element is not a JSON object; updateDTUserQuestion catches and
            // logs it.
            JSONObject eachValue = (JSONObject) valueArray.get(idx);
            if (eachValue == null) {
                continue;
            }
            String type = eachValue.getString("type");
            JSONObject valueObj = eachValue.getJSONObject("value");
            if (valueObj == null) {
                continue;
            }
            if (Objects.equals(type, "text")) {
                String oriInput = valueObj.getString("input");
                String dtPart = "请判断上述任务的业务场景(无需输出分析或者思考过程):\n"
                    + "1.如果不涉及单元测试/测试用例, 则直接回答: \"不支持的业务场景，请使用其他Agent完成该任务\";\n"
                    + "2.否则必须调用developer-test-agent这个Task工具（注意：不是skill）完成该任务;";
                // A missing input is concatenated as the text null before the appended prompt.
                String dtInput = oriInput + "\n" + dtPart;
                valueObj.put("input", dtInput);
                // Only the first text entry gets the prompt appended; later text entries are left
                // unchanged.
                return;
            }
        }
    }

    public void updateDTUserQuestion(JSONObject jsonObjectMessage) {
        try {
            String agentId = jsonObjectMessage.getString("agentId");
            if (Objects.equals(agentId, "DT-Agent")) {
                addDTPrompt(jsonObjectMessage);
            }
        } catch (Exception e) {
            log.warn("Failed updateDTUserQuestion: ", e);
        }
    }

    public void updateIsSpecSubagent(Map<String, Object> taskParameters, String sessionId) {
        if(Objects.isNull(taskParameters)){
            return;
        }
        // The cast throws if isSubAgent is present but not a Boolean; the caller catches that and
        // logs it.
        boolean isSubAgent = (boolean) taskParameters.getOrDefault("isSubAgent", false);
        // A null or missing type becomes an empty string, so only the exact value spec-agent marks
        // a spec subagent.
        String subAgent_type = Objects.toString(taskParameters.getOrDefault("subAgent_type", ""), "");
        boolean isSpecSubagent = isSubAgent && Objects.equals(subAgent_type, "spec-agent");
        isSpecSubagentMap.put(sessionId, isSpecSubagent);
        log.info("[SDD-Map] isSpecSubagentMap.put: sessionId={}, isSubAgent={}, subAgent_type={}, isSpecSubagent={}",
                sessionId, isSubAgent, subAgent_type, isSpecSubagent);
    }

    public static boolean hasInstallOmo() {
        JSONObject GlobalConfigResponse = getAgentConfig();
        // Returns false when the config call failed, because an empty object has no agent key.
        return GlobalConfigResponse.containsKey("agent")
                && GlobalConfigResponse.getJSONObject("agent").containsKey("Sisyphus (Ultraworker)");
    }

    public static JSONObject getAgentConfig() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        try {
            String response = OkHttpUtil.get(getKernelServerAddress() + "/config", header, null);
            if (response != null) {
                // An Unauthorized response is plain text, not JSON, so it is checked before
                // parsing.
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return new JSONObject();
                }
                JSONObject jsonObject = JSONObject.parseObject(response);
                return jsonObject;
            }

        } catch (Exception e) {
            log.error("get global config failed:{}", e.getMessage());
        }
        // Every failure path returns an empty object rather than null, so callers can query keys
        // directly.
        return new JSONObject();
    }

    private static void addSpecPrompt(JSONObject jsonObjectMessage) {
        // 取出 value 数组
        JSONArray valueArray = jsonObjectMessage.getJSONArray("value");
        if (valueArray == null || valueArray.isEmpty()) {
            return;
        }
        // 遍历找到 type=text 的项并修改 input
        for (int idx = 0; idx < valueArray.size(); idx++) {
            JSONObject eachValue = (JSONObject) valueArray.get(idx);
            if (eachValue == null) {
                continue;
            }
            String type = eachValue.getString("type");
            JSONObject valueObj = eachValue.getJSONObject("value");
            if (valueObj == null) {
                continue;
            }
            if (Objects.equals(type, "text")) {
                String oriInput = valueObj.getString("input");
                String language = I18nUtil
                        .getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag);
                // The prompt language follows the chat language setting; anything other than
                // Chinese gets the English text.
                String specPart = ChatLangOptions.CHINESE.getLocale().equals(language)
                    ? "请首先分析请求是否为代码研发问题。"
                        + "如果是，不管这个问题是添加新特性还是bug修复，你必须调用spec-requirement-agent这个Task工具（注意：不是skill）"
                        + "进行需求规格设计，将设计结果进行简要总结后呈现给用户并回复用户是否需要修改文档（注意：不要调用question工具）。注意，禁止使用与brainstorming相关的skills。"
                        + "如果用户的请求不是代码研发任务，则不要回答该问题，而是通过问问题的形式向用户询问想实现什么研发任务。"
                    : "First, please analyze whether the request is a code development issue. If it is, regardless of whether the issue is about adding new features or fixing a bug, you must use the spec-requirement-agent tool (note: not a skill) to design the requirement specifications. After summarizing the design results, present them to the user and ask if the user needs to modify the documentation (note: do not invoke question tool). Do not use brainstorming related skills. If the user's request is not a code development task, do not answer the question. Instead, ask the user what development task they want to achieve in the form of a question.";
                String specInput = oriInput + "\n" + specPart;
                valueObj.put("input", specInput);
                // Only the first text entry is extended, so the spec instructions appear once per
                // message.
                return;
            }
        }
    }

    /**
     * Drops every piece of spec state for the session, so the next spec run starts again from the
     * empty stage.
     */
    public void refreshSpecState(String sessionId) {
        agentModelMap.remove(sessionId);
        invokeSpecAgentTimesMap.remove(sessionId);
        hasManuallyLightUpMap.remove(sessionId);
        currentSpecModelMap.remove(sessionId);
        lastWrittenFileNameMap.remove(sessionId);
        lastWrittenFilePathMap.remove(sessionId);
        lastWrittenFileAbsolutePathMap.remove(sessionId);
        lastFileOriginMap.remove(sessionId);
        isSpecSubagentMap.remove(sessionId);
        log.info("[SDD-Map] refreshSpecState: all SDD maps cleared for sessionId={}", sessionId);
    }

}
