/*
 * Routes chat-agent events from the webview and the model stream to agent-specific services,
 * picking a handler by testing the agent id with AgentUtil predicates in a fixed order per method.
 * It keeps per-project state that several calls share: the latest model output list, the current
 * DiffView created by initDiffView and used when write and replace tool calls are previewed, and a
 * map from approval option names to kernel permission names that initMap builds on first need.
 * Auto-approval settings live as one JSON string per agent id in a persistent map. They are read,
 * migrated and updated there, echoed to the webview, and pushed to the local kernel server over
 * HTTP. The class also opens files at a requested line, dispatches user-approved tool runs, and
 * records user prompts as telemetry spans.
 */
package com.huawei.snap.chat.agent;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.model.UserCredential;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.settings.ChatLangOptions;
import com.huawei.codeelf.common.state.StoryToCodePersistentState;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.snap.chat.agent.askagent.codemate.impl.ListFilesTool;
import com.huawei.snap.chat.agent.askagent.codemate.model.listfile.FileSystemItem;
import com.huawei.snap.chat.agent.askagent.codemate.utils.UnifiedDiffUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.util.FileUtil;
import com.huawei.snap.chat.agent.corecodeagent.CoreCodeAgentService;
import com.huawei.snap.chat.agent.gtscodeagent.GTSCodeAgentService;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ActionInfo;
import com.huawei.snap.chat.model.AutoApprovalSettings;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.EnvironmentDetails;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.PrivacyService;
import com.huawei.snap.chat.tool.AskFollowupQuestion;
import com.huawei.snap.chat.tool.CodebaseSearchTool;
import com.huawei.snap.chat.tool.ExecuteCommandTool;
import com.huawei.snap.chat.tool.ListsFileTool;
import com.huawei.snap.chat.tool.OpenFunctionTool;
import com.huawei.snap.chat.tool.PlanModeResponse;
import com.huawei.snap.chat.tool.ReadFileTool;
import com.huawei.snap.chat.tool.ReplaceInFileTool;
import com.huawei.snap.chat.tool.SearchFilesTool;
import com.huawei.snap.chat.tool.ShowPlanTool;
import com.huawei.snap.chat.tool.SwitchModeTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.tool.UpdateTodoListTool;
import com.huawei.snap.chat.tool.UseMcpTool;
import com.huawei.snap.chat.tool.WriteToFileTool;
import com.huawei.snap.chat.tool.check.AgentToolContext;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.AgentAutoApprovePersistentState;
import com.huawei.snap.chat.util.AgentDiffUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.PlatformUtils;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.codebasecore.model.AgentInitInfo;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.utcore.common.utils.Constant;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.awt.Desktop;
import java.io.File;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import okhttp3.RequestBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a project-level service, so getInstance hands every caller in a project the same
 * object; the output, diffView and toolTypeMap fields are therefore shared by all chat flows of
 * that project.
 */
public class AgentService {

    private static final Logger log = LoggerFactory.getLogger(AgentService.class);

    /**
     * Set once by the constructor and used for every per-project service lookup and editor call
     * below.
     */
    Project project;

    /**
     * Holds the list most recently stored by parseOutputText or functionCallNeedNotification;
     * truncateUnclosedToolCalls removes elements from the very list this field refers to.
     */
    private List<ModelOutPut> output;

    /**
     * Null until initDiffView first runs for a supported agent; each later run disposes the old
     * view before replacing it, and executeTool and postProcess pass the current one to the file
     * tools.
     */
    private DiffView diffView;

    /**
     * Maps an approval option key, as found in the stored actions object, to the kernel permission
     * names it controls; null until initMap runs, which getAllAutoApproval and updateAgentKernel
     * trigger lazily.
     */
    private Map<String, List<String>> toolTypeMap;

    /**
     * Translates the body task into the telemetry service.function attribute; lookups use
     * getOrDefault with "chat", so "code-comment" yields "comment" while an unlisted task yields
     * "chat".
     */
    private static final HashMap<String, String> OTLP_SERVICE_FUN_MAPPING = new HashMap<String, String>() {
        {
            put("chat", "ask");
            put("code-explain", "explain");
            put("code-comment", "comment");
            put("code-optimize", "optimize");
            put("ut-generate", "dt");
            put("in-line-chat", "inline");
        }
    };

    /**
     * The project is the only constructor input; toolTypeMap stays null here, so callers that read
     * it go through the lazy initMap checks.
     */
    public AgentService(Project project) {
        this.project = project;
    }

    /**
     * Rebuilds toolTypeMap from scratch on each call, replacing any previous map. One option can
     * fan out to several permissions, e.g. "editFiles" covers edit, write and deleteFile, so one
     * toggle later produces three kernel entries. The "executeCommand" entry is listed but
     * parseCodeAgentConfig and updateAgentKernel route that key to the bash mode endpoint instead
     * of these names.
     */
    public void initMap() {
        List<String> webFetchTools = new ArrayList<>(List.of("webfetch"));
        List<String> browserTools = new ArrayList<>(List.of("browser"));
        List<String> editFilesTools = new ArrayList<>(List.of("edit", "write", "deleteFile"));
        List<String> executeCommandTools = new ArrayList<>(List.of("bash", "sandboxCommand"));
        List<String> taskTools = new ArrayList<>(List.of("skill"));
        List<String> dotfile = new ArrayList<>(List.of("dotfile"));
        // The read option covers two kernel names while the write option covers one, so enabling
        // reads outside the project sends two permission entries.
        List<String> external_directory_read = new ArrayList<>(
            List.of("external_directory_read", "external_directory"));
        List<String> external_directory_write = new ArrayList<>(List.of("external_directory_write"));
        toolTypeMap = new ConcurrentHashMap<>();
        toolTypeMap.put("webfetch", webFetchTools);
        toolTypeMap.put("openBrowserInIDE", browserTools);
        toolTypeMap.put("editFiles", editFilesTools);
        toolTypeMap.put("executeCommand", executeCommandTools);
        toolTypeMap.put("task", taskTools);
        toolTypeMap.put("dotfile", dotfile);
        toolTypeMap.put("external_directory_read", external_directory_read);
        toolTypeMap.put("external_directory_write", external_directory_write);
    }

    /**
     * Returns the project's registered instance rather than creating a new one, so state set by
     * one caller is visible to the next.
     */
    public static AgentService getInstance(@NotNull Project project) {
        return project.getService(AgentService.class);
    }

    /**
     * The user token header is added only for DT, GTS, core code and ask agents; for any other
     * agent id the headers map is left unchanged.
     */
    public void addChatRequestHeaders(String agentId, Map<String, String> headers) {
        if (AgentUtil.isDTAgent(agentId)
            || AgentUtil.isGTSCodeAgent(agentId)
            || AgentUtil.isCoreCodeAgent(agentId)
            || AgentUtil.isAskAgent(project, agentId)) {
            headers.put("x-user-token", LoginService.getInstance().getToken());
        }
    }

