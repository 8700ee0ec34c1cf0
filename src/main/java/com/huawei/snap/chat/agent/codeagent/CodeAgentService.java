/*
 * Project-level service behind the code agent chat. It builds the task parameters and tool list
 * sent with each model request, and it follows one subagent at a time through static fields. It
 * also stages, accepts and rejects file changes the agent makes. Staging copies a touched file's
 * prior text into a per-chat backup folder under the project, records an entry in resultMap keyed
 * by project path plus chat id, and pushes the list to the webview. Accepting deletes the backup
 * and rejecting copies it back, while diff previews compare a backup with the file's current text.
 * Tool replies are checked against runningTools and contextId, which stopAnswer and the subagent
 * methods reset.
 */
package com.huawei.snap.chat.agent.codeagent;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.Constants;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.entity.enums.CodeAgentToolTypeEnum;
import com.huawei.snap.chat.agent.codeagent.entity.enums.Routerversionenum;
import com.huawei.snap.chat.agent.codeagent.tools.EditTool;
import com.huawei.snap.chat.agent.codeagent.tools.WriteTool;
import com.huawei.snap.chat.agent.codeagent.util.BuildToolResultUtil;
import com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState;
import com.huawei.snap.chat.agent.codeagent.util.FileUtil;
import com.huawei.snap.chat.agent.codeagent.util.GitBashFinder;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.ReplaceBlock;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.huawei.snap.chat.task.TaskService;
import com.huawei.snap.chat.tool.ReplaceInFileTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.tool.check.ModelSupportToolsEnum;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.ChatHttpRequestCache;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.DiffViewPreviewPersistentState;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.llm.aggregation.StreamInferResultAggregator;
import com.huawei.snap.llm.postprocess.InferResultProcessor;
import com.huaweicloud.devspore.tools.jetbrains.KnowledgeRepoSearchTool;
import com.huaweicloud.devspore.tools.util.BashUtils;
import com.huaweicloud.devspore.tools.util.KillProcessor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.Call;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentService {
    private static final Logger log = LoggerFactory.getLogger(CodeAgentService.class);
    /**
     * Staged change entries per chat, keyed by the project base path followed by a file separator
     * and the chat id. Each entry holds tempFilePath (the backup file) and block (the tool call).
     * The map is static and shared by every open project, so the key has to start with the base
     * path.
     */
    public static final Map<String, List<JSONObject>> resultMap = new HashMap<>();
    /**
     * Backup paths already listed per chat, under the same key as resultMap. A second change to a
     * file whose backup path is here is merged into the existing entry instead of being added as a
     * new one.
     */
    public static final Map<String, Set<String>> existingPaths = new HashMap<>();
    /**
     * Key of the main agent's tool list in TOOLS_PROMPT_PATH and TOOLS_PROMPT_CACHE, also used
     * when no subagent is active.
     */
    private static final String DEFAULT_TOOLS_PROMPT = "Default";
    /**
     * The %s receives the shell environment that GitBashFinder reports; the formatted sentence is
     * appended to the Bash tool's description.
     */
    private static final String BASH_ENV_DESC = "Current shell environment: %s. Generate commands compliant with the Bash environment.";
    /**
     * Classpath resources holding the tool definitions per agent kind. Keys other than Default are
     * subagent types and are matched against a subagent's subagent_type argument.
     */
    public static Map<String, String> TOOLS_PROMPT_PATH = new HashMap<>() {{
        put(DEFAULT_TOOLS_PROMPT, "/codeAgentTool/CcTools.json");
        put("Explore", "/codeAgentTool/ExploreTool.json");
        put("DeveloperTestAgent", "/codeAgentTool/DTAgentTool.json");
    }};
    /**
     * Client capabilities sent unchanged as the features entry of every task parameter map.
     */
    private static final Map<String, Boolean> FEATURES = new HashMap<>() {{
        put("support_multi_tools", true);
        put("support_end_tag", true);
    }};
    /**
     * Directories created for a Write tool call, keyed by file path, so that a rejected write can
     * remove folders it made. parseLastMsgOutputText fills it, deleteWriteFileDirs and
     * saveGenerateContent remove entries, and clearCodeAgentCache replaces it.
     */
    public static Map<String, List<String>> writeFileDirMap = new HashMap<>();
    /**
     * Parsed tool arrays per TOOLS_PROMPT_PATH key, filled in the constructor. Because the map is
     * static, each new project service overwrites it, including the Bash environment text of that
     * project.
     */
    private static final Map<String, JSONArray> TOOLS_PROMPT_CACHE = new HashMap<>();
    /**
     * Maps a subagent's context id to the parent context id it was started from.
     * clearSubAgentCache swaps in a new empty map.
     */
    private static Map<String, String> subAgentParentCache = new HashMap<>();
    /**
     * MCP tool name to server id, filled by initMcpServer.
     */
    public Map<String, String> mcpSever = new HashMap<>();

    /**
     * Static subagent state shared across projects. The flag marks a running subagent, the
     * arguments hold its subagent_type and prompt, and the call id is the tool call that started
     * it. The completed flag tells setRequestBody to send the parent's continuation.
     */
    public static Boolean sudAgentFlag = false;
    public static JSONObject sudAgentArguments;
    public static String sudAgentCallId;
    public static Boolean sudAgentCompleted = false;
    /**
     * Set by stopAnswer. sendModelRequest drops tool replies while it is true, and
     * resetHistoryChatCache clears it.
     */
    public Boolean currentChatStopAnswer = false;
    Project project;


    /**
     * Disk text of the last file handled by getReplaceInfile, read before its replacements were
     * written.
     */
    public String originFileText = "";

    /**
     * Diff window used by showPreview for Write and Edit previews; initDiffView creates a new one
     * before each output.
     */
    private DiffView diffView;
    /**
     * Tool call ids still awaiting results. check rejects a tool reply whose id is missing here,
     * which is why stopAnswer empties the set.
     */
    public Set<String> runningTools = new HashSet<>();
    public Call codeBaseCall;
    /**
     * Process ids of bash commands started for the agent, killed and cleared by
     * clearCodeAgentCache.
     */
    public List<String> bashPids = new ArrayList<>();
    /**
     * Conversation context sent with each request. Null means setRequestBody creates one; an empty
     * string means none is sent.
     */
    private String contextId = null;

    // 存储每个 sessionId 当前的 specModel，支持多任务并发
    private final Map<String, String> currentSpecModelMap = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Per-session details of the last written file, read by sendNextStageMessage for the spec step
     * notice. A session with no entry yields null fields in that message.
     */
    private final Map<String, String> lastWrittenFileNameMap = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> lastWrittenFilePathMap = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> lastWrittenFileAbsolutePathMap = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * One DiffView per diff title (plugin name and file name). openDiffPreview reuses it, so
     * repeated previews of a file refresh the same window.
     */
    private Map<String, Map<String, Object>> pathToDiffViewMap = new HashMap<>();

    /**
     * When VersionUtil.isHc() holds, output chunks go through an aggregating InferResultProcessor.
     * Either way, a new DiffView is prepared for this answer.
     */
    public void initBeforeOutput(String agentId, ChatInStreamParameters parameters) {
        if (VersionUtil.isHc()) {
            parameters.inferResultProcessor = new InferResultProcessor(new StreamInferResultAggregator());
        }
        // 弹框diff
        initDiffView(agentId, parameters);
    }

    /**
     * Replaces diffView with a new view tied to this project, so the previews of one answer do not
     * land in the previous answer's window. The dotting info is also tagged with the agent id.
     */
    private void initDiffView(String agentId, ChatInStreamParameters parameters) {
        this.diffView = new DiffView(project, "");
        parameters.requestDottingInfo.setAgentId(agentId);
    }

    /**
     * Loads every tool resource named in TOOLS_PROMPT_PATH into the static cache once per service
     * instance. The Bash description gets this project's shell environment.
     */
    public CodeAgentService(Project project) {
        this.project = project;
        TOOLS_PROMPT_PATH.forEach((k, v) -> TOOLS_PROMPT_CACHE.put(k, readFilesAsArrayWithPath(v, project)));
    }

    public static CodeAgentService getInstance(Project project) {
        return project.getService(CodeAgentService.class);
    }

    /**
     * Sends the latest message to the webview, then derives the dotting flags from the last
     * response. A single non-function output whose text ends in the fixed marker character sets
     * isTaskCompleted, and any output count other than one clears it. A single output without the
     * marker leaves the flag unchanged. Errors are logged, not thrown.
     */
    public static void codeAgentSendChatMsg(Project myProject, ChatMessageManager chatMessageManager, ChatInStreamParameters parameters) {
        try {
            chatMessageManager.sendChatMessage(JSON.toJSONString(parameters.lastestChatMessage), true, false);
            // Without a last response or its output, only the message is sent and no flag changes.
            if (Objects.isNull(parameters.lastResponse) || Objects.isNull(parameters.lastResponse.getOutput())) {
                return;
            }
            Map<String, Object> agentParams = parameters.requestDottingInfo.getAgentParams();
            List<ModelOutPut> output = parameters.lastResponse.getOutput();
            if (output.size() == 1) {
                ModelOutPut modelOutPut = output.get(0);
                if (!"function_call".equalsIgnoreCase(modelOutPut.getType())
                    && StringUtils.isNotBlank(modelOutPut.getText()) && modelOutPut.getText().endsWith("\uD83C\uDFAF")) {
                    parameters.requestDottingInfo.setIsTaskCompleted(true);
                }
            } else {
                parameters.requestDottingInfo.setIsTaskCompleted(false);
            }
            // taskEnd is true only when no output is a function call and the last prompt is not a
            // user prompt; isHuman follows isUserPrompt. For example, one function_call after a
            // two-message prompt gives taskEnd false and isHuman true. A plain text reply after a
            // longer history gives taskEnd true and isHuman false.
            if (parameters.lastResponse.getOutput().stream().anyMatch(e -> "function_call".equalsIgnoreCase(e.getType())) || isUserPrompt(chatMessageManager)) {
                if (isUserPrompt(chatMessageManager)) {
                    agentParams.put("taskEnd", false);
                    agentParams.put("isHuman", true);
                } else {
                    agentParams.put("taskEnd", false);
                    agentParams.put("isHuman", false);
                }
            } else {
                agentParams.put("taskEnd", true);
                agentParams.put("isHuman", false);
            }
        } catch (Exception e) {
            log.error("codeAgentSendChatMsg error : ", e);
        }
    }

    /**
     * A prompt counts as the user's when its JSON holds a messages array with exactly two entries.
     * A missing or blank prompt, or a missing array, gives false. A prompt that is not a JSON
     * object makes parseObject throw, and the caller's catch logs it.
     */
    private static boolean isUserPrompt(ChatMessageManager chatMessageManager) {
        if (Objects.isNull(chatMessageManager.getLastChatInStreamParameters()) || StringUtils.isBlank(
            chatMessageManager.getLastChatInStreamParameters().prompt)) {
            return false;
        }
        String prompt = chatMessageManager.getLastChatInStreamParameters().prompt;
        JSONArray jsonArray = JSON.parseObject(prompt).getJSONArray("messages");
        if (Objects.isNull(jsonArray)) {
            return false;
        }
        if (jsonArray.size() == 2) {
            return true;
        }
        return false;
    }

    /**
     * Stores the preview switch as a diffViewPreview object in persistent state and echoes it to
     * the webview. Boolean.valueOf turns any text other than true (in any case) into false. Empty
     * input changes nothing.
     */
    public void updateDiffViewPreview(@NotNull Project project, String messageValue) {
        if (StringUtils.isEmpty(messageValue)) {
            return;
        }
        JSONObject stateValueObj = new JSONObject();
        stateValueObj.put("diffViewPreview", Boolean.valueOf(messageValue));
        DiffViewPreviewPersistentState.getInstance().stateValue = JSONObject.toJSONString(stateValueObj);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessageGetType.RETURN_DIFF_VIEW_PREVIEW.getType());
        chatMessage.setMessage(JSONObject.toJSONString(stateValueObj));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * Sends the stored preview switch to the webview. With nothing stored, it saves false and
     * sends that.
     */
    public void getDiffViewPreview(@NotNull Project project) {
        String stateValue = Objects.requireNonNull(DiffViewPreviewPersistentState.getInstance().getState()).stateValue;
        if (StringUtils.isEmpty(stateValue)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("diffViewPreview", Boolean.FALSE);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessageGetType.RETURN_DIFF_VIEW_PREVIEW.getType());
            chatMessage.setMessage(JSONObject.toJSONString(jsonObject));
            DiffViewPreviewPersistentState.getInstance().stateValue = JSONObject.toJSONString(jsonObject);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } else {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessageGetType.RETURN_DIFF_VIEW_PREVIEW.getType());
            chatMessage.setMessage(stateValue);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    /**
     * Reads the switch that showPreview uses. With no state or a blank value it returns true.
     */
    public Boolean readDiffViewPreview() {
        DiffViewPreviewPersistentState diffViewPreviewPersistentState = DiffViewPreviewPersistentState.getInstance();
        if (!Objects.isNull(diffViewPreviewPersistentState) && !StringUtils.isBlank(
            diffViewPreviewPersistentState.stateValue)) {
            JSONObject diffCache = JSONObject.parseObject(diffViewPreviewPersistentState.stateValue);
            return diffCache.getBoolean("diffViewPreview");
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Cancels the codebase search call and the chat stream and drops subagent state while keeping
     * contextId. It also empties runningTools, so later tool replies fail check.
     */
    public void stopAnswer() {
        setCurrentChatStopAnswer(true);
        if (codeBaseCall != null && !codeBaseCall.isCanceled()) {
            codeBaseCall.cancel();
        }
        Call call = ChatMessageManager.getInstance(project).getCall();
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        clearSubAgentCache(false);
        setRunningTools(new HashSet<>());
    }

    /**
     * When the chat's backup folder exists, deletes the files directly inside it and then the
     * folder. It then leaves that chat mapped to an empty list in resultMap, clears existingPaths
     * for every chat and sends the empty list to the webview.
     */
    public void deleteTempFileList(@NotNull Project project, String chatId) {
        String chatIdSeparator = java.io.File.separator + chatId;
        if (StringUtils.isEmpty(project.getBasePath() + Constants.ACCEPT_DIR + chatIdSeparator)) {
            return;
        }
        File dirFile = new File(project.getBasePath() + Constants.ACCEPT_DIR + chatIdSeparator);
        if (dirFile.exists()) {
            File[] files = dirFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            dirFile.delete();
            // Collects a copy of the chat's entries. Clearing the copy and putting it back leaves
            // the chat mapped to an empty list.
            List<JSONObject> resultList = resultMap.entrySet().stream()
                .filter(entry -> entry.getKey().equals(project.getBasePath() + chatIdSeparator)).map(Map.Entry::getValue)
                .flatMap(Collection::stream).collect(Collectors.toList());
            if (!resultList.isEmpty()) {
                resultList.clear();
            }
            resultMap.put(project.getBasePath() + chatIdSeparator, resultList);
            existingPaths.clear();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
            jsonObject.put("value", JSONObject.toJSONString(resultList));
            ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
        }
    }

    /**
     * Records a staged change once per backup path. The first change to a file adds its entry; a
     * later change goes to calcSameFileDiff to be merged. Both maps get their per-chat entry on
     * first use.
     */
    private void addUniqueByTempFilePath(@NotNull Project project, JSONObject jsonObject, String chatIdSeparator) {
        String tempFilePath = jsonObject.getString("tempFilePath");
        String basePath = project.getBasePath() + chatIdSeparator;
        if (!existingPaths.containsKey(basePath)) {
            existingPaths.put(basePath, new HashSet<>());
        }
        Set<String> paths = existingPaths.get(basePath);
        if (paths.contains(tempFilePath)) {
            calcSameFileDiff(jsonObject, basePath, tempFilePath);
            return;
        }
        if (!resultMap.containsKey(basePath)) {
            resultMap.put(basePath, new ArrayList<>());
        }
        List<JSONObject> list = resultMap.get(basePath);
        paths.add(tempFilePath);
        list.add(jsonObject);
    }

    /**
     * Merges a repeat change into the listed entry. The new filediff takes the first entry's
     * before text, so the counts cover everything since staging began, and the old entry is
     * replaced by the new one at the end of the list. Example: a first change a to b and a second
     * b to c merge into a to c, one CHANGE delta, additions 1 and deletions 1. Entries lacking
     * block.filediff leave the list unchanged.
     */
    private static void calcSameFileDiff(JSONObject jsonObject, String basePath, String tempFilePath) {
        try {
            List<JSONObject> list = resultMap.get(basePath);
            if (!CollectionUtils.isNotEmpty(list)) {
                return;
            }
            log.warn("start calcSameFileDiff, tempFilePath: {}", tempFilePath);
            JSONObject lastObject = list.stream().filter(ele -> tempFilePath.equals(ele.getString("tempFilePath")))
                .findFirst().orElse(null);
            if (lastObject == null) {
                log.warn("Last object not found in list, tempFilePath: {}", tempFilePath);
                return;
            }
            if (lastObject.getJSONObject("block") == null || lastObject.getJSONObject("block")
                .getJSONObject("filediff") == null) {
                log.error("lastObject file is null, tempFilePath: {}", tempFilePath);
                return;
            }
            if (jsonObject.getJSONObject("block") == null || jsonObject.getJSONObject("block")
                .getJSONObject("filediff") == null) {
                log.error("currentObject file is null, tempFilePath: {}", tempFilePath);
                return;
            }
            JSONObject lastFilediff = lastObject.getJSONObject("block").getJSONObject("filediff");
            JSONObject currentFilediff = jsonObject.getJSONObject("block").getJSONObject("filediff");
            JSONObject currentArguments = jsonObject.getJSONObject("block").getJSONObject("arguments");
            // 采用上一次的结果
            currentFilediff.put("before", lastFilediff.getString("before"));
            // Counts lines per delta: INSERT adds its target lines, DELETE its source lines,
            // CHANGE both. For example, before [x] and after [x, y] give one INSERT, so additions
            // 1 and deletions 0. Other delta types add nothing.
            Patch<String> diff = DiffUtils.diff(readContentToList(currentFilediff.getString("before")),
                readContentToList(currentFilediff.getString("after")));
            int addedLines = 0;
            int deletedLines = 0;
            for (AbstractDelta<String> delta : diff.getDeltas()) {
                switch (delta.getType()) {
                    case INSERT:
                        addedLines += delta.getTarget().size();
                        break;
                    case DELETE:
                        deletedLines += delta.getSource().size();
                        break;
                    case CHANGE:
                        deletedLines += delta.getSource().size();
                        addedLines += delta.getTarget().size();
                        break;
                }
            }
            log.info("calcSameFileDiff additions: {} deletions: {}", addedLines, deletedLines);
            currentFilediff.put("additions", addedLines);
            currentFilediff.put("deletions", deletedLines);
            // Mirrors the counts into the tool arguments under add and remove.
            currentArguments.put("add", addedLines);
            currentArguments.put("remove", deletedLines);
            list.remove(lastObject);
            list.add(jsonObject);
            log.warn("end calcSameFileDiff, tempFilePath: {}", tempFilePath);
        } catch (Exception e) {
            log.error("changeSameDiff ex: ", e);
        }
    }

    /**
     * Splits text into lines without their line terminators. A null text throws from StringReader,
     * and calcSameFileDiff's catch handles it.
     */
    @NotNull
    private static List<String> readContentToList(String text) {
        List<String> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
        } catch (IOException e) {
            log.error("readContenToList ex: ", e);
        }
        return list;
    }

    /**
     * Stages a batch of tool blocks from the webview. Each block's target gets a backup under
     * ACCEPT_DIR/chatId, named by backupFileName. write_to_file and replace_in_file write the new
     * content to the project file here, while Edit, Write and DeleteFile only save filediff.before
     * as the backup. The chat's full entry list is then saved to the session store and sent to the
     * webview.
     */
    public void stageGenerateContent(@NotNull Project project, String message, JSONObject jsonObjectMessage) {
        // Asynchronous refresh, so that files changed outside the IDE are visible before documents
        // are read.
        LocalFileSystem.getInstance().refresh(true);
        if (StringUtils.isEmpty(message)) {
            log.error("indices is null or empty.");
            return;
        }

        JSONObject data = JSONObject.parseObject(message);
        JSONArray blocks = data.getJSONArray("blocks");
        if (blocks == null || blocks.isEmpty()) {
            log.error("No blocks found in the message.");
            return;
        }

        String basePath  = project.getBasePath();

        Map<String, String> inputArguments = data.getObject("arguments", Map.class);
        // ModelSupportToolsEnum decides from mode and arguments whether writes may be staged. If
        // not, nothing is created or sent.
        if (!ModelSupportToolsEnum.checkWriteIsSupport(data.getString("mode"), inputArguments)) {
            return;
        }
        String chatIdSeparator = java.io.File.separator + data.getString("chatId");
        File directory = new File(basePath + Constants.ACCEPT_DIR + chatIdSeparator);
        // The per-chat backup folder must exist before any backup is written into it.
        if (!directory.exists() && !directory.mkdirs()) {
            log.error("Failed to create directory: " + basePath);
            return;
        }
        Map<String, String> pathFileNameMap = new HashMap<>();

        for (Object block : blocks) {
            JSONObject blockJson = JSONObject.parseObject(block.toString());
            JSONObject arguments = blockJson.getJSONObject("arguments");
            String toolName = blockJson.getString("name");
            if (toolName == null || arguments == null) {
                log.error("Type or Arguments are missing in a block.");
                continue;
            }
            // file_path takes precedence over path, so a block may use either argument name.
            String path = arguments.getString("path");
            String filePathSdk = arguments.getString("file_path");
            if (! StringUtils.isEmpty(filePathSdk)) {
                path = filePathSdk;
            }
            if (StringUtils.isEmpty(path)) {
                log.error("Path is missing in an argument.");
                continue;
            }
            // Example: base /p and path src/A.java give file name A.java and backup /p +
            // ACCEPT_DIR + /chat1/<hash>_A.java.modify.
            String fileName = new File(basePath + java.io.File.separator + path).getName();
            String filePath = basePath + Constants.ACCEPT_DIR + (chatIdSeparator + java.io.File.separator)
                + backupFileName(basePath, path);
            if (".codeagent-memory-export.md".equals(fileName)) {
                log.warn("toolName : {} fileName: {} skip", toolName, fileName);
            }
            String memoryPath = Path.of(System.getProperty("user.home"))
                .resolve(VersionUtil.getProjectLevelRootName())
                .resolve("memory").toString();
            if (path.startsWith(memoryPath)) {
                log.warn("toolName : {} path: {} skip", toolName, path);
                return;
            }
            // Remembers the plain file name by backup path, so the session save below can label
            // each diff.
            pathFileNameMap.put(filePath, fileName);
            if (StringUtils.equals(toolName, "write_to_file")) {
                JSONObject jsonObject  = getWriteToFile(project, arguments, path,
                    filePath,blockJson);
                if (jsonObject != null) {
                    addUniqueByTempFilePath(project, jsonObject, chatIdSeparator);
                }
            } else if (StringUtils.equals(toolName, "replace_in_file")) {
                JSONObject jsonObject  = getReplaceInfile(project, arguments, path, basePath, filePath, fileName,
                    blockJson);
                if (jsonObject != null) {
                    addUniqueByTempFilePath(project, jsonObject, chatIdSeparator);
                }
            } else if (StringUtils.equalsIgnoreCase(toolName, "Edit")
                || StringUtils.equalsIgnoreCase(toolName, "Write")
                        || StringUtils.equalsIgnoreCase(toolName, "DeleteFile")) {
                JSONObject filediff = blockJson.getJSONObject("filediff");
                if (Objects.isNull(filediff)) {
                    return;
                }
                String beforeContent = filediff.getString("before");
                JSONObject jsonObject  = getEditTmpFile(beforeContent, filePath,blockJson);
                if (jsonObject != null) {
                    addUniqueByTempFilePath(project, jsonObject, chatIdSeparator);
                }
            }
        }

        // Sends every staged entry of the chat, not just this batch, so the webview list stays
        // complete.
        List<JSONObject> resultList = resultMap.entrySet().stream()
            .filter(entry -> entry.getKey().equals(project.getBasePath() + chatIdSeparator))
            .map(Map.Entry::getValue)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
        // 发送数据给前端
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("chatId", data.getString("chatId"));
        CodeAgentKernelService.setTmpChatId(jsonObject, data.getString("chatId"));
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", JSONObject.toJSONString(resultList));
        // The session save uses placeholder diffs: each has an empty before, the block JSON as
        // after, additions 1, deletions 0 and status modified. The file name is looked up by
        // backup path and is empty for entries staged in an earlier batch.
        if (CollectionUtils.isNotEmpty(resultList)) {
            JSONObject requestBody = new JSONObject();
            List<JSONObject> diffs = new ArrayList<>();
            requestBody.put("diffs", diffs);

            resultList.forEach(ele -> {
                JSONObject saveDiff = new JSONObject();
                saveDiff.put("tempOriginalPath", ele.getString("tempFilePath"));
                JSONObject block = ele.getJSONObject("block");

                saveDiff.put("before", "");
                saveDiff.put("after", block.toString());
                saveDiff.put("additions", 1);
                saveDiff.put("deletions", 0);
                saveDiff.put("status", "modified");
                saveDiff.put("file", pathFileNameMap.getOrDefault(ele.getString("tempFilePath"), ""));
                diffs.add(saveDiff);
            });
            CodeAgentKernelService.getInstance(project).saveSessionFiles(data.getString("chatId"), requestBody);
        }
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    /**
     * Accepts staged changes. message is a JSON array of items that each hold a block. For each
     * block it makes sure the target's parent folder exists (except for deleteFile), drops the
     * matching entry, deletes its backup and an emptied backup folder, forgets recorded new
     * directories and logs an approval. The remaining list goes to the session store and the
     * webview.
     */
    public void saveGenerateContent(@NotNull Project project, String message, String chatId) {
        if (StringUtils.isEmpty(message)) {
            log.error("indices is null or empty.");
            return;
        }
        String chatIdSeparator = java.io.File.separator + chatId;
        List<JSONObject> blocks = new ArrayList<>();
        JSONArray jsonArray = JSONArray.parseArray(message);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            JSONObject block = item.getJSONObject("block");
            blocks.add(block);
        }
        List<JSONObject> resultList = resultMap.entrySet().stream()
            .filter(entry -> entry.getKey().equals(project.getBasePath() + chatIdSeparator)).map(Map.Entry::getValue)
            .flatMap(Collection::stream).collect(Collectors.toList());
        for (JSONObject block : blocks) {
            JSONObject arguments = block.getJSONObject("arguments");
            String filePath = arguments.getString("path");
            String toolName = block.getString("name");
            String path = arguments.getString("file_path");
            if (StringUtils.isEmpty(path)) {
                path = filePath;
            }
            String fullPath = path;
            File file = new File(path);
            if (!file.exists() && !"deleteFile".equalsIgnoreCase(toolName)) {
                createFolder(file);
            }
            // An entry matches when its backup file name equals the name computed for this path,
            // the same rule used when staging.
            resultList.removeIf(result -> {
                String tempFilePath = result.getString("tempFilePath");
                if (existingPaths.containsKey(project.getBasePath() + chatIdSeparator)) {
                    existingPaths.get(project.getBasePath() + chatIdSeparator).remove(tempFilePath);
                }
                File tempFile = new File(tempFilePath);
                boolean isMatch = tempFile.getName().equals(backupFileName(project.getBasePath(), fullPath));
                if (isMatch) {
                    if (resultMap.containsKey(project.getBasePath() + chatIdSeparator)) {
                        List<JSONObject> jsonObjects = resultMap.get(project.getBasePath() + chatIdSeparator);
                        jsonObjects.removeIf(jsonObject1 -> jsonObject1.getString("tempFilePath").equals(tempFilePath));
                    }
                    boolean isDeleted = tempFile.delete();
                    if (!isDeleted) {
                        log.warn("Failed to delete file: " + tempFile.getAbsolutePath());
                    }
                    deleteParentFile(tempFile);
                }
                writeFileDirMap.remove(fullPath);
                return isMatch;
            });
            // Refreshes the file system view after each block's backup removal.
            LocalFileSystem.getInstance().refresh(true);
            // The approval event counts filediff additions plus deletions as accepted lines.
            otlpLog(project, block, "approved");
        }
        CodeAgentKernelService.getInstance(project).updateSessionFiles(chatId, jsonArray);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("chatId", chatId);
        CodeAgentKernelService.setTmpChatId(jsonObject, chatId);
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", JSONObject.toJSONString(resultList));
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    /**
     * The name of a changed file's backup: its folder's hash before its own name, so that files of one name in
     * different folders keep backups of their own.
     */
    private static String backupFileName(String basePath, String path) {
        // Resolving against basePath turns a relative path into a project path, while an absolute
        // path stays as it is. normalize removes . and .. segments, so both spellings of one file
        // give the same name.
        Path file = Paths.get(basePath).resolve(path).normalize();
        // Example: /p/src/A.java gives the hex hash code of /p/src, an underscore, then
        // A.java.modify. A path with no parent hashes the text null.
        return Integer.toHexString(String.valueOf(file.getParent()).hashCode()) + "_" + file.getFileName() + ".modify";
    }

    /**
     * Removes the backup folder once its last file is gone. A missing, non-directory or non-empty
     * parent is left alone.
     */
    private static void deleteParentFile(File tempFile) {
        File parentFile = tempFile.getParentFile();
        if (parentFile == null) {
            log.warn("parentFile is Null");
            return;
        }
        if (!parentFile.isDirectory()) {
            log.warn("deleteParentFile is Not Directory");
            return;
        }
        if (parentFile.list() == null || parentFile.list().length != 0) {
            return;
        }
        boolean deleteParent = parentFile.delete();
        if (!deleteParent) {
            log.warn("Failed to delete parentFile: {}", parentFile.getAbsolutePath());
        }
    }

    /**
     * Reports the user's decision on a file operation to OpenTelemetry, tagged with the block's id
     * and messageId. Both must be strings, or the casts throw.
     */
    private void otlpLog(Project project, JSONObject block, String res) {
        String id = (String) block.get("id");
        String messageId = (String) block.get("messageId");
        AttributesBuilder attributes = Attributes.builder()
            .put("message_id", messageId)
            .put("approval_id", id)
            .put("service.function", OtlpService.instance(project).getCurAgentFunction())
            .put("approval_type", "file_operation")
            .put("decision", res);
        if ("approved".equals(res)) {
            attributes.put("accepted_lines", getEditDiffLine(block));
        }
        OtlpService.instance(project).userApprovalResolved("user_approval", attributes);
    }

    /**
     * Example: additions 3 and deletions 2 give 5. A missing count is taken as 0, and a missing
     * block or filediff gives 0.
     */
    private static int getEditDiffLine(JSONObject block) {
        if (block == null) {
            return 0;
        }
        JSONObject fileDiff = block.getJSONObject("filediff");
        if (fileDiff == null) {
            return 0;
        }
        Integer additions = fileDiff.getInteger("additions");
        Integer deletions = fileDiff.getInteger("deletions");
        if (additions == null) {
            additions = 0;
        }
        if (deletions == null) {
            deletions = 0;
        }
        return additions + deletions;
    }

    /**
     * Creates only the parent directories; the file itself is left to the tool.
     */
    private static void createFolder(File file) {
        log.info("saveGenerateContent file no exist, file: {}", file.getAbsoluteFile());
        File parent = file.getParentFile(); // 获取父目录
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Rejects staged changes and restores files from their backups. Directory cleanup for Write
     * calls is scheduled first. Then each block's path, made absolute against the project, finds
     * its entry by backup name. A Write target is deleted, deleteFile copies the backup back, and
     * any other tool copies the backup over the file when the backup has text. A denial is logged
     * and the remaining list is saved and sent.
     */
    public void clearGenerateContent(@NotNull Project project, String message, String chatId) {
        if (StringUtils.isEmpty(message)) {
            log.info("indices is null or empty.");
            return;
        }
        String chatIdSeparator = java.io.File.separator + chatId;
        List<JSONObject> blocks = new ArrayList<>();
        JSONArray jsonArray = JSONArray.parseArray(message);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            JSONObject block = item.getJSONObject("block");
            blocks.add(block);
        }

        List<JSONObject> resultList = resultMap.entrySet().stream()
            .filter(entry -> entry.getKey().equals(project.getBasePath() + chatIdSeparator)).map(Map.Entry::getValue)
            .flatMap(Collection::stream).collect(Collectors.toList());
        deleteWriteFileDirs(blocks);

        for (JSONObject block : blocks) {
            JSONObject arguments = block.getJSONObject("arguments");
            String toolName = block.getString("name");
            String path = arguments.getString("file_path");

            if (StringUtils.isNotBlank(path) && !Paths.get(path).isAbsolute()) {
                path = project.getBasePath() + java.io.File.separator + path;
            }
            String originFilePath = FileUtil.transFormFilePath(path);

            resultList.removeIf(result -> {
                String tempFilePath = result.getString("tempFilePath");
                if (existingPaths.containsKey(project.getBasePath() + chatIdSeparator)) {
                    existingPaths.get(project.getBasePath() + chatIdSeparator).remove(tempFilePath);
                }
                File tempFile = new File(tempFilePath);
                boolean isMatch = tempFile.getName().equals(backupFileName(project.getBasePath(), originFilePath));
                if (isMatch) {
                    if (resultMap.containsKey(project.getBasePath() + chatIdSeparator)) {
                        List<JSONObject> jsonObjects = resultMap.get(project.getBasePath() + chatIdSeparator);
                        jsonObjects.removeIf(jsonObject1 -> jsonObject1.getString("tempFilePath").equals(tempFilePath));
                    }
                    // 如果是write删除文件
                    if (CodeAgentToolTypeEnum.WRITE.getToolName().equalsIgnoreCase(toolName)) {
                        FileUtil.deleteFile(originFilePath);
                    }
                    // A deleted file is brought back from its backup, after recreating any missing
                    // folders.
                    if ("deleteFile".equalsIgnoreCase(toolName)) {
                        File originParentFile = new File(originFilePath).getParentFile();
                        if (originParentFile != null && !originParentFile.exists()) {
                            originParentFile.mkdirs();
                        }
                        try {
                            Files.copy(Paths.get(tempFilePath), Paths.get(originFilePath),
                                StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            log.error("copy file error, msg {}", e.getMessage(), e);
                        }
                    } else {
                        // The backup's text is read through its IDE document under a read action.
                        // An empty backup means there was no prior text, so only the backup is
                        // deleted.
                        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(tempFilePath);
                        if (virtualFile != null && virtualFile.exists()) {
                            Document document = ReadAction.compute(
                                () -> FileDocumentManager.getInstance().getDocument(virtualFile));
                            if (!Objects.isNull(document)) {
                                String text = document.getText();
                                File originParentFile = new File(originFilePath).getParentFile();
                                if (originParentFile != null && !originParentFile.exists()) {
                                    originParentFile.mkdirs();
                                }
                                if (StringUtils.isEmpty(text)) {
                                    FileUtil.deleteFile(tempFilePath);
                                } else {
                                    try {
                                        Files.copy(Paths.get(tempFilePath), Paths.get(originFilePath),
                                            StandardCopyOption.REPLACE_EXISTING);
                                    } catch (IOException e) {
                                        log.error("copy file error, msg {}", e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                    // The backup is removed in every matched case, whichever branch ran.
                    FileUtil.deleteFile(tempFilePath);
                    deleteParentFile(tempFile);
                }
                return isMatch;
            });
            otlpLog(project, block, "denied");
        }
        CodeAgentKernelService.getInstance(project).updateSessionFiles(chatId, jsonArray);
        LocalFileSystem.getInstance().refresh(true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("chatId", chatId);
        CodeAgentKernelService.setTmpChatId(jsonObject, chatId);
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", JSONObject.toJSONString(resultList));
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    /**
     * Opens one preview per path of a message holding chatId and paths. The work runs on a pooled
     * thread and skips empty paths. Invalid JSON or a missing path list only logs an error.
     */
    public void openDiffPreviewBatch(
        @NotNull Project project,
        String message
    ) {
        if (StringUtils.isEmpty(message)) {
            log.error("openDiffPreviewBatch message is null or empty.");
            return;
        }
        JSONObject data = JSONObject.parseObject(message);
        if (data == null) {
            log.error("openDiffPreviewBatch parse message failed, invalid json.");
            return;
        }
        String chatId = data.getString("chatId");
        JSONArray paths = data.getJSONArray("paths");
        if (paths == null || paths.isEmpty()) {
            log.error("openDiffPreviewBatch paths is null or empty.");
            return;
        }
        AppExecutorUtil.getAppExecutorService().submit(() -> {  // 使用 executeOnPooledThread
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.getString(i);
                if (StringUtils.isEmpty(path)) {
                    log.error("openDiffPreviewBatch path is null or empty, skip index: {}", i);
                    continue;
                }
                JSONObject singleData = new JSONObject();
                singleData.put("chatId", chatId);
                singleData.put("path", path);
                this.openDiffPreview(project, singleData.toJSONString());
            }
        });
    }

    /**
     * Shows a diff of a file's backup (left) against its current disk text (right). A path that
     * does not exist as given is resolved against the project. With no backup in the chat folder,
     * the file is simply opened. UI work is posted to the event thread.
     */
    public void openDiffPreview(@NotNull Project project, String message) {
        if (StringUtils.isEmpty(message)) {
            log.error("indices is null or empty.");
            return;
        }
        JSONObject data = JSONObject.parseObject(message);
        String path = data.getString("path");
        String chatId = data.getString("chatId");
        String chatIdSeparator = java.io.File.separator + chatId;
        // 模型返回可能是相对路径或绝对路径，需要兼容
        File fullPathFile = new File(path);
        if (!fullPathFile.exists()) {
            fullPathFile = new File(project.getBasePath() + java.io.File.separator + path);
        }
        File originPathFile = fullPathFile;

        // Windows are keyed by plugin name and file name only, so same-named files in different
        // folders share one window.
        String diffTitle = PluginInfoUtils.getPluginName() + ":" + DiffView.getFileNameFromPath(path);
        DiffView diffView;
        if (pathToDiffViewMap.containsKey(diffTitle)) {
            diffView = (DiffView) pathToDiffViewMap.get(diffTitle).get("diffView");
        } else {
            diffView = new DiffView(project);
            Map<String, Object> diffViewMap = new HashMap<>();
            diffViewMap.put("diffView", diffView);
            pathToDiffViewMap.put(diffTitle, diffViewMap);
        }

        // A read failure leaves the right side empty. Lines are rejoined with the platform line
        // separator.
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(originPathFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                contentBuilder.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            log.error("get content error");
        }
        String rightFileContent = contentBuilder.toString();

        VirtualFile leftFile = null;
        String tempPath = project.getBasePath() + Constants.ACCEPT_DIR + chatIdSeparator;
        File directory = new File(tempPath);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    // The backup is found by the same name rule as staging, applied to the path as
                    // received.
                    if (file.getName().equals(backupFileName(project.getBasePath(), path))) {
                        String tempFilePath = project.getBasePath() + Constants.ACCEPT_DIR + chatIdSeparator
                            + java.io.File.separator + file.getName();
                        leftFile = FileUtils.getFileByPath(tempFilePath, project);
                    }
                }
            }
        }

        if (leftFile == null) {
            // Just open the file directly, don't show diff view
            VirtualFile originVirtualFile = FileUtils.getFileByPath(originPathFile.getPath(), project);
            if (originVirtualFile != null) {
                ApplicationManager.getApplication().invokeLater(
                    () -> FileEditorManager.getInstance(project).openFile(originVirtualFile, true));
            } else {
                log.error("No diff data found and failed to open file directly: {}", originPathFile.getPath());
            }
            return;
        }
        VirtualFile finalLeftFile = leftFile;
        DiffView finalDiffView = diffView;
        ApplicationManager.getApplication().invokeLater(
            () -> {
                finalDiffView.updateDiffRequest(finalLeftFile, originPathFile.getPath(), rightFileContent);
            });
    }

    /**
     * Resends the chat's current staged list to the webview without touching any file.
     */
    public void rejectGenerateContent(@NotNull Project project, String chatId) {
        String chatIdSeparator = java.io.File.separator + chatId;
        List<JSONObject> resultList = resultMap.entrySet().stream()
            .filter(entry -> entry.getKey().equals(project.getBasePath() + chatIdSeparator)).map(Map.Entry::getValue)
            .flatMap(Collection::stream).collect(Collectors.toList());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", JSONObject.toJSONString(resultList));
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    /**
     * Applies a write_to_file call directly. It keeps the file's prior text as a backup once,
     * overwrites the file with content and opens it in the editor. It returns null for empty
     * content; otherwise it returns the entry for resultMap, even when a write failed and was only
     * logged.
     */
    @Nullable
    private JSONObject getWriteToFile(@NotNull Project project, JSONObject arguments, String path,
                                      String filePath,JSONObject blockJson) {
        // Marks that a file tool ran, so agentModeToolResult parses string arguments in the next
        // tool results.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        String content = arguments.getString("content");
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        File originFile = new File(project.getBasePath() + java.io.File.separator + path);
        if (!originFile.getParentFile().exists()) {
            if (!originFile.getParentFile().mkdirs()) {
                log.error("File path creation failed");
            }
        }
        // Escaped angle brackets are decoded for every file except .html files, which keep them as
        // written.
        if (! path.endsWith(".html")) {
            content = content.replace("&lt;", "<").replace("&gt;", ">");
        }
        String originContent = "";
        if (originFile.exists()) {
            StringBuilder contentBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(originFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    contentBuilder.append(line).append(System.lineSeparator());
                }
            } catch (IOException e) {
                log.error("get content error");
            }
            originContent = contentBuilder.toString();
        }
        // The backup is written only when absent, so it always holds the text from before the
        // first staged change. A file that did not exist gives an empty backup.
        if (!Files.exists(Paths.get(filePath))) {
            try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(new File(filePath), false), StandardCharsets.UTF_8))) {
                writer.write(originContent);
            } catch (IOException e) {
                log.error("Error writing to file: " + filePath, e);
            }
        }
        try (BufferedWriter writer = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(originFile, false), StandardCharsets.UTF_8))) {
            writer.write(content);
            String finalFilePath = project.getBasePath() + java.io.File.separator + path;
            // Opening is posted to the event thread after the write, and the file is refreshed
            // first so the editor shows the new text.
            ApplicationManager.getApplication().invokeLater(() -> {
                VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(finalFilePath);
                if (virtualFile != null && virtualFile.exists()) {
                    FileEditorManager.getInstance(project).openFile(virtualFile, true);
                    log.info("write to file succeed: {}", finalFilePath);
                }
            });
        } catch (IOException e) {
            log.error("Error writing to file: " + filePath, e);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tempFilePath", filePath);
        jsonObject.put("block", blockJson);
        return jsonObject;
    }

    /**
     * Applies a replace_in_file call by parsing search and replace blocks from diff. It returns
     * null when no block parses, the file or its document is missing, or the search text is not
     * found. Otherwise it copies the file to the backup once and writes the replacements to disk.
     */
    @Nullable
    private JSONObject getReplaceInfile(@NotNull Project project, JSONObject arguments, String path, String basePath,
                                        String filePath, String fileName,JSONObject blockJson) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        String replaceContent = arguments.getString("diff");
        if (StringUtils.isEmpty(replaceContent)) {
            return null;
        }
        List<ReplaceBlock> replaceBlock = ReplaceInFileTool.parseDiffBlocks(replaceContent);
        if (replaceBlock.isEmpty()) {
            return null;
        }
        VirtualFile originFile = FileUtils.getFileByPath(path, project);
        if (originFile == null) {
            return null;
        }
        Document originDocument = com.intellij.openapi.application.ReadAction.compute(
            () -> FileDocumentManager.getInstance().getDocument(originFile));
        if (Objects.isNull(originDocument)) {
            return null;
        }
        String originText = originDocument.getText();
        // Stores the disk text in originFileText; the replacements below work on the document text
        // instead.
        originFileText = FileUtils.readFileContent(new File(project.getBasePath() + java.io.File.separator + path));
        boolean containsSearchText = ReplaceInFileTool.isContainsSearchTextByRe(replaceBlock, originText);
        if (!containsSearchText) {
            return null;
        }
        // Files.copy without REPLACE_EXISTING keeps the first backup, and the existence check
        // avoids the exception it would throw on a second copy.
        if (!Files.exists(Paths.get(filePath))) {
            try {
                Files.copy(Paths.get(basePath + java.io.File.separator + path), Paths.get(filePath));
            } catch (IOException e) {
                log.error("copy file error");
            }
        }
        VirtualFile targetFile = FileUtils.getFileByPath(path, project);
        if (targetFile == null) {
            return null;
        }
        Document targetDocument = com.intellij.openapi.application.ReadAction.compute(
            () -> FileDocumentManager.getInstance().getDocument(targetFile));
        if (Objects.isNull(targetDocument)) {
            return null;
        }
        String targetText = targetDocument.getText();
        replaceTextAndSaveToFile(replaceBlock, project.getBasePath() + java.io.File.separator + path, targetText,
            project);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tempFilePath", filePath);
        jsonObject.put("block", blockJson);
        return jsonObject;
    }

    /**
     * Saves filediff.before as the backup only when no backup exists yet and before is present.
     * The entry is returned in every case.
     */
    @Nullable
    private JSONObject getEditTmpFile(String beforeContent, String filePath, JSONObject blockJson) {
        if (!Files.exists(Paths.get(filePath)) && Objects.nonNull(beforeContent)) {
            try {
                log.info("write temp file, filePath {}, content length {}", filePath, beforeContent.length());
                FileUtils.createAndSaveFile(beforeContent, filePath);
            } catch (Exception e) {
                log.error("create file error");
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tempFilePath", filePath);
        jsonObject.put("block", blockJson);
        return jsonObject;
    }

    /**
     * Applies each block in order to the running text, replacing only the first occurrence of its
     * search text, and rewrites the file after every block. For example, text "a a" with search a
     * and replace b gives "b a". Each write also schedules the editor to open the file.
     */
    private void replaceTextAndSaveToFile(List<ReplaceBlock> replaceBlock, String filePath, String targetText,
                                          Project project) {
        for (ReplaceBlock replace : replaceBlock) {
            String search = replace.getSearch();
            String replaceText = replace.getReplace();
            if (! filePath.endsWith(".html")) {
                replaceText = replaceText.replace("&lt;", "<").replace("&gt;", ">");
            }
            targetText = StringUtils.replace(targetText, search, replaceText, 1);
            try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(new File(filePath), false), StandardCharsets.UTF_8))) {
                writer.write(targetText);
                String finalFilePath = filePath;
                ApplicationManager.getApplication().invokeLater(() -> {
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(finalFilePath);
                    if (virtualFile != null && virtualFile.exists()) {
                        FileEditorManager.getInstance(project).openFile(virtualFile, true);
                        log.info("replace in file succeed: {}", finalFilePath);
                    }
                });
            } catch (IOException e) {
                log.error("Error replace in file: " + filePath, e);
            }
        }
    }

    /**
     * Normalises model output in place. The read tool's path argument is renamed to file_path, and
     * a plan-mode respond call gets its arguments replaced by the text between the first response
     * tag and the last closing tag in questionText.
     */
    public void parseCodeAgentOutPut(ChatStreamResponse response, String questionText) {
        List<ModelOutPut> modelOutPut = response.getOutput();
        if (CollectionUtils.isEmpty(modelOutPut)) {
            return;
        }
        for (ModelOutPut out : modelOutPut) {
            String toolName = out.getName();
            JSONObject arguments = out.getArguments();
            if (CodeAgentToolTypeEnum.READ.getToolName().equals(toolName) && Objects.nonNull(
                arguments) && arguments.containsKey("path")) {
                arguments.put("file_path", arguments.getString("path"));
                arguments.remove("path");
            }
            Map<String, String> responseMap = new HashMap<>();
            if (! Objects.isNull(out) && ToolsType.PLAN_MODE_RESPOND.getToolName().equals(out.getName())) {
                // The opening tag is 10 characters long, so start points just past it. Example:
                // ab<response>hi</response> gives start 12, end 14 and response hi. Without the
                // opening tag start is 0 and the arguments stay as they are; without the closing
                // tag the text runs to the end.
                int respondStartIndex = questionText.contains("<response>") ? questionText.indexOf("<response>") + 10 : 0;
                int respondEndIndex =
                    questionText.contains("</response>") ? questionText.lastIndexOf("</response>") : questionText.length();
                if (respondStartIndex > 0) {
                    responseMap.put("response", questionText.substring(respondStartIndex, respondEndIndex));
                    out.setArguments(JSONObject.parseObject(JSON.toJSONString(responseMap)));
                }
            }
        }
        response.setOutput(modelOutPut);
    }

    /**
     * agent模式参数构建
     */
    public Map<String, Object> buildAgentModeParameters(@NotNull Project project, Map<String, Object> valueMap,
                                                        JSONObject jsonObjectFromWebview) {
        // A re-answer starts from the previous message's taskParameters and adds isReAnswer. The
        // puts that follow overwrite copied keys with current values.
        Map<String, Object> taskParameters = new HashMap<>();
        if (Boolean.parseBoolean(valueMap.getOrDefault("reAnswer", Boolean.FALSE).toString())) {
            JSONObject lastMsgBody = (JSONObject) valueMap.get("taskParameters");
            if (lastMsgBody != null) {
                taskParameters.put("isReAnswer", Boolean.TRUE);
                taskParameters.putAll(lastMsgBody);
            }
        }
        taskParameters.put("features", FEATURES);
        JSONObject msgTaskParameters = (JSONObject) valueMap.get("taskParameters");
        // projectId joins the login id and the project name with an underscore, for example
        // u1_demo.
        taskParameters.put("projectId", LoginService.getInstance().getId() + "_" + project.getName());
        taskParameters.put("project_name", project.getName());
        taskParameters.put("isNewClient", Boolean.TRUE);
        taskParameters.put("routerVersion", Routerversionenum.VERSION_V2.getVersionNum());
        taskParameters.put("isSubAgent", sudAgentFlag);
        Boolean codebaseSearch = CodeBaseService.getInstance().checkCodeAgentCodebaseSearchEnable(project);
        taskParameters.put("codebase_search", codebaseSearch);
        taskParameters.put("variant", jsonObjectFromWebview.getString("variant"));
        // Reparses the array, so the MCP tools and description edits below change a copy and not
        // the cached array that loadToolsPrompt may return.
        JSONArray toolsPrompt = JSONArray.parseArray(loadToolsPrompt(codebaseSearch, project).toJSONString());
        // A running subagent's request names its type and the prompt TaskService holds for it.
        // sudAgentArguments must contain subagent_type at this point.
        if (sudAgentFlag) {
            String subagentType = sudAgentArguments.get("subagent_type").toString();
            taskParameters.put("subAgent_type", subagentType);
            taskParameters.put("subAgent_prompt",
                project.getService(TaskService.class).getSubagentPrompt(subagentType));
        }
        if (Objects.nonNull(msgTaskParameters)) {
            if (msgTaskParameters.containsKey("personalPrompt")) {
                taskParameters.put("personalPrompt", msgTaskParameters.getString("personalPrompt"));
            }
        }
        if (VersionUtil.isInternal()) {
            taskParameters.put("preferred_language", CodeElfPersistentState.getInstance().chatLangSwitchFlag);
        }
        // MCP server tools are appended after the built-in ones.
        JSONArray mcpServers = new ServerManagementUtil().getServerWithToolsCodeAgent(project);
        toolsPrompt.addAll(mcpServers);

        refreshSkillToolPrompt(toolsPrompt, project);
        // For a subagent this may return a different array, its cached or collected list, in place
        // of the one built above.
        toolsPrompt = refreshTaskToolPrompt(toolsPrompt, codebaseSearch, project);

        taskParameters.put("tools", toolsPrompt);
        if (valueMap.containsKey("expert_rules")) {
            taskParameters.put("expert_rules", valueMap.get("expert_rules"));
        }
        if (valueMap.containsKey("revisedAnswer")) {
            taskParameters.put("revised_answer", valueMap.get("revisedAnswer"));
        }
        if (valueMap.containsKey("previous_response_id")) {
            taskParameters.put("previous_response_id", valueMap.get("previous_response_id"));
        }
        // The webview's tool_results become tool_result through agentModeToolResult.
        if (valueMap.containsKey("tool_results")) {
            agentModeToolResult(project, valueMap, taskParameters, jsonObjectFromWebview);
        }
        if (valueMap.containsKey("diffViewPreview")) {
            taskParameters.put("diffViewPreview", valueMap.get("diffViewPreview"));
        }
        if (valueMap.containsKey("modelName")) {
            taskParameters.put("modelName", valueMap.get("modelName"));
        }

        // 添加三方模型相关参数
        try {
            // A missing is_custom_model gives null, and unboxing null throws; the catch then
            // records isCustomModel as false.
            boolean is_custom_model = jsonObjectFromWebview.getBoolean("is_custom_model");
            taskParameters.put("isCustomModel", is_custom_model);
            if (is_custom_model) {
                String providerID = jsonObjectFromWebview.getString("provider_type");
                taskParameters.put("providerID", providerID);
            }
        } catch (Exception e) {
            taskParameters.put("isCustomModel", false);
        }

        // The codebase index switch is added last.
        initCodeAgentParameter(taskParameters);
        return taskParameters;
    }

    /**
     * Picks the subagent's tool list when its type is cached, otherwise the main list. With
     * codebase search off, the tools listed in removeCodeBaseToolPrompt are filtered out into a
     * new array. An uncached subagent type falls back to reading the default resource again.
     */
    private JSONArray loadToolsPrompt(Boolean codebaseSearch, @NotNull Project project) {
        String toolName = sudAgentFlag ? sudAgentArguments.get("subagent_type").toString() : DEFAULT_TOOLS_PROMPT;
        if (TOOLS_PROMPT_CACHE.containsKey(toolName)) {
            JSONArray toolArray = TOOLS_PROMPT_CACHE.get(toolName);
            if (!codebaseSearch) {
                return new JSONArray(removeCodeBaseToolPrompt(toolArray));
            }
            return toolArray;
        }
        return readFilesAsArrayWithPath(TOOLS_PROMPT_PATH.get(DEFAULT_TOOLS_PROMPT), project);
    }

    /**
     * Copies the project's skill description, when SkillProjectService has one, into the first
     * tool named as SKILL, then stops.
     */
    private static void refreshSkillToolPrompt(JSONArray toolArray, Project project) {
        for (Object toolObj : toolArray) {
            if (toolObj instanceof JSONObject) {
                JSONObject function = ((JSONObject) toolObj).getJSONObject("function");
                if (CodeAgentToolTypeEnum.SKILL.getToolName().equals(function.getString("name"))) {
                    SkillProjectService.getInstance(project).getSkillToolDescription()
                        .ifPresent(description -> function.put("description", description));
                    return;
                }
            }
        }
    }

    /**
     * Outside a subagent, only the Task tool's description is refreshed in place. For a subagent
     * whose type has a cached list, that list is returned (filtered when codebase search is off),
     * and the passed array with its MCP tools is dropped. Other subagent types get their list from
     * collectSubagentTools.
     */
    private static JSONArray refreshTaskToolPrompt(JSONArray toolArray, Boolean codebaseSearch,
                                                   Project project) {
        if (sudAgentFlag) {
            String toolName = sudAgentArguments.get("subagent_type").toString();
            if (TOOLS_PROMPT_CACHE.containsKey(toolName)) {
                JSONArray toolList = TOOLS_PROMPT_CACHE.get(toolName);
                if (!codebaseSearch) {
                    return new JSONArray(removeCodeBaseToolPrompt(toolList));
                }
                return toolList;
            }
            toolArray = collectSubagentTools(project, toolName);
        }
        for (Object toolObj : toolArray) {
            if (toolObj instanceof JSONObject) {
                JSONObject function = ((JSONObject) toolObj).getJSONObject("function");
                if (CodeAgentToolTypeEnum.TASK.getToolName().equals(function.getString("name"))) {
                    TaskService.getInstance(project).getTaskToolDescription()
                        .ifPresent(description -> function.put("description", description));
                }
            }
        }
        return toolArray;
    }

    @NotNull
    private static List<Object> removeCodeBaseToolPrompt(JSONArray toolArray) {
        return toolArray.stream().filter(toolObj -> {
            JSONObject tool = JSONObject.parseObject(JSON.toJSONString(toolObj));
            JSONObject function = tool.getJSONObject("function");
            return !CodeAgentToolTypeEnum.CODEBASE_SEARCH.getToolName().equals(function.getString("name"));
        }).filter(toolObj -> {
            JSONObject tool = JSONObject.parseObject(JSON.toJSONString(toolObj));
            JSONObject function = tool.getJSONObject("function");
            HashSet<String> tools = new HashSet<>();
            tools.add(CodeAgentToolTypeEnum.SEMANTIC_SEARCH.getToolName());
            tools.add(CodeAgentToolTypeEnum.CODE_KEYWORD_SEARCH.getToolName());
            tools.add(CodeAgentToolTypeEnum.PROJECT_MODULE_TREE.getToolName());
            return !tools.contains(function.getString("name"));
        }).collect(Collectors.toList());
    }

    /**
     * Builds a subagent's tool list from TaskService's comma-separated tools and skills; for
     * example, "Read, Grep" gives {Read, Grep}. "All tools", in any case, returns the default
     * cached array unfiltered. When skills are listed, a tool named skill gets a description
     * limited to those skills and is added as a copy.
     */
    private static JSONArray collectSubagentTools(Project project, String toolName) {
        String tools = project.getService(TaskService.class).getSubagentTools(toolName);
        String skills = project.getService(TaskService.class).getSubagentSkills(toolName);
        Set<String> toolList = Arrays.stream(tools.split(",")).map(String::trim).collect(Collectors.toSet());
        List<String> skillList = Arrays.stream(skills.split(",")).map(String::trim).collect(Collectors.toList());
        JSONArray toolArray = TOOLS_PROMPT_CACHE.get("Default");
        if ("All tools".equalsIgnoreCase(tools)) {
            return toolArray;
        }
        JSONArray subAgentTools = new JSONArray();
        toolArray.forEach((node) -> {
            JSONObject tool = JSONObject.parseObject(JSON.toJSONString(node));
            JSONObject function = tool.getJSONObject("function");
            String name = function.getString("name");
            if (toolList.contains(name)) {
                subAgentTools.add(node);
            }
            if (!skillList.isEmpty() && "skill".equalsIgnoreCase(name)) {
                SkillProjectService.getInstance(project).getSkillToolDescription(skillList)
                    .ifPresent(description -> function.put("description", description));
                subAgentTools.add(tool);
            }

        });
        return subAgentTools;
    }

    /**
     * 读取资源文件为json格式
     */
    private JSONArray readFilesAsArrayWithPath(String tools, Project project) {
        // Resource paths start with a slash, so they resolve from the classpath root. Lines are
        // joined without separators, which JSON allows. A missing file, unparsable text or any
        // error gives an empty array.
        try (InputStream is = CodeAgentService.class.getResourceAsStream(tools)) {
            if (is == null) {
                log.warn("Tools JSON file not found: {}", tools);
                return new JSONArray();
            }
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
            }
            JSONArray toolsJson = JSONObject.parseArray(content.toString());
            if (Objects.isNull(toolsJson)) {
                log.warn("Failed to parse tools JSON file:{}", tools);
                return new JSONArray();
            }
            return updateBashDesc(project, toolsJson);
        } catch (Exception e) {
            log.error("Failed to parse tools JSON file:{}", e.getMessage(), e);
            return new JSONArray();
        }
    }

    /**
     * Copies each tool through JSON. The Bash tool's description gets the shell environment
     * sentence appended on a new line; every other tool passes through unchanged.
     */
    private static JSONArray updateBashDesc(Project project, JSONArray toolsJson) {
        JSONArray toolList = new JSONArray();
        toolsJson.forEach(toolObj -> {
            JSONObject tool = JSONObject.parseObject(JSON.toJSONString(toolObj));
            JSONObject function = tool.getJSONObject("function");
            if (CodeAgentToolTypeEnum.BASH.getToolName().equals(function.getString("name"))) {
                String description = function.getString("description");
                String systemBashEnv = String.format(BASH_ENV_DESC, GitBashFinder.getSystemBashEnv(project));
                String descriptionNew = description + System.lineSeparator() + systemBashEnv;
                function.put("description", descriptionNew);
                tool.put("function", function);
            }
            toolList.add(tool);
        });
        return toolList;
    }

    /**
     * Copies tool_results into tool_result. When a file tool ran since the last reset, string
     * arguments are parsed into objects, and a string that fails to parse is kept. Otherwise items
     * pass through unchanged and the tool flag is reset. Non-object items are dropped either way.
     */
    private void agentModeToolResult(@NotNull Project project, Map<String, Object> valueMap,
                                     Map<String, Object> taskParameters, JSONObject jsonObjectFromWebview) {
        if (ChatMessageManager.getInstance(project).isToolFlag()) {
            JSONArray toolResultArray = (JSONArray) valueMap.get("tool_results");
            List<JSONObject> agentToolResults = new ArrayList<>();
            for (Object toolResultObj : toolResultArray) {
                if (toolResultObj instanceof JSONObject toolResult) {
                    if (toolResult.get("arguments") instanceof String) {
                        String argumentsStr = toolResult.getString("arguments");
                        try {
                            JSONObject arguments = JSONObject.parseObject(argumentsStr);
                            toolResult.put("arguments", arguments);
                        } catch (Exception e) {
                            log.error("Failed to convert arguments to JSONObject: " + argumentsStr);
                        }
                    }
                    agentToolResults.add(toolResult);
                }
            }
            taskParameters.put("tool_result", agentToolResults);
        } else {
            JSONArray toolResultArray = (JSONArray) valueMap.get("tool_results");
            List<JSONObject> agentToolResults = new ArrayList<>();
            for (Object toolResultObj : toolResultArray) {
                if (toolResultObj instanceof JSONObject toolResult && toolResult != null) {
                    agentToolResults.add(toolResult);
                }
            }
            taskParameters.put("tool_result", agentToolResults);
            ChatMessageManager.getInstance(project).setToolFlag(false);
        }
    }

    /**
     * codebaseIndexEnabled is the string true unless codebaseSwitch is Off in any case, so a
     * missing switch also gives true. Without saved state the map is sent empty.
     */
    private void initCodeAgentParameter(@NotNull Map<String, Object> taskParameters) {
        Map<String, String> codeBaseSearch = new HashMap<>();
        if (Objects.nonNull(CodebaseConfigPersistentState.getInstance().stateValue)) {
            String codebaseSwitch = JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue)
                .getString("codebaseSwitch");
            boolean codebaseIndexEnabled = !"Off".equalsIgnoreCase(codebaseSwitch);
            codeBaseSearch.put("codebaseIndexEnabled", String.valueOf(codebaseIndexEnabled));
        }
        taskParameters.put("codebaseSearch", codeBaseSearch);
    }

    /**
     * Applies expert rules unless isSkipRule is true. It then maps the webview statuses ok and no
     * to StatusEnum's approve and reject values, leaving other statuses unchanged, and stores the
     * list as tool_results. An empty or missing tool_result leaves valueMap as it was.
     */
    public void addToolResult(@NotNull Project project, Map<String, Object> valueMap, JSONObject moduleInfo) {
        if (! valueMap.containsKey("isSkipRule") || ! Boolean.parseBoolean(valueMap.get("isSkipRule").toString())) {
            ChatMessageUtil.expertiese(project, valueMap, moduleInfo);
        }
        JSONObject taskParameterObj = (JSONObject) valueMap.get("taskParameters");
        if (taskParameterObj != null) {
            JSONArray toolResult = taskParameterObj.getJSONArray("tool_result");
            JSONArray parsedToolResult = new JSONArray();
            if (toolResult != null && ! toolResult.isEmpty()) {
                for (Object toolResultObj : toolResult) {
                    if (toolResultObj instanceof JSONObject toolResultItem) {
                        String name = toolResultItem.getString("name");
                        String status = toolResultItem.getString("status");
                        if ("ok".equalsIgnoreCase(status)) {
                            toolResultItem.put("status", StatusEnum.APPROVE.getStatus());
                        } else if ("no".equalsIgnoreCase(status)) {
                            toolResultItem.put("status", StatusEnum.REJECT.getStatus());
                        }
                        parsedToolResult.add(toolResultItem);
                    }
                }
                valueMap.put("tool_results", parsedToolResult);
            }
        }
    }

    /**
     * Tags the extra params as an agent request with a fixed scene mapping. The tertiary and
     * quaternary fields read gpt-mode; for example, gpt x and mode y give x-y. Both flags stay
     * false when the dotting info has no agent params.
     */
    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        extraParams.put("isAgent", true);
        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("cardtype", "CodeAgent");
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "智能体代码生成");
        sceneMapping.put("secondary", "CodeAgent");
        sceneMapping.put("tertiary", requestDottingInfo.getGpt() + "-" + requestDottingInfo.getMode());
        sceneMapping.put("quaternary", requestDottingInfo.getGpt() + "-" + requestDottingInfo.getMode());
        sceneMapping.put("source",
            "示例公司/示例事业群/示例开发部/示例装备部/示例工程（模块）");
        extraParams.put("sceneMapping", sceneMapping);
        Boolean isTaskCompleted = Boolean.FALSE;
        Boolean isHumanRequest = Boolean.FALSE;
        if (Objects.nonNull(requestDottingInfo.getAgentParams())) {
            isTaskCompleted = requestDottingInfo.getIsTaskCompleted();
            isHumanRequest = (Boolean) requestDottingInfo.getAgentParams().getOrDefault("isHuman", Boolean.FALSE);
        }
        extraParams.put("isTaskCompleted", isTaskCompleted);
        extraParams.put("isHumanRequest", isHumanRequest);
    }

    /**
     * Enters a subagent. Earlier subagent state and contextId are cleared first, because clearing
     * also replaces the parent map. The sub context is then linked to its parent, the call id and
     * arguments are kept, and the sub context becomes current.
     */
    public void saveSubAgentCache(String contextId, String subContextId, String toolCallId, JSONObject argument) {
        clearSubAgentCache(true);
        subAgentParentCache.put(subContextId, contextId);
        sudAgentFlag = Boolean.TRUE;
        sudAgentCallId = toolCallId;
        sudAgentArguments = argument;
        setContextId(subContextId);
    }

    /**
     * Resets the static subagent state. Passing true also clears contextId, so setRequestBody
     * creates a new one.
     */
    public void clearSubAgentCache(Boolean isDelContextId) {
        sudAgentFlag = false;
        sudAgentCompleted = false;
        sudAgentCallId = "";
        sudAgentArguments = new JSONObject();
        subAgentParentCache = new HashMap<>();
        if (isDelContextId) {
            setContextId(null);
        }
    }

    /**
     * Full reset: kills tracked bash processes, clears BashUtils' cache, stops the current answer
     * and forgets the new-directory records.
     */
    public void clearCodeAgentCache() {
        clearSubAgentCache(true);
        KillProcessor kill = new KillProcessor(project);
        kill.killAllProcess(bashPids);
        bashPids.clear();
        // 清理BashUtils中的缓存
        BashUtils.clearCache();
        stopAnswer();
        writeFileDirMap = new HashMap<>();
    }

    /**
     * Wraps every tool result with the execution output via BuildToolResultUtil and posts the body
     * as a code-mode question. requestBody.taskParameters.tool_result and diffViewPreview must be
     * present; a missing diffViewPreview throws on unboxing.
     */
    public static void sendModelRequestAsync(Project project, JSONObject jsonObject, String executeResult) {
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        boolean diffViewPreview = jsonObject.getBoolean("diffViewPreview");
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        JSONArray resultArray = new JSONArray();
        for (Object toolResultObj : toolResultList) {
            JSONObject toolResult = JSONObject.parseObject(toolResultObj.toString());
            resultArray.add(BuildToolResultUtil.buildAgentToolExcResult(toolResult, executeResult));
        }
        taskParameters.put("tool_result", resultArray);
        requestBody.put("diffViewPreview", diffViewPreview);
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("currentMode", "code");
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody.toJSONString());
    }

    /**
     * Posts a tool reply only while the answer has not been stopped and curRunningId still matches
     * ChatMessageManager's current chat id.
     */
    public void sendModelRequest(Project project, JSONObject requestBody, String curRunningId) {
        String currentRunningChatId = ChatMessageManager.getInstance(project).getMyChatId();
        if (currentChatStopAnswer || !currentRunningChatId.equals(curRunningId)) {
            log.info("current chat stop answer, tool result is {}", curRunningId);
            return;
        }
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody.toJSONString());
    }


    /**
     * The subagent result is applied first, then the re-answer fields; both write into valueMap.
     */
    public void setCodeAgentValueMap(@NotNull JSONObject jsonObjectMessage, Project project,
                                     Map<String, Object> valueMap) {
        setSubAgentResult(jsonObjectMessage, project, valueMap);
        setReanswerBody(jsonObjectMessage, project, valueMap);
    }

    /**
     * 设置子Agent结果
     *
     * @param jsonObjectMessage 消息体
     * @param project           项目
     */
    public void setSubAgentResult(JSONObject jsonObjectMessage, @NotNull Project project, Map<String, Object> valueMap) {
        // Proceeds only when taskParameters says isSubAgentComplete, contextId is a known subagent
        // context and the message carries value.
        JSONObject taskParameters = jsonObjectMessage.getJSONObject("taskParameters");
        log.info("set SubAgent taskParameters : {}", taskParameters.toJSONString());
        if (!isSubAgentCompleted(taskParameters)) {
            return;
        }
        if (! isValidSubAgentRequest(contextId, jsonObjectMessage)) {
            log.info("sub agent chatId check failure contextId :{}, cache :{}", contextId, JSON.toJSONString(subAgentParentCache));
            return;
        }
        handleSubAgentCompletion(contextId, project, jsonObjectMessage, valueMap, taskParameters);
    }

    private boolean isSubAgentCompleted(JSONObject taskParameters) {
        return taskParameters != null &&
            taskParameters.containsKey("isSubAgentComplete") &&
            taskParameters.getBoolean("isSubAgentComplete");
    }

    private boolean isValidSubAgentRequest(String contextId, JSONObject jsonObjectMessage) {
        return contextId != null &&
            subAgentParentCache.containsKey(contextId) &&
            jsonObjectMessage.containsKey("value");
    }

    /**
     * Switches back to the parent. The message and the service take the parent context, and the
     * subagent's answer becomes a single Task tool result in both taskParameters and valueMap.
     * parentMessageId is dropped, and the completed flag tells setRequestBody to send a plain
     * continuation.
     */
    private void handleSubAgentCompletion(String contextId, Project project,
                                          JSONObject jsonObjectMessage,
                                          Map<String, Object> valueMap,
                                          JSONObject taskParameters) {
        String parentContextId = subAgentParentCache.get(contextId);
        jsonObjectMessage.put("context_id", parentContextId);
        CodeAgentService.getInstance(project).setContextId(parentContextId);
        JSONArray resultArray = createToolResultArray(jsonObjectMessage);
        updateTaskParameters(taskParameters, resultArray);
        updateValueMap(valueMap, resultArray);
        valueMap.remove("parentMessageId");
        markSubAgentAsCompleted();
        log.info("sub agent result deal over");
    }

    private JSONArray createToolResultArray(JSONObject jsonObjectMessage) {
        JSONArray resultArray = new JSONArray();
        resultArray.add(buildToolResult(jsonObjectMessage));
        return resultArray;
    }

    /**
     * Shaped like a client tool reply with status ok, empty feedback and the stored call id, so
     * the parent agent reads the subagent's answer as the output of that call.
     */
    private JSONObject buildToolResult(JSONObject jsonObjectMessage) {
        JSONObject toolResult = new JSONObject();
        toolResult.put("name", CodeAgentToolTypeEnum.TASK.getToolName());
        toolResult.put("arguments", createToolArguments());
        toolResult.put("status", "ok");
        toolResult.put("feedback", "");
        toolResult.put("isNewClient", Boolean.TRUE);
        toolResult.put("toolCallId", sudAgentCallId);
        String inputValue = extractInputValue(jsonObjectMessage);
        toolResult.put("result", inputValue);
        return toolResult;
    }

    private JSONObject createToolArguments() {
        JSONObject argument = new JSONObject();
        argument.put("subAgent_type", sudAgentArguments.get("subagent_type").toString());
        return argument;
    }

    /**
     * Takes value[0].value.input; a missing level anywhere gives an empty string.
     */
    private String extractInputValue(JSONObject jsonObjectMessage) {
        JSONArray valueArray = jsonObjectMessage.getJSONArray("value");
        if (valueArray != null && valueArray.size() > 0) {
            JSONObject firstValue = (JSONObject) valueArray.get(0);
            if (firstValue != null) {
                JSONObject valueObj = firstValue.getJSONObject("value");
                if (valueObj != null) {
                    return valueObj.getString("input");
                }
            }
        }
        return "";
    }

    private void updateTaskParameters(JSONObject taskParameters, JSONArray resultArray) {
        taskParameters.put("tool_result", resultArray);
    }

    /**
     * The result is stored both inside taskParameters and at the top level of valueMap.
     */
    private void updateValueMap(Map<String, Object> valueMap, JSONArray resultArray) {
        JSONObject taskParamsInValueMap = (JSONObject) valueMap.get("taskParameters");
        if (taskParamsInValueMap != null) {
            taskParamsInValueMap.put("tool_result", resultArray);
            valueMap.put("taskParameters", taskParamsInValueMap);
        }
        valueMap.put("tool_result", resultArray);
    }

    /**
     * setRequestBody consumes the completed flag and resets it after one request.
     */
    private void markSubAgentAsCompleted() {
        sudAgentCompleted = true;
        sudAgentFlag = false;
    }

    public void initMcpServer(StringBuilder mcpToolName, String id) {
        mcpSever.put(mcpToolName.toString(), id);
    }

    /**
     * Fills the request body. A null contextId is replaced by a new trace id, and an empty one is
     * not sent. Right after a subagent finishes, the question and messages are emptied and the
     * task is plan-execute, once. Any other request that is not a re-answer sends text as the
     * question.
     */
    public void setRequestBody(QuestionBodyData body, String text) {
        if (VersionUtil.isHc()) {
            body.setIsDeltaResponse(true);
        }
        if (Objects.isNull(contextId)) {
            setContextId(TsBotServiceUtil.getNewTraceId());
        }
        if (!contextId.isEmpty()) {
            body.setContextId(contextId);
        }
        Map<String, Object> taskParameters = body.getTaskParameters();
        if (sudAgentCompleted) {
            // 设置空值,在子agent完成时
            body.setQuestion("");
            body.setMessages(null);
            body.setTask("plan-execute");
            sudAgentCompleted = false;
        } else if (Objects.nonNull(taskParameters) && taskParameters.containsKey("isReAnswer")) {
            // 传入子agent prompt
            if (sudAgentFlag) {
                JSONObject msgValue = new JSONObject();
                msgValue.put("type", "text");
                msgValue.put("content", sudAgentArguments.get("prompt").toString());
                JSONArray message = new JSONArray();
                message.add(msgValue);
                body.setQuestion(sudAgentArguments.get("prompt").toString());
                body.setMessages(message);
                body.setTask("chat");
            }
            // Checked after the subagent case, so a re-answer carrying tool results ends with an
            // empty question and the plan-execute task.
            if (taskParameters.containsKey("tool_result")) {
                // 设置空值,在有工具结果时
                body.setQuestion("");
                body.setMessages(null);
                body.setTask("plan-execute");
            }
        } else {
            body.setQuestion(text);
        }
    }

    /**
     * Copies reAnswer's taskParameters, a true isSkipRule and modelName from the message into
     * valueMap.
     */
    public void setReanswerBody(@NotNull JSONObject jsonObjectMessage, Project project,
                                Map<String, Object> valueMap) {
        if (jsonObjectMessage.getBooleanValue("reAnswer")) {
            JSONObject taskParameters = jsonObjectMessage.getJSONObject("taskParameters");
            valueMap.put("taskParameters", taskParameters);
        }
        if (jsonObjectMessage.getBooleanValue("isSkipRule")) {
            Boolean isSkipRule = jsonObjectMessage.getBoolean("isSkipRule");
            valueMap.put("isSkipRule", isSkipRule);
        }
        if (jsonObjectMessage.containsKey("modelName")) {
            String modelName = jsonObjectMessage.getString("modelName");
            valueMap.put("modelName", modelName);
        }
    }


    /**
     * True only when the extra params' gpt names a code agent and
     * GitUtils.checkKiaRepoByReposUrlFromCache accepts the project. Parse errors give false.
     */
    public boolean isCodeAgentKia(RequestInfo requestInfo) {
        Boolean isKia = Boolean.FALSE;
        try {
            String extraParams = requestInfo.getExtraParams();
            JSONObject jsonObject = JSONObject.parseObject(extraParams);
            String agentEnName = jsonObject.getString("gpt");
            isKia = AgentUtil.isCodeAgent(agentEnName) && GitUtils.checkKiaRepoByReposUrlFromCache(project);
        } catch (Exception e) {
            log.error("isCodeAgentKia error : ", e);
        }
        return isKia;
    }

    /**
     * 隐藏消息选项并显示预览
     *
     * @param chatMessage 将chatMessage hideOpts = true;
     */
    public boolean parseOutputText(ChatMessage chatMessage, boolean inline, ChatInStreamParameters parameters,
                                   ChatStreamResponse response) {
        // Always returns false after hiding the options, storing the output in AgentService and
        // previewing.
        chatMessage.setHideOpts(true);
        chatMessage.setHideShare(true);
        chatMessage.setHideCopy(true);
        List<ModelOutPut> output = response.getOutput();
        AgentService.getInstance(project).setOutput(output);
        // 弹框diff
        showPreview(output, parameters, chatMessage);
        return false;
    }

    // 弹框diff
    private void showPreview(List<ModelOutPut> output, ChatInStreamParameters parameters, ChatMessage chatMessage) {
        // Empty output leaves chatMessage unchanged. Otherwise the message carries the output as
        // an added response, and the stored preview switch decides whether diffs show.
        if (CollectionUtils.isNotEmpty(output)) {
            chatMessage.setOutput(output);
            chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            showPreview(output, readDiffViewPreview(), parameters.requestDottingInfo);
        }
    }

    /**
     * For each Write or Edit function call, the tool's replaceCodeLine always runs, and its
     * preview runs only when showDiff is true, using this service's diffView. Other calls are
     * skipped.
     */
    private void showPreview(List<ModelOutPut> output, Boolean showDiff,
                              RequestDottingInfoBuilder requestDottingInfo) {
        for (ModelOutPut item : output) {
            String type = item.getType();
            String toolName = item.getName();
            if (!"function_call".equalsIgnoreCase(type)) {
                continue;
            }
            if (CodeAgentToolTypeEnum.WRITE.getToolName().equals(toolName)) {
                WriteTool writeTool = new WriteTool();
                writeTool.replaceCodeLine(item, requestDottingInfo, project);
                if (showDiff) {
                    JSONObject toolParams = new JSONObject();
                    toolParams.put("diffView", diffView);
                    writeTool.preview(item, toolParams, project, requestDottingInfo);
                }
            } else if (CodeAgentToolTypeEnum.EDIT.getToolName().equals(toolName)) {
                EditTool editTool = new EditTool();
                editTool.replaceCodeLine(item, project, requestDottingInfo);
                if (showDiff) {
                    JSONObject toolParams = new JSONObject();
                    toolParams.put("diffView", diffView);
                    editTool.preview(item, toolParams, project, requestDottingInfo);
                }
            }
        }
    }

    /**
     * Adds the folder's file list to the folder context and marks the client as new.
     */
    public void addFolderContext(JSONObject folderContext, VirtualFile virtualFile) {
        folderContext.put("files_map", FileUtils.getFileListInCurrentDirectory(virtualFile));
        folderContext.put("isNewClient", Boolean.TRUE);
    }

    /**
     * Returns true to stop a request. That happens for a trace id already sent, or for a tool
     * result not marked error whose toolCallId is neither running nor the subagent's call id.
     * Example: running {a} with results a and b gives true at b. The trace id is recorded before
     * these checks, so a retry with the same id is stopped.
     */
    public Boolean check(ChatInStreamParameters parameters) {
        if (ChatHttpRequestCache.hadSendRequest(parameters.traceId)) {
            log.warn("current request repeat {}", parameters.traceId);
            return true;
        }
        ChatHttpRequestCache.addRequestId(parameters.traceId);

        // 校验
        QuestionBodyData body = parameters.body;
        Map<String, Object> taskParameters = body.getTaskParameters();
        if (taskParameters.containsKey("tool_result")) {
            JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(taskParameters.get("tool_result")));
            List<String> runningId = jsonArray.stream()
                .filter(json -> ! "error".equals(((JSONObject) json).getString("executeStatus")))
                .map(json -> ((JSONObject) json).getString("toolCallId"))
                .collect(Collectors.toList());
            for (String id : runningId) {
                if (! getRunningTools().contains(id) && ! StringUtils.equals(id, sudAgentCallId)) {
                    log.info("tool id {} is not running", id);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Notifies the webview of the next spec stage only when the last response has one output, the
     * session has a non-empty spec model, and the request ran as the spec-agent subagent. Failures
     * are logged as warnings.
     */
    public void sendNextStageMessage(Project myProject, ChatInStreamParameters parameters, String sessionId) {
        try {
            // 仅当输出只有一项、当前 sessionId 的 specModel 不为空且当前是 spec 子agent 时才通知
            List<ModelOutPut> output = parameters.lastResponse.getOutput();
            Map<String, Object> taskParameters = parameters.lastestChatMessage.getTaskParameters();
            final boolean isSpecSubagent = isSpecSubagent(taskParameters);
            String currentSpecModel = currentSpecModelMap.getOrDefault(sessionId, "");
            if (output.size() == 1 && ! Objects.equals(currentSpecModel, "") && isSpecSubagent) {
                JSONObject specNextStage = new JSONObject();
                specNextStage.put("type", "onNextSpecModelStatus");
                specNextStage.put("chatId", sessionId);
                specNextStage.put("fileName", lastWrittenFileNameMap.get(sessionId));
                specNextStage.put("filePath", lastWrittenFilePathMap.get(sessionId));
                specNextStage.put("absolutePath", lastWrittenFileAbsolutePathMap.get(sessionId));
                specNextStage.put("currentSpecModel", currentSpecModel);
                String specNextStageStr = JSON.toJSONString(specNextStage);
                log.info("sendNextStageMessage specNextStage: {}", specNextStageStr);
                ChatMessageManager.getInstance(myProject).sendChatMessage(specNextStageStr, false, false);
            }

        } catch (Exception e) {
            log.warn("Send next stage message failed" + e.getMessage());
        }
    }

    /**
     * isSubAgent and subAgent_type come from buildAgentModeParameters; spec-agent must match
     * exactly.
     */
    private boolean isSpecSubagent(Map<String, Object> taskParameters) {
        boolean isSubAgent = (Boolean) taskParameters.getOrDefault("isSubAgent", false);
        String subAgent_type = taskParameters.getOrDefault("subAgent_type", "").toString();
        return isSubAgent && Objects.equals(subAgent_type, "spec-agent");
    }

    /**
     * A null context becomes empty, so setRequestBody neither sends nor creates a context id. The
     * stop flag is cleared for the loaded chat.
     */
    public void resetHistoryChatCache(String contextId) {
        setContextId(contextId == null ? "" : contextId);
        setCurrentChatStopAnswer(false);
    }

    /**
     * Records, via FileUtil, the directories each Write call creates, keyed by file_path, so a
     * later rejection can remove them.
     */
    public void parseLastMsgOutputText(ChatStreamResponse lastResponse) {
        List<ModelOutPut> output = lastResponse.getOutput();
        for (ModelOutPut item : output) {
            String type = item.getType();
            String toolName = item.getName();
            if (!"function_call".equalsIgnoreCase(type) || !CodeAgentToolTypeEnum.WRITE.getToolName()
                .equals(toolName)) {
                continue;
            }
            JSONObject arguments = item.getArguments();
            String filePath = arguments.getString("file_path");
            if (StringUtils.isBlank(filePath)) {
                return;
            }
            List<String> newDirectories = FileUtil.registerNewDirectories(filePath);
            if (!newDirectories.isEmpty()) {
                writeFileDirMap.put(filePath, newDirectories);
            }
        }
    }

    /**
     * Collects the paths of Write blocks, made absolute and converted by FileUtil; other tools map
     * to an empty string, which is skipped later. Cleanup runs on a pooled thread, so
     * clearGenerateContent goes on without waiting for it.
     */
    private void deleteWriteFileDirs(List<JSONObject> blocks) {
        List<String> fileList = blocks.stream().map(block -> {
            JSONObject arguments = block.getJSONObject("arguments");
            String toolName = block.getString("name");
            if (CodeAgentToolTypeEnum.WRITE.getToolName().equalsIgnoreCase(toolName)) {
                String path = arguments.getString("file_path");
                if (StringUtils.isNotBlank(path) && !Paths.get(path).isAbsolute()) {
                    path = project.getBasePath() + java.io.File.separator + path;
                }
                return FileUtil.transFormFilePath(path);
            }
            return "";
        }).collect(Collectors.toList());
        log.info("begin deleteWriteFileDirs");
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            fileList.forEach(filePath -> {
                String path = String.valueOf(filePath);
                if (StringUtils.isNotBlank(path)) {
                    if (!Paths.get(path).isAbsolute()) {
                        path = project.getBasePath() + java.io.File.separator + path;
                    }
                    if (writeFileDirMap.containsKey(path)) {
                        List<String> pathList = writeFileDirMap.get(path);
                        FileUtil.cleanupEmptyNewDirectories(path, pathList);
                    }
                    writeFileDirMap.remove(path);
                }
            });
        });
    }

    /**
     * Forwards the parsed confirmation to CodeAgentKernelService.
     */
    public void toolConfirm(String messageValue) {
        log.info("active toolConfirm 接受【toolConfirm】 : {}", messageValue);
        JSONObject value = JSON.parseObject(messageValue);
        CodeAgentKernelService.getInstance(project).sendRequestToolCallConfirm(value);
    }

    public static Boolean getSudAgentFlag() {
        return sudAgentFlag;
    }

    public static void setSudAgentFlag(Boolean sudAgentFlag) {
        CodeAgentService.sudAgentFlag = sudAgentFlag;
    }

    public static JSONObject getSudAgentArguments() {
        return sudAgentArguments;
    }

    public static void setSudAgentArguments(JSONObject sudAgentArguments) {
        CodeAgentService.sudAgentArguments = sudAgentArguments;
    }

    public static String getSudAgentCallId() {
        return sudAgentCallId;
    }

    public static void setSudAgentCallId(String sudAgentCallId) {
        CodeAgentService.sudAgentCallId = sudAgentCallId;
    }

    public static Boolean getSudAgentCompleted() {
        return sudAgentCompleted;
    }

    public static void setSudAgentCompleted(Boolean sudAgentCompleted) {
        CodeAgentService.sudAgentCompleted = sudAgentCompleted;
    }

    public Boolean getCurrentChatStopAnswer() {
        return currentChatStopAnswer;
    }

    public void setCurrentChatStopAnswer(Boolean currentChatStopAnswer) {
        this.currentChatStopAnswer = currentChatStopAnswer;
    }

    public String getOriginFileText() {
        return originFileText;
    }

    public void setOriginFileText(String originFileText) {
        this.originFileText = originFileText;
    }

    public DiffView getDiffView() {
        return diffView;
    }

    /**
     * 知识库检索工具，使用 RAG 服务的请求头
     *
     * @return 知识库检索工具
     */
    public KnowledgeRepoSearchTool initKnowledgeRepoSearchTool() {
        return new KnowledgeRepoSearchTool(TsBotServiceUtil.getRagHeaders());
    }

    public void setDiffView(DiffView diffView) {
        this.diffView = diffView;
    }

    public Set<String> getRunningTools() {
        return runningTools;
    }

    public void setRunningTools(Set<String> runningTools) {
        this.runningTools = runningTools;
    }

    public Call getCodeBaseCall() {
        return codeBaseCall;
    }

    public void setCodeBaseCall(Call codeBaseCall) {
        this.codeBaseCall = codeBaseCall;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    /**
     * Returns the live map, so callers change openDiffPreview's window cache directly.
     */
    public Map<String, Map<String, Object>> getPathToDiffViewMap() {
        return pathToDiffViewMap;
    }
}
