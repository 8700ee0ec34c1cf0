/*
 * Turns the JSON messages the chat webview sends into request parameters and typed context
 * entries, measures their size in characters or in cl100k_base tokens, and answers the webview
 * through the project's ChatMessageManager or, for inline chat, the InlineChatService. getValueMap
 * and setGlobalContextList feed getParameters, which either takes an agent's own parameter map or
 * builds one per menu task. getContexts and getCalculationToken walk the same context array
 * shapes: the first builds payload entries, the second only counts tokens, and
 * validateContextLength uses both to report whether an input fits. The selected agent, personal
 * prompts, release-note display counts and deep-thinking levels live in persistent state
 * singletons and are sent back after each change. PROMPT_OPTIMIZE_CONTEXTS holds at most one
 * pending prompt-optimization request per project, so a newer request or a cancel can drop an
 * older reply.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.context.FileContextService;
import com.huawei.codeelf.common.context.ProblemsContextUtil;
import com.huawei.codeelf.common.context.TerminalContextUtil;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ReleaseNoteDetail;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.vo.ModelCreditVO;
import com.huawei.snap.chat.cache.ModelCreditCache;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ExpertRules;
import com.huawei.snap.chat.model.FormInfo;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.PromptGPT;
import com.huawei.snap.chat.model.PromptGptDetail;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import com.huawei.snap.chat.model.SelectedTextMessage;
import com.huawei.snap.chat.model.TokenCalculationEnum;
import com.huawei.snap.chat.model.ValidateSuccessMessage;
import com.huawei.snap.chat.postprocess.WorkspaceChatUtil;
import com.huawei.snap.chat.rule.RuleSetting;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.settings.PromptGPTsPersistentState;
import com.huawei.snap.chat.settings.ReleaseNotesPersistentState;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.huawei.snap.codebasecore.dto.CodebaseInfoResponse;
import com.huawei.snap.codebasecore.service.LocalKernelSearchTurboService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.KeyPhaseTimeType;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiElement;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.text.VersionComparatorUtil;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;
import com.knuddels.jtokkit.api.IntArrayList;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import okhttp3.Call;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for chat message processing and formatting.
 *
 */