    public void addRequestDottingInfo(String agentId, Map<String, Object> taskParameters,
        RequestDottingInfoBuilder requestDottingInfo) {
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            // The environmentDetails entry is a loose map, so it is serialised and parsed again to
            // obtain a typed EnvironmentDetails; the null check covers a missing or JSON-null
            // entry, in which case the mode stays as it was.
            EnvironmentDetails environmentDetails = JSON.parseObject(
                JSON.toJSONString(taskParameters.get("environmentDetails")), EnvironmentDetails.class);
            if (environmentDetails != null) {
                requestDottingInfo.setMode(environmentDetails.getCurrentMode());
            }
        }
    }

    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        // The diff result is copied for every agent, before the agent id check, so it is sent even
        // when the id is blank.
        if (StringUtils.isNotBlank(requestDottingInfo.getReplaceToolDiffResult())) {
            extraParams.put("replaceToolDiffResult", requestDottingInfo.getReplaceToolDiffResult());
        }
        String agentId = requestDottingInfo.getAgentId();
        if (StringUtils.isBlank(agentId)) {
            return;
        }
        // GTS is tested before the generic code agent, so an id that satisfies both predicates is
        // handled only by the GTS service.
        if (AgentUtil.isGTSCodeAgent(agentId)) {
            GTSCodeAgentService.getInstance().addExtraParams(extraParams, requestDottingInfo);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).addExtraParams(extraParams, requestDottingInfo);
        } else if (AgentUtil.isCoreCodeAgent(agentId)) {
            CoreCodeAgentService.getInstance().addExtraParams(extraParams, requestDottingInfo);
        } else if (AgentUtil.isAskAgent(project, agentId)) {
            AskAgentService.getInstance(project).addExtraParams(extraParams);
        }
    }

    /**
     * Ask agents take the raw text as the question while code agents build the body in their own
     * service; the model fallback below runs afterwards for every agent kind.
     */
    public void setRequestBody(QuestionBodyData body, String text, String agentId) {
        if (AgentUtil.isAskAgent(project, agentId)) {
            body.setQuestion(text);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).setRequestBody(body, text);
        }

        // 未指定模型时使用上次为该agent选择的模型
        if ("Pangu_Doer_in_CodeArts".equals(agentId)) {
            // An explicit model id always wins; the stored selection is consulted only when the
            // body has none.
            if (body.getModelId() != null) {
                return;
            }
            String lastSelectModelId = PropertiesComponent.getInstance().getValue("lastSelectModelId");
            if (lastSelectModelId == null || lastSelectModelId.isBlank()) {
                return;
            }
            // The property holds a JSON list of agent/model pairs. For example an entry whose
            // agentId equals the fixed id above and whose modelId is "m1" sets the body model to
            // "m1"; an entry whose modelId is not a string is skipped by the isInstance filter,
            // and no match leaves the body untouched.
            List<Map<String, Object>> selectedAgentModels = Constant.GSON.fromJson(lastSelectModelId, List.class);
            selectedAgentModels.stream()
                    .filter(agent -> "Pangu_Doer_in_CodeArts".equals(agent.get("agentId")))
                    .map(agent -> agent.get("modelId"))
                    .filter(String.class::isInstance)
                    .findAny()
                    .ifPresent(id -> body.setModelId(String.valueOf(id)));
        }
    }

    public void addAgentParam(@NotNull JSONObject jsonObjectMessage, Map<String, Object> valueMap) {
        // The agentId entry must be present in valueMap, since toString is called on it directly.
        String agentId = valueMap.get("agentId").toString();
        String currentMode = jsonObjectMessage.getString("currentMode");
        // A blank mode falls back to "code" and is lower-cased with the root locale, so "PLAN" is
        // stored as "plan" whatever the default locale.
        if (StringUtils.isBlank(currentMode)) {
            currentMode = "code";
        }

        valueMap.put("planActMode", currentMode.toLowerCase(Locale.ROOT)); // 存放执行模式

        // 任务列表
        if (jsonObjectMessage.containsKey("todoListCache")) {
            valueMap.put("todoListCache", jsonObjectMessage.getString("todoListCache")); // 存放当前任务列表
        }

        // previousResponseId
        String previousResponseId = jsonObjectMessage.getString("previousResponseId");
        if(StringUtils.isNotBlank(previousResponseId)){
            valueMap.put("previousResponseId", previousResponseId);
        }

        String revisedAnswer = jsonObjectMessage.getString("revisedAnswer");
        // For DT agents the revised answer is wrapped in plan tags, e.g. "step 1" becomes
        // "<plan>\nstep 1\n</plan>"; for any other agent it is stored unchanged, and a blank
        // answer adds nothing.
        if(StringUtils.isNotBlank(revisedAnswer) && AgentUtil.isDTAgent(agentId)){
            valueMap.put("revisedAnswer", "<plan>\n" + revisedAnswer + "\n</plan>");
        } else if(StringUtils.isNotBlank(revisedAnswer)){
            valueMap.put("revisedAnswer", revisedAnswer);
        }

        // 更新ask片段
        if (AgentUtil.isDefaultAgent(agentId)) {
            // This runs for the default agent independently of the ask-agent branch below, so an
            // id that matches both predicates updates the mode and then fills the ask value map.
            AskAgentService.getInstance(project).updateAgentMode(jsonObjectMessage);
        }
        if (AgentUtil.isAskAgent(project, agentId)) {
            AskAgentService.getInstance(project).setAskAgentValueMap(jsonObjectMessage, project, valueMap);
            // getBooleanValue yields false when the key is missing, so editHistory is always
            // written for ask agents.
            boolean isEditHistory = jsonObjectMessage.getBooleanValue("editHistory");
            valueMap.put("editHistory", isEditHistory); // 修改历史

        }
        if (AgentUtil.isCodeAgent(agentId)) {
            // Tool results are added after the agent-specific fields so addToolResult sees the
            // fully populated valueMap.
            CodeAgentService.getInstance(project).setCodeAgentValueMap(jsonObjectMessage, project, valueMap);
        }

        // 工具调用结果
        addToolResult(valueMap, jsonObjectMessage);
    }

    public Map<String, Object> getTaskParameters(@NotNull Map<String, Object> valueMap,
            JSONObject jsonObjectFromWebview, String agentId) {
        // Tested in GTS, code, ask, core order; an id matching none returns null, which callers
        // must handle.
        if (AgentUtil.isGTSCodeAgent(agentId)) {
            return GTSCodeAgentService.getInstance().buildAgentParameters(project, valueMap);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            return CodeAgentService.getInstance(project).buildAgentModeParameters(project, valueMap,
                    jsonObjectFromWebview);
        } else if (AgentUtil.isAskAgent(project, agentId)) {
            return AskAgentService.getInstance(project).buildAgentModeParameters(valueMap);
        } else if (AgentUtil.isCoreCodeAgent(agentId)) {
            return CoreCodeAgentService.getInstance().buildCloudCoreAgentParameters(project, valueMap,
                    jsonObjectFromWebview);
        }
        return null;
    }

    public void initBeforeOutput(String agentId, ChatInStreamParameters parameters) {
        // Ask and code agents prepare their own state; only the remaining agents reach
        // initDiffView, which further limits itself to DT, GTS and core code agents in practice.
        if (AgentUtil.isAskAgent(project, agentId)) {
            AskAgentService.getInstance(project).initBeforeOutput(agentId, parameters);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).initBeforeOutput(agentId, parameters);
        } else {
            initDiffView(agentId, parameters);
        }
    }

    public void parseOutput(String agentId, ChatStreamResponse response,
            String text) {
        // Unlike most dispatchers here, the code agent is tested before the ask agent, so an id
        // matching both is parsed by the code agent service.
        if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).parseCodeAgentOutPut(response, text);
        } else if (AgentUtil.isAskAgent(project, agentId)){
            AskAgentService.getInstance(project).parseCodeAgentOutPut(response, text);
        }
    }

    public boolean parseOutputText(ChatMessage chatMessage, String agentId, boolean inline,
            ChatInStreamParameters parameters, QuestionBodyData body, ChatStreamResponse response) {
        // DT and GTS messages hide the option bar but keep share and copy; core code messages also
        // hide the answer button, and other agents keep their existing flags.
        if (AgentUtil.isDTAgent(agentId) || AgentUtil.isGTSCodeAgent(agentId)) {
            chatMessage.setHideOpts(true);
            chatMessage.setHideShare(false);
            chatMessage.setHideCopy(false);
        }
        if (AgentUtil.isCoreCodeAgent(agentId)) {
            chatMessage.setHideOpts(true);
            chatMessage.setHideAnswerBtn(true);
        }

        // The response list becomes the shared output field before anything else, because
        // truncateUnclosedToolCalls reads it back through the service rather than from this local.
        List<ModelOutPut> output = response.getOutput();
        setOutput(output);

        if (AgentUtil.isGTSCodeAgent(agentId)) {
            // The answer button is hidden as soon as any output item is named attempt completion,
            // signalling the GTS task is finishing; the stream call needs a non-null output list.
            boolean readyEnd = output.stream().map(ModelOutPut::getName)
                    .anyMatch(it -> ToolsType.ATTEMPT_COMPLETION.getToolName().equals(it));
            chatMessage.setHideAnswerBtn(readyEnd);
        }
        // Truncation must come before tool execution so a half-streamed tool tag is not passed on
        // as text; the method always reports false to agentContinue.
        truncateUnclosedToolCalls(agentId);
        executeAgentTool(output, agentId, parameters, chatMessage, diffView);
        return false;
    }

    public void done(String agentId, String text) {
        // 可继续添加其他agent逻辑
    }

    /**
     * Only the code agent advances to its next stage here; the return value is false for every
     * agent.
     */
    public boolean sendDoneMessage(@NotNull String menuTask, ChatMessageManager chatMessageManager,
            ChatInStreamParameters parameters, boolean inline, String chatId) {
        String currentAgentId = chatMessageManager.getCurrentAgentId();
        if (AgentUtil.isCodeAgent(currentAgentId)) {
            CodeAgentService.getInstance(project).sendNextStageMessage(project, parameters, chatId);
        }
        //可继续添加其他agent逻辑
        return false;
    }

    public boolean handleResponseDoneInfo(JSONObject messageValues, String requestId, String menuTask, String agentId) {
        // Reports true only for GTS, code and ask agents; the other arguments do not affect the
        // result.
        return AgentUtil.isGTSCodeAgent(agentId)
                || AgentUtil.isCodeAgent(agentId)
                || AgentUtil.isAskAgent(project, agentId); // 可继续添加其他agent逻辑
    }

    public void updateSelectedGPT() {
        // Clearing the first-use flag stops updateUserSelect from overriding the user's choice on
        // later starts.
        StoryToCodePersistentState.getInstance().getState().isFirstUse = false;
    }

    public String updateUserSelect(String lastGPTInfoValue) {
        // 如果是第一次启动，且属于GTS部门,默认选择GTS agent
        if (StoryToCodePersistentState.getInstance().getState().isFirstUse
                && LoginService.getInstance().getUserDepart().contains("\u5168\u7403\u6280\u672f\u670d\u52a1\u90e8\uff08GTS\uff09")) {
            // On first use for a user whose department text contains the fixed string, the local
            // agent list is refreshed and the JSON of the first GTS agent replaces the passed
            // value, or an empty string if none exists. Otherwise the input is returned unchanged,
            // and the first-use flag is left for updateSelectedGPT to clear.
            PromptGPTsUtil.refreshGPTs(project, false, false);
            lastGPTInfoValue = PromptGPTsUtil.getGPTsFromLocal().stream()
                    .filter(it -> AgentUtil.isGTSCodeAgent(it.getAgentId()))
                    .findFirst()
                    .map(JSON::toJSONString)
                    .orElse("");
            log.info("Init gts user select agent for project {}", project.getName());
        }
        return lastGPTInfoValue;
    }

    public void addFolderContext(JSONObject folderContext, VirtualFile virtualFile, String agentId) {
        // Ask agents get three views of the folder: the files map, a new-client marker and a
        // recursive FileSystemItem listing; code agents fill the context through their own
        // service, and an id matching both gets both.
        if (AgentUtil.isAskAgent(project, agentId)) {
            folderContext.put("files_map", FileUtils.getFilesInCurrentDirectory(virtualFile));
            folderContext.put("isNewClient", Boolean.TRUE);
            List<FileSystemItem> listResult = ListFilesTool.getListResult(virtualFile, true);
            folderContext.put("fileList", listResult);
        }
        if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).addFolderContext(folderContext, virtualFile);
        }
    }

    public void postProcess(ChatInStreamParameters parameters, Consumer<ChatInStreamParameters> callBack) {
        // The callback is invoked on every path, once on this early return and once at the end, so
        // callers can rely on it running exactly once.
        if (parameters.lastestChatMessage == null || parameters.lastestChatMessage.getOutput() == null) {
            callBack.accept(parameters);
            return;
        }
        List<ModelOutPut> output = parameters.lastestChatMessage.getOutput();
        String agentId = parameters.lastestChatMessage.getAgentId();

        if ((AgentUtil.isGTSCodeAgent(agentId)
                || AgentUtil.isCoreCodeAgent(agentId))
                && CollectionUtils.isNotEmpty(output)) {
            // Because && binds tighter than ||, the function_call type check applies only to
            // write_to_file; update_result and replace_in_file items pass on name alone, though
            // executeTool later skips any item whose type is not function_call.
            List<ModelOutPut> collect = output.stream()
                    .filter(it -> ("function_call".equalsIgnoreCase(it.getType()) &&
                            ToolsType.WRITE_TO_FILE.getToolName().equalsIgnoreCase(it.getName())) ||
                            ToolsType.UPDATE_RESULT.getToolName().equalsIgnoreCase(it.getName()) ||
                            ToolsType.REPLACE_IN_FILE.getToolName().equalsIgnoreCase(it.getName()))
                    .collect(Collectors.toList());
            // Diffs are always shown for these two agent kinds here, regardless of AgentDiffUtil.
            executeTool(collect, true, diffView, parameters.requestDottingInfo);
        }

        // 务必执行callBack
        callBack.accept(parameters);
    }

    /**
     * 跳转文件开始行
     *
     * @param messageValue type and path and startline
     */
    public void navigateToFile(String messageValue) {
        // An empty message does nothing and sends no reply; otherwise exactly one
        // RETURN_NAVIGATE_TO_FILE reply is sent from the UI thread.
        if (StringUtils.isEmpty(messageValue)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessageGetType.RETURN_NAVIGATE_TO_FILE.getType());
        JSONObject data = JSONObject.parseObject(messageValue);
        String path = data.getString("path");

        // The home directory is normalised once so the containment checks below compare paths in
        // the same format.
        String userHome = FileUtil.formatFilePath(System.getProperty("user.home"));

        // A sandbox config request ignores the given path and targets the fixed sandbox.json under
        // the user's local share directory.
        if ("SANDBOX_CUSTOM_CONFIG".equalsIgnoreCase(data.getString("type"))) {
            path = userHome + "/.local/share/" + VersionUtil.getProjectLevelRootName()
                + "/storage/sandbox/sandbox.json";
        }
        // Lines are 1-based and default to 1; the descriptor below converts to the editor's
        // 0-based index with startLine - 1.
        int startLine = (Integer) data.getOrDefault("startLine", 1);
        jsonObject.put("path", path);
        String argumentPath = FileUtil.formatFilePath(path);

        // 标准化路径格式
        String projectPath = FileUtil.formatFilePath(project.getBasePath());

        // 如果路径不在工作区内也不在用户文件夹内，则这个路径为相对路径；否则为绝对路径
        if (!(argumentPath.contains(projectPath)) && !(argumentPath.contains(userHome))) {
            // A path found neither under the project nor under home is treated as relative, e.g.
            // "src/A.java" with base "/w/p" becomes "/w/p" + separator + "src/A.java" before being
            // normalised again.
            argumentPath = project.getBasePath() + File.separator + path;
        }
        String finalArgumentPath = FileUtil.formatFilePath(argumentPath);
        // VFS refresh, editor opening and caret movement run inside invokeLater on the UI thread;
        // the message to the webview is also sent from there.
        ApplicationManager.getApplication().invokeLater(() -> {
            // 使用 VFS API 获取文件
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(finalArgumentPath);
            // A missing file or a start line below 1 skips the editor and falls through to the
            // desktop open path.
            if (virtualFile != null && virtualFile.exists() && startLine >= 1) {
                // 创建导航描述符并打开文件
                OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile, startLine - 1, 0);
                Editor editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
                if (editor != null) {
                    // 将光标移动到目标行的开头
                    CaretModel caretModel = editor.getCaretModel();
                    // The caret is moved explicitly to the descriptor offset so it lands at the
                    // start of the requested line.
                    caretModel.moveToLogicalPosition(editor.offsetToLogicalPosition(descriptor.getOffset()));
                }
                // 使用 ReadAction 获取 Document
                Document document = ReadAction
                    .compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                // The reply carries the whole document text with value true, and the return keeps
                // the desktop fallback from also running.
                if (document != null) {
                    jsonObject.put("value", true);
                    jsonObject.put("message", document.getText());
                    // 发送消息
                    ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
                    return;
                }
            }
            // Fallback: a file the editor could not open as text is handed to the operating
            // system's default application; the reply reports true on success and false when
            // opening fails or the file is absent.
            File desktopFile = new File(finalArgumentPath);
            if (desktopFile.exists()) {
                try {
                    Desktop.getDesktop().open(desktopFile);
                    jsonObject.put("value", true);
                } catch (Exception e) {
                    log.error("Failed to open file with Desktop: {}, {}", finalArgumentPath, e.getMessage());
                    NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("notification.file.not.exist"), null);
                    jsonObject.put("value", false);
                }
            } else {
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("notification.file.not.exist"), null);
                jsonObject.put("value", false);
            }
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    public void jumpToChangeFirstLine(String messageValue) {
        // A blank message, missing callId or missing filePath ends silently; a path that does not
        // exist only shows a notification.
        if (StringUtils.isBlank(messageValue)) {
            return;
        }
        JSONObject data = JSONObject.parseObject(messageValue);
        String callId = data.getString("callId");
        String filePath = data.getString("filePath");
        if (StringUtils.isBlank(callId) || StringUtils.isBlank(filePath)) {
            return;
        }
        // 校验文件路径是否存在
        File file = new File(filePath);
        if (!file.exists()) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("notification.file.not.exist"), null);
            return;
        }
        // The kernel query runs on a pooled thread so the caller never waits on the network; only
        // the editor step hops back to the UI thread.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // 1. 通过callId查询session记录
                String url = CodeAgentKernelService.getKernelServerAddress()
                    + "/cag/session/parts/query-by-call-ids?callIDs="
                    + URLEncoder.encode(callId, StandardCharsets.UTF_8);
                // The callId is URL-encoded so an id with reserved characters stays a single query
                // value.
                String result = OkHttpUtil.get(url, new HashMap<>(), null);
                // A literal "Unauthorized" result is treated as an authentication failure and ends
                // the jump without moving the editor.
                if ("Unauthorized".equals(result)) {
                    log.error("jumpToChangeFirstLine authentication failed: {}", result);
                    return;
                }
                // 2. 解析返回结果，提取diff中第一个变更行号
                JSONArray resultList = JSON.parseArray(result);
                if (resultList == null || resultList.isEmpty()) {
                    return;
                }
                // Only the first returned record is used; its diff is read from
                // state.metadata.diff, and a gap at any level ends the jump quietly.
                JSONObject resultObj = resultList.getJSONObject(0);
                if (resultObj == null) {
                    return;
                }
                JSONObject state = resultObj.getJSONObject("state");
                JSONObject metadata = state != null ? state.getJSONObject("metadata") : null;
                if (metadata == null) {
                    return;
                }
                String diff = metadata.getString("diff");
                if (StringUtils.isBlank(diff)) {
                    return;
                }
                // The first changed line is clamped to at least 1, e.g. 0 or -1 becomes 1, so the
                // 0-based descriptor line never goes negative.
                int startLine = UnifiedDiffUtil.parseDiffStartLine(diff);
                if (startLine < 1) {
                    startLine = 1;
                }
                // 3. 打开编辑器并跳转到指定行
                final int finalStartLine = startLine;
                ApplicationManager.getApplication().invokeLater(() -> {
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
                    if (virtualFile == null || !virtualFile.exists()) {
                        return;
                    }
                    OpenFileDescriptor descriptor =
                        new OpenFileDescriptor(project, virtualFile, finalStartLine - 1, 0);
                    Editor editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
                    if (editor != null) {
                        CaretModel caretModel = editor.getCaretModel();
                        caretModel.moveToLogicalPosition(editor.offsetToLogicalPosition(descriptor.getOffset()));
                    }
                });
            } catch (Exception e) {
                // Any failure in the query, parse or scheduling is only logged, so the webview
                // gets no reply from this method.
                log.error("jumpToChangeFirstLine error: {}", e.getMessage());
            }
        });
    }

    private void initDiffView(String agentId, ChatInStreamParameters parameters) {
        // Only these agent kinds get a view; for others both diffView and the dotting agent id are
        // left as they were.
        if (AgentUtil.isDTAgent(agentId) || AgentUtil.isGTSCodeAgent(agentId)
                || AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)
                || AgentUtil.isCoreCodeAgent(agentId)) {
            if (diffView != null) {
                // The previous view is disposed before replacement so at most one live DiffView
                // belongs to this service.
                diffView.dispose();
            }
            diffView = new DiffView(project, "", "");
            parameters.requestDottingInfo.setAgentId(agentId);
        }
    }

    public void getAutoApproval(String messageValue) {
        // A blank request falls back to the "CodeAgent" key.
        messageValue = StringUtils.isBlank(messageValue) ? "CodeAgent" : messageValue;
        // requireNonNull throws when the persistent state is absent; the returned map is mutated
        // in place below.
        ConcurrentHashMap<String, String> stateValues = Objects.requireNonNull(AgentAutoApprovePersistentState
                .getInstance().getState()).getStateValue();
        if (!stateValues.containsKey(messageValue)) {
            // A first request for an agent stores and persists the default settings, then sends
            // them to the webview without an agent id.
            AutoApprovalSettings defaultSettings = AutoApprovalSettings.getDefaultAutoApprovalSettings();
            String jsonString = JSONObject.toJSONString(defaultSettings);
            stateValues.put(messageValue, jsonString);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_AGENT_STATE.getType());
            chatMessage.setMessage(jsonString);
            AgentAutoApprovePersistentState.getInstance().setStateValue(stateValues);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } else {
            String stateValue = stateValues.get(messageValue);
            // Existing entries are parsed into AutoApprovalSettings and serialised again so the
            // webview receives the current field layout; this branch does not persist anything.
            JSONObject settingsMessage = JSONObject.parseObject(stateValue);
            AutoApprovalSettings autoApprovalSettings = JSONObject.toJavaObject(settingsMessage,
                    AutoApprovalSettings.class);
            String jsonString = JSONObject.toJSONString(autoApprovalSettings);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_AGENT_STATE.getType());
            chatMessage.setMessage(jsonString);
            chatMessage.setAgentId(messageValue);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    public void getAllAutoApproval() {
        // Migrates the stored CodeAgent entry, syncs its permissions to the kernel, then sends the
        // whole settings map to the webview as one JSON value.
        ConcurrentHashMap<String, String> stateValues = Objects.requireNonNull(AgentAutoApprovePersistentState
                .getInstance().getState()).getStateValue();

        // 处理持久化数据里的whiteListCommand字段
        dealStateValues(stateValues);
        // initMap must have run before the CodeAgent conversion just below, because
        // parseCodeAgentConfig iterates toolTypeMap without its own null check; that conversion
        // returns the string it was given, and a null result leaves an absent key absent.
        if (toolTypeMap == null) {
            initMap();
        }
        // 将CodeAgent的授权配置同步到内核
        stateValues.compute("CodeAgent", (k, codeAgent) -> parseCodeAgentConfig(codeAgent));
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_AGENT_STATE_CONFIG.getType());
        chatMessage.setValue(JSONObject.toJSONString(stateValues));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private void dealStateValues(ConcurrentHashMap<String, String> stateValues) {
        try {
            String codeAgent = stateValues.get("CodeAgent");
            // Migration example: actions {"whiteListCommand":true} become {"sandboxCommand":true},
            // while a false value simply removes the old key.
            JSONObject json = JSON.parseObject(codeAgent);
            JSONObject actions = json.getJSONObject("actions");
            if (actions.containsKey("whiteListCommand")) {
                if (actions.getBooleanValue("whiteListCommand")) {
                    actions.put("sandboxCommand", true);
                }
                actions.remove("whiteListCommand");
            }
            stateValues.put("CodeAgent", json.toJSONString());
        } catch (Exception e) {
            // A missing CodeAgent entry or actions object lands in this catch before the put, so
            // the map keeps its previous value.
            log.error("Failed to remove whiteListCommand: {}", e.getMessage());
        }
    }

    private String parseCodeAgentConfig(String codeAgent) {
        // 组装请求权限体
        JSONArray permissions = new JSONArray();
        // A missing entry yields null, which keeps compute from creating the key; unparsable JSON
        // or a missing actions object returns the input untouched without calling the kernel.
        if (codeAgent == null) {
            return null;
        }
        JSONObject agentConfig = JSONObject.parseObject(codeAgent);
        if (agentConfig == null) {
            return codeAgent;
        }
        JSONObject actions = agentConfig.getJSONObject("actions");
        if (actions == null) {
            return codeAgent;
        }
        // Each option present as a boolean expands to one entry per kernel permission with pattern
        // "*": true maps to "allow", false to "ask". For example editFiles=false gives three "ask"
        // entries and webfetch=true one "allow" entry.
        for (Map.Entry<String, List<String>> entry : toolTypeMap.entrySet()) {
            String key = entry.getKey();
            // getBoolean yields null for an absent key, so options the user never set send
            // nothing.
            Boolean optionValue = actions.getBoolean(key);
            if (optionValue == null) {
                continue;
            }
            // The command option is sent as a bash mode instead of per-permission entries.
            if ("executeCommand".equals(key)) {
                handleExcuteCommand(actions, optionValue);
                continue;
            }
            for (String option : toolTypeMap.get(key)) {
                JSONObject conf = new JSONObject();
                conf.put("permission", option);
                conf.put("pattern", "*");
                if (optionValue) {
                    conf.put("action", "allow");
                } else {
                    conf.put("action", "ask");
                }
                permissions.add(conf);
            }
        }
        // Entries go to the kernel in one asynchronous PUT; with none built, only an error is
        // logged.
        if (!permissions.isEmpty()) {
            setAgentKernelPermission(permissions);
        } else {
            log.error("CodeAgent permissions config is null!");
        }
        return codeAgent;
    }

    private static void handleExcuteCommand(JSONObject actions, Boolean optionValue) {
        // 沙箱模式开启时mode为sandbox
        JSONObject executeCommandConf = new JSONObject();
        // Mode choice: sandbox when sandboxCommand is true and the machine is not an Intel Mac;
        // otherwise always_allow or always_ask follows the executeCommand value. For example,
        // sandbox enabled on an Intel Mac with executeCommand true yields always_allow.
        Boolean sandboxCommand = actions.getBoolean("sandboxCommand");
        // intel芯片的mac暂不支持沙箱模式
        boolean isMacX86 = PlatformUtils.isMac() && !PlatformUtils.isArm64();
        if (sandboxCommand != null && sandboxCommand && !isMacX86) {
            executeCommandConf.put("mode", "sandbox");
        } else {
            // 非沙箱模式
            if (isMacX86) {
                // intel芯片的mac暂不支持沙箱模式
                actions.put("sandboxCommand", false);
            }
            // On an Intel Mac the sandbox flag has already been forced to false in the given
            // actions object before this choice.
            if (optionValue) {
                executeCommandConf.put("mode", "always_allow");
            } else {
                executeCommandConf.put("mode", "always_ask");
            }
        }
        String bashUrl = CodeAgentKernelService.getKernelServerAddress() + "/permission/bash/mode";
        RequestBody requestBody = OkHttpUtil.getRequestBody(executeCommandConf);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", "insomnia/11.1.0");
        try {
            // Sent synchronously on the calling thread; a status equal to ACCESS_DENIED is logged
            // as an authentication error and any other status takes the info branch.
            OkHttpUtil.postByFuncWithReturn(bashUrl, headers, requestBody, (responseBody, code, message) -> {
                if (HttpStatusCode.ACCESS_DENIED.getCode() == code) {
                    log.error("Authentication failed: {}", responseBody);
                } else {
                    log.info("executeCommand to Server success: code={}", code);
                }
            });
        } catch (Exception e) {
            log.error("error when executeCommand to Server: ", e);
        }
    }

    public void updateAutoApproval(String message) {
        // The message carries agentId, type and value; an empty message changes nothing and sends
        // no reply.
        if (StringUtils.isEmpty(message)) {
            return;
        }
        JSONObject data = JSONObject.parseObject(message);
        String agentId = data.getString("agentId");
        ConcurrentHashMap<String, String> stateValues = Objects.requireNonNull(AgentAutoApprovePersistentState
                .getInstance().getState()).getStateValue();
        // An agent without stored settings starts from the defaults before the change is applied.
        if (!stateValues.containsKey(agentId)) {
            AutoApprovalSettings defaultSettings = AutoApprovalSettings.getDefaultAutoApprovalSettings();
            String jsonString = JSONObject.toJSONString(defaultSettings);
            stateValues.put(agentId, jsonString);
        }
        String stateValue = stateValues.get(agentId);
        JSONObject settingsMessage = JSONObject.parseObject(stateValue);
        AutoApprovalSettings autoApprovalSettings = JSONObject.toJavaObject(settingsMessage,
                AutoApprovalSettings.class);
        String type = data.getString("type");
        String value = data.getString("value");

        // intel芯片的mac暂不支持沙箱模式
        boolean isMacX86 = PlatformUtils.isMac() && !PlatformUtils.isArm64();
        // On an Intel Mac, enabling the sandbox is rewritten as turning executeCommand off, so
        // both the stored flag and the kernel call use that rewritten pair.
        if (isMacX86 && "sandboxCommand".equalsIgnoreCase(type) && Boolean.parseBoolean(value)) {
            type = "executeCommand";
            value = "false";
        }
        try {
            // enabled and maxRequests are matched by their reflected field names, so type must
            // equal those names exactly, case included.
            Field enabled = autoApprovalSettings.getClass().getDeclaredField("enabled");
            if (enabled.getName().equals(type)) {
                autoApprovalSettings.setEnabled(Boolean.parseBoolean(value));
            }
            Field maxRequests = autoApprovalSettings.getClass().getDeclaredField("maxRequests");
            if (maxRequests.getName().equals(type)) {
                autoApprovalSettings.setMaxRequests(Integer.parseInt(value));
            }
            // The rest of the update targets the actions object by field name through reflection,
            // so any boolean action field can be set without a dedicated setter.
            Class<? extends ActionInfo> aClass = autoApprovalSettings.getActions().getClass();
            List<String> commandTypeList = new ArrayList<>(
                    List.of("executeCommand", "sandboxCommand"));
            // When type names one command mode, the list is left holding only the other, which the
            // loop below forces to false. For example executeCommand=true leaves sandboxCommand
            // false; a value of false turns both off.
            boolean changeCommand = commandTypeList.remove(type);
            Field[] fields = aClass.getDeclaredFields();
            for (Field field : fields) {
                // setAccessible lets the reflective set work whatever the field's declared
                // visibility.
                field.setAccessible(true);
                if (field.getName().equals(type)) {
                    // parseBoolean yields true only for "true" in any case, so any other value
                    // sets the field false.
                    field.set(autoApprovalSettings.getActions(), Boolean.parseBoolean(value));
                }

                if (changeCommand && commandTypeList.contains(field.getName())) {
                    field.set(autoApprovalSettings.getActions(), false);
                }
            }
            ActionInfo actions = autoApprovalSettings.getActions();
            // Auto approval is switched off whenever neither reading nor editing files is allowed,
            // whatever the enabled value just set.
            if (!actions.isReadFiles() && !actions.isEditFiles()) {
                autoApprovalSettings.setEnabled(false);
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            log.error("updateAutoApproval error, ", e);
        }
        // The updated settings are persisted before the kernel call and the echo, so a failing
        // kernel request does not lose the user's choice.
        String updatedJson = JSONObject.toJSONString(autoApprovalSettings);
        stateValues.put(agentId, updatedJson);
        AgentAutoApprovePersistentState.getInstance().setStateValue(stateValues);
        // 将用户选择反馈到后台
        if (AgentUtil.isCodeAgent(agentId)) {
            // Only code agents push the change to the kernel, using the possibly rewritten type
            // and value.
            updateAgentKernel(type, Boolean.parseBoolean(value));
        }

        // The echo carries the agent id so the webview can match it to the right agent panel.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_AGENT_STATE.getType());
        chatMessage.setMessage(JSONObject.toJSONString(autoApprovalSettings));
        chatMessage.setAgentId(agentId);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 根据用户当前ide选择的语言获取agent语言类型
     */
    public static String handleLanguage(String languageFromWebView) {
        // Returns "zh-cn" when the webview asks for Chinese, or asks for auto while the IDE locale
        // equals one of the four Chinese Locale constants; everything else, e.g. auto with
        // Locale.US, yields "en-us".
        String language = "en-us";
        Locale ideLocale = I18nUtil.getIDELocale();
        if (ChatLangOptions.CHINESE.getLocale().equals(languageFromWebView) || (ChatLangOptions.AUTO.getLocale()
            .equals(languageFromWebView) && (Locale.CHINESE.equals(ideLocale) || Locale.CHINA.equals(ideLocale)
            || Locale.SIMPLIFIED_CHINESE.equals(ideLocale) || Locale.TRADITIONAL_CHINESE.equals(ideLocale)))) {
            language = "zh-cn";
        }
        return language;
    }

    /**
     * 将log level等配置发送给后台
     */
    public void sendLogLevel(String logLevel) {
        // Besides the log level, the body carries the station type and each service base URL as
        // passed through getJoinBakUrl, so the kernel receives its whole endpoint configuration in
        // one request.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("logLevel", logLevel);
        // international为国际站，china为国内站
        requestBody.put("stationType", LoginService.getInstance().isInternational() ? "international" : "china");
        requestBody.put("codebaseUrl",
            CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getCodebaseSearchUrl()));
        requestBody.put("codehubApiUrl",
            CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getCodehubApiUrl()));
        requestBody.put("agentCenterApiUrl",
            CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getAgentCenterApiUrl()));
        requestBody.put("inferhubBaseUrl",
            CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getInferHubBaseUrl()));
        requestBody.put("knowledgeBaseUrl",
            CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getKnowledgeBaseUrl()));
        requestBody.put("memoryServiceBaseUrl",
            CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getMemoryServiceUrl()));
        Map<String, String> header = new HashMap<>();

        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        // A fresh trace id is generated for each call, but it is shared by all the retry attempts
        // below.
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        // Internal builds send the user token and user name; other builds send AK, SK, security
        // token, domain id and user id in a userInfo object instead.
        if (VersionUtil.isInternal()) {
            requestBody.put("userToken", LoginService.getInstance().getToken());
            requestBody.put("env", "clouddragon");
            requestBody.put("userName", LoginService.getInstance().getUserName());
        } else {
            // 非内部版本需要携带ak/sk/token/domainId/userId
            UserCredential credential = LoginService.getInstance().getCredential();
            requestBody.put("userInfo", new AgentInitInfo.UserInfo(credential.getAk(),
                credential.getSk(), credential.getSecurityToken(), credential.getDomainId(),
                LoginService.getInstance().getUserId()));
            requestBody.put("env", "hc");
            requestBody.put("userName", LoginService.getInstance().getUserName());
        }

        retryConfig(header, requestBody);
    }

    private void retryConfig(Map<String, String> header, Map<String, Object> requestBody) {
        // Up to five PATCH attempts run back to back without delay, stopping after the first 2xx
        // status; an exception or error status counts as a failed attempt.
        for (int i = 0; i < 5; i++) {
            // A fresh flag per attempt means only a success reported during this attempt's call
            // ends the loop, since the flag is read right after the call returns.
            AtomicBoolean res = new AtomicBoolean(false);
            try {
                OkHttpUtil.httpByFuncWithReturn(CodeAgentKernelService.getKernelServerAddress() + "/v1/config",
                    header, "PATCH", OkHttpUtil.getRequestBody(requestBody), (responseBody, code, message) -> {
                        // Success means 200 up to but not including 300, as bounded by the two
                        // status constants.
                        if (code >= HttpStatusCode.SUCCESS.getCode()
                            && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                            log.info("send config to kernel success: code={}, message={}", code, message);
                            res.set(true);
                        } else {
                            log.error("error when send config to kernel: code={}, message={}, responseBody={}", code,
                                message, responseBody.string());
                        }
                    });
            } catch (Exception e) {
                log.error("send logLevel error by httpByFuncWithReturn: ", e);
            }

            if (res.get()) {
                break;
            }
        }
    }

    /**
     * Runs on a pooled thread so callers, including getAllAutoApproval, return before the kernel
     * answers.
     */
    public void setAgentKernelPermission(JSONArray permissions) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // body放权限
                String permissionsStr = JSON.toJSONString(permissions);
                log.info("permissions:{}", permissionsStr);
                String tempUrl = CodeAgentKernelService.getKernelServerAddress() + "/permission/global";
                RequestBody requestBody = OkHttpUtil.getRequestBody(permissions);
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("User-Agent", "insomnia/11.1.0");
                // The array is sent as one PUT to the global permission endpoint; a literal
                // "Unauthorized" body is logged as an authentication failure.
                String responseBody = OkHttpUtil.put(tempUrl, headers, requestBody);
                if ("Unauthorized".equals(responseBody)) {
                    log.error("Authentication failed: {}", responseBody);
                } else {
                    log.info("responseBody:{}", responseBody);
                }
            } catch (SocketTimeoutException e) {
                log.error("connection timed out: ", e);
            } catch (InterruptedIOException e) {
                log.error("Request interrupted:", e);
            } catch (Exception e) {
                log.error("get answer error:{} {}", e.getClass(), e.getMessage());
            }
        });
    }

    /**
     * IDE授权配置更新后传递给agent后台进行更新
     */
    public void updateAgentKernel(String type, Boolean value) {
        // 将用户选择传递到kernel
        String kernelServerAddress = CodeAgentKernelService.getKernelServerAddress();
        // The value must be non-null because it is unboxed in the mode and action choices below.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", "insomnia/11.1.0");

        JSONObject body = new JSONObject();
        // Command modes go to a single bash mode endpoint. For sandboxCommand the mode is "sandbox"
        // when value is true; otherwise it is "always_ask", since both command modes are then off.
        if (StringUtils.equalsAny(type, "executeCommand", "sandboxCommand")) {
            String bashUrl = kernelServerAddress + "/permission/bash/mode";
            // For example executeCommand=true posts {"mode":"always_allow"}, and the method
            // returns after this single call without touching toolTypeMap.
            if ("executeCommand".equals(type)) {
                body.put("mode",
                        value ? "always_allow" : "always_ask");
            } else {
                body.put("mode", value ? "sandbox" : "always_ask");
            }
            RequestBody requestBody = OkHttpUtil.getRequestBody(body);
            try {
                // The call is synchronous and failures are only logged, so the local settings
                // already saved stay as they are.
                Pair<Integer, String> response = OkHttpUtil.postWithCode(bashUrl, headers, requestBody);
                Integer code = response.getFirst();
                if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                    log.info("executeCommand to Server success: code={}, responseBody={}", code,
                            response.getSecond());
                } else {
                    log.error("error when executeCommand to Server: code={}, responseBody={}", code,
                            response.getSecond());
                }
            } catch (Exception e) {
                log.error("error when executeCommand to Server: ", e);
            }
            return;
        }

        String baseUrl = kernelServerAddress + "/permission/global/";
        // Other types expand through toolTypeMap; a type absent from the map, e.g. readFiles,
        // sends nothing.
        if (toolTypeMap == null) {
            initMap();
        }
        List<String> subTypes = toolTypeMap.get(type);
        if (CollectionUtils.isEmpty(subTypes)) {
            return;
        }
        // One body serves every sub-permission. For example editFiles=false sends
        // {"pattern":"*","action":"ask"} as a PATCH to .../permission/global/edit, then .../write,
        // then .../deleteFile.
        body.put("pattern", "*");
        if (value) {
            body.put("action", "allow");
        } else {
            body.put("action", "ask");
        }
        RequestBody requestBody = OkHttpUtil.getRequestBody(body);
        // Each sub-permission is patched separately, so a failure on one is logged and the loop
        // moves on to the next.
        for (String subType : subTypes) {
            try {
                OkHttpUtil.patchByFuncWithReturn(baseUrl + subType, headers, requestBody,
                        (responseBody, code, message) -> {
                            if (code >= HttpStatusCode.SUCCESS.getCode()
                                    && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                                log.info("put request to Server success: code={}, message={}", code, message);
                            } else {
                                log.error("error when put request to Server: code={}, message={}, responseBody={}", code,
                                        message, responseBody.string());
                            }
                        });
            } catch (SocketTimeoutException e) {
                log.error("connection timed out: ", e);
            } catch (InterruptedIOException e) {
                log.error("Request interrupted:", e);
            } catch (Exception e) {
                log.error("get answer error:{} {}", e.getClass(), e.getMessage());
            }
        }
    }

    /**
     * 用户点击运行
     */
    public void executeTool(String messageValue, Project myProject) {
        // The message must contain a requestBody with agentId; code agent tool runs are ignored
        // here, ask agents go to their own service, and every other agent uses defaultExecuteTool.
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        if (AgentUtil.isCodeAgent(agentId)) {
            return;
        }
        // 处理工具
        String chatId = jsonObject.getString("chatId");
        if ((AgentUtil.isAskAgent(project, agentId))) {
            // The ask service is looked up for the passed project, while the default branch uses
            // this service's own project.
            AskAgentService.getInstance(myProject).executeTool(messageValue);
            return;
        } else {
            getInstance(project).defaultExecuteTool(messageValue);
        }

    }

    public void stageGenerateContent(String message, JSONObject jsonObjectMessage, String agentId, String chatId) {
        // Only ask agents stage generated content; for other agents this call does nothing.
        if (AgentUtil.isAskAgent(project, agentId)) {
            AskAgentService.getInstance(project).stageGenerateContent(project, message, chatId);
        }
    }

    public void rejectGenerateContent(String message, String agentId, String chatId) {
        if (AgentUtil.isAskAgent(project, agentId)) {
            // Ask agents reject synchronously; every other agent id is sent to the code agent
            // service on a pooled thread.
            AskAgentService.getInstance(project).rejectGenerateContent(project, message, chatId);
        } else {
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                CodeAgentService.getInstance(project).rejectGenerateContent(project, chatId);
            });
        }
    }

    public void clearGenerateContent(String message, String agentId, String chatId) {
        // Clearing and saving apply only to non-ask agents and run on pooled threads, so the
        // caller returns before the code agent finishes.
        if (!AgentUtil.isAskAgent(project, agentId)) {
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                CodeAgentService.getInstance(project).clearGenerateContent(project, message, chatId);
            });
        }
    }

    public void saveGenerateContent(String message, String agentId, String chatId) {
        if (!AgentUtil.isAskAgent(project, agentId)) {
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                CodeAgentService.getInstance(project).saveGenerateContent(project, message, chatId);
            });
        }
    }

    public void defaultExecuteTool(String messageValue) {
        // Reads chatId, tool name and requestBody.agentId from the message; a missing requestBody
        // fails at the agentId lookup.
        log.info("enter executeTool {}", messageValue);
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        String chatId = jsonObject.getString("chatId");
        String toolName = jsonObject.getString("name");
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");

        // Ask agents always run tools in "ask" mode, whatever mode the message carried.
        if (AgentUtil.isAskAgent(project, agentId)) {
            jsonObject.put("currentMode", "ask");
        }

        // Agents other than ask and code run tools unchecked; ask and code agents run one only
        // when AgentToolContext.executeHandle returns true.
        if (!(AgentUtil.isAskAgent(project, agentId) || AgentUtil.isCodeAgent(agentId))
            || new AgentToolContext().executeHandle(jsonObject, project)) {
            // Tool names are compared ignoring case; a name matching no branch does nothing.
            if (StringUtils.equalsIgnoreCase(toolName, ToolsType.WRITE_TO_FILE.getToolName())) {
                WriteToFileTool.getInstance(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.READ_FILE.getToolName())) {
                new ReadFileTool(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.ASK_FOLLOWUP_QUESTION.getToolName())) {
                new AskFollowupQuestion(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.REPLACE_IN_FILE.getToolName())) {
                ReplaceInFileTool.getInstance(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.LIST_FILES.getToolName())) {
                ListsFileTool.getInstance(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.SEARCH_FILES.getToolName())) {
                SearchFilesTool.getInstance(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.EXECUTE_COMMAND.getToolName())) {
                ExecuteCommandTool.getInstance(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.SHOW_PLAN.getToolName())) {
                new ShowPlanTool(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.PLAN_MODE_RESPOND.getToolName())) {
                new PlanModeResponse(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.CODEBASE_SEARCH.getToolName())) {
                new CodebaseSearchTool(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.USE_MCP_TOOL.getToolName())) {
                // The MCP branch is the only one moved to a pooled thread; every other tool runs
                // on the caller's thread.
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    // MCP工具以异步方式执行
                    new UseMcpTool(project).execute(jsonObject, project);
                });
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.SWITCH_MODE.getToolName())) {
                new SwitchModeTool(project).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.UPDATE_TODO_LIST.getToolName())) {
                new UpdateTodoListTool(project).execute(jsonObject, project);
            }  else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.OPEN_FUNCTION.getToolName())) {
                new OpenFunctionTool(project).execute(jsonObject, project);
            }
        }
    }

    private void executeAgentTool(List<ModelOutPut> output, String agentId, ChatInStreamParameters parameters,
            ChatMessage chatMessage, DiffView diffView) {
        // An empty or null list leaves the message untouched; otherwise it becomes an ADD_RESPONSE
        // carrying the output, and AgentDiffUtil decides whether diffs are shown.
        if (CollectionUtils.isNotEmpty(output)) {
            chatMessage.setOutput(output);
            chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            executeTool(output, AgentDiffUtil.isShowDiff(agentId, parameters, chatMessage), diffView,
                    parameters.requestDottingInfo);
        }
    }

    /**
     * 执行工具调用
     *
     * @param output           output下发结构对象
     */
    public void executeTool(List<ModelOutPut> output, Boolean showDiff, DiffView diffView,
                            RequestDottingInfoBuilder requestDottingInfo) {
        // Only function_call items act, and names match case-sensitively here, unlike the
        // case-insensitive filter in postProcess.
        String codeLine = "0";
        for (ModelOutPut item : output) {
            String type = item.getType();
            String toolName = item.getName();
            if (!("function_call".equalsIgnoreCase(type))) {
                continue;
            }
            if (ToolsType.WRITE_TO_FILE.getToolName().equals(toolName)
                    || ToolsType.UPDATE_RESULT.getToolName().equals(toolName)) {
                // The tool updates the code line first, so the preview that follows works from the
                // updated item.
                WriteToFileTool.getInstance(project).replaceCodeLine(item, requestDottingInfo, project, diffView);
                if (showDiff) {
                    // Each preview gets a fresh params object carrying the shared diffView, which
                    // may still be null if initDiffView never ran.
                    JSONObject toolParams = new JSONObject();
                    toolParams.put("diffView", diffView);
                    WriteToFileTool.getInstance(project).preview(item, toolParams, project, requestDottingInfo);
                }
            } else if (ToolsType.REPLACE_IN_FILE.getToolName().equals(toolName)) {
                ReplaceInFileTool.getInstance(project).replaceCodeLine(item, project, requestDottingInfo, diffView);
                if (showDiff) {
                    JSONObject toolParams = new JSONObject();
                    toolParams.put("diffView", diffView);
                    ReplaceInFileTool.getInstance(project).preview(item, toolParams, project, requestDottingInfo);
                }
            }

        }
    }

    private void truncateUnclosedToolCalls(String agentId) {
        // Reads the shared output through the service instance, which is this same object for the
        // project, so the removal below changes the list parseOutputText just stored.
        List<ModelOutPut> output = getInstance(project).getOutput();
        if (AgentUtil.isCodeAgent(agentId) && CollectionUtils.isNotEmpty(output)) {
            ModelOutPut lastOutput = output.get(output.size() - 1);
            // Only a trailing output_text item can be truncated, and only for code agents.
            if ("output_text".equalsIgnoreCase(lastOutput.getType())) {
                for (Object tool : ToolsType.getPluginTools()) {
                    if (tool instanceof JSONObject toolItem) {
                        String invokeTag = "<" + toolItem.getString("tool_name") + ">";
                        // The streamed text is tested as a prefix of each plugin tool tag, so a
                        // partial tag such as "<write_to" matching "<write_to_file>" is dropped. A
                        // full tag also matches, as does empty text, while ordinary text such as
                        // "hello" is kept; at most one item is removed.
                        if (invokeTag.startsWith(lastOutput.getText())) {
                            log.info("unclosed tag for {} detected, truncation performed", invokeTag);
                            output.remove(output.size() - 1);
                            return;
                        }
                    }
                }
            }
        }
    }

    private void addToolResult(Map<String, Object> valueMap, JSONObject jsonObjectMessage) {
        // Ask and code agents take their tool results from the code agent service using
        // moduleInfo, ignoring the tool_results array; other agents copy the array only when it is
        // non-empty.
        JSONArray toolResults = jsonObjectMessage.getJSONArray("tool_results");
        String agentId = (String) valueMap.get("agentId");
        if (AgentUtil.isAskAgent(project, agentId) || AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).addToolResult(project, valueMap,
                    jsonObjectMessage.getJSONObject("moduleInfo"));
        } else {
            if (toolResults != null && !toolResults.isEmpty()) {
                valueMap.put("tool_results", toolResults);
            }
        }
    }

    /**
     * Only the default agent reports a rules length; every other id yields 0.
     */
    public Long getAlwaysRulesLength(String agentId) {
        if (AgentUtil.isDefaultAgent(agentId)) {
            return AskAgentService.getInstance(project).getAlwaysRulesLength();
        }
        return 0L;
    }

    public boolean agentContinue(ChatMessage chatMessage, String agentId, ChatInStreamParameters parameters,
            ChatStreamResponse response, boolean inline, QuestionBodyData body) {
        // Ask, then code, then the generic parseOutputText, which always returns false for the
        // remaining agents.
        if (AgentUtil.isAskAgent(project, agentId)) {
            return AskAgentService.getInstance(project).parseOutputText(chatMessage, agentId, parameters, response);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            return CodeAgentService.getInstance(project).parseOutputText(chatMessage, inline, parameters, response);
        } else {
            return parseOutputText(chatMessage, agentId, inline, parameters, body, response);
        }
    }

    /**
     * 处理最后一次outputText信息块
     */
    public void parseLastMsgOutputText(String agentId, ChatInStreamParameters parameters) {
        // Ask agents receive the last message and response; code agents need only the last
        // response.
        if (AgentUtil.isAskAgent(project, agentId)) {
            AskAgentService.getInstance(project).parseLastMsgOutputText(parameters.lastestChatMessage, agentId, parameters, parameters.lastResponse);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.getInstance(project).parseLastMsgOutputText(parameters.lastResponse);
        }
    }

    public Boolean check(String agentId, ChatInStreamParameters parameters) {
        // Returns false for any agent that is not a code agent.
        if (AgentUtil.isCodeAgent(agentId)) {
            return CodeAgentService.getInstance(project).check(parameters);
        }
        return false;
    }

    public boolean functionCallNeedNotification(ChatStreamResponse response) {
        List<ModelOutPut> outputList = response.getOutput();
        if (CollectionUtils.isEmpty(outputList)) {
            return false;
        }
        // Stores the list as the shared output as a side effect, then returns true at the first
        // function_call whose tool name NotificationUtil flags.
        setOutput(outputList);
        for (ModelOutPut item : output) {
            String type = item.getType();
            String toolName = item.getName();
            if (!("function_call".equalsIgnoreCase(type))) {
                continue;
            }
            boolean notificationFlag = NotificationUtil.functionCallNeedNotification(toolName);
            if (notificationFlag) {
                return true;
            }
        }
        return false;
    }

    /**
     * USER_PROMPT
     */
    public void sendOtDotUserPrompt(Project project, @NotNull String text, QuestionBodyData body) {
        // Starts a session span and stores it on LoginService so later telemetry can join it; its
        // trace id doubles as the prompt id.
        OtlpContext USER_PROMPT = new OtlpContext()
            .span(String.format("%s-%s", OtlpUtil.getServiceComponent(), "Session"));
        LoginService.getInstance().setUSER_PROMPT(USER_PROMPT);
        String task = body.getTask();
        String prompt_id = USER_PROMPT.getTraceId();
        String functionType = OTLP_SERVICE_FUN_MAPPING.getOrDefault(task, "chat");
        boolean isCollectData = PrivacyService.isPrivacyCollectData();
        // The prompt text is attached only when privacy settings allow collection, otherwise an
        // empty string is sent, while the length attribute still uses the full text.
        String prompt = isCollectData ? text : "";

        // Attribute building and sending run on a pooled thread so the chat request is not
        // delayed.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            asyncUserPrompt(project, USER_PROMPT, prompt, text, prompt_id,
                functionType);
        });
    }

    public void sendOtDotUserPromptFinish(Project project, @NotNull String text, QuestionBodyData body) {
        String task = body.getTask();
        String functionType = OTLP_SERVICE_FUN_MAPPING.getOrDefault(task, "chat");

        // The finish event always reports approval_type "broken" along with the mapped function
        // type.
        AttributesBuilder attributes = Attributes.builder().put("approval_type", "broken");
        attributes.put("service.function", functionType);
        OtlpService.instance(project).userPromptFinish("user_prompt_finish", attributes);
    }

    private void asyncUserPrompt(Project project, OtlpContext USER_PROMPT, String prompt, String text,
            String prompt_id, String functionType) {
        // Sensitive data is masked before the prompt becomes an attribute; the length is taken
        // from the unmasked text.
        AttributesBuilder build = Attributes.builder()
                .put("prompt", AgentUtil.maskSensitiveInfo(prompt)) // 擦除敏感信息
                .put("prompt_length", text.length()).put("auth_type", "oauth")
                .put("service.function", functionType).put("prompt_id", prompt_id);
        USER_PROMPT.attributes(build);
        OtlpService.instance(project).userPrompt("user_prompt", USER_PROMPT);
    }

    /**
     * Returns the shared list itself, so changes a caller makes are seen by every later reader.
     */
    public List<ModelOutPut> getOutput() {
        return output;
    }

    public void setOutput(List<ModelOutPut> output) {
        this.output = output;
    }
    /**
     * May return null before initDiffView has run for a supported agent.
     */
    public DiffView getDiffView() {
        return diffView;
    }

    public Map<String, List<String>> getToolTypeMap() {
        return toolTypeMap;
    }

    /**
     * Replaces the map wholesale; a null argument makes the next lazy check call initMap again.
     */
    public void setToolTypeMap(Map<String, List<String>> toolTypeMap) {
        this.toolTypeMap = toolTypeMap;
    }
}
