package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.QueueMessageInfo;
import com.huawei.snap.chat.agent.codeagent.vo.CreditUsage;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CodeFixTaskParams;
import com.huawei.snap.chat.model.ErrorInfoModel;
import com.huawei.snap.chat.model.WebviewResponseErrorCode;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiElement;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import okhttp3.Call;
import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);
    /**
     * A random id is created for each manager instance, so it changes each time a manager is
     * constructed for a project.
     */
    private String projectLifecycleId = UUID.randomUUID().toString();

    /**
     * 一次性标记
     */
    private boolean toolFlag = false;

    /**
     * 记录不同Project
     */
    private static final ConcurrentHashMap<Project, ChatMessageManager> INSTANCE_MAP_BY_PROJECT = new ConcurrentHashMap<>();

    /**
     * project
     */
    private Project myProject;

    /**
     * 后台队列问答的轮询任务（异步）
     */
    private final ConcurrentHashMap<String, QueueMessageInfo> pollTaskIdMap = new ConcurrentHashMap<>();

    /**
     * 全量消息的轮询任务（同步）
     */
    private final ConcurrentHashMap<String, QueueMessageInfo> pollFullTaskIdMap = new ConcurrentHashMap<>();

    /**
     * 会话与标题的缓存关系
     */
    private final ConcurrentHashMap<String, String> queueSessionTitleCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> queueSessionTitleFullCache = new ConcurrentHashMap<>();

    /**
     * 定时任务记录，用于防抖
     */
    private final ConcurrentHashMap<String, AtomicReference<ScheduledFuture<?>>> scheduledTaskMap
        = new ConcurrentHashMap<>();

    /**
     * 代码检视内容阈值，超过20K后进行截断
     */
    public int maxContentFileSize = 20000;

    /**
     * 截断长度，为16K左右
     */
    public int maxTruncateLength = 16000;

    /**
     * 当前触发的Action
     */
    public AnActionEvent currentActionEvent;

    /**
     * 当前选中的psi
     */
    public PsiElement currentPromptPsiElement;

    /**
     * 当前修复代码的任务参数
     */
    public CodeFixTaskParams currentCodeFixTaskParams;

    /**
     * 输入框当前选中的模型ID
     */
    public String currentSelectModelId = "";

    /**
     * 是否启动后台队列问答，默认关闭
     */
    public boolean enableQueue = false;

    /**
     * 当前选择模型的MaaS类型
     */
    private String currentSelectModelMaasType = null;

    private Call call;

    private ChatToolLocalWindowPanel chatToolWindowPanel;

    private CefBrowser cefBrowser;

    private String myChatId = "";

    private String answerId = "";

    private String myAgentId = "";

    private String myModelId = "";

    private String myTaskSource = "";

    private String myTask = "";

    private long triggerTime = 0L;

    /**
     * Volatile because it is read and written from pooled threads as well as the UI thread. It
     * starts as true, meaning no answer is in progress.
     */
    private volatile boolean done = true;

    private boolean init = false;

    private boolean refreshing = false;

    private boolean isSlash = false;

    private int attempt = 1;

    private boolean enterFromWebView;

    private String currentAgentId = "";

    private TextDetail previewTextDetail;

    private String actionQuestion;

    private boolean questionResult;

    private String extensionId;

    private String extensionVersion;

    public String preParams;

    public String postParams;

    private boolean hasReviewTask = false;

    private JSONObject jsonObjectFromWebview;

    private boolean syncQuestionResultByAnswer;

    private String taskType = "";

    private ChatInStreamParameters lastChatInStreamParameters = null;

    private boolean isEnablePackage = true;

    private String packageType = "";

    private boolean isCreditPackage = false;

    private String specCode = "";

    public NotificationAction openWindowNotificationAction() {
        return new NotificationAction(I18nBundle.message("notification.view.action.text")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // 显示聊天工具窗口
                ChatMessageUtil.showChatToolWindow(myProject);

                // 通知 WebView 跳转到最新的模型回答
                JSONObject jumpLatest = new JSONObject();
                jumpLatest.put("type", ChatMessagePostType.JUMP_TO_LATEST_MODEL_ANSWER.getType());
                // The jump message is sent through the instance registered for myProject.
                ChatMessageManager.getInstance(myProject).sendChatMessage(JSON.toJSONString(jumpLatest), false, false);

                // 关闭通知
                notification.expire();
            }
        };
    }

    public ErrorInfoModel getNetworkErrorInfo(String traceId, String message) {
        ErrorInfoModel errorInfoModel = new ErrorInfoModel();
        errorInfoModel.setTraceId(traceId);
        errorInfoModel.setErrorCode(WebviewResponseErrorCode.NETWORK_ERROR.getType());
        errorInfoModel.setErrorMsg(message);
        return errorInfoModel;
    }

    public void setSecurityPolicy(String messageValue) {
        JSONObject requestObj = JSON.parseObject(messageValue);
        JSONObject message = new JSONObject();
        message.put("agentId", "CodeAgent");
        message.put("type", requestObj.getString("permission"));
        // Only the exact value "allow" grants auto-approval. Any other action, or a missing one,
        // sends false.
        message.put("value", Objects.equals(requestObj.getString("action"), "allow"));
        AgentService.getInstance(myProject).updateAutoApproval(message.toJSONString());
    }

    public void getLatestSessionHistory(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // This runs on a pooled thread, so a slow kernel lookup does not block the caller.
                // The finally block always sends globalLoadingFinish, even on the early returns
                // for a blank id or an empty history. Without it the webview would keep its global
                // loading state.
                String lastestChatId = ProjectExpertState.getInstance(myProject).getValue("lastestChatId");
                log.info("get lastestChatId :{}", lastestChatId);
                if (StringUtils.isBlank(lastestChatId)) {
                    return;
                }
                JSONObject latestSessionHistoryObj
                    = CodeAgentKernelService.getInstance(myProject).getLatestSessionHistoryObj(myProject, lastestChatId);
                if (latestSessionHistoryObj == null || StringUtils.isBlank(latestSessionHistoryObj.getString("chatId"))) {
                    return;
                }
                // The caller's pageInfo is copied onto the history object before the detail
                // request, so the history detail is requested with the same paging as the webview
                // asked for.
                latestSessionHistoryObj.put("pageInfo", jsonObjectMessage.getJSONObject("pageInfo"));
                getChatSessionHistoryDetailByAgent(latestSessionHistoryObj);

                String agentId = ChatMessageUtil.getLastAgentId(myProject);
                // For agents other than CodeAgent the stored id keeps a "ses_" prefix, which is
                // stripped before use. For example, "ses_abc" becomes "abc". CodeAgent ids keep
                // the prefix. The history lookup above already ran with the unstripped id.
                if (!AgentUtil.isCodeAgent(agentId)
                    && StringUtils.isNotEmpty(lastestChatId) && lastestChatId.startsWith("ses_")) {
                    lastestChatId = lastestChatId.substring("ses_".length());
                }
                // The same id is set on this manager and on the kernel service, so both refer to
                // the restored session.
                setChatID(lastestChatId);
                CodeAgentKernelService.getInstance(myProject).setSessionId(lastestChatId);
            } catch (Exception e) {
                log.error("getLatestSessionHistory error : {}", e.getMessage(), e);
            } finally {
                JSONObject globalLoadingFinish = new JSONObject();
                globalLoadingFinish.put("type", "globalLoadingFinish");
                log.debug("globalLoadingFinish sent to webview, trigger: getLatestSessionHistory finally");
                sendChatMessage(JSON.toJSONString(globalLoadingFinish), false, false);
            }
        });
    }

    /**
     * 初始化kernel连接
     */
    public static synchronized void initKernelEvent(Project project, String agentId) {
        // Untrusted projects never start the kernel. The kernel also starts only for CodeAgent and
        // only while the persisted init flag for this base path is false or absent. The method is
        // synchronized at class level, so two projects cannot run the config and event setup at
        // the same time.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        log.debug("basePath: {}", project.getBasePath());
        if (AgentUtil.isCodeAgent(agentId)
            && !CodeElfPersistentState.getInstance().getProjectInitFlag()
            .getOrDefault(project.getBasePath(), false)) {
            CodeAgentKernelService.getInstance(project).initKernelConfig(agentId);
            CodeAgentKernelService.getInstance(project).initEvent();
            // The config and event setup run on the calling thread, and only the WebSocket connect
            // is moved to a pooled thread. As a result the event setup is always complete before
            // the socket is opened.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                CodeAgentKernelService.getInstance(project).initWebSocket();
            });
        }
    }

    /**
     * Runs over every registered project. For each one that is not disposed, it reports the
     * abnormality, clears the pending tool-call asks for the current session, sends "complete",
     * and then signals server-killed. The kill comes last so that the earlier messages still
     * target a live session. A single exception aborts the remaining projects and is only logged.
     */
    public static void batchSendDoneMessage(String msg) {
        try {
            INSTANCE_MAP_BY_PROJECT.forEach((project, chatMessageManager) -> {
                if (!project.isDisposed()) {
                    String sessionId = CodeAgentKernelService.getInstance(project).getSessionId();
                    log.info("batchSendDoneMessage INSTANCE_MAP_BY_PROJECT sessionId: {}", sessionId);
                    CodeAgentKernelService.sendAbnormalityMessage(project, chatMessageManager);
                    // 清除ask队列中的任务
                    CodeAgentKernelService.getInstance(project).clearToolCallAsk(sessionId);
                    // 发送complete消息
                    CodeAgentKernelService.getInstance(project).sendDoneMessageWithSessionId("complete", sessionId);
                    // 停止kernel
                    CodeAgentKernelService.getInstance(project).sendServerKilled(chatMessageManager);
                }
            });
            log.info("batchSendDoneMessage INSTANCE_MAP_BY_PROJECT success.");
        } catch (Exception e) {
            log.error("batchSendDoneMessage failed :", e);
        }
    }

    public static void showReAnswerAfterRestart() {
        try {
            // Disposed projects are skipped. An exception from any one manager stops the loop for
            // the projects after it.
            INSTANCE_MAP_BY_PROJECT.forEach((project, chatMessageManager) -> {
                if (!project.isDisposed()) {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(ChatMessagePostType.RETURN_SHOW_REANSWER_AFTER_RESTART.getType());
                    chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), true, false);
                }
            });
        } catch (Exception e) {
            log.error("showReAnswerAfterRestart failed :", e);
        }
    }

    public boolean isIdeaWindowMinimized(Project project) {
        WindowManager windowManager = WindowManager.getInstance();
        if (windowManager == null) {
            return false;
        }
        IdeFrame ideFrame = windowManager.getIdeFrame(project);
        if (ideFrame == null) {
            return false;
        }

        JComponent rootComp = ideFrame.getComponent();
        Window topWin = SwingUtilities.getWindowAncestor(rootComp);
        // Only a JFrame ancestor can report an iconified state. Any other window, or no window at
        // all, counts as not minimized.
        if (!(topWin instanceof JFrame frame)) {
            return false;
        }

        // ICONIFIED is a bit flag, so it is tested with a mask. A window that is both maximized
        // and minimized still reports true.
        return (frame.getExtendedState() & JFrame.ICONIFIED) != 0;
    }

    public boolean isIdeWindowLostActive(Project project) {
        Frame ideFrame = WindowManager.getInstance().getFrame(project);
        // A project with no frame is treated as inactive, the opposite of isIdeaWindowMinimized,
        // which returns false when no frame is found.
        if (ideFrame == null) {
            return true;
        }
        return !ideFrame.isActive();
    }

    // 简单防抖标记
    private static long lastNotifyTime = 0L;

    public void showSystemNotification(String content) {
        // 防抖：5秒内只能发起一次
        long now = System.currentTimeMillis();
        // Debounce: a call within 5000 ms of the previous accepted call is dropped, e.g. calls at
        // t=0, 3000 and 5200 show only the first and the third. lastNotifyTime is static, so the
        // window is shared by every project's manager, not kept per project. It is stamped before
        // the SystemTray check, so a dropped or unsupported call still starts a new window.
        if (now - lastNotifyTime < 5000) {
            return;
        }
        lastNotifyTime = now;

        if (!SystemTray.isSupported()) {
            return;
        }

        try {
            // Builds an image from an empty file name, so no icon file is read here.
            // setImageAutoSize below scales whatever image results to the tray slot.
            Image image = new ImageIcon("").getImage();
            TrayIcon trayIcon = new TrayIcon(image, "CodeAgent");
            trayIcon.setImageAutoSize(true);
            SystemTray tray = SystemTray.getSystemTray();
            // tray.add throws AWTException when the tray cannot take the icon. Only that exception
            // is caught below, so the error is logged and no message is shown.
            tray.add(trayIcon);

            trayIcon.displayMessage(
                    "CodeAgent 通知",
                    content,
                    TrayIcon.MessageType.INFO
            );

            // Removes the icon after 3 seconds so that each notification does not leave a tray
            // icon behind. A separate thread is used so the caller is not blocked while the
            // balloon is shown. Any failure during removal is swallowed.
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                    tray.remove(trayIcon);
                } catch (Exception ignored) {
                }
            }).start();

        } catch (AWTException e) {
            log.error(e.getMessage());
        }
    }


    private void openExperienceFolder(String messageValue) {
        log.info("openExperienceFolder messageValue: {}", messageValue);
        JSONObject msg = JSONObject.parseObject(messageValue);
        String path = msg.getString("path");
        String level = msg.getString("level");
        String absolutePath = "";
        // "user" resolves the path against the user home directory and "project" against the
        // project base path. Any other level leaves the path blank, and nothing is opened.
        if ("user".equals(level)) {
            absolutePath = Paths.get(System.getProperty("user.home"), path).toString();
        } else if ("project".equals(level)) {
            absolutePath = Paths.get(myProject.getBasePath(), path).toString();
        }
        if (StringUtils.isNotBlank(absolutePath)) {
            FileUtils.openFolder(absolutePath, true);
        }
    }

    /**
     * Never returns null. An empty response, a bad status code, a missing "data" field, or any
     * exception all yield an empty CreditUsage, so callers cannot tell a failure from zero usage.
     */
    public CreditUsage getCreditUsage(String type, String id) {
        try {
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.CREDIT_USAGE_URL);
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            // The header map from getHeaders is changed in place by adding Agent-Type.
            headers.put("Agent-Type", "PromptCenter");

            LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
            params.put("type", Collections.singletonList(type));
            params.put("id", Collections.singletonList(id));

            Optional<HttpResponse> response = LoginService.getInstance()
                    .syncGet(myProject, url, headers, params);

            if (response.isEmpty()) {
                log.error("Get credit usage failed, response is empty!");
                return new CreditUsage();
            }

            log.info("Get credit usage. response code:{}, response:{}",
                    response.get().getStatusCode(),
                    LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));

            if (!OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                log.error("Get credit usage failed, status code: {}", response.get().getStatusCode());
                return new CreditUsage();
            }

            JSONObject body = JSONObject.parseObject(response.get().getBodyAsString());
            JSONObject data = body.getJSONObject("data");
            if (data == null) {
                log.error("Get credit usage failed, data is null!");
                return new CreditUsage();
            }

            return data.toJavaObject(CreditUsage.class);
        } catch (Exception e) {
            log.error("Get credit usage error: " + e.getMessage());
            return new CreditUsage();
        }
    }

    public String getProjectLifecycleId() {
        return projectLifecycleId;
    }

    public boolean isToolFlag() {
        return toolFlag;
    }

    public void setToolFlag(boolean toolFlag) {
        this.toolFlag = toolFlag;
    }

    public Project getMyProject() {
        return myProject;
    }

    public ConcurrentHashMap<String, QueueMessageInfo> getPollTaskIdMap() {
        return pollTaskIdMap;
    }

    public ConcurrentHashMap<String, QueueMessageInfo> getPollFullTaskIdMap() {
        return pollFullTaskIdMap;
    }

    public ConcurrentHashMap<String, String> getQueueSessionTitleCache() {
        return queueSessionTitleCache;
    }

    public ConcurrentHashMap<String, String> getQueueSessionTitleFullCache() {
        return queueSessionTitleFullCache;
    }

    public ConcurrentHashMap<String, AtomicReference<ScheduledFuture<?>>> getScheduledTaskMap() {
        return scheduledTaskMap;
    }

    public int getMaxContentFileSize() {
        return maxContentFileSize;
    }

    public void setMaxContentFileSize(int maxContentFileSize) {
        this.maxContentFileSize = maxContentFileSize;
    }

    public int getMaxTruncateLength() {
        return maxTruncateLength;
    }

    public void setMaxTruncateLength(int maxTruncateLength) {
        this.maxTruncateLength = maxTruncateLength;
    }

    public AnActionEvent getCurrentActionEvent() {
        return currentActionEvent;
    }

    public void setCurrentActionEvent(AnActionEvent currentActionEvent) {
        this.currentActionEvent = currentActionEvent;
    }

    public PsiElement getCurrentPromptPsiElement() {
        return currentPromptPsiElement;
    }

    public void setCurrentPromptPsiElement(PsiElement currentPromptPsiElement) {
        this.currentPromptPsiElement = currentPromptPsiElement;
    }

    public CodeFixTaskParams getCurrentCodeFixTaskParams() {
        return currentCodeFixTaskParams;
    }

    public void setCurrentCodeFixTaskParams(CodeFixTaskParams currentCodeFixTaskParams) {
        this.currentCodeFixTaskParams = currentCodeFixTaskParams;
    }

    public String getCurrentSelectModelId() {
        return currentSelectModelId;
    }

    public void setCurrentSelectModelId(String currentSelectModelId) {
        this.currentSelectModelId = currentSelectModelId;
    }

    public boolean isEnableQueue() {
        return enableQueue;
    }

    public void setEnableQueue(boolean enableQueue) {
        this.enableQueue = enableQueue;
    }

    public String getCurrentSelectModelMaasType() {
        return currentSelectModelMaasType;
    }

    public void setCurrentSelectModelMaasType(String currentSelectModelMaasType) {
        this.currentSelectModelMaasType = currentSelectModelMaasType;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public ChatToolLocalWindowPanel getChatToolWindowPanel() {
        return chatToolWindowPanel;
    }

    public void setChatToolWindowPanel(ChatToolLocalWindowPanel chatToolWindowPanel) {
        this.chatToolWindowPanel = chatToolWindowPanel;
    }

    public CefBrowser getCefBrowser() {
        return cefBrowser;
    }

    public void setCefBrowser(CefBrowser cefBrowser) {
        this.cefBrowser = cefBrowser;
    }

    public String getMyChatId() {
        return myChatId;
    }

    public void setMyChatId(String myChatId) {
        this.myChatId = myChatId;
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public String getMyAgentId() {
        return myAgentId;
    }

    public void setMyAgentId(String myAgentId) {
        this.myAgentId = myAgentId;
    }

    public String getMyModelId() {
        return myModelId;
    }

    public void setMyModelId(String myModelId) {
        this.myModelId = myModelId;
    }

    public String getMyTaskSource() {
        return myTaskSource;
    }

    public void setMyTaskSource(String myTaskSource) {
        this.myTaskSource = myTaskSource;
    }

    public String getMyTask() {
        return myTask;
    }

    public void setMyTask(String myTask) {
        this.myTask = myTask;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isSlash() {
        return isSlash;
    }

    public void setSlash(boolean isSlash) {
        this.isSlash = isSlash;
    }

    public int getAttempt() {
        return attempt;
    }

    public boolean isEnterFromWebView() {
        return enterFromWebView;
    }

    public void setEnterFromWebView(boolean enterFromWebView) {
        this.enterFromWebView = enterFromWebView;
    }

    public String getCurrentAgentId() {
        return currentAgentId;
    }

    public void setCurrentAgentId(String currentAgentId) {
        this.currentAgentId = currentAgentId;
    }

    public TextDetail getPreviewTextDetail() {
        return previewTextDetail;
    }

    public void setPreviewTextDetail(TextDetail previewTextDetail) {
        this.previewTextDetail = previewTextDetail;
    }

    public String getActionQuestion() {
        return actionQuestion;
    }

    public boolean isQuestionResult() {
        return questionResult;
    }

    public void setQuestionResult(boolean questionResult) {
        this.questionResult = questionResult;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public void setExtensionId(String extensionId) {
        this.extensionId = extensionId;
    }

    public String getExtensionVersion() {
        return extensionVersion;
    }

    public void setExtensionVersion(String extensionVersion) {
        this.extensionVersion = extensionVersion;
    }

    public String getPreParams() {
        return preParams;
    }

    public void setPreParams(String preParams) {
        this.preParams = preParams;
    }

    public String getPostParams() {
        return postParams;
    }

    public void setPostParams(String postParams) {
        this.postParams = postParams;
    }

    public boolean isHasReviewTask() {
        return hasReviewTask;
    }

    public void setHasReviewTask(boolean hasReviewTask) {
        this.hasReviewTask = hasReviewTask;
    }

    public JSONObject getJsonObjectFromWebview() {
        return jsonObjectFromWebview;
    }

    public void setJsonObjectFromWebview(JSONObject jsonObjectFromWebview) {
        this.jsonObjectFromWebview = jsonObjectFromWebview;
    }

    public void setSyncQuestionResultByAnswer(boolean syncQuestionResultByAnswer) {
        this.syncQuestionResultByAnswer = syncQuestionResultByAnswer;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public ChatInStreamParameters getLastChatInStreamParameters() {
        return lastChatInStreamParameters;
    }

    public void setLastChatInStreamParameters(ChatInStreamParameters lastChatInStreamParameters) {
        this.lastChatInStreamParameters = lastChatInStreamParameters;
    }

    public boolean isEnablePackage() {
        return isEnablePackage;
    }

    public void setEnablePackage(boolean enablePackage) {
        isEnablePackage = enablePackage;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public boolean isCreditPackage() {
        return isCreditPackage;
    }

    public void setCreditPackage(boolean creditPackage) {
        isCreditPackage = creditPackage;
    }

    public String getSpecCode() {
        return specCode;
    }

    public void setSpecCode(String specCode) {
        this.specCode = specCode;
    }
}