public class ChatMessageUtil {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageUtil.class);

    /**
     * Format template for the local kernel server base URL; its single placeholder is filled with
     * the configured web server port in getKernelServerAddress.
     */
    private static String kernelServerAddress = "http://127.0.0.1:%s";
    /**
     * Shared tokenizer: every token count in this class is the size of the cl100k_base encoding,
     * so limits compared against these counts are in tokens, not characters.
     */
    private static final Encoding ENCODING = Encodings.newDefaultEncodingRegistry().getEncoding(EncodingType.CL100K_BASE);
    /**
     * Maps each project to its pending prompt-optimization request. The entry is written when the
     * call is created and removed either by cancel or by the reply that still matches it, so only
     * the mapped request may reach the UI.
     */
    private static final Map<Project, PromptOptimizeContext> PROMPT_OPTIMIZE_CONTEXTS = new ConcurrentHashMap<>();
    /**
     * Keys copied from every webview message with these fallbacks: menuTask falls back to plain
     * chat, and workspace_context and value fall back to the text of an empty JSON object.
     */
    private static final Map<String, String> INIT_VALUE_MAP = new ImmutableMap.Builder<String, String>()
            .put("menuTask", "chat")
            .put("language", "")
            .put("message", "")
            .put("debug_log", "")
            .put("test_FilePath", "")
            .put("workspace_context", "{}")
            .put("agentId", "")
            .put("lastTaskParameters", "")
            .put("value", "{}")
            .put("file_path", "")
            .put("folder_tree", "")
            .put("extension_id", "")
            .put("extension_version", "")
            .put("pre_params", "")
            .put("post_params", "")
            .put("modelId","")
            .build();

    /**
     * Builds the value map from the message sent by the webview.
     *
     * @param project The current project context.
     * @param jsonObjectMessage The original JSON message.
     * @return The extracted values, with defaults for missing keys.
     */
    public static Map<String, Object> getValueMap(@NotNull Project project, @NotNull JSONObject jsonObjectMessage) {
        // Nested objects and flags are copied as fastjson returns them, so a missing
        // taskParameters or masterBody is stored as null. Keys read through getValueFromJson get
        // their fallback instead; only the two message ids can end up null.
        Map<String, Object> valueMap = new HashMap<>();
        JSONObject jsonObject = jsonObjectMessage.getJSONObject("taskParameters");
        valueMap.put("taskParameters",jsonObject);
        JSONObject masterBody = jsonObjectMessage.getJSONObject("masterBody");
        valueMap.put("masterBody",masterBody);
        String existingTestCase = jsonObjectMessage.getString("existing_test_case");
        valueMap.put("existing_test_case",existingTestCase);
        // getBooleanValue yields false for a missing key, so the developer-mode and confidential
        // flags are always real booleans, which setExtensionParams and getParameters unbox.
        boolean isDeveloperMode = jsonObjectMessage.getBooleanValue("is_developer_mode");
        valueMap.put("is_developer_mode",isDeveloperMode);
        String extensionPrompt = jsonObjectMessage.getString("prompt");
        valueMap.put("prompt",extensionPrompt);
        // Each INIT_VALUE_MAP key gets the message value or its default. For example, a message
        // without menuTask yields "chat", and one with "language": "java" keeps "java".
        INIT_VALUE_MAP.forEach((key, defaultValue) -> valueMap.put(key, getValueFromJson(jsonObjectMessage, key, defaultValue)));
        valueMap.put("is_confidential", jsonObjectMessage.getBooleanValue("is_confidential"));
        // inline is stored as the string "false" or whatever text the webview sent, not as a
        // boolean, so readers must compare text.
        valueMap.put("inline", getValueFromJson(jsonObjectMessage, "inline", "false"));
        valueMap.put("above_text", getValueFromJson(jsonObjectMessage, "above_text", ""));
        valueMap.put("below_text", getValueFromJson(jsonObjectMessage, "below_text", ""));
        valueMap.put("taskSource", jsonObjectMessage.getString("taskSource"));
        valueMap.put("diffViewPreview", getValueFromJson(jsonObjectMessage, "diffViewPreview", ""));
        valueMap.put("changePromptVector", getValueFromJson(jsonObjectMessage, "changePromptVector", ""));
        valueMap.put("fileName", getValueFromJson(jsonObjectMessage, "fileName", ""));
        valueMap.put("className", getValueFromJson(jsonObjectMessage, "className", ""));
        valueMap.put("parametersDefinition", getValueFromJson(jsonObjectMessage, "parametersDefinition", ""));
        // Both message ids default to null rather than to an empty string, so callers can tell a
        // missing id from an empty one.
        valueMap.put("parentMessageId", getValueFromJson(jsonObjectMessage, "parentMessageId", null));
        valueMap.put("responseMessageId", getValueFromJson(jsonObjectMessage, "responseMessageId", null));
        // AgentService runs last and gets the filled map, so it sees every default above, and
        // anything it writes is what callers receive.
        AgentService.getInstance(project).addAgentParam(jsonObjectMessage, valueMap);
        return valueMap;
    }

    /**
     * Returns true when taskParameters ends up with a non-null contexts entry: either it was
     * already there, or a non-empty one was built from moduleInfo.globalContextList. Returns false
     * for a message without moduleInfo, an empty list without codebase search, or when getContexts
     * builds nothing.
     */
    public static boolean setGlobalContextList(@NotNull Project project,
                                                JSONObject jsonObjectMessage,
                                                @NotNull Map<String, Object> taskParameters)
    {
        //如果原来有contexts参数，则不再更新，直接返回
        if ((jsonObjectMessage != null && (!taskParameters.containsKey("contexts") || taskParameters.get("contexts") == null)))
        {
            //从问答过程中解析全局上下文
            JSONObject moduleInfo = jsonObjectMessage.getJSONObject("moduleInfo");
            if (moduleInfo == null) {
                return false;
            }
            JSONArray globalContextList = moduleInfo.getJSONArray("globalContextList");
            // The codebase_search flag in taskParameters wins; moduleInfo's flag is read only when
            // the first is false or absent. Both must hold Boolean values for the casts.
            boolean isCodeBaseSearch = (boolean) taskParameters.getOrDefault("codebase_search", false);
            if(!isCodeBaseSearch) {
                isCodeBaseSearch = (boolean) moduleInfo.getOrDefault("codebase_search", false);
            }
            if (ObjectUtils.isEmpty(globalContextList)) {
                if(!isCodeBaseSearch) {
                    return false;
                }
                else {
                    // Codebase search with no listed contexts goes on with a fresh array, so the
                    // codebase entry added below is its only element.
                    globalContextList = new JSONArray();
                }
            }
            if(isCodeBaseSearch) {
                JSONObject codeBaseSearch = new JSONObject();
                codeBaseSearch.put("type", "codebase");
                codeBaseSearch.put("isFromMessages", false);
                // The synthetic entry has no value; the codebase branch of getContexts reads only
                // the project, so the type alone yields a codebase context. When the list came
                // from the message, this appends to that message's own array.
                globalContextList.add(codeBaseSearch);
            }
            String agentId = jsonObjectMessage.getString("agentId");
            // Passing true copies each entry's isFromMessages flag. Only the built array of the
            // pair is used here; the length sum is ignored.
            JSONArray contexts = getContexts(project, globalContextList, true, agentId).getSecond();
            if (contexts.isEmpty()) {
                return false;
            }
            taskParameters.put("contexts", contexts);
            return true;
        }else if (taskParameters.containsKey("contexts") && taskParameters.get("contexts") != null){
            return true;
        }
        // Reached only when the message is null and no contexts exist yet.
        return false;
    }

    /**
     * Records the four extension values on the project's ChatMessageManager, each defaulting to an
     * empty string, then returns the map behind masterBody. Anything other than a JSONObject,
     * including null, yields an immutable empty map.
     */
    public static Map<String, Object> getMasterBodies(@NotNull Map<String, Object> valueMap, Project project) {
        ChatMessageManager.getInstance(project).setExtensionId(valueMap.getOrDefault("extension_id", "").toString());
        ChatMessageManager.getInstance(project).setExtensionVersion(valueMap.getOrDefault("extension_version", "").toString());
        ChatMessageManager.getInstance(project).setPreParams(valueMap.getOrDefault("pre_params", "").toString());
        ChatMessageManager.getInstance(project).setPostParams(valueMap.getOrDefault("post_params", "").toString());
        Object obj = valueMap.get("masterBody");
        if (obj instanceof JSONObject jsonObject) {
            try {
                return jsonObject.getInnerMap();
            } catch (Exception e) {
                log.error("getMasterBodies error", e);
            }
        }
        return Collections.emptyMap();
    }

    public static void setExtensionParams(QuestionBodyData body, @NotNull Map<String, Object> valueMap, Project project) {
        Map<String, Object> masterBody = getMasterBodies(valueMap, project);
        body.setMasterBody(masterBody);
        // The value map must come from getValueMap: is_developer_mode is unboxed from the stored
        // Boolean and prompt is cast to String.
        body.setDeveloperMode((boolean)valueMap.get("is_developer_mode"));
        body.setPrompt((String) valueMap.get("prompt"));
    }

    /**
     * If the agent supplies its own parameter map, the method returns it at once; for custom
     * agents, agentName from the webview is added first. Otherwise a new map gets IDE, language,
     * project prompt, switches, contexts and always-on rules, then the webview's taskParameters
     * are merged over it and per-task keys are added.
     */
    public static Map<String, Object> getParameters(@NotNull Map<String,Object> valueMap ,@NotNull String code, @NotNull Project project, boolean inline, JSONObject jsonObjectFromWebview ) {

        String agentId = (String)valueMap.get("agentId");
        Map<String, Object> parameters = AgentService.getInstance(project).getTaskParameters(valueMap, jsonObjectFromWebview, agentId);
        // agentName is copied only for custom agents, only when AgentService returned a map, and
        // only when the webview sent the key.
        if (AgentUtil.isCustomAgent(agentId) && parameters != null && jsonObjectFromWebview.containsKey("agentName")) {
            parameters.put("agentName", jsonObjectFromWebview.getString("agentName"));
        }
        if (parameters != null) {
            return parameters;
        }
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        String menuTask = (String)valueMap.get("menuTask");
        //add ide
        parameters.put("ide", PluginInfoUtils.getIdeInfo().getFirst());
        parameters.put("language", valueMap.get("language"));
        parameters.put("projectLevelPrompt", getProjectLevelPrompt(project));
        // The preferred language is sent only when the version switch allows it; it is derived
        // from the stored chat language flag.
        if (VersionUtil.enableChatPreferredLanguage()) {
            parameters.put("preferred_language", I18nUtil.getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag));
        }
        // The code interpreter switch is read from global settings on every call, so a change
        // applies to the next request.
        parameters.put("enable_code_interpreter",CodeElfPersistentState.getInstance().codeInterpreterSwitch);
        parameters.put("taskSource", valueMap.get("taskSource"));
        parameters.put("contexts", valueMap.get("contexts"));
        // Adds expert_rules to the same map. moduleInfo may be null, in which case only the rule
        // list from settings is used.
        expertiese(project, parameters, jsonObjectFromWebview.getJSONObject("moduleInfo"));
        if (MenuTaskEnum.IN_LINE_CHAT.getType().equals(menuTask))
        {
            // Inline chat also sends the question type currently held by the project's
            // InlineChatService.
            parameters.put("mode", InlineChatService.getInstance(project).getQuestionType());
        }
        // taskParameters from the webview are merged with putAll, so their keys replace every
        // default above; for example, a language inside taskParameters replaces valueMap's
        // language.
        JSONObject taskParameters = (JSONObject)valueMap.get("taskParameters");

        if (taskParameters != null) {
            parameters.putAll(taskParameters);
            // Only the workspace task goes on after the merge to get its round and workspace
            // context. Every other task with taskParameters returns here without the per-task keys
            // below.
            if (!MenuTaskEnum.WORKSPACE.getType().equals(menuTask)) {
                return parameters;
            }
        }
        // For explain and comment tasks, inline requests carry the code and the surrounding text
        // for editor chat. Panel requests instead carry a context object holding the workspace
        // context string and an empty app context.
        if (MenuTaskEnum.EXPLAIN.getType().equals(menuTask) || MenuTaskEnum.CODE_COMMENT.getType().equals(menuTask)) {
            if (inline) {
                parameters.put("debug_code", code);
                parameters.put("version", "v1");
                parameters.put("trigger_mode", "editorChat");
                parameters.put("above_text", valueMap.get("above_text"));
                parameters.put("below_text", valueMap.get("below_text"));
            } else {
                Map<String, Object> context = new HashMap<>();
                context.put("workspace_context", valueMap.get("workspace_context"));
                context.put("app_context", "");
                parameters.put("context", context);
            }
        } else if (MenuTaskEnum.DEBUG.getType().equals(menuTask)) {
            if (inline) {
                parameters.put("version", "v1");
                parameters.put("trigger_mode", "editorChat");
                parameters.put("above_text", valueMap.get("above_text"));
                parameters.put("below_text", valueMap.get("below_text"));
            } else {
                // Panel debug requests carry only the debug log; the code itself is not added.
                String debugLog = (String)valueMap.get("debug_log");
                parameters.put("debug_log", debugLog);
            }
        } else if (WorkspaceChatUtil.isWorkspaceChat(menuTask, String.valueOf(valueMap.get("agentId")))) { // 工作空间智能问答
            // Round two is chosen when the previous task parameters carry a round key; round one
            // applies when they are absent or have no round.
            JSONObject lastTaskParameters = JSON.parseObject(valueMap.getOrDefault("lastTaskParameters", "").toString());
            WorkspaceChatUtil.WorkspaceContext context;
            if (lastTaskParameters != null && lastTaskParameters.get("round") != null) {
                // Round two also runs a code search with the given code text and sends the
                // retrieved snippets next to the context.
                Pair<WorkspaceChatUtil.WorkspaceContext, List<WorkspaceChatUtil.RetrievedCodeSnippet>> result
                        = WorkspaceChatUtil.createWorkspaceSearchTaskParameters(project, valueMap, code);
                context = result.first;
                parameters.put("round", WorkspaceChatUtil.ChatRound.ROUND_TWO.getValue());
                parameters.put("workspace_context", context);
                parameters.put("retrieved_code_snippets", result.second);
            } else {
                context = WorkspaceChatUtil.createWorkspaceKeywordTaskParameters(project, valueMap);
                parameters.put("round", WorkspaceChatUtil.ChatRound.ROUND_ONE.getValue());
                parameters.put("workspace_context", context);
            }
            boolean isKIA = (boolean) valueMap.getOrDefault("is_confidential", false);
            // The confidential flag stays true once the webview set it. Otherwise it takes the
            // repository check on the editor file path, and kiaRepoCheck returns false outside
            // internal builds.
            valueMap.put("is_confidential", isKIA || kiaRepoCheck(project, context.getEditorFilePath()));
        } else if (MenuTaskEnum.PROJECT_CODE_GENERATE.getType().equals(menuTask)) {
            // Project code generation forwards folder_tree and file_path as strings; both default
            // to empty in getValueMap.
            String[] paramKeys = {"folder_tree", "file_path"};
            putParamsByKey(valueMap, parameters, paramKeys);
        }
        // Reached by every task that did not return early, including workspace chat with
        // taskParameters.
        bulidXTSinfo(parameters, valueMap);
        return parameters;
    }

    /**
     * Collects project rules whose trigger is Always into a JSONArray under expert_rules; the key
     * is written even when the array is empty. Settings are asked for the first page of 100
     * always-triggered rules, and when that throws or returns nothing, the webview's
     * moduleInfo.contextList is used instead.
     */
    public static void expertiese(@NotNull Project project, Map<String, Object> valueMap, JSONObject moduleInfo) {
        JSONArray expertArray = new JSONArray();
        Set<String> cloudRuleIds = new HashSet<>();
        JSONObject msg = new JSONObject();
        msg.put("pageSize", 100);
        msg.put("pageNum",1);
        msg.put("triggerType", "always");
        List<FormInfo> formInfos;
        try {
            formInfos = RuleSetting.getRuleList(project, JSONObject.toJSONString(msg));
        }catch (Exception e) {
            log.error("getRuleList error! msg: {}", e.getMessage());
            formInfos = new ArrayList<>();
        }

        // The fallback runs only when the settings list is null or empty, so webview rules never
        // mix with settings rules.
        if ((formInfos == null || formInfos.isEmpty()) && moduleInfo != null && moduleInfo.getJSONArray("contextList") != null) {
            formInfos = moduleInfo.getJSONArray("contextList").toJavaList(FormInfo.class);
        }

        if (formInfos != null) {
            for (FormInfo formInfo : formInfos) {
                // The settings query already asks for always-triggered rules, but the webview
                // fallback list is not filtered, so the trigger is checked again here, ignoring
                // case.
                if (!"Always".equalsIgnoreCase(formInfo.getTriggerType())) {
                    continue;
                }
                String name = formInfo.getName();
                // A rule with a non-blank id is added once: a second entry with id "r1" is
                // skipped. Rules without an id skip this check and are never deduplicated.
                if (StringUtils.isNotBlank(formInfo.getId()) && cloudRuleIds.contains(formInfo.getId())) {
                    continue;
                }
                ExpertRules alwaysProjectRules = new ExpertRules();
                alwaysProjectRules.setLevel("project");
                alwaysProjectRules.setName(name);
                alwaysProjectRules.setContent(formInfo.getContent());
                // The match mode is sent in lower case, so "Always" becomes "always".
                alwaysProjectRules.setMatchMode(formInfo.getTriggerType().toLowerCase(Locale.ROOT));
                alwaysProjectRules.setId(formInfo.getId());
                alwaysProjectRules.setSource(formInfo.getSource());
                expertArray.add(alwaysProjectRules);
                cloudRuleIds.add(formInfo.getId());
            }
        }
        valueMap.put("expert_rules",expertArray);
    }


    /**
     * Parses the value string of each "expert rules" entry in moduleInfo.globalContextList into an
     * object. Any failure, such as a missing list or a value that is not JSON, is logged and
     * returns the entries parsed so far.
     */
    private static JSONArray getExpertList(JSONObject jsonObject) {
        JSONArray expertArray = new JSONArray();
        try {
            JSONObject moduleInfoObj = jsonObject.getJSONObject("moduleInfo");
            if (Objects.isNull(moduleInfoObj)) {
                return expertArray;
            }

            JSONArray globalContextArray = moduleInfoObj.getJSONArray("globalContextList");
            for (Object expertObj : globalContextArray) {
                JSONObject experts = (JSONObject) expertObj;
                if (Objects.equals(experts.getString("type"), "expert rules")) {
                    String value = experts.getString("value");
                    expertArray.add(JSONObject.parseObject(value));
                }
            }
            return expertArray;
        } catch (Exception e) {
            log.error("Get knowledge from webview error: {}", e.getMessage());
            return expertArray;
        }
    }
    /**
     * Copies four keys from valueMap only when present. A map from getValueMap always holds them,
     * with an empty string when the webview omitted one.
     */
    private static void bulidXTSinfo(@NotNull  Map<String, Object> taskParameters, @NotNull Map<String, Object> valueMap) {
        if(valueMap.containsKey("changePromptVector")) {
            taskParameters.put("changePromptVector", valueMap.get("changePromptVector"));
        }
        if(valueMap.containsKey("fileName")) {
            taskParameters.put("fileName", valueMap.get("fileName"));
        }
        if(valueMap.containsKey("className")) {
            taskParameters.put("className", valueMap.get("className"));
        }
        if(valueMap.containsKey("parametersDefinition")) {
            taskParameters.put("parametersDefinition", valueMap.get("parametersDefinition"));
        }
    }

    /**
     * Returns an immutable map with branch and remotes, where remotes always has at least one
     * element. An empty string is used when there is no base path, when the base directory is not
     * found, or when the git lookup fails or yields no remotes.
     */
    public static Map<String, Object> getGitInfo(Project project) {
        List<String> remotes = new ArrayList<>();
        String branchName = "";
        try {
            String basePath = project.getBasePath();
            if (StringUtils.isBlank(basePath)) {
                remotes.add("");
                return Map.of("branch", "", "remotes", remotes);
            }
            VirtualFile basePathDir = LocalFileSystem.getInstance().findFileByPath(basePath);
            if (basePathDir == null) {
                remotes.add("");
                return Map.of("branch", "", "remotes", remotes);
            }
            branchName = GitUtils.getBranchName(basePathDir, project);
            remotes = GitUtils.getRemoteBranchUrl(project, branchName);
        } catch (Exception ex) {
            // An exception after the branch lookup keeps the branch name already found; the
            // remotes are filled in below.
            log.error("get git info error", ex);
        }
        if (CollectionUtils.isEmpty(remotes)) {
            remotes = new ArrayList<>();
            remotes.add("");
        }
        return Map.of("branch", branchName, "remotes", remotes);
    }

    /**
     * Takes the changed files known to the change list manager, newest modification stamp first,
     * and returns name, project-relative path with '/' separators and content for up to three of
     * them.
     */
    private static List<JSONObject> getChangeFiles(Project project) {
        // 获取修改库中所有文件
        List<VirtualFile> affectedFiles = ChangeListManager.getInstance(project).getAffectedFiles();
        if (!affectedFiles.isEmpty()) {
            affectedFiles.sort((file1, file2) -> {
                long time1 = file1.getModificationStamp();
                long time2 = file2.getModificationStamp();
                return Long.compare(time2, time1);
            });
        }
        // For example, five changed files give the three with the highest stamps; three or fewer
        // are kept as they are.
        List<VirtualFile> filesForReview = affectedFiles.size() > 3 ? affectedFiles.subList(0, 3) : affectedFiles;
        List<JSONObject> fileinfoList = new ArrayList<>();
        for (VirtualFile file : filesForReview) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fileName", file.getName());
            jsonObject.put("filePath", FileUtil.getRelativePath(project.getBasePath(), file.getPath(), '/'));
            jsonObject.put("fileContent", FileUtils.getFileContent(file, project));
            fileinfoList.add(jsonObject);
        }
        return fileinfoList;
    }

    /**
     * Each value is cast to String, so the listed keys must hold strings or be absent; an absent
     * key stores null.
     */
    private static void putParamsByKey(@NotNull Map<String, Object> valueMap, Map<String, Object> parameters, String[] paramKeys) {
        for (String paramKey : paramKeys) {
            String paramValue = (String) valueMap.get(paramKey);
            parameters.put(paramKey, paramValue);
        }
    }

    /**
     * Falls back only when the key is absent or holds null. An empty string or any other present
     * value is returned in its string form, so "language": "" stays "" even if the default is not
     * empty.
     */
    public static String getValueFromJson(@NotNull JSONObject jsonObjectMessage, @NotNull String key, @Nullable String defaultValue) {
        return jsonObjectMessage.getString(key) != null ? jsonObjectMessage.getString(key) : defaultValue;
    }

    /**
     * Displays the CodeSpirit chat tool window in the IDE.
     *
     * @param project The current project where the tool window will be displayed.
     */
    public static void showChatToolWindow(@NotNull Project project) {
        // Returns quietly when no tool window with this id is registered for the project.
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
        if (toolWindow == null) {
            return;
        }
        // Content is selected in the show callback, after the window is visible. Only content
        // whose display name matches the localized chat title and whose component is the chat
        // panel is selected; otherwise the window keeps its current tab.
        toolWindow.show(() -> {
            ContentManager contentManager = toolWindow.getContentManager();
            Optional<Content> contentOptional =
                    Arrays.stream(contentManager.getContents()).filter(it -> I18nBundle.message("chat.ui.toolwindow.displayname").equals(it.getDisplayName())).findFirst();
            if (contentOptional.isPresent()) {
                JComponent jContent = contentOptional.get().getComponent();
                if (jContent instanceof ChatToolLocalWindowPanel) {
                    contentManager.setSelectedContent(contentOptional.get());
                }
            }
        });
    }

    /**
     * Pushes a SEND_PROMPT message with the given text and shortcut key to the chat UI; nothing is
     * returned.
     */
    public static void getSendPrompt(Project project, String messageValue, String shortcutKey) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.SEND_PROMPT.getType());
        jsonObject.put("value", messageValue);
        jsonObject.put("key", shortcutKey);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    /**
     * Return the release note detail to the UI.
     *
     * @param project The current project context.
     */
    public static void returnReleaseNoteDetail(@NotNull Project project) {
        // A null detail becomes an empty one marked not to show, so the UI gets a reply in every
        // case.
        ReleaseNoteDetail releaseNoteDetail = PolicyCenterService.getReleaseNoteDetail(true);
        //兜底处理
        if (releaseNoteDetail == null) {
            releaseNoteDetail = new ReleaseNoteDetail();
            releaseNoteDetail.setNeedShowNote(false);
        } else {
            // 每天最多提示一次
            String currentData = LocalDateTime.now().toLocalDate().toString();
            String previousShowData = ReleaseNotesPersistentState.getInstance().getPreviousShowData();
            // True when no date is stored or the stored date is another day. Dates are ISO
            // local-date strings compared as text, so a note shown earlier today blocks a second
            // one.
            boolean isShownToday = previousShowData == null || !currentData.equals(previousShowData);
            // The note is shown only when all three hold: not yet shown today, the cloud version
            // passes isValidVersion, and the user is logged in.
            boolean isNeedShowNote = isShownToday && isValidVersion(releaseNoteDetail.getVersion()) && LoginService.getInstance().isLogin();

            releaseNoteDetail.setNeedShowNote(isNeedShowNote);
            // 处理description <br/>
            releaseNoteDetail.setDescription(StringUtil.unescapeStringCharacters(releaseNoteDetail.getDescription()));
        }
        JSONObject releaseNoteDetailMessage = new JSONObject();
        releaseNoteDetailMessage.put("type", ChatMessagePostType.RETURN_RELEASE_NOTES.getType());
        // The detail object is nested directly as value, unlike returnAgentInfo, which sends a
        // serialized string.
        releaseNoteDetailMessage.put("value", releaseNoteDetail);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(releaseNoteDetailMessage), false, false);
    }

    /**
     * Persists how often the note for the cached latest version was shown, in a two-level map
     * keyed first by the installed plugin version and then by that latest version. Checking "do
     * not show again" sets the count to 3, which isValidLatestPluginVersion treats as used up;
     * without it the count goes 1, 2, 3 over successive calls, so the third display also ends the
     * note.
     */
    public static void updateReleaseNoteShowDetails(String messageValue) {
        // 指定不再弹出后，后续都不再提示
        boolean notShowAgain = false;
        JSONObject valueObj = JSON.parseObject(messageValue);
        // 不再弹出
        if (valueObj != null && valueObj.containsKey("ischeck")) {
            notShowAgain = valueObj.getBoolean("ischeck");
        }
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        Map<String, TreeMap<String, Integer>> releaseNoteShowDetails = ReleaseNotesPersistentState.getInstance().getReleaseNoteShowDetails();
        TreeMap<String, Integer> releaseNoteShowDetail = releaseNoteShowDetails.get(localPluginVersion);
        if (releaseNoteShowDetail == null) {
            // 不存在 null 有两种情况：1.第一次检测:添加；2.云端有版本更新，新增新版本，置1
            releaseNoteShowDetail = new TreeMap<>();
        }
        // The inner key comes from the release-note cache entry for the installed version, which
        // must exist.
        String latestPluginVersion = getVersionFromCache();
        Integer currentShowCount = releaseNoteShowDetail.get(latestPluginVersion);
        if (notShowAgain) {
            // 不在提示，直接置3
            releaseNoteShowDetail.put(latestPluginVersion, 3);
        } else {
            // 在提示
            if (currentShowCount != null) {
                // 再次提示，直接+1
                releaseNoteShowDetail.put(latestPluginVersion, currentShowCount + 1);
            } else {
                // 首次提示，置1
                releaseNoteShowDetail.put(latestPluginVersion, 1);
            }
        }
        // The inner map is written back under the installed version, so a new map created for the
        // null case is kept when the outer map is saved below.
        releaseNoteShowDetails.put(localPluginVersion, releaseNoteShowDetail);
        //记录上次展示时间:yyyy-MM-dd
        ReleaseNotesPersistentState.getInstance().setPreviousShowData(LocalDateTime.now().toLocalDate().toString());
        ReleaseNotesPersistentState.getInstance().setReleaseNoteShowDetails(releaseNoteShowDetails);
    }

    /**
     * The port is read on every call, so a changed port applies to the next request; for example,
     * port 8080 fills the template with "8080".
     */
    public static String getKernelServerAddress() {
        String port = String.valueOf(CodeElfPersistentState.getInstance().webserverPort);
        return String.format(kernelServerAddress, port);
    }

    /**
     * Pairs one HTTP call with the flag its callback checks. The identity of the instance, not its
     * contents, decides in returnPromptWordsOptimized whether a reply is still current.
     */
    private static final class PromptOptimizeContext {
        private final Call call;
        private final AtomicBoolean cancelled;

        private PromptOptimizeContext(Call call, AtomicBoolean cancelled) {
            this.call = call;
            this.cancelled = cancelled;
        }
    }


    /**
     * Posts the user's message array to the kernel's touch-up endpoint and answers the UI from the
     * HTTP callback with the first refined text, the original input, or an error. The request is
     * tracked in PROMPT_OPTIMIZE_CONTEXTS so that cancelPromptWordsOptimized or a newer request
     * can drop its reply.
     */
    public static void getAndReturnPromptWordsOptimized(@NotNull Project project, JSONObject jsonObjectMessage) {
        // 新请求到达前主动取消上一个优化请求并提前翻转取消标记，
        // 避免旧请求在取消后仍把旧内容发回 UI。
        cancelPromptWordsOptimized(project);

        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");

        // 透传 maas_type 请求头
        try {
            // The header is added only when maas_type is a non-empty string. A non-string value
            // fails the cast and is logged, and the request goes on without the header.
            String maasType = (String) jsonObjectMessage.get("maas_type");
            if (maasType != null && !maasType.isEmpty()) {
                header.put("maas_type", maasType);
            }
        } catch (Exception e) {
            log.error("maas_type error: {}", e.getMessage());
        }

        // The model comes from modelId, message is the webview's value array unchanged, and
        // moduleInfo carries two empty lists.
        Map<String, Object> body = new HashMap<>();
        body.put("provider", "inferhub-provider");
        body.put("model", jsonObjectMessage.getString("modelId"));
        JSONArray array = jsonObjectMessage.getJSONArray("value");
        body.put("message", array);

        JSONObject moduleInfo = new JSONObject();
        moduleInfo.put("contextList", new ArrayList<Object>());
        moduleInfo.put("globalContextList", new ArrayList<Object>());
        body.put("moduleInfo", moduleInfo);

        log.info("PromptWordsOptimized to Server start!");
        log.debug("PromptWordsOptimized to Server body: {}", body);

        // These holders are shared with the callback: input gets the first text entry's input,
        // aborted is the flag cancel sets, and selfRef gets this request's context once the call
        // exists.
        final AtomicReference<String> input = new AtomicReference<>("");
        final AtomicBoolean aborted = new AtomicBoolean(false);
        final AtomicReference<PromptOptimizeContext> selfRef = new AtomicReference<>();

        try {
            Call call = OkHttpUtil.postByFuncWithReturn(
                getKernelServerAddress() + "/question/touchup",
                header,
                OkHttpUtil.getRequestBody(body),
                (responseBody, code, message) -> {
                    // A cancelled request never reaches the UI, even when its response was already
                    // in flight when cancel ran.
                    if (aborted.get()) {
                        log.info("PromptWordsOptimized cancelled, ignore response");
                        return;
                    }
                    log.info("PromptWordsOptimized to Server code={}, message={}", code, message);
                    // The fallback text is the input of the first entry of type "text" that has a
                    // value object; with no such entry it stays the empty string.
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (jsonObject == null) {
                            continue;
                        }
                        String type = jsonObject.getString("type");
                        if (type != null && !type.isEmpty() && "text".equals(type)) {
                            JSONObject jsonValue = jsonObject.getJSONObject("value");
                            if (jsonValue != null) {
                                input.set(jsonValue.getString("input"));
                                break;
                            }
                        }
                    }
                    String resultValue;
                    if (Objects.nonNull(responseBody)) {
                        resultValue = responseBody.string();
                    } else {
                        log.error("PromptWordsOptimized to Server error! responseBody is empty!");
                        // A missing body is treated as a reply with no refined entries, so on a
                        // 2xx status the original input is sent back.
                        resultValue = "{\"refined\":[]}";
                    }
                    // Codes from SUCCESS up to, but not including, MULTIPLE_CHOICES continue;
                    // anything else, such as 404 or 500, is an error.
                    if (code < HttpStatusCode.SUCCESS.getCode() || code >= HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.error("error when PromptWordsOptimized to Server: code={}, message={}, responseBody={}", code, message, resultValue);
                        String msg;
                        // The UI gets the response's error object as text. If the body is not
                        // JSON, a fixed message is sent instead, and returnPromptWordsOptimized
                        // cannot turn that into errorInfo.
                        try {
                            JSONObject errorResp = JSONObject.parseObject(resultValue);
                            msg = JSONObject.toJSONString(errorResp.getJSONObject("error"));
                        } catch (Exception e) {
                            msg = "Failed to optimize content. Please try again later.";
                        }
                        // selfRef.get() is null if the callback runs before the context is stored
                        // below; such a reply skips the supersede check.
                        returnPromptWordsOptimized(project, msg, "isError", selfRef.get());
                        return;
                    }

                    log.info("PromptWordsOptimized to Server success: code={}, message={}, responseBody={}", code, message, resultValue);
                    JSONObject jsonResultValue = JSON.parseObject(resultValue);
                    // The refined list is read from a successful reply; an empty or missing list
                    // sends the captured input as a normal reply.
                    JSONArray resultArray = jsonResultValue.getJSONArray("refined");
                    // isNormal标识正常流程，isError标识异常流程
                    String optType = "isNormal";
                    if (Objects.isNull(resultArray) || resultArray.isEmpty()) {
                        log.warn("PromptWordsOptimized to Server resultArray is empty!");
                        returnPromptWordsOptimized(project, input.get(), optType, selfRef.get());
                        return;
                    }

                    // The first element decides the reply: if its string form is non-empty, it is
                    // sent as the refined prompt and the callback ends.
                    for (int i = 0; i < resultArray.size(); i++) {
                        String refined = resultArray.get(i).toString();
                        if (refined != null && !refined.isEmpty()) {
                            returnPromptWordsOptimized(project, refined, optType, selfRef.get());
                            return;
                        }
                        returnPromptWordsOptimized(project, input.get(), optType, selfRef.get());
                    }
                },
                60000L);

            // Only a created call is registered. With a null call nothing is tracked, and cancel
            // has nothing to stop.
            if (call != null) {
                PromptOptimizeContext context = new PromptOptimizeContext(call, aborted);
                selfRef.set(context);
                PROMPT_OPTIMIZE_CONTEXTS.put(project, context);

            }
        } catch (Exception e) {
            log.error("PromptWordsOptimized error : ", e);
            // If building or sending the request fails, the method answers at once with the
            // captured input, which is empty unless the callback already ran. The null context
            // means this reply is never dropped.
            returnPromptWordsOptimized(project, input.get(), "isNormal", null);
        }
    }

    /**
     * Sends two messages in order: ADD_RESPONSE with the text, queryOptimize set and optType, then
     * RESPONSE_DONE. For "isError" the text is parsed as JSON, and its error_msg and error_code
     * are copied to errorMsg and errorCode inside errorInfo; text that cannot be parsed just
     * leaves errorInfo out.
     */
    public static void returnPromptWordsOptimized(@NotNull Project project, String refined, String optType,
                                                  PromptOptimizeContext expected) {
        // expected 非 null 表示这条消息来自一个 HTTP 请求上下文，
        // 校验它仍是该 project 当前活跃的上下文；已被新请求覆盖则丢弃。
        // 移除也用 expected 做比较，防止误删新请求。
        // expected 为 null 表示消息不依附于任何 HTTP 请求，直接发送。
        if (expected != null) {
            if (PROMPT_OPTIMIZE_CONTEXTS.get(project) != expected) {
                log.info("PromptWordsOptimized superseded by newer request, skip response");
                return;
            }
            PROMPT_OPTIMIZE_CONTEXTS.remove(project, expected);
        }
        JSONObject promptWordsOptimizedInfoMessage = new JSONObject();
        promptWordsOptimizedInfoMessage.put("type", ChatMessagePostType.ADD_RESPONSE.getType());
        // queryOptimize marks this ADD_RESPONSE as an optimization result rather than a normal
        // answer chunk.
        promptWordsOptimizedInfoMessage.put("queryOptimize", true);
        if (Objects.equals(optType, "isError")) {
            try {
                JSONObject refinedObj = JSONObject.parseObject(refined);
                refinedObj.put("errorMsg", refinedObj.getString("error_msg"));
                refinedObj.put("errorCode", refinedObj.getString("error_code"));
                promptWordsOptimizedInfoMessage.put("errorInfo", refinedObj);
            } catch (Exception e) {
                log.error("PromptWordsOptimized refined error: {}", e.getMessage());
            }
        }
        promptWordsOptimizedInfoMessage.put("value", refined);
        promptWordsOptimizedInfoMessage.put("optType", optType);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(promptWordsOptimizedInfoMessage), false, false);
        ResponseDoneMessage respDoneMessage = new ResponseDoneMessage();
        respDoneMessage.setType(ChatMessagePostType.RESPONSE_DONE.getType());
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(respDoneMessage), false, false);
    }

    /**
     * Returns at once when nothing is pending. The entry is removed before the flag is set, so a
     * reply racing with cancel fails both the flag check and the identity check in
     * returnPromptWordsOptimized.
     */
    public static void cancelPromptWordsOptimized(@NotNull Project project) {
        PromptOptimizeContext context = PROMPT_OPTIMIZE_CONTEXTS.remove(project);
        if (context == null) {
            return;
        }
        // 先翻转该请求的取消标记，回调会观察到标记并丢弃响应。
        context.cancelled.set(true);
        Call call = context.call;
        // A call that is already cancelled is left alone; only a live call is cancelled and
        // logged.
        if (call != null && !call.isCanceled()) {
            call.cancel();
            log.info("PromptWordsOptimized request cancelled");
        }
    }

    /**
     * Optional page, limit and isInitial fields update the shared paging in PromptGPTsUtil before
     * the list is refreshed and sent. page and limit must be numeric strings, or Integer.parseInt
     * throws.
     */
    public static void getAndReturnGPTs(@NotNull Project project, String messageValue) {
        JSONObject valueObj = JSON.parseObject(messageValue);
        boolean isInitial = false;
        if (valueObj != null) {
            if (valueObj.containsKey("page")) {
                PromptGPTsUtil.setPage(Integer.parseInt(valueObj.getString("page")));
            }
            if (valueObj.containsKey("limit")) {
                PromptGPTsUtil.setLimit(Integer.parseInt(valueObj.getString("limit")));
            }
            if (valueObj.containsKey("isInitial")) {
                isInitial = valueObj.getBoolean("isInitial");
            }
        }
        // The refresh gets the negated first-install flag and the negated isInitial, so an initial
        // request passes false as the last argument.
        PromptGPTsUtil.refreshGPTs(project, !PromptGPTsPersistentState.getInstance().isFirstInstallation, !isInitial);
        returnGPTs(project);
    }

    /**
     * Returns the prompt GPTs list to the UI.
     *
     * @param project The current project context.
     */
    public static void returnGPTs(@NotNull Project project) {
        List<PromptGPT> promptGPTsList = PromptGPTsUtil.getAdaptedGPTs();
        JSONObject promptGPTsMessage = new JSONObject();
        promptGPTsMessage.put("type", ChatMessagePostType.RETURN_PROMPT_GPTS_LIST.getType());
        promptGPTsMessage.put("value", promptGPTsList);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(promptGPTsMessage), false, false);
    }

    /**
     * The message must be a JSON object with agent_id; real_agent_id defaults to an empty string
     * and is_custom_agent to false. The detail cache and the multimodal model list are refreshed
     * before returnAgentInfo reads the cache, so the reply reflects the refresh.
     */
    public static void getAndReturnAgentInfo(@NotNull Project project, String messageValue, boolean inline) {
        log.info("get agent detail info req: {}", messageValue);
        JSONObject valueObj = JSON.parseObject(messageValue);
        String agentId = valueObj.getString("agent_id");
        String realAgentId = valueObj.containsKey("real_agent_id") ? valueObj.getString("real_agent_id") : "";
        boolean isCustomAgent = valueObj.containsKey("is_custom_agent") && valueObj.getBooleanValue("is_custom_agent");
        // 刷新agent详情数据，更新缓存
        PromptGPTsUtil.refreshAgentDetailInfo(project, !PromptGPTsPersistentState.getInstance().isFirstInstallation,
                agentId, realAgentId, isCustomAgent);

        // 刷新多模态能力
        CodeAgentKernelService.getInstance(project).setMultimodalModels(agentId);

        returnAgentInfo(project, agentId, inline);
    }

    /**
     * Inline requests go to the inline chat service and all others to the chat panel, with the
     * same message in both cases.
     */
    public static void returnAgentInfo(@NotNull Project project, String agentId, boolean inline) {
        JSONObject agentInfoMessage = new JSONObject();
        // 从用户agent列表缓存中获取指定agent详细信息
        PromptGptDetail promptGptDetail = PromptGPTsUtil.getAdaptedAgentInfoByTask(agentId);
        // Credits are injected into the detail before serialization, so every reply carries the
        // cached credits of each listed model.
        injectCreditToModelList(promptGptDetail);
        // The detail is serialized first, so value in the sent message is a JSON string nested
        // inside the outer JSON, not an object.
        String adaptedAgents = JSON.toJSONString(promptGptDetail);
        log.debug("returnAgentDetailInfo: {}", adaptedAgents);
        agentInfoMessage.put("type", ChatMessagePostType.RETURN_AGENT_DETAIL_INFO.getType());
        agentInfoMessage.put("value", adaptedAgents);
        agentInfoMessage.put("agent_id", agentId);
        if (inline) {
            InlineChatService.getInstance(project).postRawMessage(JSON.toJSONString(agentInfoMessage));
        } else {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(agentInfoMessage), false, false);
        }
    }

    /**
     * 将 credit 信息注入到 PromptGptDetail 的 modelInfo.modelList 中
     * 遍历 modelList 中的每个模型，根据其 model_parameters 中的 modelId 查询 credit 数据，
     * 并放入对应模型的 credit 字段中
     *
     * @param promptGptDetail 需要注入 credit 的模型详情对象
     */
    private static void injectCreditToModelList(PromptGptDetail promptGptDetail) {
        // Models without model_parameters or model_id, or with no cached credit, are left
        // unchanged. Any exception, such as an entry that is not an object, skips the write-back,
        // so the model list keeps its original string.
        if (promptGptDetail == null || promptGptDetail.getModelInfo() == null) {
            return;
        }

        String modelListStr = promptGptDetail.getModelInfo().getModelList();
        if (modelListStr == null || modelListStr.isEmpty()) {
            return;
        }

        try {
            // 解析 modelList，结构: [{"model_parameters": {"model_id": "o3-mini"}, ...}, ...]
            JSONArray modelArray = JSON.parseArray(modelListStr);
            for (Object modelObj : modelArray) {
                JSONObject modelJson = (JSONObject) modelObj;

                // 从 model_parameters 中获取 modelId
                JSONObject modelParamJson = modelJson.getJSONObject("model_parameters");
                if (modelParamJson == null) {
                    continue;
                }
                String modelId = modelParamJson.getString("model_id");
                if (modelId == null || modelId.isEmpty()) {
                    continue;
                }

                // 查询该模型对应的 credit 数据（从本地缓存 ModelCreditCache 中读取）
                List<ModelCreditVO> creditList = ModelCreditCache.getInstance().get(modelId);
                // The cache must return a list, possibly empty, for every model id; an empty list
                // adds no credit field.
                if (!creditList.isEmpty()) {
                    // 将 credit 信息转换为 JSONArray，放入对应 modelJson 的 credit 字段中
                    JSONArray creditArray = new JSONArray();
                    for (ModelCreditVO creditVO : creditList) {
                        JSONObject creditJson = new JSONObject();
                        creditJson.put("input_from", creditVO.getInputFrom());
                        creditJson.put("input_to", creditVO.getInputTo());
                        creditJson.put("output_from", creditVO.getOutputFrom());
                        creditJson.put("output_to", creditVO.getOutputTo());
                        // Numeric fields arrive as strings and are sent as doubles; a missing or
                        // unparsable value becomes 0.0. status is converted the same way, so "1"
                        // becomes 1.0.
                        creditJson.put("ratio", toDouble(creditVO.getRatio()));
                        creditJson.put("input_price", toDouble(creditVO.getInputPrice()));
                        creditJson.put("output_price", toDouble(creditVO.getOutputPrice()));
                        creditJson.put("cache_price", toDouble(creditVO.getCachePrice()));
                        creditJson.put("status", toDouble(creditVO.getStatus()));
                        // The two display ratios use the suffix-stripping variant, so a value like
                        // "1.5x" is sent as 1.5.
                        creditJson.put("ratio_display", toDouble(creditVO.getRatioDisplay(), true));
                        creditJson.put("before_display_ratio", toDouble(creditVO.getBeforeRatioDisplay(), true));
                        creditArray.add(creditJson);
                    }
                    modelJson.put("credit", creditArray);
                }
            }

            // 将更新后的 modelList 写回 PromptGptDetail
            promptGptDetail.getModelInfo().setModelList(modelArray.toJSONString());
        } catch (Exception e) {
            log.error("[injectCreditToModelList] Failed to inject credit info: {}", e.getMessage());
        }
    }

    /**
     * 将字符串转换为 double
     * 用于支持 ratio, input_price, output_price 等字段
     *
     * @param value 字符串值
     * @return double值，解析失败或空值时返回 0.0
     */
    private static double toDouble(String value) {
        if (value == null || value.isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            log.error("[toDouble] Failed to parse double value: {}", value);
            return 0.0;
        }
    }

    /**
     * 将字符串转换为 double，兼容 ratio_display/before_display_ratio 这类带 x 倍数后缀的值。
     *
     * @param value       接口返回的字符串值
     * @param stripSuffix 是否需要移除 x 倍数后缀
     * @return 转换后的 double 值；解析失败或空值时返回 0.0
     */
    private static double toDouble(String value, boolean stripSuffix) {
        if (!stripSuffix) {
            return toDouble(value);
        }
        if (value == null || value.isEmpty()) {
            return 0.0;
        }
        try {
            // 移除 x 后缀再转换，例如 0.7x -> 0.7。
            String cleaned = value.replace("x", "").trim();
            // Every lower-case x is removed, not only a trailing one, and blanks are trimmed, so "
            // 2x " gives 2.0. A capital X is kept and fails parsing, which gives 0.0.
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException e) {
            log.error("[toDouble] Failed to parse double value with suffix: {}", value);
            return 0.0;
        }
    }

    /**
     * The stored value is JSON object text that maps agent id to personal prompt; an empty store
     * is sent as an empty object. Parse or send errors are only logged, and the UI then gets
     * nothing.
     */
    public static void getAndReturnGPTsPersonalPrompts(@NotNull Project project) {
        String personalPromptMap = PromptGPTsPersistentState.getInstance().getPersonalPromptMapInfo();
        JSONObject personalPromptMapObj = new JSONObject();
        try {
            if (!personalPromptMap.isEmpty()) {
                personalPromptMapObj = JSONObject.parseObject(personalPromptMap);
            }
            JSONObject personalPromptMessage = new JSONObject();
            personalPromptMessage.put("type", ChatMessagePostType.RETURN_CUSTOMIZE_PERSONAL_PROMPT.getType());
            personalPromptMessage.put("value", personalPromptMapObj);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(personalPromptMessage), false, false);

        } catch (Exception e) {
            log.error("get and return GPTs personal prompts error: {}", e.getMessage());
        }
    }

    /**
     * Overwrites one agent's prompt in the stored map and keeps the others, then sends the whole
     * map again so the UI sees the merged state.
     */
    public static void updateGPTsPersonalPrompts(@NotNull Project project, @NotNull JSONObject messageValue) {
        String agentId = messageValue.getString("agentId");
        String prompt = messageValue.getString("value");
        try {
            String personalPromptMap = PromptGPTsPersistentState.getInstance().getPersonalPromptMapInfo();
            JSONObject personalPromptMapObj = new JSONObject();
            if (!personalPromptMap.isEmpty()) {
                personalPromptMapObj = JSON.parseObject(personalPromptMap);
            }
            personalPromptMapObj.put(agentId, prompt);
            PromptGPTsPersistentState.getInstance().setPersonalPromptMapInfo(personalPromptMapObj.toJSONString());
            getAndReturnGPTsPersonalPrompts(project);
        } catch (Exception e) {
            log.error("update GPTs personal prompts error: {}", e.getMessage());
        }
    }

    /**
     * Falls back to the fixed default agent id when nothing is stored or parsing fails.
     * getLastSelectGPTInfo can itself save a replacement selection, so this read may write state.
     */
    public static String getLastAgentId(@NotNull Project project){
        String agentId = "CodeAgent";
        try{
            String lastSelectGPTInfo = getLastSelectGPTInfo(project);

            if (ObjectUtils.isNotEmpty(lastSelectGPTInfo)) {
                JSONObject lastSelectGPTInfoJson = JSONObject.parseObject(lastSelectGPTInfo);
                agentId = lastSelectGPTInfoJson.getString("agent_id");
            }
        }catch (Exception e){
            log.error("get last agent id error:{}",e.getMessage());
        }
        return agentId;
    }

    /**
     * Stores the selection string under the current release type, both in the global record and in
     * the per-project map keyed by the project base directory path. Its agent_id becomes the chat
     * manager's current agent. AgentService.updateSelectedGPT runs afterwards even if storing
     * failed.
     */
    public static void updateSelectedGPT(@NotNull Project project, String messageValue) {
        try {
            String lastSelectGPTMap = PromptGPTsPersistentState.getInstance().getLastSelectGPT(project);
            JSONObject lastSelectGPTMapObj = new JSONObject();

            if (!lastSelectGPTMap.isEmpty()) {
                lastSelectGPTMapObj = JSONObject.parseObject(lastSelectGPTMap);
            }
            // Keying by release type keeps separate selections per release channel in one stored
            // object.
            lastSelectGPTMapObj.put(VersionUtil.getReleaseType(), messageValue);
            // 存储
            PromptGPTsPersistentState.getInstance().setLastSelectGPT(lastSelectGPTMapObj.toJSONString());
            log.info("update Selected GPT info: {}", lastSelectGPTMapObj.toJSONString());
            PromptGPTsPersistentState.getInstance().getProjectLastestGpt()
                    .put(project.getBaseDir().getPath(), lastSelectGPTMapObj.toJSONString());
            JSONObject lastGPTInfoMessage = JSON.parseObject(messageValue);
            ChatMessageManager.getInstance(project).setCurrentAgentId(lastGPTInfoMessage.getString("agent_id"));
        } catch (Exception e) {
            log.error("update Selected GPT info error: {}", e.getMessage());
        }
        AgentService.getInstance(project).updateSelectedGPT();
    }

    /**
     * Send the last selected GPT info to the UI.
     *
     * @param project The project context
     */
    public static void sendLastGPTInfo(@NotNull Project project, boolean inline) {
        // On first installation the agent list is refreshed first, so getLastSelectGPTInfo has a
        // list to fall back on.
        if (PromptGPTsPersistentState.getInstance().isFirstInstallation) {
            PromptGPTsUtil.refreshGPTs(project, false, false);
        }
        try {
            String lastGPTInfoValue = getLastSelectGPTInfo(project);
            JSONObject lastGPTInfoMessage = new JSONObject();
            lastGPTInfoMessage.put("type", ChatMessagePostType.RETURN_LAST_SELECT_GPT.getType());
            lastGPTInfoMessage.put("value", lastGPTInfoValue);

            // The current agent is set before sending, so the chat manager agrees with what the UI
            // will show.
            ChatMessageManager.getInstance(project).setCurrentAgentId(JSON.parseObject(lastGPTInfoValue).getString("agent_id"));
            log.info("send last GPT info: {}", lastGPTInfoValue);
            if (inline) {
                InlineChatService.getInstance(project).postRawMessage(JSON.toJSONString(lastGPTInfoMessage));
            } else {
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(lastGPTInfoMessage), false, false);
            }
        } catch (Exception e) {
            log.error("send last GPT info error: {}", e.getMessage());
        }
    }

    /**
     * Reads the selection stored for the current release type, lets AgentService replace it with a
     * substitute agent, and checks it against the adapted list, or the local list when that is
     * empty. A blank or unlisted selection is replaced by the entry whose id matches the fixed
     * default ignoring case, or else by the first entry, and that choice is saved.
     */
    public static String getLastSelectGPTInfo(Project project) {
        String lastGPTInfo = PromptGPTsPersistentState.getInstance().getLastSelectGPT(project);
        String lastGPTInfoValue = "";
        if (!lastGPTInfo.isEmpty()) {
            JSONObject lastGPTInfoMap = JSON.parseObject(lastGPTInfo);
            lastGPTInfoValue = lastGPTInfoMap.getString(VersionUtil.getReleaseType());
        }
        // 检查是否有可替换的Agent，然后对lastAgent信息进行更新
        lastGPTInfoValue = AgentService.getInstance(project).updateUserSelect(lastGPTInfoValue);

        List<PromptGPT> gptList = PromptGPTsUtil.getAdaptedGPTs();
        if (gptList.isEmpty()) {
            gptList = PromptGPTsUtil.getGPTsFromLocal();
        }
        // Membership uses PromptGPT equality on the parsed stored JSON, so a stored entry that
        // differs in any compared field counts as missing.
        if (StringUtils.isBlank(lastGPTInfoValue) || !gptList.contains(JSON.parseObject(lastGPTInfoValue, PromptGPT.class))) {
            boolean findAgent = false;
            for (PromptGPT promptGPT : gptList) {
                // There is no break, so if several entries match, the last one wins.
                if ("CodeAgent".equalsIgnoreCase(promptGPT.getAgentId())) {
                    lastGPTInfoValue = JSON.toJSONString(promptGPT);
                    findAgent = true;
                }
            }
            if (!findAgent) {
                lastGPTInfoValue = JSON.toJSONString(gptList.get(0));
            }
            // The saved record is rebuilt with only the current release type's key, so selections
            // under other release types are dropped from the global record.
            JSONObject lastSelectGPTMapObj = new JSONObject();
            lastSelectGPTMapObj.put(VersionUtil.getReleaseType(), lastGPTInfoValue);
            PromptGPTsPersistentState.getInstance().setLastSelectGPT(lastSelectGPTMapObj.toJSONString());
            log.info("set last GPT info: {}", lastSelectGPTMapObj.toJSONString());
            PromptGPTsPersistentState.getInstance().getProjectLastestGpt()
                    .put(project.getBaseDir().getPath(), lastSelectGPTMapObj.toJSONString());
        }
        log.info("get last GPT info: {}", lastGPTInfoValue);
        return lastGPTInfoValue;
    }

    /**
     * Retags the incoming message as RETURN_TRANSLATION, keeps its other fields, and sends it from
     * the event dispatch thread; a JSON error while sending is only logged.
     */
    public static void getReturnTranslation(@NotNull Project project, String message) {
        JSONObject jsonObject = JSONObject.parseObject(message);
        jsonObject.put("type", ChatMessagePostType.RETURN_TRANSLATION.getType());
        Runnable runnable = () -> {
            try {
                // Use the ChatMessageManager to send the message
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
            } catch (JSONException ex) {
                log.error("Failed to send prompts: {}", ex.getMessage());
            }
        };
        UiUtils.invokeOnEdt(runnable);
    }

    /**
     * Expects an object whose data holds total and list. A missing total becomes 0 and a missing
     * list null; a missing data or unparsable text yields an empty object instead of an exception.
     */
    public static JSONObject getTotalAndListFromResponse(String response) {
        try {
            JSONObject jsonResult = JSON.parseObject(response);
            JSONObject data = jsonResult.getJSONObject("data");
            int total = data.getIntValue("total");
            JSONArray list = data.getJSONArray("list");
            JSONObject object = new JSONObject();
            object.put("total", total);
            object.put("list", list);
            return object;
        } catch (Exception e) {
            log.error("Parse json object failed from knowledge repo or assert: {}", e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Same shape as getTotalAndListFromResponse, but returns the two knowledge-base arrays next to
     * total.
     */
    public static JSONObject getRepoAssetsFromResponse(String response) {
        try {
            JSONObject jsonResult = JSON.parseObject(response);
            JSONObject data = jsonResult.getJSONObject("data");
            int total = data.getIntValue("total");
            JSONObject object = new JSONObject();
            object.put("total", total);
            object.put("knowledgeBaseSetList", data.getJSONArray("knowledgeBaseSetList"));
            object.put("knowledgeBaseList", data.getJSONArray("knowledgeBaseList"));
            return object;
        } catch (Exception e) {
            log.error("Parse json object failed from knowledge repo and asset: {}", e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Turns each webview context entry into the payload shape the server receives, chosen by its
     * type, and sums a character length for text, file, folder, terminal and problem entries only.
     * Other types add entries but no length, and unknown types are skipped. With
     * needIsFromMessages false, is_from_messages is null on every entry. An exception in any entry
     * stops the loop and returns what was built so far.
     */
    public static Pair<Long,JSONArray> getContexts(Project project, JSONArray contextArray, boolean needIsFromMessages, String agentId) {
        JSONArray contexts = new JSONArray();
        long totalLength = 0L;
        if (Objects.isNull(contextArray)) {
            return Pair.create(totalLength,contexts);
        }
        try {
            for (int i = 0; i < contextArray.size(); i++) {
                JSONObject contextObj = contextArray.getJSONObject(i);
                Boolean isFromMessages = needIsFromMessages ? contextObj.getBoolean("isFromMessages") : null;
                JSONObject valueObj = contextObj.getJSONObject("value");
                // A missing type makes this switch throw, which ends processing through the catch
                // below.
                switch (contextObj.getString("type")) {
                    case "text" : {
                        totalLength += addTextContext(contexts, valueObj, isFromMessages);
                        break;
                    }
                    case "file" : {
                        totalLength += addFileContext(project, contexts, contextObj, isFromMessages, agentId);
                        break;
                    }
                    case "folder" : {
                        totalLength +=  addFolderContext(project, contexts, valueObj, isFromMessages, agentId);
                        break;
                    }
                    case "terminal" : {
                        totalLength +=  addTerminalContext(project, contexts, valueObj, isFromMessages);
                        break;
                    }
                    case "problems" : {
                        totalLength +=  addProblemContext(project, contexts, valueObj, isFromMessages);
                        break;
                    }
                    case "codebase" : {
                        // The codebase branch ignores the entry's value and adds no length; the id
                        // comes from the local index service.
                        addCodeBaseContext(project, contexts, valueObj);
                        break;
                    }
                    case "knowledge": {
                       addRagContext(contexts, valueObj, isFromMessages);
                       break;
                    }
                    case "rules" : {
                        addRulesContext(contexts, valueObj, isFromMessages);
                        break;
                    }
                    case "expert rules": {
                        addExpertRulesContext(project, contexts, valueObj, isFromMessages);
                        break;
                    }
                    case "commit": {
                        addCommitContext(contexts, valueObj, isFromMessages);
                        break;
                    }
                    case "symbol": {
                        addSymbolContext(project, contexts, valueObj, isFromMessages);
                        break;
                    }
                    case "picture": {
                        addPictureContext(contexts, valueObj, isFromMessages);
                        break;
                    }
                    case "command": {
                        addCommandContext(contexts, valueObj, isFromMessages);
                        break;
                    }
                    case "skill": {
                        addskillContext(contexts, valueObj, isFromMessages);
                        break;
                    }
                    default:
                        // 其他类型的 context 暂不处理
                        break;
                }

            }
        } catch (Exception e) {
            log.info("Failed to get contexts from webview. cause {}", e.getMessage());
            log.debug("contextArray = {}", contextArray);
        }
        return Pair.create(totalLength,contexts);
    }

    /**
     * Counts tokens, not characters, in three buckets: TEXT for the total, GLOBAL_CONTEXTS for
     * referenced files and RULERS_CONTEXTS for selected expert rules. Files go into both TEXT and
     * GLOBAL_CONTEXTS, so a 300-token file plus 50 tokens of text gives TEXT 350 and
     * GLOBAL_CONTEXTS 300. A null array returns an empty map, and an exception keeps the counts
     * reached so far.
     */
    public static Map<TokenCalculationEnum, Long> getCalculationToken(Project project, JSONArray contextArray, String agentId) {
        Map<TokenCalculationEnum, Long> tokenCalculationMap = new HashMap<>();
        if (Objects.isNull(contextArray)) {
            return new HashMap<>();
        }
        long curGlobalRefLen = 0L;
        long curRulesReLen = 0L;
        long curInputLength = 0L;
        try {
            for (int i = 0; i < contextArray.size(); i++) {
                JSONObject contextObj = contextArray.getJSONObject(i);
                JSONObject valueObj = contextObj.getJSONObject("value");
                switch (contextObj.getString("type")) {
                    case "text" : {
                        curInputLength += getTextContexts(valueObj);
                        break;
                    }
                    case "file" : {
                        long fileContextLength = 0L;
                        // For the code agent, file references count as zero in both buckets.
                        if (!AgentUtil.isCodeAgent(agentId)) {
                            fileContextLength = getFileContext(project, valueObj);
                        }
                        curGlobalRefLen += fileContextLength;
                        curInputLength += fileContextLength;
                        break;
                    }
                    case "folder" : {
                        curInputLength +=  getFolderContext(project, valueObj);
                        break;
                    }
                    case "terminal" : {
                        curInputLength +=  getTerminalContext(project, valueObj);
                        break;
                    }
                    case "problems" : {
                        // Problem tokens come from the file selected in the editor, not from the
                        // entry's value.
                        curInputLength +=  getProblemContext(project);
                        break;
                    }
                    case "expert rules": {
                        // Selected expert rules count only in their own bucket here;
                        // validateContextLength adds them to the total.
                        curRulesReLen += getRulesContexts(project, valueObj);
                        break;
                    }
                    default:
                        // 其他类型的 context 暂不处理
                        break;
                }

            }
        } catch (Exception e) {
            log.info("Failed to get global contexts from webview. cause {}", e.getMessage());
        }
        // All three keys are always present on this path, so callers can unbox them; only the
        // null-array return lacks them.
        tokenCalculationMap.put(TokenCalculationEnum.TEXT, curInputLength);
        tokenCalculationMap.put(TokenCalculationEnum.GLOBAL_CONTEXTS, curGlobalRefLen);
        tokenCalculationMap.put(TokenCalculationEnum.RULERS_CONTEXTS, curRulesReLen);
        return tokenCalculationMap;
    }

    /**
     * Returns 0 for a missing input; otherwise the encoder's token count, which usually differs
     * from the character count.
     */
    public static Long getTextContexts(JSONObject valueObj) {
        long totalLength = 0L;
        String input = valueObj.getString("input");
        if (input == null) {
            return totalLength;
        }
        IntArrayList encoded = ENCODING.encode(input);
        totalLength += encoded.size();
        return totalLength;
    }

    /**
     * Makes the same choice as addTerminalContext but returns tokens: the id "terminalLastCommand"
     * counts the last command, and any other non-blank id counts the tail of the active terminal.
     * A blank id counts as 0.
     */
    private static long getTerminalContext(@NotNull Project project, JSONObject value) {
        String type = value.getString("id");
        if (StringUtils.isBlank(type)) {
            return 0L;
        }
        // 最后一条命令
        String content;
        if ("terminalLastCommand".equals(type)) {
            content = TerminalContextUtil.getLastCommandContent(project);
        } else {
            // 全部终端内容
            content = TerminalContextUtil.getCurrentActiveWidgetContent(project);
            // Keeps only the last MAX_CONTEXT_TERMINAL_FULL_SIZE characters: with a limit N, text
            // of N + 10 characters loses its first 10. Shorter text is kept whole, and null
            // becomes empty.
            content = content != null ? content.substring(Math.max(0, content.length() - ConstantUtil.MAX_CONTEXT_TERMINAL_FULL_SIZE)) : "";
        }
        IntArrayList encoded = ENCODING.encode(content);
        return encoded.size();
    }

    /**
     * For each highlighted problem in the editor's selected file, counts tokens of its description
     * and of the code from five lines above its start line to five lines below its end line,
     * clamped to the document.
     */
    private static long getProblemContext(@NotNull Project project) {
        VirtualFile virtualFile = FileUtils.getSelectedVirtualFile(project);
        if (virtualFile == null) {
            return 0L;
        }
        // 统计问题描述及其上下文代码的 token 数
        AtomicLong totalLength = new AtomicLong();
        // The document is fetched inside a read action, as the platform requires for document
        // access off the event thread.
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
        List<HighlightInfo> problems = ProblemsContextUtil.getProblems(project, document);
        problems.forEach(highlightInfo -> {
            int startLine = document.getLineNumber(highlightInfo.getStartOffset());
            int endLine = document.getLineNumber(highlightInfo.getEndOffset());
            int contextStartLine = document.getLineStartOffset(Math.max(0, startLine - 5));
            int contextEndLine = document.getLineEndOffset(Math.min(endLine + 5, document.getLineCount() - 1));
            String context = new TextRange(contextStartLine, contextEndLine).substring(document.getText());
            String errorInfo = highlightInfo.getDescription();
            ENCODING.encode(errorInfo);
            if (errorInfo != null) {
                totalLength.addAndGet(ENCODING.encode(errorInfo).size());
            }
            totalLength.addAndGet(ENCODING.encode(context).size());
        });
        return totalLength.get();
    }

    /**
     * An empty base64 value adds no entry and is only logged.
     */
    private static void addPictureContext(JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        String content = value.getString("base64");

        // 判断 content 是否为空
        if (StringUtils.isNotBlank(content)) {
            // 检查是否为内网版本
            if (VersionUtil.isInternal() && content.contains(",")) {
                // Internal builds send only the segment after the first comma, so
                // "data:image/png;base64,AAAA" becomes "AAAA"; other builds send the whole string.
                content = content.split(",")[1];
            }

            // 构建图片上下文对象
            JSONObject pictureContext = new JSONObject();
            pictureContext.put("type", "picture");
            pictureContext.put("is_from_messages", isFromMessages);
            pictureContext.put("name", value.getString("title"));
            pictureContext.put("absolutePath", value.getString("absolutePath"));
            pictureContext.put("path", value.getString("path"));
            pictureContext.put("content", content);

            // 将上下文对象添加到 contexts 中
            contexts.add(pictureContext);
        } else {
            log.error("picture base64 context is empty.");
        }
    }

    /**
     * Hc builds always use the inline content. Other builds read the rule file for PROJECT-sourced
     * rules from the base path plus filePath, and send empty content when that path resolves
     * outside the project.
     */
    private static void addExpertRulesContext(Project project, JSONArray contexts, JSONObject valueObj, Boolean isFromMessages) {
        JSONObject ruleContext = new JSONObject();
        ruleContext.put("is_from_messages", isFromMessages);
        String source = valueObj.getString("source");
        if (VersionUtil.isHc()) {
            ruleContext.put("content", valueObj.getString("content"));
        } else {
            if ("PROJECT".equalsIgnoreCase(source)) {
                // filePath is joined to the base path without a separator, so a filePath such as
                // "/rules/a.mdc" gives the base path followed by /rules/a.mdc.
                File file = new File(project.getBasePath() + valueObj.getString("filePath"));
                ruleContext.put("content", isInsideFolder(String.valueOf(project.getBasePath()), file)
                        ? FileUtils.readFileContent(file) : "");
            } else {
                ruleContext.put("content", valueObj.getString("content"));
            }
        }
        ruleContext.put("level", valueObj.getString("level"));
        // The webview's triggerType is sent as match_mode and its title as name.
        ruleContext.put("match_mode", valueObj.getString("triggerType"));
        ruleContext.put("type", "expert rules");
        ruleContext.put("name", valueObj.getString("title"));
        ruleContext.put("source", source);
        ruleContext.put("id", valueObj.getString("id"));
        contexts.add(ruleContext);
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved before the check.
     * A separator is added to the base before the prefix test: base /p accepts /p/r.mdc but
     * rejects /pr/r.mdc. The base itself counts as inside, and a path that cannot be resolved
     * counts as outside.
     */
    private static boolean isInsideFolder(String baseFolder, File file) {
        try {
            String basePath = new File(baseFolder).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator);
        } catch (IOException e) {
            log.error("resolve rule file path error: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Renames the webview's camelCase commit fields to snake_case; the diff text is sent
     * unchanged, and displayName only when non-empty.
     */
    private static void addCommitContext(JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        JSONObject commitContext = new JSONObject();
        commitContext.put("type", "commit");
        commitContext.put("is_from_messages", isFromMessages);
        String displayName = value.getString("displayName");
        if (StringUtils.isNotEmpty(displayName)) {
            commitContext.put("displayName", displayName);
        }
        commitContext.put("commit_author", value.getString("commitAuthor"));
        commitContext.put("commit_time", value.getString("commitTime"));
        commitContext.put("commit_message", value.getString("commitMessage"));
        commitContext.put("diff", value.getString("commitDiff"));
        commitContext.put("commit_id", value.getString("commitId"));
        contexts.add(commitContext);
    }

    /**
     * Needs value.jumpLocation with an integer offset. Usages are searched from the parent of the
     * element at that offset, inside a read action because the search walks PSI; with no element
     * or no parent the usage array is empty.
     */
    private static void addSymbolContext(Project project, JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        JSONObject symbolContext = new JSONObject();
        JSONObject jumpLocation = value.getJSONObject("jumpLocation");
        int offset = jumpLocation.getInteger("offset");
        // 选中符号的引用结果
        String absolutePath = value.getString("absolutePath");
        JSONArray symbolUsages = ApplicationManager.getApplication().runReadAction(
            (Computable<JSONArray>) () -> {
                PsiElement element = SymbolsSearchUtil.getPsiElementByOffset(offset, absolutePath, project);
                if (element == null || element.getParent() == null) {
                    return new JSONArray();
                }
                return SymbolsSearchUtil.getSymbolUsages(element.getParent());
            });

        symbolContext.put("type", "symbol");
        symbolContext.put("is_from_messages", isFromMessages);
        symbolContext.put("symbol_name", value.getString("displayName"));
        symbolContext.put("symbol_path", value.getString("filePath"));
        symbolContext.put("start_line", value.getInteger("startLine"));
        symbolContext.put("end_line", value.getInteger("endLine"));
        // The symbol's source text comes from jumpLocation, while name, path and line numbers come
        // from the outer value.
        symbolContext.put("symbol_content", jumpLocation.getString("symbol_content"));
        symbolContext.put("symbol_usage", symbolUsages);
        contexts.add(symbolContext);
    }

    /**
     * Sent with type "knowledge" rather than "rules", with the whole value object under new_rules
     * and no is_from_messages.
     */
    private static void addRulesContext(JSONArray contexts, JSONObject valueObj, Boolean isFromMessages) {
        JSONObject fileContext = new JSONObject();
        fileContext.put("type", "knowledge");
        fileContext.put("new_rules", valueObj);
        contexts.add(fileContext);
    }

    /**
     * Copies four descriptive fields of the skill; no is_from_messages is set.
     */
    private static void addskillContext(JSONArray contexts, JSONObject valueObj, Boolean isFromMessages) {
        JSONObject fileContext = new JSONObject();
        fileContext.put("type", "skill");
        fileContext.put("name", valueObj.getString("name"));
        fileContext.put("displayName", valueObj.getString("displayName"));
        fileContext.put("description", valueObj.getString("description"));
        fileContext.put("absolutePath", valueObj.getString("absolutePath"));
        contexts.add(fileContext);
    }

    private static long addTextContext(JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        JSONObject textContext = new JSONObject();
        textContext.put("type", "text");
        textContext.put("is_from_messages", isFromMessages);
        String input = value.getString("input");
        textContext.put("content", input);
        contexts.add(textContext);
       // Returns the input's character count, not tokens, so "abc" adds 3. A null input is still
       // added as an entry with null content.
       return input == null ? 0L : input.length();
    }

    /**
     * Builds one file entry and returns its content length in characters. Case-card entries send
     * their caseCode directly. Other files are found by absolutePath, or by base path plus
     * relative path, and an unresolvable file adds nothing. startLine -1 sends the whole document,
     * a positive startLine sends the inclusive range up to endLine clamped to the line count, and
     * any other value sends empty content.
     */
    private static long addFileContext(@NotNull Project project, JSONArray contexts, JSONObject contextObj, Boolean isFromMessages, String agentId) {
        JSONObject value = contextObj.getJSONObject("value");
        JSONObject fileContext = new JSONObject();
        fileContext.put("type", "file");
        fileContext.put("is_from_messages", isFromMessages);
        String displayName = value.getString("displayName");
        if (StringUtils.isNotEmpty(displayName)) {
            fileContext.put("displayName", displayName);
        }
        String fileContent = "";

        // 处理案例用例生成的卡片
        Boolean isCaseCardTrigger = contextObj.getBoolean("isCaseCardTrigger");
        if (isCaseCardTrigger != null && isCaseCardTrigger) {
            fileContent = value.getString("caseCode");
            fileContext.put("content", fileContent);
            contexts.add(fileContext);
            // Case cards skip path resolution, so the caseCode must be present; its length is
            // returned.
            return fileContent.length();
        }

        String filePath = value.getString("path");
        String absolutePath = value.getString("absolutePath");
        if (StringUtils.isBlank(absolutePath)) {
            absolutePath = project.getBasePath()  + File.separator + filePath;
        }
        VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, project);
        if (virtualFile == null) {
            return 0L;
        }
        fileContext.put("name", value.getString("displayName"));
        fileContext.put("path", filePath);
        fileContext.put("in_workspace", true);
        Integer startLine = value.getInteger("startLine");
        if (startLine != null && startLine == -1) {
            Document document =  ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
            if (document != null) {
                if (AgentUtil.isCodeAgent(agentId)) {
                    // The code agent gets every line prefixed with its one-based number through
                    // addLineNumbersToContent; other agents get the raw text.
                    fileContent = addLineNumbersToContent(document, 1, document.getLineCount());
                } else {
                    fileContent = document.getText();
                }
            }
        } else if (startLine != null && startLine > 0) {
            Document doc =  ReadAction.compute(() ->FileDocumentManager.getInstance().getDocument(virtualFile));
            int lineCount = doc.getLineCount();
            int endLine = Math.min(value.getInteger("endLine"), lineCount);
            JSONObject lineRange = new JSONObject();
            lineRange.put("start", startLine);
            lineRange.put("end", endLine);
            fileContext.put("line_range", lineRange);
            if (AgentUtil.isCodeAgent(agentId)) {
                fileContent = addLineNumbersToContent(doc, startLine, endLine);
            } else {
                // Document offsets are zero-based, hence startLine - 1 and endLine - 1; the text
                // runs to the end of endLine without its line break.
                fileContent = ReadAction.compute(() -> new TextRange(doc.getLineStartOffset(startLine - 1), doc.getLineEndOffset(endLine - 1)).substring(doc.getText()));
            }
            // For the fixed default agent id and for ask agents, a ranged reference also carries
            // the file's total line count and replaces the relative path with the canonical path.
            if ("CodeAgent".equals(agentId) || AgentUtil.isAskAgent(project, agentId)) {
                fileContext.put("isNewClient", Boolean.TRUE);
                fileContext.put("toolLines", lineCount);
                fileContext.put("path", virtualFile.getCanonicalPath());
            }
        }
        if (AgentUtil.isAskAgent(project, agentId)) {
            // Ask agents get their own line formatting applied to whatever content was chosen
            // above, including empty content.
            fileContent = AskAgentService.getInstance(project).addContentLines(fileContent);
        }
        fileContext.put("content", fileContent);
        contexts.add(fileContext);
        return fileContent.length();
    }

    /**
     * 为指定文档内容添加文件行号
     * @param doc 目标文档
     * @param startLine 起始行号（含）
     * @param endLine 结束行号（含）
     * @return 添加行号后的文档内容
     */
    private static String addLineNumbersToContent(Document doc, int startLine, int endLine) {
        StringBuilder contentWithLineNumbers = new StringBuilder();
        for (int lineNum = startLine; lineNum <= endLine; lineNum++) {
            // 获取目标行在文档中的起始/结束偏移量(0-based索引)
            int docLineIndex = lineNum - 1; // 将1-based行号转为0-based索引
            int lineStartOffset = doc.getLineStartOffset(docLineIndex);
            int lineEndOffset = doc.getLineEndOffset(docLineIndex);

            // 提取原始行内容
            String lineContent = new TextRange(lineStartOffset, lineEndOffset).substring(doc.getText());

            // 拼接带行号的内容（含换行符）
            contentWithLineNumbers.append(lineNum).append(" ->       ").append(lineContent).append(System.lineSeparator());
        }

        // 移除最后一个多余的换行符
        if (contentWithLineNumbers.length() > 0) {
            // Exactly one separator's length is removed, the one appended after the last line.
            contentWithLineNumbers.setLength(contentWithLineNumbers.length() - System.lineSeparator().length());
        }
        return contentWithLineNumbers.toString();
    }

    /**
     * 统计引用文件内容的 token 数
     */
    private static long getFileContext(@NotNull Project project, JSONObject value) {
        // Resolves the file the same way as addFileContext, but counts tokens of the raw text
        // without line numbers.
        String fileContent = "";
        String absolutePath = value.getString("absolutePath");
        if (StringUtils.isBlank(absolutePath)) {
            absolutePath = project.getBasePath()  + File.separator + value.getString("path");
        }
        VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, project);
        if (virtualFile == null) {
            return 0L;
        }
        Integer startLine = value.getInteger("startLine");
        if (startLine != null && startLine == -1) {
            Document document =  ReadAction.compute(()-> FileDocumentManager.getInstance().getDocument(virtualFile));
            if (document != null) {
                fileContent = document.getText();
            }
        } else if (startLine != null && startLine > 0) {
            Integer endLine = value.getInteger("endLine");
            Document doc =  ReadAction.compute(() ->FileDocumentManager.getInstance().getDocument(virtualFile));
            fileContent = ReadAction.compute(() -> new TextRange(doc.getLineStartOffset(startLine - 1), doc.getLineEndOffset(endLine - 1)).substring(doc.getText()));
        }
        IntArrayList encoded = ENCODING.encode(fileContent);
        return encoded.size();
    }

    /**
     * Counts tokens of the file tree serialized as a JSON array of relative paths, the same text
     * whose character length addFolderContext returns.
     */
    private static long getFolderContext(@NotNull Project project, JSONObject value) {
        String absolutePath = value.getString("absolutePath");
        VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, project);
        if (virtualFile == null) {
            return 0L;
        }
        List<String> fileTree = getFileTree(project, virtualFile);
        IntArrayList encoded = ENCODING.encode(JSON.toJSONString(fileTree));
        return encoded.size();
    }

    /**
     * 添加(codebase)上下文
     */
    private static void addCodeBaseContext(@NotNull Project project, JSONArray contexts, JSONObject value) {
        // Backslashes in the base path become forward slashes before the lookup. Only an "ok"
        // status with an object result adds an entry, and its one codebaseId is sent as codebase,
        // personal and base id. The value parameter is not read.
        JSONObject codeBaseContext = new JSONObject();
        LocalKernelSearchTurboService localKernelSearchTurboService = new LocalKernelSearchTurboService();
        CodebaseInfoResponse codebaseInfo = localKernelSearchTurboService.getCodebaseInfo(project.getBasePath().replace("\\","/"));
        if (codebaseInfo.getStatus().equals("ok")) {
            Object result = codebaseInfo.getResult();
            if (result instanceof JSONObject jsonObject) {
                String codebaseId = jsonObject.getString("codebaseId");
                String branch = jsonObject.getString("branch");
                codeBaseContext.put("codebase_id", codebaseId);
                codeBaseContext.put("branch", branch);
                codeBaseContext.put("personal_codebase_id",codebaseId);
                codeBaseContext.put("base_codebase_id",codebaseId);
                codeBaseContext.put("type","codebase");
            }
        }
        // If the lookup failed, the object stays empty and no codebase entry is added.
        if (!ObjectUtils.isEmpty(codeBaseContext)) {
            contexts.add(codeBaseContext);
        }
    }

    /**
     * Returns the character length of the serialized file tree; ["a/b.java"] gives 12. An
     * unresolvable absolutePath adds nothing and returns 0.
     */
    private static long addFolderContext(@NotNull Project project, JSONArray contexts, JSONObject value, Boolean isFromMessages, String agentId) {
        String folderPath = value.getString("path");
        String absolutePath = value.getString("absolutePath");
        VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, project);
        if (virtualFile == null) {
            return 0L;
        }
        JSONObject folderContext = new JSONObject();
        folderContext.put("type", "folder");
        folderContext.put("is_from_messages", isFromMessages);
        folderContext.put("name", value.getString("displayName"));
        folderContext.put("path", folderPath);
        List<String> fileTree = getFileTree(project, virtualFile);
        folderContext.put("file_tree", fileTree);
        String displayName = value.getString("displayName");
        if (StringUtils.isNotEmpty(displayName)) {
            folderContext.put("displayName", displayName);
        }
        // AgentService receives the entry before it is stored, so it can add agent-specific keys.
        AgentService.getInstance(project).addFolderContext(folderContext, virtualFile, agentId);
        contexts.add(folderContext);
        return JSON.toJSONString(fileTree).length();
    }

    /**
     * Retrieves the file tree structure for a given folder.
     *
     * The folder is traversed breadth-first and the found files are returned as paths
     * relative to the project.
     *
     * @param project The current project context, used to determine the base path for relative file paths.
     * @param virtualFile The root folder to start the traversal from.
     * @return A list of relative file paths within the folder's subtree.
     */
    public static List<String>  getFileTree(@NotNull Project project, VirtualFile virtualFile) {
        // Paths come back relative to the project through the common FileUtil, in the order the
        // breadth-first walk yields them.
        return FileContextService.getInstance(project)
                .getFilesInFolderBFS(virtualFile, 50)
                .stream()
                .map(subFile -> com.huawei.codeelf.common.util.FileUtil.getRelativeFilePath(subFile, project))
                .collect(Collectors.toList());
    }

    /**
     * Get problems on document from highlight infos
     * @param project The current project context.
     * @return 问题描述及上下文代码的总长度
     */
    private static long addProblemContext(@NotNull Project project, JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        // Adds one problem entry per highlighted problem in the selected editor file. Each entry
        // holds the description, the code window of five lines either side, the project-relative
        // path with '/' separators and a one-based line_range. With no selected file or no
        // problems, a single placeholder entry is added instead. Returns the total characters of
        // descriptions and windows.
        VirtualFile virtualFile = FileUtils.getSelectedVirtualFile(project);
        if (virtualFile == null) {
            // 没有选中文件，写入空问题
            generateEmptyProblems(contexts, value, isFromMessages, virtualFile, project);
            return 0L;
        }
        AtomicLong totalLength = new AtomicLong();
        String basePath = project.getBasePath();
        Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
        List<HighlightInfo> problems = ProblemsContextUtil.getProblems(project, document);
        problems.forEach(highlightInfo -> {
            int startOffset = highlightInfo.getStartOffset();
            int endOffset = highlightInfo.getEndOffset();
            int startLine = document.getLineNumber(startOffset);
            int endLine = document.getLineNumber(endOffset);
            int contextStartLine = document.getLineStartOffset(Math.max(0, startLine - 5));
            int contextEndLine = document.getLineEndOffset(Math.min(endLine + 5, document.getLineCount() - 1));
            String context = new TextRange(contextStartLine, contextEndLine).substring(document.getText());
            JSONObject problemContext = new JSONObject();
            problemContext.put("type", "problem");
            String displayName = value.getString("displayName");
            if (StringUtils.isNotEmpty(displayName)) {
                problemContext.put("displayName", displayName);
            }
            problemContext.put("is_from_messages", isFromMessages);
            String errorInfo = highlightInfo.getDescription();
            problemContext.put("error_info", errorInfo);
            problemContext.put("code_context", context);
            totalLength.addAndGet(errorInfo == null ? 0 : errorInfo.length());
            totalLength.addAndGet(context.length());
            // Without a base path the absolute file path is sent.
            problemContext.put("path", basePath == null ? virtualFile.getPath() : FileUtil.getRelativePath(basePath, virtualFile.getPath(), '/'));
            JSONObject lineRange = new JSONObject();
            // Document lines are zero-based, so adding 1 matches editor numbering: line index 0 is
            // sent as 1.
            lineRange.put("start", startLine + 1);
            lineRange.put("end", endLine + 1);
            problemContext.put("line_range", lineRange);
            contexts.add(problemContext);
        });
        // The placeholder is added after the loop only when the loop added nothing, so real
        // problems and the placeholder never appear together.
        if (problems.isEmpty()) {
            generateEmptyProblems(contexts, value, isFromMessages, virtualFile, project);
        }
        return totalLength.get();
    }

    /**
     * The placeholder has empty error_info and code_context and a line_range from 0 to 1. Its path
     * is the project base path when no file is selected, otherwise the file's absolute path.
     */
    private static void generateEmptyProblems(JSONArray contexts, JSONObject value, Boolean isFromMessages,
        VirtualFile virtualFile, Project project) {
        JSONObject problemContext = new JSONObject();
        problemContext.put("type", "problem");
        String displayName = value.getString("displayName");
        if (StringUtils.isNotEmpty(displayName)) {
            problemContext.put("displayName", displayName);
        }
        problemContext.put("is_from_messages", isFromMessages);
        String errorInfo = "";
        problemContext.put("error_info", errorInfo);
        problemContext.put("code_context", "");
        problemContext.put("path", Objects.isNull(virtualFile) ? project.getBasePath() : virtualFile.getPath());
        JSONObject lineRange = new JSONObject();
        lineRange.put("start", 0);
        lineRange.put("end", 1);
        problemContext.put("line_range", lineRange);
        contexts.add(problemContext);
    }

    /**
     * A blank id adds nothing. The id "terminalLastCommand" takes the last command's content; any
     * other id takes the tail of the active terminal widget. Both go into command_io, and the
     * character length is returned.
     */
    private static long addTerminalContext(@NotNull Project project, JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        String type = value.getString("id");
        if(StringUtils.isBlank(type)) {
            return 0L;
        }
        JSONObject terminalContext = new JSONObject();
        terminalContext.put("type", "terminal");
        terminalContext.put("is_from_messages", isFromMessages);
        String displayName = value.getString("displayName");
        if (StringUtils.isNotEmpty(displayName)) {
            terminalContext.put("displayName", displayName);
        }
        String content = "";
                if("terminalLastCommand".equals(type)) {
                    content = TerminalContextUtil.getLastCommandContent(project);
                    terminalContext.put("command_io", content);
                } else {
                    content = TerminalContextUtil.getCurrentActiveWidgetContent(project);
                    content = content != null ? content.substring(Math.max(0, content.length() - ConstantUtil.MAX_CONTEXT_TERMINAL_FULL_SIZE)) : "";
                    terminalContext.put("command_io", content);
                }
        contexts.add(terminalContext);
        return content.length();
    }

    /**
     * The asset id is sent as id and kbArea as area, keeping whatever type the webview sent.
     */
    private static void addRagContext(JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        JSONObject ragContext = new JSONObject();
        ragContext.put("type", "knowledge");
        ragContext.put("is_from_messages", isFromMessages);
        ragContext.put("id", value.getString("assetId"));
        String displayName = value.getString("displayName");
        if(StringUtils.isNotEmpty(displayName)) {
            ragContext.put("displayName", displayName);
        }
        ragContext.put("area", value.get("kbArea"));
        contexts.add(ragContext);
    }

    /**
     * 添加自定义命令
     */
    private static void addCommandContext(JSONArray contexts, JSONObject value, Boolean isFromMessages) {
        // Only the custom command's name is sent; the command body is not read here.
        JSONObject commandContext = new JSONObject();
        commandContext.put("type", "command");
        commandContext.put("is_from_messages", isFromMessages);
        commandContext.put("name", value.getString("customCommandName"));
        contexts.add(commandContext);
    }
     /**
     * Get the version from the cache.
     *
     * @return The latest plugin version from the cache.
     */
    private static String getVersionFromCache() {
        // Retrieve the version details from the cache.
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        // The cache must hold an entry for the installed version; the version returned is that
        // entry's latest-version field.
        Map<String, ReleaseNoteDetail> releaseNoteCacheMap = ReleaseNotesPersistentState.getInstance().getReleaseNoteCacheMap();
        return releaseNoteCacheMap.get(localPluginVersion).getVersion();
    }

    /**
     * Validate whether the latest plugin version is valid.
     *
     * @param latestPluginVersion The latest plugin version.
     * @return True if the version is valid, false otherwise.
     */
    private static boolean isValidVersion(String latestPluginVersion) {
        // With no show records at all, any version passes. Otherwise the cloud version must be
        // non-blank and newer than the installed one, and its show record must allow another
        // display.
        Map<String, TreeMap<String, Integer>> releaseNoteShowDetails =
                ReleaseNotesPersistentState.getInstance().getReleaseNoteShowDetails();
        if (releaseNoteShowDetails == null) {
            return true;
        }
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        TreeMap<String, Integer> releaseNoteShowDetail = releaseNoteShowDetails.get(localPluginVersion);
        return isLatestPluginVersion(latestPluginVersion, localPluginVersion) &&
                isValidLatestPluginVersion(releaseNoteShowDetail, latestPluginVersion);
    }

    private static boolean isLatestPluginVersion(String latestPluginVersion, String localPluginVersion) {
        // VersionComparatorUtil compares part by part, so 1.10 is newer than 1.9; an installed 2.0
        // with a cloud 2.0 fails.
        return StringUtils.isNotBlank(latestPluginVersion) &&
                VersionComparatorUtil.compare(localPluginVersion, latestPluginVersion) < 0;
    }

    private static boolean isValidLatestPluginVersion(TreeMap<String, Integer> releaseNoteShowDetail, String latestPluginVersion) {
        // && binds tighter than ||, so this reads: no record for the installed version, or no
        // count for this version while the record's last key is older than it, or a count below 3.
        // For latest 2.1, {"2.1": 2} passes, {"2.1": 3} fails and {"2.0": 3} passes.
        return releaseNoteShowDetail == null ||
                releaseNoteShowDetail.get(latestPluginVersion) == null &&
                        VersionComparatorUtil.compare(releaseNoteShowDetail.lastKey(), latestPluginVersion) < 0 ||
                releaseNoteShowDetail.get(latestPluginVersion) < 3;
    }

    /**
     * Check if text length is invalid.
     *
     * @param text      The text to be checked.
     * @param maxLength The maximum allowable length.
     * @return true if the length is invalid, false otherwise.
     */
    public static boolean isInValidTextLength(@NotNull String text, int maxLength) {
        // A length equal to maxLength is valid, so 100 characters against a maximum of 100 passes;
        // length counts UTF-16 units.
        return text.length() > maxLength;
    }

    /**
     * Validate text length and notify if exceeding maxLength.
     *
     * @param project   The current project context.
     * @param text      The text to be validated.
     * @param maxLength The maximum allowable length.
     * @return true if text length is invalid, false otherwise.
     */
    public static boolean validateTextLength(@NotNull Project project, @NotNull String text, int maxLength) {
        // A text that is too long also warns the user with the limit in the message; the return
        // value is the same as isInValidTextLength.
        boolean isTooLong = isInValidTextLength(text, maxLength);
        if (isTooLong) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("select.text.limit", maxLength), null);
        }
        return isTooLong;
    }

    public static boolean isInvalidSelectedTextLength(@NotNull Project project,SelectedTextMessage selectedText) {
        // No selection, or a selection without text, counts as valid.
        return selectedText != null && selectedText.getValue() != null &&
                validateTextLength(project,selectedText.getValue(), ConstantUtil.MAX_SENDMESSAGE_LENGTH);
    }

    /**
     * Works like isInvalidSelectedTextLength but compares the CalculationTokenUtil token count
     * with truncateLength and uses the token-limit warning.
     */
    private static boolean isInvalidSelectedTextToken(@NotNull Project project, SelectedTextMessage selectedText,int truncateLength) {
        boolean isTooLong = selectedText != null && selectedText.getValue() != null &&
                CalculationTokenUtil.calculationTokens(selectedText.getValue()) > truncateLength;
        if (isTooLong) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("select.text.token.limit"), null);
        }
        return isTooLong;
    }

    /**
     * Checks an input before sending and answers with ON_VALIDATE_TEXT_SUCCESS, carrying the
     * question, the current selection and an InputLengthValidate; the work runs later on the event
     * dispatch thread. Agents other than the default and code agents are measured in characters
     * against 80 percent of the limit; those two are measured in tokens against truncateLength. An
     * oversized selection produces only the warning and no reply.
     */
    public static void validateContextLength(@NotNull Project project, JSONObject value, String reAnswerData, boolean queryOptimize) {
        JSONArray questionArray = null;
        String questionStr = null;
        JSONArray contextsArray = value.getJSONArray("contextsInfo");
        String task = (String)value.get("menuTask");
        String menuTask = StringUtils.isEmpty(task) ? "chat" : task;
        boolean askAgentMode = value.getBoolean("askAgent") != null && value.getBoolean("askAgent");
        try {
            // The question can be an array of context entries or plain text; getJSONArray throws
            // for text, and the string is read instead.
            questionArray = value.getJSONArray("question");
        } catch (Exception e) {
            questionStr = value.getString("question");
        }
        boolean editHistory = value.getBoolean("editHistory") != null && value.getBoolean("editHistory");

        JSONArray finalQuestionArray = questionArray;
        // A clone is measured so that appending contextsInfo below does not change the question
        // sent back to the UI.
        JSONArray validateQuestionArray = questionArray != null ? (JSONArray) questionArray.clone() : new JSONArray();
        String finalQuestionStr = questionStr;
        ApplicationManager.getApplication().invokeLater(() -> {
            SelectedTextMessage selectedText = null;
            int maxLength = ConstantUtil.MAX_CHAT_INPUT_DEFAULT_LENGTH;
            String agentId = "";
            int truncateLength = ConstantUtil.MAX_CHAT_INPUT_DEFAULT_TOKEN_LENGTH;
            JSONObject agentInfo = value.getJSONObject("agentInfo");
            if (agentInfo != null) {
                agentId = agentInfo.getString("agentId");
                // With agentInfo present, the character limit is the chat manager's maximum
                // content file size, and truncate_length replaces the default token limit when
                // given.
                maxLength = ChatMessageManager.getInstance(project).getMaxContentFileSize();
                Integer truncateLen = agentInfo.getInteger("truncate_length");
                truncateLength = truncateLen != null ? truncateLen : truncateLength;
            }
            if(!AgentUtil.isDefaultAgent(agentId) && !AgentUtil.isCodeAgent(agentId)) {
                if (value.getBoolean("needSelectionInfo")) {
                    selectedText = getSelectedText(project);
                    if (isInvalidSelectedTextLength(project, selectedText)) {
                        return;
                    }
                }
                // 输入长度上限取 80%
                maxLength = (int) (maxLength * 0.8);
                // This branch measures only the question array, in characters through getContexts;
                // contextsInfo and rules are not counted, and the reference check always passes.
                Long curInputLength = getContexts(project, finalQuestionArray, false, agentId).getFirst();
                ValidateSuccessMessage.InputLengthValidate inputLengthValidate =
                        new ValidateSuccessMessage.InputLengthValidate();
                inputLengthValidate.setValid(curInputLength <= maxLength); // 设置长度是否有效
                inputLengthValidate.setGlobalRefValid(true);
                inputLengthValidate.setMaxInputLength(maxLength); // 设置最大输入长度
                inputLengthValidate.setCurInputLength(curInputLength); // 设置当前输入长度
                ValidateSuccessMessage.SelectedTextValue selectedTextValue =
                        new ValidateSuccessMessage.SelectedTextValue(finalQuestionArray != null ? finalQuestionArray : finalQuestionStr, selectedText, inputLengthValidate, editHistory);
                ValidateSuccessMessage validateSuccessMessage = new ValidateSuccessMessage(ChatMessagePostType.ON_VALIDATE_TEXT_SUCCESS.getType(), selectedTextValue, reAnswerData, queryOptimize);
                ChatMessageManager.getInstance(project).sendChatMessage(
                        JSON.toJSONString(validateSuccessMessage), "Failed to send validate text success", false, false);
            } else {
                if (value.getBoolean("needSelectionInfo")) {
                    selectedText = getSelectedText(project);
                    if (isInvalidSelectedTextToken(project, selectedText,truncateLength)) {
                        return;
                    }
                }
                if (Objects.isNull(validateQuestionArray)) {
                    return;
                }
                if (!Objects.isNull(contextsArray)) {
                    validateQuestionArray.addAll(contextsArray);
                }
                // Here the question and contextsInfo are counted together in tokens, split into
                // the three buckets of getCalculationToken.
                Map<TokenCalculationEnum, Long> calculationToken = getCalculationToken(project, validateQuestionArray, agentId);
                Long curInputLength = calculationToken.get(TokenCalculationEnum.TEXT);
                Long curGlobalRefLen = calculationToken.get(TokenCalculationEnum.GLOBAL_CONTEXTS);
                Long curRulesReLen = calculationToken.get(TokenCalculationEnum.RULERS_CONTEXTS);
                // Always-on rules are counted through AgentService for this agent and are added to
                // both the input total and the reported rules total below.
                Long curAlwaysRulesLength = AgentService.getInstance(project).getAlwaysRulesLength(agentId);
                ValidateSuccessMessage.InputLengthValidate inputLengthValidate;
                // In plain chat, outside ask-agent mode and for agents other than the code agent,
                // referenced files are checked separately against four times truncateLength (8000
                // gives 32000), and only text plus rules must fit truncateLength.
                if (MenuTaskEnum.CHAT.getType().equals(menuTask) && !askAgentMode && !AgentUtil.isCodeAgent(agentId)) {
                    // chatTask的总输入包含：问题输入，用户输入上下文，用户选中规则，始终生效规则
                    int maxGlobalRefLength = truncateLength * 4;
                    curInputLength = curInputLength + curRulesReLen;
                    curInputLength = curInputLength + curAlwaysRulesLength;
                    curRulesReLen = curRulesReLen + curAlwaysRulesLength;
                    inputLengthValidate =
                            new ValidateSuccessMessage.InputLengthValidate(curInputLength <= truncateLength, curGlobalRefLen <= maxGlobalRefLength,
                                    truncateLength, maxGlobalRefLength, curInputLength, curGlobalRefLen, curRulesReLen);
                } else {
                    // 其他任务的总输入包含：问题输入，用户输入上下文，用户选中规则，始终生效规则，引用文件全文
                    curInputLength = curInputLength + curRulesReLen;
                    curInputLength = curInputLength + curAlwaysRulesLength;
                    // Other tasks add referenced files into the single input total, so everything
                    // must fit truncateLength, and the reference check is reported as passed.
                    curInputLength = curInputLength + curGlobalRefLen;
                    curRulesReLen = curRulesReLen + curAlwaysRulesLength;
                    inputLengthValidate =
                            new ValidateSuccessMessage.InputLengthValidate(curInputLength <= truncateLength, true,
                                    truncateLength, truncateLength, curInputLength, curGlobalRefLen, curRulesReLen);
                }
                ValidateSuccessMessage.SelectedTextValue selectedTextValue =
                        new ValidateSuccessMessage.SelectedTextValue(finalQuestionArray != null ? finalQuestionArray : finalQuestionStr, selectedText, inputLengthValidate, editHistory);
                ValidateSuccessMessage validateSuccessMessage = new ValidateSuccessMessage(ChatMessagePostType.ON_VALIDATE_TEXT_SUCCESS.getType(), selectedTextValue, reAnswerData, queryOptimize);
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(validateSuccessMessage), "Failed to send validate text success", false, false);
            }
        });
    }


    /**
     * Counts tokens of one expert-rule entry; non-project rules use their inline content, and a
     * missing file read yields whatever FileUtils returns.
     */
    public static long getRulesContexts(@NotNull Project project, JSONObject valueObj) {
        long totalLength = 0L;
        // The rule folder path from ProjectExpertState is joined to the base path as is.
        String absoluteFolderPath = project.getBasePath() + ProjectExpertState.getInstance(project).getFolderPath();
        String content = "";
        String source = valueObj.getString("source");
        if ("PROJECT".equalsIgnoreCase(source)) {
            // Project rules are read from the project's rule folder as "<displayName>.mdc". A file
            // that resolves outside that folder counts as empty.
            File file = new File(absoluteFolderPath + valueObj.getString("displayName") + ".mdc");
            content = isInsideFolder(String.valueOf(absoluteFolderPath), file) ? FileUtils.readFileContent(file) : "";
        } else {
            content = valueObj.getString("content");
        }
        IntArrayList encoded = ENCODING.encode(content);
        totalLength += encoded.size();
        return totalLength;
    }

    public static Long getAlwaysRulesLength(@NotNull Project myProject) {
        long expertRulesLength = 0L;
        // Counts every rule RuleSetting returns for the project, keeping only those triggered
        // Always, ignoring case.
        List<FormInfo> formInfos = RuleSetting.getRuleInfos(myProject,true);
        for (FormInfo formInfo : formInfos) {
            if (!"Always".equalsIgnoreCase(formInfo.getTriggerType())) {
                continue;
            }
            String content = formInfo.getContent();
            if (formInfo.getSource().equalsIgnoreCase("PROJECT")) {
                File file = new File(myProject.getBasePath() + formInfo.getFilePath());
                content = FileUtils.readFileContent(file);
            }
            // Project rules are read from the base path plus filePath and counted in tokens;
            // others use their stored content.
            expertRulesLength += ENCODING.encode(content).size();
        }
        return expertRulesLength;
    }

    /**
     * Retrieves the selected text from the current editor.
     *
     * @param project The current project context.
     * @return The selected text message, or null if no text or editor is selected.
     */
    private static SelectedTextMessage getSelectedText(@NotNull Project project) {
        // Get the selected text editor from the current project context.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

        // If no editor is selected, return null.
        if (editor == null) {
            return null;
        }

        // Get the selected text details from the editor.
        TextDetail textDetail = SelectUtil.getSelectedTextDetail(editor);

        // If no text is selected, return null.
        if (textDetail == null) {
            return null;
        }
        // The preview is stored even when the caller then rejects the selection as too long.
        ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
        // Construct and return the SelectedTextMessage based on the selected text details.
        return getSelectedTextMessage(project, textDetail);
    }

    /**
     * Send the selected text to the chat.
     *
     * @param project   The project context
     * @param textDetail The selected text details
     */
    public static void sendSelectedText(@NotNull Project project, TextDetail textDetail) {
        // Null check to avoid NPE
        if (textDetail == null) {
            return;
        }
        ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        // The default agent is checked in tokens through CalculationTokenUtil, which returns true
        // to reject; other agents are checked in characters against MAX_SENDMESSAGE_LENGTH.
        if(AgentUtil.isDefaultAgent(currentAgentId)) {
            if (CalculationTokenUtil.getValidateResult(project, textDetail)) return;
        } else if (isInValidTextLength(textDetail.getCompleteText(), ConstantUtil.MAX_SENDMESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("select.text.limit", ConstantUtil.MAX_SENDMESSAGE_LENGTH), null);
            return;
        }
        // The message is built before moving to the event thread, so it reflects the selection at
        // call time.
        SelectedTextMessage message = getSelectedTextMessage(project, textDetail);

        // Ensure tool window and JCef are ready (UI operation)
        ApplicationManager.getApplication().invokeLater(() -> {
            // Show the chat tool window
            ChatMessageUtil.showChatToolWindow(project);
            // If the chat view is initialized the selection is sent now; otherwise it is handed to
            // setMessages instead.
            if (ChatMessageManager.getInstance(project).isInit()) {
                ChatMessageManager.getInstance(project).sendChatMessage(
                        JSON.toJSONString(message), "Failed to send selection changed", false, true);
            } else {
                ChatMessageManager.getInstance(project).setMessages(JSON.toJSONString(message), null);
            }

        });
    }

    @NotNull
    private static SelectedTextMessage getSelectedTextMessage(@NotNull Project project, TextDetail textDetail) {
        // Extract relevant information from the text detail
        TextPosition position = textDetail.getPosition();
        SelectedTextMessage message = new SelectedTextMessage();
        message.setType(ChatMessagePostType.SEND_SELECTION.getType());
        message.setValue(textDetail.getCompleteText());
        // fileName and filePath both come from the position's path, the second made
        // project-relative, and absolutePath comes from its URL form.
        message.setFileName(position.getFilePath());
        message.setFilePath(com.huawei.codeelf.common.util.FileUtil.getRelativeFilePath(position.getFilePath(), project));
        message.setAbsolutePath(position.getFilePathUrl());
        // Line numbers pass through transformToOneBasedCoordinateSystem, while the character
        // offsets are copied unchanged.
        message.setStartLine(TextPosition.transformToOneBasedCoordinateSystem(position.getStartLine()));
        message.setEndLine(TextPosition.transformToOneBasedCoordinateSystem(position.getEndLine()));
        message.setLanguage(textDetail.getLanguage());
        message.setStartCharacter(position.getSelectionStart());
        message.setEndCharacter(position.getSelectionEnd());
        return message;
    }

    /**
     * 是否使用 Swing 展示聊天页加载动画。
     * <p>
     * DEV_ECO 版本不使用，其他版本由资源开关决定。
     */
    public static boolean useLoadingBySwing() {
        return !PluginInfoUtils.isDevEcoVersion()
                && Boolean.parseBoolean(CommonBundle.message("jcef.chat.loading.use.swing"));
    }

    public static void getStepGuideStorage(Project project) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_STEP_GUIDE_STORAGE.getType());
        // The stored step-guide value is sent back as it is, with no parsing.
        jsonObject.put("value", CodeElfPersistentState.getInstance().stepGuideStorage);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    /**
     * Reads rules/projectRules.txt under the version's project-level root directory, resolved by
     * FileUtils against the project; a missing file gives an empty string.
     */
    public static String getProjectLevelPrompt(Project project) {
        String projectLevelPrompt = "";
        String projectLevelRootName = VersionUtil.getProjectLevelRootName();
        String projectRulesPath = projectLevelRootName + File.separator + "rules" +
                File.separator + "projectRules.txt";
        if (FileUtils.isFileExists(project, projectRulesPath)) {
            projectLevelPrompt = FileUtils.readTextFile(project, projectRulesPath);
        }
        return projectLevelPrompt;
    }

    /***
     * kia check with cache.
     * @param project
     * @param filePath or project path
     * @return KIA repo ? true : false
     */
    public static boolean kiaRepoCheck(Project project, String filePath) {
        // Outside internal builds, or with a null project or path, the check is skipped and
        // returns false without recording anything.
        if (!VersionUtil.isInternal()) {
            return false;
        }
        if (project == null || filePath == null) {
            return false;
        }
        long startTime = System.currentTimeMillis();
        // The cached lookup is timed in milliseconds, and both the time and the result are
        // reported to the dotting service.
        boolean isKIA = GitUtils.checkKiaRepoFromCache(project, filePath);
        long kiaTimeCost = System.currentTimeMillis() - startTime;
        DottingService.getInstance(project).updateKeyPhaseTimeCost(kiaTimeCost, KeyPhaseTimeType.KIA_CHECK_TIME);
        DottingService.getInstance(project).setIsKiaRepo(isKIA);
        return isKIA;
    }

    /**
     * Writes the chosen level into the cached deep-thinking info. If the model is not cached yet,
     * its info is refreshed once and the write retried, and the retry's result is not checked. The
     * UI then gets the full variant list, and a telemetry record of the change is written.
     */
    public static void saveUserThinkLevel(@NotNull Project project, String messageValue) {
        log.info("saveUserThinkLevel info req: {}", messageValue);
        JSONObject valueObj = JSON.parseObject(messageValue);
        String modelName = valueObj.getString("modelName");
        String value = valueObj.getString("value");
        boolean updated = updateUserThinkLevelInCache(modelName, value);
        if (!updated) {
            DeepThinkingUtil.refreshDeepThinkingInfo(project, false, Collections.singletonList(modelName));
            updateUserThinkLevelInCache(modelName, value);
        }
        returnThinkingVariants(project);
        otConfig(project, modelName, value);
    }

    /**
     * Emits a log record through OtlpService with a config event name, a formatted timestamp, an
     * empty common field, the model name and the effect level.
     */
    private static void otConfig(Project project, String modelName, String effectLevel) {
        AttributesBuilder attributes = Attributes.builder()
            .put("event.name", "config")
            .put("event.timestamp", OtlpUtil.formatDateTime())
            .put("common", "")
            .put("model_name", modelName)
            .put("effect_level", effectLevel);

        OtlpService.instance(project).logRecord("codeagent.config", attributes);
    }

    /**
     * The cache is a JSON object keyed by model name. Returns false and leaves the cache unchanged
     * when it is blank, unparsable or lacks the model; returns true after saving the updated text.
     * For example, {"m1": {...}} with m1 and "high" gets user_think_level "high".
     */
    private static boolean updateUserThinkLevelInCache(String modelName, String value) {
        String deepThinkingListInfo = PromptGPTsPersistentState.getInstance().getDeepThinkingListInfo();
        if (StringUtils.isBlank(deepThinkingListInfo)) {
            return false;
        }
        try {
            JSONObject variants = JSON.parseObject(deepThinkingListInfo);
            if (variants == null || !variants.containsKey(modelName)) {
                return false;
            }
            JSONObject modelInfo = variants.getJSONObject(modelName);
            modelInfo.put("user_think_level", value);
            PromptGPTsPersistentState.getInstance().setDeepThinkingListInfo(variants.toJSONString());
            return true;
        } catch (Exception e) {
            log.error("saveUserThinkLevel parse error: {}", e.getMessage());
            return false;
        }
    }

    /**
     * model_names is a JSON array string inside the message, and force_refresh defaults to false
     * when absent. The refresh finishes before the cache is read and sent.
     */
    public static void queryThinkingVariants(@NotNull Project project, String messageValue) {
        log.info("queryThinkingVariants info req: {}", messageValue);
        JSONObject valueObj = JSON.parseObject(messageValue);
        List<String> modelNames = JSON.parseArray(valueObj.getString("model_names"), String.class);
        boolean forceRefresh = valueObj.getBooleanValue("force_refresh");
        // 刷新深度思考参数
        DeepThinkingUtil.refreshDeepThinkingInfo(project, forceRefresh, modelNames);
        returnThinkingVariants(project);
    }

    /**
     * The value is the cached text as is, so the UI receives a string, not an object.
     */
    public static void returnThinkingVariants(@NotNull Project project) {
        JSONObject deepThinkingMessage = new JSONObject();
        // 从用户深度思考参数缓存中获取数据
        String adaptedDeepThinking = DeepThinkingUtil.getDeepThinkingFromCache();
        log.debug("returnThinkingVariants: {}", adaptedDeepThinking);
        deepThinkingMessage.put("type", ChatMessagePostType.RETURN_THINKING_VARIANTS.getType());
        deepThinkingMessage.put("value", adaptedDeepThinking);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(deepThinkingMessage), false, false);
    }
}
