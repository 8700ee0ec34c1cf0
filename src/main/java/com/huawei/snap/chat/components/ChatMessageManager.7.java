package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.inline.InlineChatQuestionType;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ErrorInfoModel;
import com.huawei.snap.chat.model.InitConfigData;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.WebviewResponseErrorCode;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.tool.ListsFileTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huawei.snap.chat.util.LimitedRequestErrorType;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.util.PlatformUtils;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.util.ui.UIUtil;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {

    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    public static final String TEMP_PATH = File.separator + ".idea" + File.separator + "codemate";

    private Project myProject;

    private String answerId = "";

    private String currentAgentId = StringUtils.EMPTY;

    /**
     * Collects dotting fields from the text items of a JSON question array; blank or malformed
     * input gives an empty map.
     */
    private Map<String, String> getDotStr(String text) {
        Map<String, String> dotStrMap = new HashMap<>();
        if (StringUtils.isBlank(text)) {
            return dotStrMap;
        }
        JSONArray questionArray;
        try {
            questionArray = JSONArray.parseArray(text);
        } catch (JSONException e) {
            return dotStrMap;
        }
        if (null == questionArray || questionArray.isEmpty()) {
            return dotStrMap;
        }
        for (Object object : questionArray) {
            // Every element is assumed to be a JSON object; any other element type throws
            // ClassCastException.
            JSONObject questionObject = (JSONObject) object;
            String type = questionObject.get("type") == null
                    ? StringUtils.EMPTY
                    : questionObject.get("type").toString();
            if (!type.equalsIgnoreCase("text")) {
                continue;
            }
            // When several text items carry the same key, the last one wins.
            if (questionObject.get("acceptionQuestion") != null) {
                dotStrMap.put(
                        "acceptionQuestion",
                        questionObject.get("acceptionQuestion").toString());
            }
            if (questionObject.get("putCardName") != null) {
                dotStrMap.put("putCardName", questionObject.get("putCardName").toString());
            }
        }

        return dotStrMap;
    }

    /**
     * Only list-files function calls get a preview; other tool calls and output types are ignored.
     */
    private void handleToolCallPreviews(ChatInStreamParameters parameters) {
        if (parameters.lastResponse == null || parameters.lastResponse.getOutput() == null) {
            return;
        }

        List<ModelOutPut> output = parameters.lastResponse.getOutput();
        output.forEach(
                item -> {
                    String type = item.getType();
                    String toolName = item.getName();
                    if ("function_call".equalsIgnoreCase(type)) {
                        if (ToolsType.LIST_FILES.getToolName().equals(toolName)) {
                            JSONObject toolParams = new JSONObject();
                            ListsFileTool.getInstance(myProject)
                                    .preview(item, toolParams, myProject, currentAgentId);
                        }
                    }
                });
    }

    /**
     * Runs on the UI thread: the new question type is stored first, any running generation is
     * aborted, then the selection is reset to the text captured when inline chat opened.
     */
    private void inlineChatTypeChange(String messageValue) {
        ApplicationManager.getApplication()
                .invokeLater(
                        () -> {
                            InlineChatService.getInstance(myProject).setQuestionType(messageValue);
                            if (!isDone()) {
                                abortGeneration(true);
                            }
                            InlineChatService service = InlineChatService.getInstance(myProject);
                            service.resetSelectedText(
                                    service.getInitialText().getCompleteText(), myProject);
                        });
    }

    /**
     * The request id is stored before the result is posted, so later actions on the inline result
     * can be tied to this request.
     */
    private void sendInlineChatDoneMessage(ChatInStreamParameters parameters) {
        //设置requestId
        InlineChatService inlineChatService = InlineChatService.getInstance(myProject);
        inlineChatService.setRequestId(parameters.requestDottingInfo.getRequestId());
        //快速问答
        if (InlineChatQuestionType.QuickQuestion.getType().equals(inlineChatService.getQuestionType())) {
            inlineChatService.postRawMessage(JSON.toJSONString(parameters.lastestChatMessage));
            inlineChatService.showResults();
        } else {
            //插入文本
            handleInlineChatResponse(parameters.lastestChatMessage.getValue(), myProject);
        }
    }

    private void sendDoneMessage(@NotNull String menuTask, ChatMessageManager chatMessageManager,
                ChatInStreamParameters parameters, boolean inline, String agentId, String chatId) {
        // Inline chat, code agent and ordinary chat are exclusive delivery paths for the final
        // message; exactly one of them runs.
        if (inline) {
            sendInlineChatDoneMessage(parameters);
        } else if (AgentUtil.isCodeAgent(agentId)) {
            CodeAgentService.codeAgentSendChatMsg(myProject, chatMessageManager, parameters);
        } else {
            chatMessageManager.sendChatMessage(JSON.toJSONString(parameters.lastestChatMessage), true, false);
        }

        // The agent service gets the first chance to finish the answer; the generic done event
        // goes to the webview only when it reports that it did not.
        boolean isAgentDone = AgentService.getInstance(myProject)
                .sendDoneMessage(menuTask, chatMessageManager, parameters, inline, chatId);
        if (!isAgentDone) {
            // 通知webview完成回答事件
            chatMessageManager.doneTheMessage(parameters.answerId, menuTask, true,
                    ChatMessagePostType.RESPONSE_DONE.getType(), inline, chatMessageManager.getMyChatId());
        }

        //dotting
        parameters.requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
        ChatMessageService.getInstance().dotChatRequest(myProject, parameters.requestDottingInfo,
                PostProcessUtil.shouldDotRender(parameters.chatStreamProcessType), inline);
    }

    public void handleErrorCode(ChatMessageManager chatMessageManager, ChatInStreamParameters parameters, String text,
                                ErrorInfoModel errorInfo, QuestionBodyData body, boolean inline) {
        //content里有错误信息 判断一下是否是敏感内容
        String errorCode = errorInfo.getErrorCode();
        String errorMsg = errorInfo.getErrorMsg();
        JSONObject errorDetail = errorInfo.getErrorDetail();

        // A blank code or the success code means there is nothing to report, so isErrorSend stays
        // unchanged.
        if (StringUtils.isBlank(errorCode) || ErrorCode.SUCCESS.getCode().equals(errorCode)) {
            //没有错误信息
            return;
        }
        ErrorInfoModel errorInfoModel = new ErrorInfoModel();
        errorInfoModel.setTraceId(parameters.traceId);
        // Every branch that reuses errorInfoModel starts from the default webview code; only the
        // timeout and fall-through branches replace it.
        errorInfoModel.setErrorCode(WebviewResponseErrorCode.DEFAULT.getType());
        // Sensitive content shows the server's own message as is, and no dotting is recorded for
        // it.
        if (ErrorCode.isSensitive(errorCode)) {
            errorInfoModel.setErrorMsg(errorMsg);
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        } else if (ErrorCode.TIMEOUT.getCode().equals(errorCode)) {
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.limit"));
            errorInfoModel.setErrorCode(WebviewResponseErrorCode.NETWORK_ERROR.getType());
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
            // Timeout is dotted once here, after the user has been notified.
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.TIMEOUT);
            ChatMessageService.getInstance().dotChatRequest(myProject, parameters.requestDottingInfo);
        } else if (ErrorCode.REQUEST_CANCEL.getCode().equals(errorCode)) {
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.TIMEOUT);
            ChatMessageService.getInstance().dotChatRequest(myProject, parameters.requestDottingInfo);
        } else if (ErrorCode.MODEL_TOKEN_LIMIT_EXCEEDED.getCode().equals(errorCode)) {
            // 当请求token超过模型限制，显示错误提示
            JSONObject errorTipObj = new JSONObject();
            errorTipObj.put("code", ErrorCode.MODEL_TOKEN_LIMIT_EXCEEDED.getCode());
            errorTipObj.put("message", errorMsg);
            errorTipObj.put("type", "user-warning");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.SHOW_ERROR_TIP.getType());
            jsonObject.put("value", errorTipObj.toJSONString());
            // 发送错误提示
            sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        } else if (ErrorCode.REQUEST_FREQUENCY_LIMIT.getCode().equals(errorCode)) {
            sendShowErrorTipAndDone(errorCode, errorMsg, errorDetail, inline);
        } else if (ErrorCode.TOKEN_INVALID_ERROR_CODE.contains(errorCode)) {
            //token失效
            showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"), body.getTask());
        } else if (ErrorCode.STREAM_CONTROL_ERROR_CODE_LIST.contains(errorCode)) {
            //流控
            handleLimitedRequest(chatMessageManager, parameters.traceId, errorMsg, text, body);
        } else {
            // Unclassified codes are dotted as EXCEPTION, and the raw code and message are passed
            // on to the webview with the query-optimisation flag.
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.EXCEPTION);
            ChatMessageService.getInstance().dotChatRequest(myProject, parameters.requestDottingInfo);

            errorInfoModel.setErrorMsg(errorMsg);
            errorInfoModel.setErrorCode(errorCode);
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body, parameters.queryOptimize);
        }
        // This is set for every non-success code, including cancel, where nothing is shown.
        parameters.isErrorSend = true;
    }


    /**
     * errorMsg is expected to hold a JSON object whose "type" names the limit window; null or
     * unknown types fall back to the default tip.
     */
    public void handleLimitedRequest(ChatMessageManager chatMessageManager, @NotNull String traceId,
            String errorMsg, String text, QuestionBodyData body) {
        // A JSON.parseObject on a message that is not valid JSON throws instead of returning null,
        // so only blank or null input reaches the fallback below.
        JSONObject jsonObj = JSON.parseObject(errorMsg);
        ErrorInfoModel errorInfoModel = new ErrorInfoModel();
        errorInfoModel.setTraceId(traceId);
        errorInfoModel.setErrorCode(WebviewResponseErrorCode.DEFAULT.getType());
        if (jsonObj == null) {
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("default.error.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
            return;
        }
        String errorType = jsonObj.getString("type");
        if (LimitedRequestErrorType.RPM.getType().equals(errorType)) {
            //rpm
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("rpm.error.type.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        } else if (LimitedRequestErrorType.RPH.getType().equals(errorType)) {
            //rph
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("rph.error.type.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        } else if (LimitedRequestErrorType.TPM.getType().equals(errorType)) {
            //tpm
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("tpm.error.type.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        } else if (LimitedRequestErrorType.TPH.getType().equals(errorType)) {
            //tph
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("tph.error.type.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        } else if (LimitedRequestErrorType.RP6H.getType().equals(errorType)) {
            //rp6h
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("rp6h.error.type.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        } else if (LimitedRequestErrorType.TP6H.getType().equals(errorType)) {
            //tp6h
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("tp6h.error.type.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        } else if (LimitedRequestErrorType.TPD.getType().equals(errorType)) {
            //tpd
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("tpd.error.type.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        } else if (LimitedRequestErrorType.RPD.getType().equals(errorType)) {
            //rpd
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("rpd.error.type.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        } else {
            errorInfoModel.setErrorMsg(ChatI18nBundle.message("default.error.tips"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, text, false, body);
        }
    }

    /**
     * 提示重新登录：行内chat用notification，否则在会话中展示
     */
    public void showReLoginAnswer(String value, String menuTask) {
        // 是否是行内chat，是，则配置弹窗
        boolean isInline = MenuTaskEnum.IN_LINE_CHAT.getType().equals(menuTask);
        if (isInline) {
            showReLoginNotification();
            // Inline chat has no conversation to show the answer in, so it gets a notification and
            // then closes the pending message.
            doneTheMessage(true, menuTask);
            return;
        }
        showReLoginAnswer(value);
    }

    public void showReLoginAnswer(String value) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.SHOW_RE_LOGIN_ANSWER.getType());
        chatMessage.setValue(value);
        ChatMessageManager.getInstance(myProject).sendChatMessage(
                JSON.toJSONString(chatMessage), false, false);
        // Completing the message before telling the agent kernel keeps the webview from waiting on
        // an answer that will never stream.
        doneTheMessage();
        // 回传agent异常完成消息
        CodeAgentKernelService kernelService = CodeAgentKernelService.getInstance(myProject);
        // The kernel is notified only when a code agent session is active, and it is closed with
        // the "error" status.
        if (StringUtils.isNotEmpty(kernelService.getSessionId())) {
            kernelService.sendDoneMessageWithSessionId("error",
                    kernelService.getSessionId());
        }
    }

    /**
     * 用未登录话术提示话术
     */
    public void showReLoginAnswerKeepChat(String value) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.SHOW_RE_LOGIN_ANSWER.getType());
        chatMessage.setValue(value);
        ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 用notification提示登录
     */
    public void showReLoginNotification() {
        NotificationAction notificationAction = LoginStatusChangedHandler.getNotificationAction(myProject,
                I18nBundle.message("relogin.title"));
        LoginService.getInstance().showLoginTip(
                myProject, I18nBundle.message("login.chat.expire.tip.info"), notificationAction);
    }

    public void sendInitConfigInfo(@NotNull Project project) {
        // 构造数据
        InitConfigData data = new InitConfigData();
        data.setLocale(I18nUtil.getLocaleLanguage());
        data.setPluginVersion(PluginInfoUtils.getPluginVersion());
        data.setEnv(AICodeConfig.get("environment"));
        data.setVersionType(VersionUtil.getReleaseType());
        data.setColorTheme(UiUtils.getThemeColor());
        data.setInnerAdvisorUrl(AICodeConfig.get("inner.advisor.url"));
        data.setPublicAdvisorUrl(AICodeConfig.get("public.advisor.url"));
        data.setNeedCollapseThinkingProcess(CodeElfPersistentState.getInstance().reasoningProcessSwitch);
        data.setNeedKeepContext(false);
        data.setCodebaseWebUrl(TsBotServiceUtil.getCodebaseWebUrl());
        data.setCodebaseGuideUrl(TsBotServiceUtil.getCodebaseGuideUrl());
        // Backslashes are normalised to forward slashes first so the path sent to the webview has
        // the same shape on Windows and other platforms.
        String ProjectRulePath = ProjectExpertState.getInstance(project).getFolderPath()
                .replace("\\", "/");
        // Drops the last character of the rule folder path and prefixes "." so the path is sent
        // relative, e.g. "/.codemate/rules/" becomes "./.codemate/rules"; an empty folder path
        // would make substring throw.
        data.setProjectRulePath("." + ProjectRulePath.substring(0, ProjectRulePath.length() - 1));
        data.setFontSize(CodeElfPersistentState.getInstance().fontSize);
        // Only Intel Macs get the sandbox turned off; Apple Silicon Macs and every other platform
        // keep it on.
        boolean isMacX86 = PlatformUtils.isMac() && !PlatformUtils.isArm64();
        data.setSandboxDisabled(isMacX86);
        // 封装为消息
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.SEND_INIT_CONFIG_INFO.getType());
        chatMessage.setValue(JSON.toJSONString(data));
        ChatMessageManager.getInstance(project).sendChatMessage(
                JSON.toJSONString(chatMessage), false, false);

        // The environment message is sent after the init config, so the webview already has
        // locale, theme and version when it arrives.
        ChatMessageService.getInstance().sendEnvMessage(project);
    }

    /**
     * Handle theme change Message.
     */
    public void sendThemeChangedMessage() {
        // 获取当前设置的主题颜色
        JSONObject themeMessage = new JSONObject();
        themeMessage.put("type", ChatMessagePostType.THEME_CHANGE.getType());
        themeMessage.put("value", UiUtils.getThemeColor());

        ChatMessageManager.getInstance(myProject).sendChatMessage(
                JSON.toJSONString(themeMessage), false, false);
        log.debug("send themeChanged message success, message: {}", JSON.toJSONString(themeMessage));
    }

    /**
     * Cancelling the chooser still answers the webview, with empty path and name, so a pending
     * request is always resolved.
     */
    private void getSelectFilePath(Project myProject, String messageAnswerId) {
        String filePath = "";
        String fileName = "";
        FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor();
        descriptor.setTitle("Select a file");
        descriptor.setDescription("Choose a file to open or save");
        descriptor.setShowFileSystemRoots(true);
        VirtualFile file = FileChooser.chooseFile(descriptor, myProject, null);
        if (file != null) {
            filePath = file.getPath();
            fileName = file.getName();
        }
        JSONObject val = new JSONObject();
        val.put("filePath", filePath);
        val.put("fileName", fileName);
        val.put("answerId", messageAnswerId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessageGetType.SEND_SELECT_FILEPATH.getType());
        jsonObject.put("value", val);
        // 通知webview让其知道是哪个文件
        sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    private void openWebPageOnEditor(String messageValue) {
        // Expects "url" and "title" string fields; a missing title makes the replace below throw.
        Map<String, Object> hashMap = JSONObject.parseObject(messageValue, Map.class);
        String url = (String) hashMap.get("url");
        String title = (String) hashMap.get("title");
        JBCefBrowser browser =
                JBCefBrowser.createBuilder()
                        .setOffScreenRendering(RegistryUtils.isEditorOsrEnabled())
                        .setClient(JBCefApp.getInstance().createClient())
                        .setUrl(url)
                        .createBrowser();
        String finalTitle = title;
        // Creating files in the VFS requires a write action.
        WriteCommandAction.runWriteCommandAction(null, () -> {
            LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
            // Each page gets an empty .html placeholder under .idea/codemate so a real editor tab
            // can host the embedded browser.
            VirtualFile parentDir = localFileSystem.findFileByPath(myProject.getBasePath() + TEMP_PATH);
            VirtualFile tempFile = null;
            try {
                if (parentDir == null) {
                    // The codemate folder is created on first use, and this assumes the project's
                    // .idea folder already exists.
                    VirtualFile fileByPath = localFileSystem.findFileByPath(myProject.getBasePath() + "/.idea");
                    parentDir = fileByPath.createChildDirectory(myProject, "codemate");
                }
                // Slashes are removed from the title so it cannot create subfolders; a second call
                // with the same title fails in createChildData, is logged, and opens nothing.
                tempFile = parentDir.createChildData(myProject, finalTitle.replace("/", "") + ".html");
            } catch (IOException e) {
                log.error("createChildData error: {}", e.getMessage());
            }
            if (tempFile == null) {
                log.error("createChildData error: tempFile is null");
                return;
            }
            // Closing first makes the reopened tab the selected text editor that the browser is
            // attached to below.
            FileEditorManager.getInstance(myProject).closeFile(tempFile);
            FileEditorManager.getInstance(myProject)
                    .openTextEditor(new OpenFileDescriptor(myProject, tempFile), false);
            Editor editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor();
            editor.getContentComponent()
                    .getParent()
                    .addComponentListener(
                            new ComponentAdapter() {
                                @Override
                                public void componentResized(ComponentEvent e) {
                                    // On resize the browser keeps its height and takes the visible
                                    // editor width.
                                    UIUtil.invokeLaterIfNeeded(
                                            () -> {
                                                // 重新计算
                                                int editorWidth =
                                                        editor.getScrollingModel().getVisibleArea().width;
                                                browser.getComponent()
                                                        .setPreferredSize(
                                                                new Dimension(
                                                                        editorWidth,
                                                                        browser.getComponent().getPreferredSize().height));
                                                browser.getComponent().updateUI();
                                            });
                                }
                            });
            editor.getContentComponent().getParent().add(browser.getComponent());
        });
    }

    /**
     * Plain chat and summarize always keep the current chat id; other tasks get a new one unless
     * the agent says otherwise.
     */
    public boolean shouldRefreshChatId(String menuTask, String agentId) {
        return !MenuTaskEnum.CHAT.getType().equals(menuTask)
                && !MenuTaskEnum.SUMMARIZE.getType().equals(menuTask)
                && !AgentUtil.notRefreshChatId(myProject, agentId);
    }
}
