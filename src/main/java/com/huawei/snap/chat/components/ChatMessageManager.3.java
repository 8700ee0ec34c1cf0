package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.context.TerminalContextUtil;
import com.huawei.codeelf.common.model.CommitInfo;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.CommitInfoUtil;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.vo.AgentAllTokenInfoVO;
import com.huawei.snap.chat.agent.codeagent.vo.TimeUsage;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.UserModelService;
import com.huawei.snap.codebasecore.util.CodeAgentCodeBaseSearchState;
import com.huawei.snap.codebasecore.util.CodeBaseSearchState;
import com.intellij.ide.plugins.InstalledPluginsState;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);
    private Project myProject;

    private AgentAllTokenInfoVO buildStartTimeInfo(long start) {
        TimeUsage timeUsage = new TimeUsage();
        timeUsage.setCreated(start);
        AgentAllTokenInfoVO agentAllTokenInfoVO = new AgentAllTokenInfoVO();
        agentAllTokenInfoVO.setTimeUsage(timeUsage);
        return agentAllTokenInfoVO;
    }

    private void getAgentMcpList() {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject mcpTools = CodeAgentKernelService.getInstance(myProject).getMCPTools();
                    sendAgentMessage(mcpTools, ChatMessagePostType.RETURN_MCP_TOOLS.getType());
                });
    }

    private void syncRefreshCloudSkill(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject syncSkillObject = jsonObjectMessage.getJSONObject("value");
                    JSONObject builtInTools =
                            CodeAgentKernelService.getInstance(myProject).syncRefreshCloudSkill(syncSkillObject);
                    sendAgentMessage(builtInTools, ChatMessagePostType.RETURN_REFRESH_SKILL_RES.getType());
                });
    }

    private void syncRefreshCloudAgent() {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject syncCloudAgentRes = CodeAgentKernelService.getInstance(myProject).syncRefreshCloudAgent();
                    sendAgentMessage(syncCloudAgentRes, ChatMessagePostType.RETURN_REFRESH_AGENT_RES.getType());
                });
    }

    private void jumpToCustomAgentFolder(JSONObject jsonObjectMessage) throws IOException {
        JSONObject jumpAgent = jsonObjectMessage.getJSONObject("value");
        String scope = jumpAgent.getString("scope");
        // A null scope makes the string switch throw a NullPointerException. Any scope that is not
        // listed is only logged, and no folder opens.
        switch (scope) {
            case "user":
                openDirectory(Path.of(System.getProperty("user.home"),
                        VersionUtil.getUserLevelRootName(),
                        "agents").toString());
                break;
            case "project":
                // The "project" scope resolves against the project base path, and every other
                // scope resolves under the user home directory. The cloud scopes share a
                // "cache/<level>/agents" layout.
                openDirectory(Path.of(myProject.getBasePath(),
                        VersionUtil.getProjectLevelRootName(),
                        "agents").toString());
                break;
            case "cloud_user":
                openDirectory(Path.of(System.getProperty("user.home"),
                        VersionUtil.getUserLevelRootName(),
                        "cache", "user", "agents").toString());
                break;
            case "cloud_team":
                openDirectory(Path.of(System.getProperty("user.home"),
                        VersionUtil.getUserLevelRootName(),
                        "cache", "team", "agents").toString());
                break;
            case "cloud_enterprise":
                openDirectory(Path.of(System.getProperty("user.home"),
                        VersionUtil.getUserLevelRootName(),
                        "cache", "enterprise", "agents").toString());
                break;
            default:
                log.error("Unprocessed scope: {}", scope);
                break;
        }
    }



    private void toggleAgentStatus(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject toggleAgent = jsonObjectMessage.getJSONObject("value");
                    String name = toggleAgent.getString("name");
                    String scope = toggleAgent.getString("scope");
                    // The flag is read from the "disable" key and passed on as the third argument.
                    // A missing key yields null rather than false.
                    Boolean enabled = toggleAgent.getBoolean("disable");
                    JSONObject toggleResult = CodeAgentKernelService.getInstance(myProject).toggleAgent(name, scope, enabled);
                    sendAgentMessage(toggleResult, ChatMessagePostType.RETURN_TOGGLE_AI_RESULT.getType());
                });
    }

    private void deleteAgent(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject deleteAgent = jsonObjectMessage.getJSONObject("value");
                    String name = deleteAgent.getString("name");
                    String scope = deleteAgent.getString("scope");
                    JSONObject deleteResult = CodeAgentKernelService.getInstance(myProject).deleteAgent(name, scope);
                    sendAgentMessage(deleteResult, ChatMessagePostType.RETURN_DELETE_AI.getType());
                });
    }

    private void getAgentListSetting(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject messageObject = JSON.parseObject(messageValue);
                    JSONObject agentResult = CodeAgentKernelService.getInstance(myProject).listAgents(messageObject);
                    sendAgentMessage(agentResult, ChatMessagePostType.RETURN_CUSTOM_AGENT_LIST_SETTING.getType());
                });
    }

    private void getAgentDetail(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject getOneAIAgent = jsonObjectMessage.getJSONObject("value");
                    String name = getOneAIAgent.getString("name");
                    String scope = getOneAIAgent.getString("scope");
                    JSONObject agentDetail = CodeAgentKernelService.getInstance(myProject).getAgentDetail(name, scope);
                    sendAgentMessage(agentDetail, ChatMessagePostType.RETURN_ONE_AI.getType());
                });
    }

    private void getAgentList(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject messageObject = JSON.parseObject(messageValue);
                    JSONObject agentResult = CodeAgentKernelService.getInstance(myProject).listAgents(messageObject);
                    sendAgentMessage(agentResult, ChatMessagePostType.RETURN_NEW_AI_LIST.getType());
                });
    }

    private void updateAgent(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject updateObject = jsonObjectMessage.getJSONObject("value");
                    // The agent to update is looked up by the top-level "oldName" and "oldScope",
                    // not by fields inside "value". This lets a rename or a scope change find the
                    // existing entry.
                    String name = jsonObjectMessage.getString("oldName");
                    String scope = jsonObjectMessage.getString("oldScope");
                    JSONObject updateResult = CodeAgentKernelService.getInstance(myProject).updateAgent(name, scope, updateObject);
                    // An update replies with the same post type as a create, so the view handles
                    // both results in one place.
                    sendAgentMessage(updateResult, ChatMessagePostType.RETURN_CREATE_NEW_AI.getType());
                });
    }

    private void createAgent(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject createAgent = jsonObjectMessage.getJSONObject("value");
                    JSONObject agentResult = CodeAgentKernelService.getInstance(myProject).createAgent(createAgent);
                    sendAgentMessage(agentResult, ChatMessagePostType.RETURN_CREATE_NEW_AI.getType());
                });
    }

    private void getBuiltInTools() {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    JSONObject builtInTools = CodeAgentKernelService.getInstance(myProject).getBuiltInTools();
                    sendAgentMessage(builtInTools, ChatMessagePostType.RETURN_BUILTIN_TOOLS.getType());
                });
    }

    private void getHistoryListTotal(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(
                () -> {
                    queryHistoryListTotal(jsonObjectMessage);
                }
        );
    }

    private void queryHistoryListTotal(JSONObject jsonObjectMessage) {
        String result = CodeAgentKernelService.getInstance(myProject).getSessionTotal(jsonObjectMessage);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_SESSION_TOTAL.getType());
        chatMessage.setValue(result);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * The path must already exist and must be a directory, otherwise an IllegalArgumentException
     * is thrown. The folder is opened through the desktop's default handler, which may also throw
     * IOException.
     */
    public static void openDirectory(String directoryPath) throws IOException {
        File directory = new File(directoryPath);

        if (!directory.exists()) {
            throw new IllegalArgumentException("目录不存在: " + directoryPath);
        }

        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("路径不是目录: " + directoryPath);
        }

        Desktop desktop = Desktop.getDesktop();
        desktop.open(directory);
    }

    /**
     * Builds the standard reply envelope for agent operations, {type, success, value} or {type,
     * error}, and sends it to the chat view.
     */
    public void sendAgentMessage(JSONObject agentResult, String type) {
        JSONObject chatMessage = new JSONObject();
        chatMessage.put("type", type);
        // If the kernel result has an "error" key, only that error is forwarded and neither
        // "success" nor "value" is set. Otherwise the whole result is wrapped with success=true. A
        // null result fails here.
        if (agentResult.containsKey("error")) {
            chatMessage.put("error", agentResult.get("error"));
        } else {
            chatMessage.put("success", true);
            chatMessage.put("value", agentResult);
        }
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private Attributes getGitInfo() {
        List<GitInfo> gitInfoList = GitUtils.getGitInfoList(myProject);
        // With no git repository, the attributes still carry the same three keys with empty
        // values, so every telemetry record has a uniform shape.
        if (gitInfoList.isEmpty()) {
            return Attributes.builder()
                    .put("is_git_repo", false)
                    .put("remote_git_repo_path", "")
                    .put("current_branch", "")
                    .build();
        }
        // When the project has several repositories, only the first one returned is reported.
        GitInfo gitInfo = gitInfoList.get(0);
        String remoteGitRepoPath = gitInfo.getRepoUrl();
        String currentBranch = gitInfo.getCurrentBranchName();
        return Attributes.builder()
                .put("is_git_repo", true)
                .put("remote_git_repo_path", remoteGitRepoPath)
                .put("current_branch",currentBranch)
                .build();
    }

    private void sendClickedButtonInfo(String messageValue) {
        JSONObject jsonObject = JSON.parseObject(messageValue);
        AttributesBuilder attributes = Attributes.builder()
                .put("event.scenario", jsonObject.getString("scenario"))
                .put("event.key_task", jsonObject.getString("key_task"))
                .put("event.sub_task", jsonObject.getString("sub_task"))
                .put("event.click_button_name", jsonObject.getString("click_button_name"));

        OtlpService.instance(myProject)
                .logRecord("click_button", attributes);
    }

    private void clearSessionFiles(String checkpointSessionId) {
        // The session files are cleared first. Then the view gets an empty file list for the same
        // chat id, so its list matches the cleared state.
        CodeAgentKernelService.getInstance(myProject).clearSessionFiles(checkpointSessionId, new JSONArray());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("chatId", checkpointSessionId);
        CodeAgentKernelService.setTmpChatId(jsonObject, checkpointSessionId);
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", new JSONArray());
        getInstance(myProject).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    private void terminalAdaptedTip() {
        String terminalAdaptedTip = TerminalContextUtil.returnTerminalTips(myProject);
        if (terminalAdaptedTip != null) {
            JSONObject terminalTip = new JSONObject();
            terminalTip.put("type", ChatMessagePostType.CONTEXT_TERMINAL_TIP_MESSAGE.getType());
            terminalTip.put("value", terminalAdaptedTip);
            getInstance(myProject).sendChatMessage(JSON.toJSONString(terminalTip), false, false);
        }
    }

    private void returnAgentConfig(boolean inline) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            UserModelService.getInstance().getAgentConfig(myProject, inline);
        });

        // The file-regex settings are fetched and sent only in internal builds, on a separate
        // pooled task that runs alongside the agent config request.
        if (VersionUtil.isInternal()) {
            ApplicationManager.getApplication().executeOnPooledThread(this::getStoryToCodeInitSettings);
        }
    }

    private void returnTourStepStatus() {
        String tourStepStatus = PropertiesComponent.getInstance().getValue("tourStepStatus");
        // Nothing is sent when no tour status has been stored, so the view keeps its own default.
        if (!ObjectUtils.isEmpty(tourStepStatus)) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_TOUR_STEP_STATUS.getType());
            chatMessage.setValue(tourStepStatus);
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    private void setTourStepStatus(String messageValue) {
        PropertiesComponent.getInstance().setValue("tourStepStatus", messageValue);
    }

    private void updateCodebaseIndexCodeMate(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // The per-project map is keyed by project base path. An empty or missing map is
            // replaced with a new one, and the state field is reassigned afterwards so that the
            // change is persisted.
            Map<String, Boolean> codebaseSearchEnable = Objects.requireNonNull(CodeBaseSearchState.getInstance().getState()).codebaseSearchEnable;
            if (ObjectUtils.isEmpty(codebaseSearchEnable)) {
                codebaseSearchEnable = new HashMap<>();
            }

            JSONObject jsonObject = JSON.parseObject(messageValue);
            // Unparseable or empty input returns before any state is written. A fresh empty map
            // created above is then discarded.
            if (ObjectUtils.isEmpty(jsonObject)) {
                return;
            }

            // getBooleanValue returns false when the "indexCodeMate" key is absent, so a message
            // without it disables indexing for this project.
            codebaseSearchEnable.put(myProject.getBasePath(), jsonObject.getBooleanValue("indexCodeMate"));
            CodeBaseSearchState.getInstance().codebaseSearchEnable = codebaseSearchEnable;

            // The remote vector store status is re-checked after each toggle, so the view sees the
            // effect of the new setting.
            ChatMessageService.getInstance().checkRemoteVectorStoreStatus(myProject, "{}");
        });
    }

    private void updateCodebaseIndexCodeAgent(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Map<String, Boolean> codeAgentCodebaseSearchEnable =
                    Objects.requireNonNull(CodeAgentCodeBaseSearchState.getInstance().getState()).codeAgentCodebaseSearchEnable;
            if (ObjectUtils.isEmpty(codeAgentCodebaseSearchEnable)) {
                codeAgentCodebaseSearchEnable = new HashMap<>();
            }

            JSONObject jsonObject = JSON.parseObject(messageValue);
            if (ObjectUtils.isEmpty(jsonObject)) {
                return;
            }

            // A missing "indexCodeAgent" key is stored as false, which disables agent-side
            // indexing for this project.
            codeAgentCodebaseSearchEnable.put(myProject.getBasePath(), jsonObject.getBooleanValue("indexCodeAgent"));
            CodeAgentCodeBaseSearchState.getInstance().codeAgentCodebaseSearchEnable = codeAgentCodebaseSearchEnable;

            ChatMessageService.getInstance().checkRemoteVectorStoreStatus(myProject, "{}");
        });

    }

    /**
     * The parameter shadows the field. The reply goes through the code-agent channel, not the chat
     * channel.
     */
    private void getCurrentUrl(Project myProject) {
        JSONObject result = new JSONObject();
        result.put("type", ChatMessagePostType.RETURN_CURRENT_URI.getType());
        result.put("value", myProject.getBasePath());
        getInstance(myProject).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
    }

    private void storeCodebaseSearch(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Map<String, Boolean> codebaseSearchEnable = Objects.requireNonNull(CodeBaseSearchState.getInstance().getState()).codebaseSearchEnable;
            if (ObjectUtils.isEmpty(codebaseSearchEnable)) {
                codebaseSearchEnable = new HashMap<>();
            }
            // Boolean.parseBoolean treats anything other than a case-insensitive "true", including
            // null, as false.
            codebaseSearchEnable.put(myProject.getBasePath(), Boolean.parseBoolean(messageValue));
            CodeBaseSearchState.getInstance().codebaseSearchEnable = codebaseSearchEnable;
        });
    }

    private void getShortCutKeyStrategy(boolean inlineChat) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", inlineChat ? ChatMessagePostType.RETURN_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY.getType() : ChatMessagePostType.RETURN_SHORT_CUT_KEY_STRATEGY.getType());
        String value = inlineChat ? CodeElfPersistentState.getInstance().inlineChatShortCutKeyStrategy : CodeElfPersistentState.getInstance().shortCutKeyStrategy;
        // A strategy that has never been set is sent as an empty string rather than null.
        jsonObject.put("value", value == null ? "" : value);
        if (inlineChat) {
            InlineChatService.getInstance(myProject).postRawMessage(jsonObject.toJSONString());
        } else {
            getInstance(myProject).sendChatMessage(jsonObject.toJSONString(), false, false);
        }
    }

    private void chatEnterTypeChange(String messageValue, boolean inlineChat) {
        // A non-JSON or null message makes value null, and the next line then throws. The stored
        // strategy is only the "type" field.
        JSONObject value = JSONObject.parseObject(messageValue);
        String type = value.getString("type");
        if (inlineChat) {
            CodeElfPersistentState.getInstance().inlineChatShortCutKeyStrategy = type;
        } else {
            CodeElfPersistentState.getInstance().shortCutKeyStrategy = type;
        }
    }

    private void getMarketplaceInstalled() {
        // The plugin counts as available only when it is both installed and enabled.
        boolean installed = InstalledPluginsState.getInstance().getInstalledPlugins()
                .stream()
                .anyMatch(it -> "McpMarketPlace".equals(it.getName()) && it.isEnabled());
        if (installed) {
            log.info("The McpMarketPlace plugin has been started.");
        } else {
            log.info("The McpMarketPlace plugin has not been started.");
        }

        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_MARKETPLACE_INSTALLED.getType());
        resultObj.put("value",installed);

        ChatMessageManager.getInstance(myProject).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    private void openMarketplace() {
        log.info("[openMarketplace]openMarketplace start");

        // The tool windows are shown and hidden on the UI thread. The plugin check is repeated
        // there because its state can change between the request and the run.
        ApplicationManager.getApplication().invokeLater(() -> {
            boolean installed = InstalledPluginsState.getInstance().getInstalledPlugins().stream()
                    .anyMatch(plugin -> "McpMarketPlace".equals(plugin.getName()) && plugin.isEnabled());

            if (installed) {
                log.info("Close the CodeMate plugin window");
                // This chat tool window is hidden before the marketplace window is shown, so the
                // two do not compete for the same area.
                ToolWindow codeMateToolWindow = ToolWindowManager.getInstance(myProject).getToolWindow("huawei.codespiritToolWindow");
                if (codeMateToolWindow != null) {
                    codeMateToolWindow.hide();
                }

                log.info("Open the MCP plugin window");
                ToolWindow toolWindow = ToolWindowManager.getInstance(myProject).getToolWindow("McpMarketplace");
                if (toolWindow == null) {
                    return;
                }
                toolWindow.show();
            } else {
                log.info("The McpMarketPlace plugin has not been started.");
            }
        });
    }

    private void getStoryToCodeInitSettings() {
        String fileRegex = MateCodeRecommendService.queryFileRegex();

        // Map.of rejects null values, so a null regex from the service throws here and nothing is
        // sent.
        Map<String, Object> config = Map.of("fileRegex", fileRegex);
        Map<String, Object> msg = Map.of(
                "type", ChatMessagePostType.RETURN_FILE_REGEX.getType(),
                "value", config);
        getInstance(myProject).sendChatMessage(JSON.toJSONString(msg), false, false);
    }

    private void saveRecentlyModifiedDocumentsByVSC(Project project) {
        FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();

        Document[] unsavedDocuments = fileDocumentManager.getUnsavedDocuments();

        ChangeListManager changeListManager = ChangeListManager.getInstance(project);

        // Only documents whose file is still valid and has a pending VCS change are saved. Unsaved
        // edits to other files are left in memory.
        for (Document document : unsavedDocuments) {
            VirtualFile file = fileDocumentManager.getFile(document);
            if (file != null && file.isValid()) {
                Change change = changeListManager.getChange(file);
                if (change != null) {
                    fileDocumentManager.saveDocument(document);
                }
            }
        }
    }

    /**
     * Sends the default commit choices to the chat view. The save step runs through invokeLater,
     * and the git queries run afterwards on a pooled thread so they stay off the UI thread.
     */
    private void getDefaultDisplayCommit() {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Unsaved editor documents are written to disk on the UI thread first, so that the
            // diff of local changes read on the pooled thread reflects what the user sees.
            saveRecentlyModifiedDocumentsByVSC(myProject);
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                int defaultSize = 5;
                List<CommitInfo> commitList = CommitInfoUtil.getCommitListBySize(defaultSize, myProject);
                CommitInfo unCommitChange = CommitInfoUtil.getLocalChanges(myProject);
                // Uncommitted local changes are listed only when they have a diff, and they go in
                // at index 0 so they come before the five most recent commits. With five commits
                // plus local changes, "total" is 6. This requires that getCommitListBySize returns
                // a mutable list.
                if (!unCommitChange.getCommitDiff().isEmpty()) {
                    commitList.add(0, unCommitChange);
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", commitList);
                jsonObject.put("total", commitList.size());

                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_COMMIT.getType());
                chatMessage.setValue(JSON.toJSONString(jsonObject));
                getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            });

        });
    }
}
