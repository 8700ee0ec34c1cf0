package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.action.InlineChatQuestionAction;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.inline.InlineChatHTMLPanel;
import com.huawei.snap.chat.inline.InlineChatHTMLPanelRenderer;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.postprocess.WorkspaceChatUtil;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.huawei.snap.chat.ui.ShowComplainInterfaceDialog;
import com.huawei.snap.chat.ut.CppUTGenerate;
import com.huawei.snap.chat.util.ActionUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.EnvCheckMessageUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.huawei.snap.dotting.DottingService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import java.awt.Rectangle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import okhttp3.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private ShowComplainInterfaceDialog showComplainInterfaceDialog;

    private Project myProject;

    private ChatToolLocalWindowPanel chatToolWindowPanel;

    private String answerId = "";

    private String myAgentId = "";

    private boolean init = false;

    private JSONObject jsonObjectFromWebview;


    private QuestionBodyData getChatBody(String chatId, Map<String, Object> valueMap, Map<String, Object> taskParameters,
                                         String menuTask, String text, boolean hasGlobalContext,
                                         JSONObject currentJsonObjectMessage) {
        // attempt defaults to 1 unless the webview sent an Integer; a Long or numeric String would
        // also fall back to 1.
        int attempt = valueMap.get("attempt") instanceof Integer ? (int) valueMap.get("attempt") : 1;
        String parentMessageId = null;
        // parentMessageId wins over responseMessageId when both are present; if neither is set the
        // request carries no parent and starts a fresh thread.
        if (valueMap.get("parentMessageId") != null) {
            // 增量问答请求参数
            parentMessageId = valueMap.get("parentMessageId").toString();
        } else if (valueMap.get("responseMessageId") != null) {
            // responseMessageId == parentMessageId 在制品向前兼容
            parentMessageId = valueMap.get("responseMessageId").toString();
        }
        QuestionBodyData body = QuestionBodyData.builder()
                .chatId(chatId)
                .parentMessageId(parentMessageId)
                .client("IDE")
                .queryOptimize(currentJsonObjectMessage != null && (boolean) currentJsonObjectMessage.getOrDefault(
                                "queryOptimize", false))
                .task(menuTask)
                .attempt(attempt)
                .userId(LoginService.getInstance().getId())
                .triggerMode("editorChat")
                .confidential((Boolean) valueMap.get("is_confidential"))
                .taskParameters(taskParameters)
                .isDeltaResponse(true)
                .build();
        // String.valueOf turns a missing agentId into the text "null", which is not empty, so
        // myAgentId is then overwritten with "null" rather than kept.
        String agentId = String.valueOf(valueMap.get("agentId"));
        myAgentId = agentId.isEmpty() ? myAgentId : agentId;
        // The workspace agent is sent without an agentId; every other agent id, including "null",
        // is set on the body.
        if (!AgentType.WORKSPACE.getType().equals(myAgentId)) {
            body.setAgentId(myAgentId);
        }
        // Only a non-empty String model id is taken here; otherwise getAnswer later fills in the
        // currently selected model.
        Object modelId = valueMap.get("modelId");
        if (modelId instanceof String && ObjectUtils.isNotEmpty(modelId)) {
            body.setModelId((String) modelId);
        }
        // Runs after the builder has set confidential from is_confidential, so a KIA match
        // overrides it to true; no match leaves the earlier value untouched.
        setConfidential(taskParameters, body);

        if (currentJsonObjectMessage != null) {
            try {
                // A plain String value is a tool-confirmation reply and is wrapped as a single
                // text message; anything else is read as an array of context entries.
                if (currentJsonObjectMessage.get("value") instanceof String) {
                    JSONArray toolConfirmRes = new JSONArray();
                    JSONObject confirmText = new JSONObject();
                    confirmText.put("type", "text");
                    confirmText.put("content", currentJsonObjectMessage.get("value").toString());
                    toolConfirmRes.add(confirmText);
                    body.setMessages(toolConfirmRes);
                } else {
                    JSONArray valueArray = currentJsonObjectMessage.getJSONArray("value");
                    JSONArray messagesObj = (JSONArray) ChatMessageUtil.getContexts(this.myProject, valueArray, false,
                            agentId).getSecond();
                    // With no extracted messages and no global context the raw text becomes the
                    // question; with global context and no messages neither field is set here.
                    if (messagesObj.isEmpty() && !hasGlobalContext) {
                        body.setQuestion(text);
                    } else if (!messagesObj.isEmpty()) {
                        body.setMessages(messagesObj);
                    }
                }
            } catch (Exception e) {
                // 未输入问题的情况-只有上下文
                if (!hasGlobalContext) {
                    body.setQuestion(text);
                }
            }
        }
        // Extension parameters and the agent-specific body fields are applied last, after messages
        // and question, so they see the final body.
        ChatMessageUtil.setExtensionParams(body, valueMap, this.myProject);
        AgentService.getInstance(myProject).setRequestBody(body, text, myAgentId);
        return body;
    }

    /**
     * Marks the request confidential as soon as one context path lies in a KIA repository; later
     * contexts are not checked after the first match.
     */
    private void setConfidential(Map<String, Object> taskParameters, QuestionBodyData body) {
        boolean isKIA = false;
        if (!ObjectUtils.isEmpty(taskParameters.get("contexts"))) {
            JSONArray contexts = (JSONArray) JSONArray.toJSON(taskParameters.get("contexts"));
            for (Object context : contexts) {
                JSONObject contextJson = (JSONObject) JSONObject.toJSON(context);
                if (!ObjectUtils.isEmpty(contextJson.get("path")) ||
                    !ObjectUtils.isEmpty(contextJson.get("symbol_path"))) {
                    // Paths are joined to the project base path; path takes precedence over
                    // symbol_path when both are present.
                    String path = this.myProject.getBasePath() + "/" + (!ObjectUtils.isEmpty(
                            contextJson.get("path")) ? contextJson.get("path")
                            .toString() : contextJson.get("symbol_path").toString());
                    // type is read without a null check, so a context entry with a path but no
                    // type throws here.
                    String type = contextJson.get("type").toString();
                    // Folders get a trailing slash, for example "<base>/src" becomes
                    // "<base>/src/", before the repository check.
                    if (type.equals("folder")) {
                        path = path + "/";
                    }
                    isKIA = ChatMessageUtil.kiaRepoCheck(myProject, path);
                    if (isKIA) {
                        body.setConfidential(isKIA);
                        break;
                    }
                }
            }
            // The dotting flag is updated only when contexts exist, and holds false if no context
            // matched.
            DottingService.getInstance(this.myProject).setIsKiaRepo(isKIA);
        }
    }


    /**
     * Builds the request body for one chat question and starts answer generation; returns early
     * without generating when the parameters ask to stop.
     */
    private void getAnswer(@NotNull String text, @NotNull String chatId, @NotNull Map<String, Object> valueMap, String sessionId,
                           JSONObject currentJsonObjectMessage) {
        String agentId = (String) valueMap.get("agentId");
        // Non code-agent requests ignore the passed message and use the last webview message for
        // context parameters.
        if (!AgentUtil.isCodeAgent(agentId)) {
            currentJsonObjectMessage = jsonObjectFromWebview; // 上下文相关参数取 jsonObjectFromWebview
        }
        String menuTask = (String) valueMap.get("menuTask");
        // inline must be present in valueMap; a missing key throws on toString.
        boolean inline = Boolean.parseBoolean(valueMap.get("inline").toString());
        String language = valueMap.get("language") == null ? "" : valueMap.get("language").toString();
        if (MenuTaskEnum.UT_HARMONY.getType().equals(menuTask) && ("cpp".equals(language) || "c".equals(language))) {
            setMockClassDefinitions(text, valueMap);
        }
        if (VersionUtil.enableWorkspace()) {
            menuTask = WorkspaceChatUtil.getWorkspaceMenuTask(valueMap, agentId, text);
            valueMap.put("menuTask", menuTask);
        }
        Map<String, Object> taskParameters = ChatMessageUtil.getParameters(valueMap, text, this.myProject, inline,
                currentJsonObjectMessage);
        // Codebase search is disabled for every task except plain chat, both in the task
        // parameters and in the module info that gets sent.
        if (!MenuTaskEnum.CHAT.getType().equals(menuTask)) {
            taskParameters.put("codebase_search", false);
            // currentJsonObjectMessage is assumed non-null here for non-chat tasks.
            JSONObject moduleInfo = currentJsonObjectMessage.getJSONObject("moduleInfo");
            if (moduleInfo != null) {
                moduleInfo.put("codebase_search", false);
            }
        }
        // Later flags win: examination overrides education, which overrides benefit, which
        // overrides the webview maas_type.
        try {
            String maasType = jsonObjectFromWebview.getString("maas_type");
            boolean isFreeBenefit = jsonObjectFromWebview.getBooleanValue("is_free_benefit");
            if (isFreeBenefit) {
                maasType = "benefit";
            }
            boolean isEducation = jsonObjectFromWebview.getBooleanValue("is_education");
            if (isEducation) {
                maasType = "education";
            }
            boolean isExamination = jsonObjectFromWebview.getBooleanValue("is_examination");
            if (isExamination) {
                maasType = "examination";
            }
            taskParameters.put("maas_type", maasType);
        } catch (Exception e) {
            taskParameters.put("maas_type", null);
        }
        if (Objects.equals(MapUtils.getBoolean(taskParameters, "should_stop"), Boolean.TRUE)) {
            return;
        }
        boolean hasGlobalContext = ChatMessageUtil.setGlobalContextList(this.myProject, currentJsonObjectMessage,
                taskParameters);
        QuestionBodyData body = getChatBody(chatId, valueMap, taskParameters, menuTask, text, hasGlobalContext,
                currentJsonObjectMessage);
        // Falls back to the model selected in the UI only when neither the request nor the agent
        // set one.
        if (StringUtils.isEmpty(body.getModelId())) {
            body.setModelId(ChatMessageManager.getInstance(this.myProject).getCurrentSelectModelId());
        }
        // Truncation runs after the body is complete, so it covers messages and context added
        // above.
        TruncateUtil.truncate(body, this.myProject);
        // For internal builds the UT generation request is sent without a model id, so the
        // selected model is not forced on it.
        if ("ut-generate".equals(body.getTask()) && VersionUtil.isInternal()) {
            body.setModelId(null);
        }
        ChatMessageService.getInstance()
                .generateAnswer(this.myProject, text, body.getTask(), myAgentId, taskParameters, body, inline,
                        sessionId);
        // myAgentId is reset after each request so the next question does not inherit this agent
        // id.
        resetMyAgentId();
    }

    private void setMockClassDefinitions(@NotNull String text, @NotNull Map<String, Object> valueMap) {
        // 仅cpp、c
        Object mockClassDefinitions = valueMap.get("interface_definitions");
        // Only String entries are kept; non-list values or lists without strings leave
        // mock_class_definitions unset.
        if (mockClassDefinitions instanceof List) {
            List<String> mockClassDefinitionsList = ((List<?>) mockClassDefinitions).stream()
                    .filter(v -> v instanceof String)
                    .map(Object::toString)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(mockClassDefinitionsList)) {
                valueMap.put("mock_class_definitions",
                        CppUTGenerate.getMockClassDefinitions(this.myProject, mockClassDefinitionsList, text));
            }
        }
    }

    /**
     * Any current session is logged out first; the service statement is marked accepted after
     * either login path.
     */
    private void login(String messageValue) {
        LoginStatusChangedHandler.logoutWithSendMessage();
        if (VersionUtil.isPoc()) {
            JSONObject jsonObject = JSON.parseObject(messageValue);
            String userName = jsonObject.getString("userName");
            LoginService.getInstance().login(this.myProject, userName);
        } else {
            LoginService.getInstance().showLoginDialog(this.myProject);
        }
        if (!LoginService.getInstance().getServiceStatement()) {
            LoginService.getInstance().setServiceStatement(true);
        }
    }

    private void logout() {
        LoginStatusChangedHandler.logoutWithSendMessage();
        sendStationType();
    }

    private void sendStationType() {
        String stationType =
                LoginService.getInstance().isInternational() ? "international" : "china";
        ChatMessage chatMessage1 = new ChatMessage();
        chatMessage1.setType(ChatMessagePostType.RETURN_STATION_TYPE.getType());
        chatMessage1.setValue(stationType);
        getInstance(this.myProject).sendChatMessage(JSON.toJSONString(chatMessage1), false, false);
    }

    /**
     * Runs once per instance; the init flag makes repeated load-complete events only resend
     * nothing here.
     */
    private void sendWebLoadCompleteMessage() {
        if (init) {
            return;
        }
        // 告诉webview插件已经加载完成
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.PLUGIN_LOAD_COMPLETE.getType());
        getInstance(this.myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        sendStationType();
        if (LoginService.getInstance().isLogin()) {
            sendLoginStatusMessage();
        }
        setInit(true);
        // When Swing shows the loading state, the chat panel must be swapped in on the EDT once
        // the page is ready.
        if (ChatMessageUtil.useLoadingBySwing()) {
            ApplicationManager.getApplication().invokeLater(() -> {
                if (chatToolWindowPanel != null) {
                    chatToolWindowPanel.showChatPanel();
                }
            });
        }
        // The first-install tip is shown once, then the persisted flag is cleared.
        if (CodeElfPersistentState.getInstance().isFirstInstallationV5) {
            NotificationUtil.info(this.myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.exception.display.tip"), null);
            CodeElfPersistentState.getInstance().isFirstInstallationV5 = false;
        }
        if (VersionUtil.isInternal()) {
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                ChatMessageUtil.returnReleaseNoteDetail(this.myProject);
            });
        }
    }

    /**
     * Runs on a pooled thread because it makes blocking kernel calls; aborts every non-idle
     * top-level session and refreshes its spec state.
     */
    private void abortHistorySession(JSONObject jsonObjectMessage) {
        // 重新加载页面后，重置中止状态
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // 中止流之前，先中止进行中的会话
            try {
                CodeAgentKernelService instance = CodeAgentKernelService.getInstance(myProject);
                // 获取当前会话列表
                Response response = CodeAgentKernelService.getInstance(myProject).getSession(jsonObjectMessage);
                // With no response or no body, the list stays empty and nothing is aborted.
                JSONArray sessions = new JSONArray();
                if (response != null && response.body() != null) {
                    int code = response.code();
                    String responseStr = response.body().string();
                    // A non-200 reply triggers the global kernel error only the first time,
                    // because compareAndSet flips the flag from false to true once.
                    if (code != 200) {
                        // 触发内核异常，发送全局消息
                        log.error("abortHistorySession error! code: {}, body: {}", code, responseStr);
                        JSONObject respObj;
                        try {
                            // A non-JSON error body is replaced by an empty object so the error
                            // handler still runs.
                            respObj = JSONObject.parseObject(responseStr);
                        } catch (JSONException e) {
                            respObj = new JSONObject();
                        }
                        CodeAgentKernelService.checkAndHandleKernelError(respObj, myProject,
                                getInstance(myProject), instance.kernelErrorTriggered.compareAndSet(false, true), "__global_session__");
                        log.error("abortHistorySession error: {}", responseStr);
                        return;
                    }
                    sessions = JSON.parseArray(responseStr);
                }

                // 过滤会话列表，移除子智能体
                List<JSONObject> result = filterNoSubAgent(sessions);
                // 遍历items
                for (JSONObject session : result) {
                    // 获取id
                    String id = session.getString("id");
                    // 获取status对象
                    JSONObject statusObj = session.getJSONObject("status");
                    // 获取type
                    String statusValue = statusObj.getString("type");
                    // Idle sessions are not aborted, but their spec state is still refreshed.
                    if (!"idle".equals(statusValue)) {
                        CodeAgentKernelService.getInstance(myProject).abortSessionSync(id);
                    }
                    CodeAgentKernelService.getInstance(myProject).refreshSpecState(id);
                }
            } catch (Exception e) {
                log.error("abortHistorySession error: {}", e);
            }
        });
    }

    private void webLoadComplete(JSONObject jsonObjectMessage) {
        // Polling and queue status are cleared before announcing load so a reloaded page starts
        // without stale state.
        ChatMessageService.getInstance().stopPolling(this.myProject);
        ChatMessageService.getInstance().deleteQueueStatus(this.myProject);
        sendWebLoadCompleteMessage();
        // Clearing the flag lets the next kernel error after a reload be reported again.
        CodeAgentKernelService.getInstance(myProject).kernelErrorTriggered.set(false);
        // 页面刷新场景，恢复中止状态
        abortHistorySession(jsonObjectMessage);

        // 埋点：代码智能体启动加载成功
        OtlpService.instance(this.myProject).handle("plugin.webview.load.end", new OtlpContext(), this.myProject);

        // 检测机器的内存和 CPU 核心数
        CodeAgentKernelService.getInstance(myProject).checkCpuMemory();

        // 打开IDE时注册本地tool
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // Local tool registration, index setup and the environment check run off the EDT
            // because they may block.
            CodeBaseKernelUtil.getLocalToolPermission();
            CodeAgentKernelService.getInstance(this.myProject).initLocalIndex();
            triggerEnvCheckIfNeeded();
        });

        // 若项目打开超过3个，发送警告
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        // More than three open projects triggers a warning to the webview; exactly three does not.
        if (openProjects.length > 3) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.WINDOW_COUNT_WARNING.getType());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    /**
     * 页面加载完成后触发环境检测（如果需要）
     */
    private void triggerEnvCheckIfNeeded() {
        // 如果用户未登录，自动环境检测不需要触发
        if (!LoginService.getInstance().isLogin()) {
            return;
        }

        EnvCheckMessageUtil.triggerAutoEnvCheckIfNeeded(this.myProject);
    }

    private void onWebDestroy() {
        UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(this.myProject));
    }

    private void sendLoginStatusMessage() {
        ChatMessage loginMessage = new ChatMessage();
        loginMessage.setType(ChatMessagePostType.RETURN_LOGIN_STATUS.getType());
        loginMessage.setValue(PluginStatus.LOGIN.name().toLowerCase(Locale.ROOT));
        getInstance(this.myProject).sendChatMessage(JSON.toJSONString(loginMessage), false, false);
    }

    private void showComplainInterfaceDialog(String message) {
        log.debug("Complain interface message form webview is:{}", message);
        ApplicationManager.getApplication().invokeLater(() -> {
            if (showComplainInterfaceDialog == null || !showComplainInterfaceDialog.isShowing()) {
                showComplainInterfaceDialog = new ShowComplainInterfaceDialog(this.myProject, message);
                showComplainInterfaceDialog.setModal(true);
                showComplainInterfaceDialog.show();
            }
        });
    }

    private void input(String value) {
        InlineChatService.getInstance(this.myProject).setLastInput(value);
    }

    private void updateWebStatus(String status) {
        InlineChatService.getInstance(this.myProject).setLastWebStatus(status);
    }

    private void heightChanged(int height) {
        InlineChatService service = InlineChatService.getInstance(this.myProject);
        InlineChatHTMLPanel panel = service.getPanel();
        if (panel == null) {
            return;
        }
        Rectangle bounds = panel.getComponent().getBounds();
        // 额外留出 20 像素
        bounds.height = height + 20;
        ApplicationManager.getApplication().invokeLater(() -> {
            panel.getComponent().setBounds(bounds);
            Editor editor = panel.getEditor();
            if (editor != null) {
                Optional<Inlay<?>> mayBeInlay = InlineChatHTMLPanelRenderer.getInlineChatInlay(editor);
                // Updating the inlay makes the editor relayout it at the new panel height.
                mayBeInlay.ifPresent(Inlay::update);
            }
        });
    }

    private void exit() {
        ActionUtil.executeInlineChatAction("code.chat.inline.close");
    }

    public static void showNotImplemented(Project project) {
        NotificationUtil.error(project, PluginInfoUtils.getPluginName(), "Not implemented yet", null);
    }


    /**
     * direction is added to the current index; out-of-range results are clamped and the method
     * returns without updating the shown text.
     */
    private void paginate(int direction) {
        ApplicationManager.getApplication().invokeLater(() -> {
            InlineChatService service = InlineChatService.getInstance(this.myProject);
            service.setSelectedRegenIndex(service.getSelectedRegenIndex() + direction);
            if (service.getSelectedRegenIndex() < 0) {
                service.setSelectedRegenIndex(0);
                return;
            }
            // With an empty regenerate list the upper bound is -1, so the index is set to -1.
            if (service.getSelectedRegenIndex() > service.getRegenerates().size() - 1) {
                service.setSelectedRegenIndex(service.getRegenerates().size() - 1);
                return;
            }
            service.updatePagination(true, service.getRegenerates().size(), service.getSelectedRegenIndex());
            String text = service.getRegenerates().get(service.getSelectedRegenIndex());
            service.resetSelectedText(text, this.myProject);
            service.setLastTextToInsert(text);
        });
    }

    public static void handleInlineChatResponse(String textToInsert, Project project) {
        InlineChatService service = InlineChatService.getInstance(project);
        textToInsert = textToInsert.trim();
        // Text without a fenced code block is treated as an error message and shown as a
        // notification instead of being inserted.
        if (!textToInsert.contains("```")) {
            // 报错信息 幻觉不触发
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(), textToInsert, null);
        } else {
            textToInsert = PostProcessUtils.getCodeBlockFromMd(textToInsert);
            // An empty extraction still flows on and inserts an empty string after the notice.
            if (textToInsert.isEmpty()) {
                // 取不到代码 没有code block
                NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("code.generation.notification.title"), null);
            }
            service.checkResponseCode(textToInsert, project);
            String finalTextToInsert = textToInsert;
            ApplicationManager.getApplication().invokeLater(() -> {
                // Clone上次输入内容
                service.setLastTextToInsert(finalTextToInsert);
                if (VersionUtil.isRegeneratePaginationEnabled()) {
                    // On regeneration a new distinct answer is appended and selected; a duplicate
                    // answer is not added again.
                    if (InlineChatQuestionAction.getReanswer()) {
                        if (!service.getRegenerates().contains(finalTextToInsert)) {
                            service.getRegenerates().add(finalTextToInsert);
                            service.setSelectedRegenIndex(service.getRegenerates().size() - 1);
                            service.updatePagination(true, service.getRegenerates().size(),
                                    service.getSelectedRegenIndex());
                        }
                    } else {
                        // A fresh question clears earlier answers and keeps only this one; the
                        // index stays -1 until paging.
                        service.getRegenerates().clear();
                        service.setSelectedRegenIndex(-1);
                        service.getRegenerates().add(finalTextToInsert);
                    }
                }
                InlineChatHtml.insertTextFormatted(finalTextToInsert, project);
            });
        }
        // Results are shown in both branches, including the error case.
        service.showResults();
    }

    /**
     * 处理Inline Chat重新生成请求
     */
    private void regenerateInline() {
        ApplicationManager.getApplication().invokeLater(() -> {
            InlineChatService service = InlineChatService.getInstance(this.myProject);
            // The selection is restored to the original text before resubmitting, so the
            // regeneration answers the same input.
            service.resetSelectedText(service.getInitialText().getCompleteText(), this.myProject);
            submit(true, null);
        });
    }

    /**
     * 提交Inline Chat问题
     *
     * @param reanswer whether to reanswer
     */
    private void submit(boolean reanswer, String messageJSON) {
        // 未生成完成的时候不允许再次重新生成
        if (!isDone()) {
            InlineChatService.getInstance(this.myProject).postMessage("abortFinish");
            NotificationUtil.info(this.myProject, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.wait.chat.end"), null);
        } else {
            InlineChatQuestionAction.setReanswer(reanswer);
            InlineChatQuestionAction.setMessageJSON(messageJSON);
            ActionUtil.executeInlineChatAction("code.chat.inline.question");
        }
    }

    /**
     * inline chat的点赞点踩
     *
     * @param jsonObjectMessage jsonObjectMessage
     */
    private void vote(JSONObject jsonObjectMessage) {
        voteForInlineChat(this.myProject, this.answerId, jsonObjectMessage);
        InlineChatService.getInstance(this.myProject)
                .postMessage("changeVoteIcon", jsonObjectMessage.getString("value"));
    }

    /**
     * Inline accepts the response
     */
    private void accept() {
        ActionUtil.executeInlineChatAction("code.chat.inline.accept");
    }

}
