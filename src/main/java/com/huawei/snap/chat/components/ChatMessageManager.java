package com.huawei.snap.chat.components;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.snap.chat.agent.codeagent.entity.enums.QueueMessageInfo;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.CodeFixTaskParams;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.huawei.snap.chat.ui.ShowComplainInterfaceDialog;
import com.huawei.snap.chat.ui.ShowWebDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import java.io.File;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import org.cef.browser.CefBrowser;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.service.PluginManagerService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.GoalMessageHandler;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.util.AgentCodebaseUtils;
import com.huawei.snap.chat.agent.codeagent.vo.AgentAllTokenInfoVO;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.CreateSessionVO;
import com.huawei.snap.chat.agent.gtscodeagent.GTSCodeAgentService;
import com.huawei.snap.chat.cache.TokenInfoCache;
import com.huawei.snap.chat.customModel.CustomModelSettingService;
import com.huawei.snap.chat.editor.PreviewUtil;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.postprocess.WorkspaceNewUtil;
import com.huawei.snap.chat.rule.RuleSetting;
import com.huawei.snap.chat.service.CacheService;
import com.huawei.snap.chat.service.CheckPointService;
import com.huawei.snap.chat.service.ExpertisesService;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.service.ReviewService;
import com.huawei.snap.chat.service.UserModelService;
import com.huawei.snap.chat.service.WebviewTrackerService;
import com.huawei.snap.chat.service.memory.MemoryService;
import com.huawei.snap.chat.skills.SkillAutoEvolveService;
import com.huawei.snap.chat.skills.SkillMarketListService;
import com.huawei.snap.chat.skills.SkillMarketService;
import com.huawei.snap.chat.skills.SkillOperateMgr;
import com.huawei.snap.chat.skills.SkillSetting;
import com.huawei.snap.chat.skills.scheduler.PushPathScheduler;
import com.huawei.snap.chat.util.ActionUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.CodeMatePutCardUtil;
import com.huawei.snap.chat.util.EnvCheckMessageUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huawei.snap.chat.util.QueueUtils;
import com.huawei.snap.chat.util.TokenUsageUtil;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.RequestInfo;
import com.intellij.ide.plugins.PluginNode;
import com.intellij.openapi.application.ApplicationManager;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.huawei.codeelf.common.context.TerminalContextUtil;
import com.huawei.codeelf.common.model.CommitInfo;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.util.CommitInfoUtil;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.snap.chat.agent.codeagent.vo.TimeUsage;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.codebasecore.util.CodeAgentCodeBaseSearchState;
import com.huawei.snap.codebasecore.util.CodeBaseSearchState;
import com.intellij.ide.plugins.InstalledPluginsState;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PropertiesComponentImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang3.ObjectUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.codeelf.common.context.FileContextService;
import com.huawei.codeelf.common.model.FileSearchInfo;
import com.huawei.codeelf.common.model.SymbolInfo;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.action.CodeProblemIntentionAction;
import com.huawei.snap.chat.components.gutter.GutterMenuActionManager;
import com.huawei.snap.chat.service.PrivacyService;
import com.huawei.snap.chat.settings.configurable.CodeElfConfigurable;
import com.huawei.snap.chat.skills.SkillApplicationService;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.huawei.snap.chat.util.CalculationTokenUtil;
import com.huawei.snap.chat.util.SideBarConfigTemplateUtils;
import com.huawei.snap.chat.util.SymbolsSearchUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtil;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import com.huawei.snap.chat.service.PluginConfigService;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.snap.chat.inline.InlineChatQuestionType;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.AgentStreamType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.ErrorInfoModel;
import com.huawei.snap.chat.model.GenerateStatusEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.postprocess.UTPostProcessUtil;
import com.huawei.snap.chat.util.ChatHttpRequestCache;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.llm.aggregation.StreamInferResultAggregator;
import com.huawei.snap.llm.postprocess.InferResultProcessor;
import java.io.BufferedReader;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import com.alibaba.fastjson.JSONException;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.model.InitConfigData;
import com.huawei.snap.chat.model.WebviewResponseErrorCode;
import com.huawei.snap.chat.tool.ListsFileTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huawei.snap.chat.util.LimitedRequestErrorType;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.util.PlatformUtils;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.util.ui.UIUtil;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.snap.chat.action.InlineChatQuestionAction;
import com.huawei.snap.chat.inline.InlineChatHTMLPanel;
import com.huawei.snap.chat.inline.InlineChatHTMLPanelRenderer;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.postprocess.WorkspaceChatUtil;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.ut.CppUTGenerate;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.project.ProjectManager;
import java.awt.Rectangle;
import java.util.Locale;
import java.util.stream.Collectors;
import okhttp3.Response;
import com.huawei.codeelf.common.diff.DiffTool;
import com.huawei.codeelf.common.diff.model.GeneratedFile;
import com.huawei.codeelf.common.diff.util.GeneratedFileUtil;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.prompt.PromptProviderListener;
import com.huawei.codeelf.common.prompt.PromptService;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codemate.localcore.extension.ExtensionListener;
import com.huawei.codemate.localcore.extension.ExtensionService;
import com.huawei.snap.chat.model.DotEntity;
import com.huawei.snap.chat.model.DottingEntity;
import com.huawei.snap.chat.model.WidgetMessageCodeEnum;
import com.huawei.snap.chat.util.SvgToClipboard;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.dotting.model.DottingRequestInfo;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.ide.CopyPasteManager;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Base64;
import javax.swing.SwingUtilities;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.snap.chat.util.ChatHistoryPersistentState;
import com.huawei.snap.chat.util.EditorUtils;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Iterator;
import org.jetbrains.annotations.Nullable;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.huawei.codeelf.common.model.QueueStatusEnum;
import com.huawei.snap.chat.agent.codeagent.util.SessionSubSessionMapping;
import com.huawei.snap.chat.agent.codeagent.vo.AgentPermissionAskVO;
import com.huawei.snap.chat.agent.codeagent.vo.TokenDetail;
import com.huawei.snap.chat.model.QueueStatusResponse;
import com.huawei.snap.chat.util.ChatSessionUtil;
import java.util.Set;
import java.util.stream.IntStream;
import com.huawei.codeelf.common.request.RequestService;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.vfs.VirtualFileManager;
import java.time.Instant;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.VoteAnswerData;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.vo.CreditUsage;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.concurrency.AppExecutorUtil;
import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.util.Collections;
import java.util.LinkedHashMap;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Per-project manager for chat messages and chat state.
 *
 * Receives JSON messages from the chat webview and routes each one by its "type" field. Most
 * branches hand the work to project or application services. Branches that may block are moved
 * onto pooled threads, and branches that touch the UI are moved with invokeLater.
 *
 * 处理chat界面的消息
 *
 *
 * 消息处理器
 *
 *
 * Holds per-project chat state for one webview (current chat id, agent id, done flag, pending
 * messages) and pushes JSON messages into it through window.postMessageForJava.
 */
public class ChatMessageManager {

    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    /**
     * Project lifecycle ID
     */
    private String projectLifecycleId = UUID.randomUUID().toString();

    private static final String RELATED_QUESTION_DOT_FLAG = "acceptionQuestion";
    private static final String INTERNATIONAL = "international";

    /**
     * The project-level temporary file path
     */
    public static final String TEMP_PATH = File.separator + ".idea" + File.separator + "codemate";

    private static final String PUT_CARD_DOT_FLAG = "putCardName";
    private static final int MIN_ANSWER_LENGTH = 2;

    /**
     * Static, so the last notify time is shared by the managers of all projects rather than kept
     * per project.
     */
    private static long lastNotifyTime = 0L;
    // Cooldown of 5 seconds
    private static final long COOLDOWN = 5000L;

    private boolean toolFlag = false;
    public static final String SES_STR = "ses_";
    public static final String DONE_FLAG = "[DONE]";


    /**
     * Regex character class matching the characters < > : " / \ | ? *, which cannot appear in file
     * names on common file systems.
     */
    private static final String INVALID_CHARACTERS = "[<>:\"/\\\\|?*]";
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final String NEW_SESSION = "New session";
    private ShowComplainInterfaceDialog showComplainInterfaceDialog;

    /**
     * key is current project,the value is ChatMessageManager.
     */
    private static final ConcurrentHashMap<Project, ChatMessageManager> INSTANCE_MAP_BY_PROJECT = new ConcurrentHashMap<>();

    /**
     * Current project.
     */
    private Project myProject;

    /**
     * key is taskId, the value is queueMessageInfo
     */
    private final ConcurrentHashMap<String, QueueMessageInfo> pollTaskIdMap = new ConcurrentHashMap<>();

    /**
     * key is taskId, the value is queueMessageInfo
     */
    private final ConcurrentHashMap<String, QueueMessageInfo> pollFullTaskIdMap = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, String> queueSessionTitleCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> queueSessionTitleFullCache = new ConcurrentHashMap<>();

    /**
     * Each task ID holds a reference to its scheduled future, so the future can be swapped or
     * cancelled in place without replacing the map entry.
     */
    private final ConcurrentHashMap<String, AtomicReference<ScheduledFuture<?>>> scheduledTaskMap = new ConcurrentHashMap<>();

    /**
     * Both sizes are counted in characters; the truncate length is lower than the file size limit,
     * for example 16000 against 20000.
     */
    public int maxContentFileSize = 20000;
    public int maxTruncateLength = 16000;

    public AnActionEvent currentActionEvent;
    public PsiElement currentPromptPsiElement;
    public CodeFixTaskParams currentCodeFixTaskParams;
    public String currentSelectModelId = "";
    public boolean enableQueue = false;
    private String currentSelectModelMaasType = null;

    /**
     * Chat message call object
     */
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
     * Volatile so a change made on one thread is seen by others; it starts true, meaning no answer
     * is in progress until a chat begins.
     */
    private volatile boolean done = true;
    private boolean init = false;
    private boolean refreshing = false;
    private boolean isSlash = false;
    /**
     * Attempts are counted from 1, not 0.
     */
    private int attempt = 1;

    private boolean enterFromWebView;
    private String currentAgentId = "";
    private TextDetail previewTextDetail;
    private String actionQuestion;
    private String messageToChat;
    private String messageToServer;
    private ShowWebDialog showWebDialog;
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
    private ChatMessage lastSpecSubagentMessage;

    /**
     * Private so that managers are obtained only through getInstance, which keeps one per project.
     */
    private ChatMessageManager(@NotNull Project project) {
        myProject = project;
    }

    /**
     * Stores the text shown in the chat and the text sent to the server as separate fields, so the
     * two may differ.
     */
    public void setMessages(String chatMessage, String serverMessage) {
        this.messageToChat = chatMessage;
        this.messageToServer = serverMessage;
    }

    /**
     * Returns the manager of the given project, creating it if absent.
     */
    public static ChatMessageManager getInstance(@NotNull final Project project) {
        // computeIfAbsent creates at most one manager per project even under concurrent calls; the
        // lambda ignores its argument and captures project, which is the same key. The entry goes
        // when the project is disposed.
        ChatMessageManager instance = INSTANCE_MAP_BY_PROJECT.computeIfAbsent(project, value -> {
            Disposer.register(project, () -> INSTANCE_MAP_BY_PROJECT.remove(project));
            return new ChatMessageManager(project);
        });
        // Writes back the instance computeIfAbsent just returned, so the mapping is unchanged;
        // removing this line leaves behaviour the same.
        INSTANCE_MAP_BY_PROJECT.put(project, instance);
        return instance;
    }

    /**
     * 聊天消息处理.
     *
     * @param message message
     */
    public void handleMessage(@NotNull String message) {
        // The message is parsed before the try block, so malformed JSON is not caught by the catch
        // below and reaches the caller.
        JSONObject jsonObjectMessage = JSONObject.parseObject(message);
        String specSessionId = jsonObjectMessage.getString("chatId");
        // 没有chatId时使用临时sessionId
        if (StringUtils.isBlank(specSessionId)) {
            specSessionId = jsonObjectMessage.getString("tmpChatId");
        }
        // 更新UT和SPEC的用户问题
        CodeAgentKernelService.getInstance(myProject).updateSpecUserQuestion(jsonObjectMessage, specSessionId);
        CodeAgentKernelService.getInstance(myProject).updateDTUserQuestion(jsonObjectMessage);
        String messageValue = jsonObjectMessage.getString("value");
        String messageType = jsonObjectMessage.getString("type");
        String messageAnswerId = jsonObjectMessage.getString("answerId");
        String messageChatId = jsonObjectMessage.getString("chatId");

        String checkpointId = jsonObjectMessage.getString("checkpointId");
        String checkpointSessionId = jsonObjectMessage.getString("sessionId");
        String messageId = jsonObjectMessage.getString("messageId");

        String utFilePath = jsonObjectMessage.getString("test_FilePath");
        String menuTask = jsonObjectMessage.getString("menuTask");
        String messageData = jsonObjectMessage.getString("data");
        // A missing "inline" key gives null here, and null is treated as false.
        boolean inline = jsonObjectMessage.getBoolean("inline") != null
                ? jsonObjectMessage.getBoolean("inline") : false;
        // getBooleanValue returns false when the key is absent, so the login check is opt-in.
        boolean isNeedCheckLogin = jsonObjectMessage.getBooleanValue("needCheckLogin");
        String tmpChatId = jsonObjectMessage.getString("tmpChatId");
        String keyWord = jsonObjectMessage.getString("keyWord");
        try {
            if (ChatMessageGetType.ADD_QUESTION.getType().equals(messageType)) {
                // 发送消息
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    // This start time is taken before the login check and session creation, so the
                    // recorded start includes that setup time.
                    long start = System.currentTimeMillis();
                    // This is a mutable copy, because the captured messageChatId must stay
                    // effectively final while the id may be replaced by a new kernel session id or
                    // have a prefix stripped.
                    String syncMessageChatId = messageChatId;
                    // Without a login the question is dropped, and the webview gets an error that
                    // carries the original text, or "" when the text is null.
                    if (!LoginService.getInstance().checkLogin(myProject)) {
                        log.info("get answer need to login");
                        notificationErrorMessage(null, ChatI18nBundle.message("login.required"),
                                messageValue == null ? "" : messageValue, true, menuTask);
                        return;
                    }
                    // 判断token是否即将失效
                    boolean renewTokenSuccess = com.huawei.toolkit.service.LoginService.getInstance()
                            .refreshExpiredLoginToken();
                    // The kernel is refreshed only when the token was actually renewed. The empty
                    // argument is passed unchanged.
                    if (renewTokenSuccess) {
                        CodeAgentKernelService.getInstance(myProject).refreshTokenAndLanguage("");
                    }

                    String agentId = jsonObjectMessage.getString("agentId");
                    log.info("add question, agentId {}, currentAgentId:{}, project init flag:{}",
                        agentId, currentAgentId, CodeElfPersistentState.getInstance()
                        .getProjectInitFlag().getOrDefault(myProject.getBasePath(), false));

                    // 触发初始化事件
                    initKernelEvent(myProject, agentId);

                log.info("addQuestion SessionParam tmpChatId {} chatId {}", tmpChatId, syncMessageChatId);
                // code agent时 先创建kernal会话
                if (AgentUtil.isCodeAgent(agentId) && StringUtils.isNotEmpty(tmpChatId)
                    && StringUtils.isEmpty(syncMessageChatId)) {
                    syncMessageChatId = CodeAgentKernelService.getInstance(myProject)
                        .createSessionWithTempId(tmpChatId);
                    // If session creation fails, the question is abandoned and nothing further is
                    // sent.
                    if (StringUtils.isBlank(syncMessageChatId)) {
                        log.error("createSessionWithTempId error !");
                        return;
                    }
                    // All telemetry errors are swallowed, including Throwable, so a tracing
                    // failure never stops the question from being sent.
                    try {
                        // 每次建立session后，插件重新发送用户名
                        OtlpUtil.updateProcessOwner(LoginService.getInstance().getUserName());
                        String processSessionId = CodeAgentKernelService.getInstance(myProject).getSessionId();
                        AppExecutorUtil.getAppExecutorService().submit(() -> {
                            // 发送login日志
                            OtlpService.instance(myProject).handle("plugin.user.login", new OtlpContext(), myProject);
                        });

                        // Config attributes are logged once for each newly created session, along
                        // with the selected model and git info.
                        AttributesBuilder configAttributes = Attributes.builder()
                            .put("model", currentSelectModelId)
                            .putAll(OtlpUtil.createConfigLogAttributes())
                            .putAll(getGitInfo());
                        configAttributes.put("service.function", OtlpService.instance(processSessionId)
                            .getCurAgentFunction());
                        OtlpService.instance(processSessionId).logRecord("config", configAttributes);
                    } catch (Exception exception) {
                        log.error("otlpUtil updateProcessOwner error:", exception);
                    } catch (Throwable exception) {
                        log.error("otlpUtil updateProcessOwner Throwable:", exception);
                    }

                    // 当传ID时，触发通知插件创建会话完成
                    if (StringUtils.isNotBlank(syncMessageChatId)) {
                        CreateSessionVO createSessionVO = new CreateSessionVO();
                        createSessionVO.setTempSessionId(tmpChatId);
                        createSessionVO.setSessionId(syncMessageChatId);
                        createSessionVO.setSelfSessionId(syncMessageChatId);  // 自有会话id
                        AgentMessage agentMessage = new AgentMessage();
                        agentMessage.setPayload(createSessionVO);
                        agentMessage.setType(AgentMessageType.CREATE_SESSION.getType());
                        agentMessage.setSendId(CodeAgentKernelService.getInstance(myProject).getOrCreateSendId());
                        sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
                    }
                }
                // 更新seession到项目缓存中
                if (StringUtils.isNotBlank(syncMessageChatId)) {
                    ProjectExpertState.getInstance(myProject).setValue("lastestChatId", syncMessageChatId);
                    log.info("set lastestChatId :{}", syncMessageChatId);
                }

                // 非agent的qa，需要特殊处理chatId，去掉部分字符串
                if (!AgentUtil.isCodeAgent(agentId) && StringUtils.isNotEmpty(syncMessageChatId)
                    && syncMessageChatId.startsWith("ses_")) {
                    syncMessageChatId = syncMessageChatId.substring("ses_".length());
                }
                AgentAllTokenInfoVO agentAllTokenInfoVO = buildStartTimeInfo(start);
                // Token accounting is keyed by the final, stripped id, and is skipped when there
                // is no id.
                if (StringUtils.isNotBlank(syncMessageChatId)) {
                    // 设置agent所需总token消耗与创建开始时间
                    TokenInfoCache.getInstance().put(syncMessageChatId, agentAllTokenInfoVO);
                }

                log.info("chat answer question");

                setJsonObjectFromWebview(jsonObjectMessage);

                Map<String, Object> valueMap = ChatMessageUtil.getValueMap(myProject, jsonObjectMessage);
                // ChatMessageUtil may mark the request as stopped, and in that case nothing is
                // sent.
                if (Objects.equals(MapUtils.getBoolean(valueMap, "should_stop"), Boolean.TRUE)) {
                    return;
                }

                // 重新生成时更新尝试次数
                boolean isReAnswer = jsonObjectMessage.getBooleanValue("reAnswer");
                // An explicit attempt number from the webview wins. A regenerate with attempt 0
                // increments the stored count (for example 2 becomes 3), and any new question
                // resets it to 1.
                int attemptFromMessage = jsonObjectMessage.getIntValue("attempt");
                if (isReAnswer) {
                    // attempt is an instance field shared across questions, so its value carries
                    // over between regenerate requests.
                    attempt = attemptFromMessage == 0 ? (attempt + 1) : attemptFromMessage;
                } else {
                    attempt = 1;
                }
                valueMap.put("attempt", attempt);
                valueMap.put("reAnswer", isReAnswer);

                boolean isQueueEnabled = jsonObjectMessage.containsKey("isQueue") ?
                        jsonObjectMessage.getBoolean("isQueue") : false;

                // 发送问题之前检查cpu和内存
                CodeAgentKernelService.getInstance(myProject).checkCpuMemory();

                boolean isQueryOptimize = jsonObjectMessage.getBoolean("queryOptimize") != null
                    ? jsonObjectMessage.getBoolean("queryOptimize") : false;
                // A prompt-optimization request only returns an optimized prompt, and it applies
                // only to code agents. The question itself is not sent in this case.
                if (isQueryOptimize && AgentUtil.isCodeAgent(agentId)) {
                    // 生成并返回优化后的提示词
                    AppExecutorUtil.getAppExecutorService().submit(() -> {
                        ChatMessageUtil.getAndReturnPromptWordsOptimized(myProject, jsonObjectMessage);
                    });
                } else {
                    // 开始监控用户问题
                    OtlpContext userPrompt = new OtlpContext().span(String.format("%s-%s",
                        OtlpUtil.getServiceComponent(), "Session"));
                    OtlpService.instance(syncMessageChatId).userPrompt = userPrompt
                        .eventName("user_prompt")
                        .attributes(OtlpUtil.createEventAttributes("user_prompt", syncMessageChatId,
                            userPrompt.getAttributes()));

                    // 是否进入排队流程，满足如下全部条件
                    // 1.hc版本
                    // 2.消息要求排队
                    // 3.打开换包开关
                    if (VersionUtil.isHc() && isQueueEnabled && isEnablePackage) {
                        // This is an effectively final copy for the polling callback, which runs
                        // addQuestion only once the queue lets the request through.
                        String finalMessageChatId = syncMessageChatId;
                        ChatMessageService.getInstance().startPolling(myProject, (String)valueMap.get("modelId"),
                            finalMessageChatId, () -> addQuestion(myProject, messageValue == null ? ""
                            : messageValue, valueMap, finalMessageChatId, tmpChatId, jsonObjectMessage, inline), inline);
                    } else {
                        addQuestion(myProject, messageValue == null ? "" : messageValue, valueMap, syncMessageChatId,
                        tmpChatId, jsonObjectMessage, inline);
                    }
                }
            });
            } else if (ChatMessageGetType.LOGIN.getType().equals(messageType)
                    || ChatMessageGetType.SEND_RE_LOGIN_MESSAGE.getType().equals(messageType)) {
                log.info("chat login");

                login(messageValue);
            } else if (ChatMessageGetType.LOGOUT.getType().equals(messageType)) {
                log.info("chat logout");

                logout();
            } else if (ChatMessageGetType.LOGIN_WITHOUT_TOOLKIT.getType().equals(messageType)) {
                // 判断是中国站还是国际站
                String stationType = jsonObjectMessage.getString("stationType");
                // An explicit station type decides the site. Without one, the site is
                // international unless the IDE language is Chinese.
                LoginService.getInstance().setInternational(
                    StringUtils.isNotBlank(stationType) ? "international".equals(stationType) : !I18nUtil.isChineseLang());
                log.info("chat login without toolkit");

                ChatMessageService.getInstance().loginWithoutToolkit(myProject, messageData);
            } else if (ChatMessageGetType.CANCEL_LOGIN.getType().equals(messageType)) {
                log.info("cancel login");

                ChatMessageService.getInstance().cancelLogin(myProject);
            } else if (ChatMessageGetType.GET_LOGIN.getType().equals(messageType)) {
                log.info("chat get login info");

                ChatMessageService.getInstance().sendLoginInfo(myProject);
            } else if (ChatMessageGetType.GET_USER_WIDGETS.getType().equals(messageType)) {
                log.info("push url on login");
                PushPathScheduler pushPathScheduler = new PushPathScheduler();
                pushPathScheduler.pushPath(myProject);
            } else if (ChatMessageGetType.GET_PLUGIN_LIST.getType().equals(messageType)) {
                CodeAgentKernelService.getInstance(myProject).getPluginList(null);
            } else if (ChatMessageGetType.INSTALL_PLUGIN.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CodeAgentKernelService.getInstance(myProject).installPlugin();
                });
            } else if (ChatMessageGetType.UNINSTALL_PLUGIN.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CodeAgentKernelService.getInstance(myProject).uninstallPlugin();
                });
            } else if (ChatMessageGetType.SHOW_DISCLAIMER.getType().equals(messageType)) {
                // 国际站跳转隐私协议链接到浏览器
                if (VersionUtil.isHc() && LoginService.getInstance().isInternational()) {
                    String privacyUrl = "zh".equals(I18nUtil.getLocaleLanguage())
                            ? EnvUtils.getPropertyBySite(EnvPropertiesKey.PRIVACY_POLICY_URL_ZH)
                            : EnvUtils.getPropertyBySite(EnvPropertiesKey.PRIVACY_POLICY_URL);
                    jumpToBrowser(privacyUrl);
                } else {
                    log.info("chat show disclaimer");
                    ChatMessageService.getInstance().jumpToDisClaimer();
                }
            } else if (ChatMessageGetType.AGREE_DISCLAIMER.getType().equals(messageType)) {
                LoginService.getInstance().setServiceStatement(true);
            } else if (ChatMessageGetType.DISAGREE_DISCLAIMER.getType().equals(messageType)) {
                LoginService.getInstance().setServiceStatement(false);
            } else if (ChatMessageGetType.GET_HISTORY_MAP.getType().equals(messageType)) {
                log.info("get chat history");

                postLocalHistoryFile();
            } else if (ChatMessageGetType.UPDATE_HISTORY_MAP.getType().equals(messageType)) {
                log.info("update chat history");
            } else if (ChatMessageGetType.KEY_WORD_SEARCH.getType().equals(messageType)) {
                log.info("search chat history");

                sendSearchHistoryResultByAgent(jsonObjectMessage);
            } else if (ChatMessageGetType.GET_CHAT_SESSION_HISTORY.getType().equals(messageType)) {
                log.info("get chat history");

                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    getChatSessionHistoryByAgent(jsonObjectMessage);
                });
            } else if (ChatMessageGetType.GET_CHAT_SESSION.getType().equals(messageType)) {
                String chatId = jsonObjectMessage.getString("chatId");
                log.info("get chat info start! sessionId: {}", chatId);

                getChatSessionHistoryDetailByAgent(jsonObjectMessage);

                log.info("get chat info end! sessionId: {}", chatId);
            } else if (ChatMessageGetType.UPDATE_CHAT_SESSION.getType().equals(messageType)) {
                log.info("update chat info");

                updateChatSessionByAgent(jsonObjectMessage);
            } else if (ChatMessageGetType.SAVE_HISTORY.getType().equals(messageType)) {
                updateChatSession(jsonObjectMessage);
            } else if (ChatMessageGetType.DELETE_CHAT_SESSION.getType().equals(messageType)) {
                log.info("delete chat info");

                deleteChatSession(messageChatId);
            } else if (ChatMessageGetType.SET_CHAT_ID.getType().equals(messageType)) {
                log.info("update chatId");
                // The chat id is switched in four places together: the local field, the project
                // cache, and the kernel's current and last session ids. The history cache is then
                // reset for the new context.
                setChatID(messageChatId);

                ProjectExpertState.getInstance(myProject).setValue("lastestChatId", messageChatId);
                log.info("set lastestChatId :{}", messageChatId);

                log.info("update contextId");
                String contextId = jsonObjectMessage.getString("context_id");
                CodeAgentKernelService.getInstance(myProject).setSessionId(messageChatId);
                CodeAgentKernelService.getInstance(myProject).setLastSessionId(messageChatId);
                CodeAgentService.getInstance(myProject).resetHistoryChatCache(contextId);
            } else if (ChatMessageGetType.STOP_GENERATING.getType().equals(messageType)) {
                log.info("chat stop answer");

                // Stopping is sent to both the chat service and the kernel, because an answer may
                // be running in either one.
                ChatMessageService.getInstance().stopAnswerWithSessionId(myProject, false, messageValue);
                CodeAgentKernelService.getInstance(myProject).stopAnswerWithSessionId(false, messageValue);

                AttributesBuilder attributes = Attributes.builder()
                    .put("approval_type", "stopped");
                attributes.put("service.function", OtlpService.instance(myProject).getCurAgentFunction());
                // This closes the user prompt span opened when the question was sent, and marks it
                // as stopped.
                OtlpService.instance(myProject).userPromptFinish("user_prompt_finish",
                    attributes);
            } else if (ChatMessageGetType.COPY_TEXT.getType().equals(messageType)) {
                log.info("chat copy code");

                copyText(jsonObjectMessage);
            } else if (ChatMessageGetType.COPY_IMAGE_TO_CLIPBOARD.getType().equals(messageType)) {
                log.info("chat copy image to clipboard");

                // Clipboard and image work run later on the UI thread.
                ApplicationManager.getApplication().invokeLater(() -> {
                    copySvgToClipboard(messageValue, jsonObjectMessage.getString("themeColor"));
                });
            } else if (ChatMessageGetType.RIGHT_CLICK_PASTE.getType().equals(messageType)) {
                ApplicationManager.getApplication().invokeLater(() -> returnRightClickPasteText(myProject));
            } else if (ChatMessageGetType.SAVE_AS_IMAGE.getType().equals(messageType)) {
                // 将消息转换成img文件并保存
                log.info("chat message save as image");

                ApplicationManager.getApplication().invokeLater(() -> {
                    String title = jsonObjectMessage.getString("title");
                    saveAsImage(messageValue, title);
                });
            } else if (ChatMessageGetType.INSERT_CODE.getType().equals(messageType)) {
                log.info("chat insert code");
                insertCode(messageValue, menuTask, utFilePath, jsonObjectMessage.getString("requestId"));
            } else if (ChatMessageGetType.OPEN_NEW.getType().equals(messageType)) {
                log.info("chat open new file");

                openNewFile(messageValue, utFilePath, menuTask, jsonObjectMessage.getString("requestId"));
            } else if (ChatMessageGetType.OPEN_DIFF_VIEW.getType().equals(messageType)) {
                String requestId = jsonObjectMessage.getString("requestId");
                int index = jsonObjectMessage.getIntValue("index");
                String sourceFilePath = jsonObjectMessage.getString("sourceFilePath");
                openDiffView(requestId, index, sourceFilePath);
            } else if (ChatMessageGetType.EXPORT_HISTORY.getType().equals(messageType)) {
                log.info("chat export history");

                String markdown = jsonObjectMessage.getString("markdown");
                String title = jsonObjectMessage.getString("title");
                saveMarkdown(markdown, title);
            } else if (ChatMessageGetType.VOTE_FOR_ANSWER.getType().equals(messageType)) {
                log.info("chat vote");

                voteForAnswer(myProject, messageAnswerId, jsonObjectMessage);
            } else if (ChatMessageGetType.SHARE_CONTENT.getType().equals(messageType)) {
                shareContentDotting(jsonObjectMessage);
            } else if (ChatMessageGetType.CLEAR_CONVERSATION.getType().equals(messageType)) {
                log.info("chat clear conversation and clear stage content");

                refreshConversation(messageValue);
            } else if (ChatMessageGetType.WEB_LOAD_COMPLETE.getType().equals(messageType)) {
                log.info("chat web load complete");

                webLoadComplete(jsonObjectMessage);
            } else if (ChatMessageGetType.WEB_DESTROY.getType().equals(messageType)) {
                log.info("chat web destroy");

                onWebDestroy();
            } else if (ChatMessageGetType.VALIDATE_TEXT.getType().equals(messageType)) {
                log.info("chat validate text length");

                validateText(myProject, jsonObjectMessage);
            } else if (ChatMessageGetType.EXECUTE_COMMAND.getType().equals(messageType)) {
                log.info("chat execute action");
                actionQuestion = jsonObjectMessage.getString("question");
                ActionUtil.executeChatAction(myProject, messageValue, jsonObjectMessage);
            } else if (ChatMessageGetType.SHOW_INFORMATION_MESSAGE.getType().equals(messageType)) {
                log.info("chat show select text message");
                showTextRequiredMessage(messageValue, isNeedCheckLogin);
            } else if (ChatMessageGetType.GETTRANSLATION.getType().equals(messageType)) {
                log.info("chat show select text getTranslation");
                ChatMessageUtil.getReturnTranslation(myProject, message);
            } else if (ChatMessageGetType.GET_INIT_CONFIG_INFO.getType().equals(messageType)) {
                log.info("chat show select text getInitPagePng");
                sendInitConfigInfo(myProject);
                CodeBaseKernelUtil.init(myProject, null);
                PushPathScheduler pushPathScheduler = new PushPathScheduler();
                pushPathScheduler.pushPath(myProject);
            } else if (ChatMessageGetType.GET_USER_INFO.getType().equals(messageType)) {
                log.info("chat show select text getToken");
                ChatMessageService.getInstance().getUserInfo(myProject, messageValue);
            } else if (ChatMessageGetType.GET_CONTEXT_USAGE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().getContextUsage(myProject);
                });
            } else if (ChatMessageGetType.CHECK_USER_PROJECT.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().checkUserProject(myProject);
                });
            } else if (ChatMessageGetType.CREATE_PROJECT.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().createUserDefaultProject(myProject);
                });
            } else if (ChatMessageGetType.USER_COMPLAINT.getType().equals(messageType)) {
                showComplainInterfaceDialog(message);
            } else if (ChatMessageGetType.JUMP_TO_BROWSER.getType().equals(messageType)) {
                log.info("chat jump to browser");

                jumpToBrowser(messageValue);
            } else if (ChatMessageGetType.DOTTING_ACCEPT.getType().equals(messageType)) {
                log.info("chat dotting accept");
                ApplicationManager.getApplication().invokeLater(() -> {
                    // myChatId is read when the task runs, not when the message arrives.
                    DottingService.getInstance(myProject).dottingAccept(message, myChatId);
                });
            } else if (ChatMessageGetType.WIDGET_TRANSMISSION_MESSAGE.getType().equals(messageType)) {
                sendMessageToPlugin(jsonObjectMessage);
            } else if (ChatMessageGetType.CLOUD_DRAGON_TOKEN_EXPIRED.getType().equals(messageType)) {
                log.info("The token expires. message ==> {}", LogConfigUtil.getPrettyStrFromStr(messageValue));
                ChatMessageService.getInstance().showLoginDialog(myProject);
            } else if (ChatMessageGetType.WIDGET_EXCEPTION.getType().equals(messageType)) {
                log.info("Widget exception log. message ==> {}", LogConfigUtil.getPrettyStrFromStr(messageValue));
            } else if (ChatMessageGetType.GET_WIDGETS.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().getWidgetListInfo(myProject);
                });
            } else if (ChatMessageGetType.SAVE_TO_CACHE.getType().equals(messageType)) {
                CacheService.getInstance().saveToCache(messageValue);
            } else if (ChatMessageGetType.GET_CACHE_BY_KEY.getType().equals(messageType)) {
                String value = CacheService.getInstance().getCacheByKey(messageValue);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessageGetType.SEND_CACHE_VALUE.getType());
                jsonObject.put("key", messageValue);
                jsonObject.put("value", value);
                sendChatMessage(JSON.toJSONString(jsonObject), false, false);
            } else if (ChatMessageGetType.DOTTING_REQUEST.getType().equals(messageType)) {
                RequestInfo requestInfo = JSONObject.parseObject(messageValue, RequestInfo.class);
                // Dotting is skipped for blank card types and for "code-generate". UT Q&A cards
                // are recorded as class-level UT.
                if (!StringUtils.isBlank(requestInfo.getCardType())
                        && !"code-generate".equals(requestInfo.getCardType())) {
                    if (MenuTaskEnum.UT_QA_SHOW.getType().equals(requestInfo.getCardType())) {
                        // UT问答卡片按类级UT打点
                        requestInfo.setCardType(MenuTaskEnum.CLASS_UT.getType());
                    }
                    // The dotting request runs inside a read action.
                    ApplicationManager.getApplication()
                        .runReadAction(() -> DottingService.getInstance(myProject).dotRequest(requestInfo, true));
                }
            } else if (ChatMessageGetType.DOT_REQUEST_FOR_WIDGET.getType().equals(messageType)) {
                ChatMessageService.getInstance().sendDotRequestForWidgets(myProject, messageValue);
            } else if (ChatMessageGetType.MODEL_REQUEST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().modelRequest(myProject, messageValue);
                });
            } else if (ChatMessageGetType.JUMP_TO_WEB_DIALOG.getType().equals(messageType)) {
                log.info("chat show select jumpToWebDialog");
                showWebDialog(messageValue, messageType);
            } else if (ChatMessageGetType.CLOSE_WEB_DIALOG.getType().equals(messageType)) {
                log.info("chat show select closeWebDialog");
                closeWebDialog();
            } else if (ChatMessageGetType.SEND_REQUEST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    sendWidgetRequest(messageValue);
                });
            } else if (ChatMessageGetType.GET_PROMPT_GPTS_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageUtil.getAndReturnGPTs(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_AGENT_DETAIL_INFO.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageUtil.getAndReturnAgentInfo(myProject, messageValue, inline);
                });
            } else if (ChatMessageGetType.GET_CUSTOMIZE_PERSONAL_PROMPT.getType().equals(messageType)) {
                ChatMessageUtil.getAndReturnGPTsPersonalPrompts(myProject);
            } else if (ChatMessageGetType.UPDATE_CUSTOMIZE_PERSONAL_PROMPT.getType().equals(messageType)) {
                ChatMessageUtil.updateGPTsPersonalPrompts(myProject, jsonObjectMessage);
            } else if (ChatMessageGetType.SEND_SELECTED_GPT.getType().equals(messageType)) {
                ChatMessageUtil.updateSelectedGPT(myProject, messageValue);
            } else if (ChatMessageGetType.GET_LAST_SELECT_GPT.getType().equals(messageType)) {
                ChatMessageUtil.sendLastGPTInfo(myProject, inline);
            } else if (ChatMessageGetType.OPEN_WEB_PAGE_ON_EDITOR.getType().equals(messageType)) {
                openWebPageOnEditor(messageValue);
            } else if (ChatMessageGetType.ON_INLINE_CHAT_TYPE_CHANGE.getType().equals(messageType)) {
                inlineChatTypeChange(messageValue);
            } else if (ChatMessageGetType.INLINE_CHAT_INPUT_FOCUS.getType().equals(messageType)) {
                updateWebStatus(messageValue);
            } else if (ChatMessageGetType.OPEN_URL_IN_EDITOR.getType().equals(messageType)) {
                FileUtils.openWebPageOnEditor(jsonObjectMessage, myProject);
            } else if (ChatMessageGetType.QUERY_FILE_SELECTOR.getType().equals(messageType)) {
                // File selection runs on the write thread and is keyed by the answer id.
                ApplicationManager.getApplication().invokeLaterOnWriteThread(() -> {
                    getSelectFilePath(myProject, messageAnswerId);
                });
            } else if (ChatMessageGetType.SELECT_PICTURE.getType().equals(messageType)) {
                selectPicture(myProject);
            } else if (ChatMessageGetType.FEED_BACK_SELECT_FILE.getType().equals(messageType)) {
                selectPicturesFeedback(myProject);
            } else if (ChatMessageGetType.PREVIEW_PICTURE.getType().equals(messageType)) {
                previewPicture(myProject, message);
            } else if (ChatMessageGetType.PREVIEW_HTML.getType().equals(messageType)) {
                PreviewUtil.previewHtml(myProject, messageValue);
            } else if (ChatMessageGetType.DOWNLOAD_MERMAID_IMAGE.getType().equals(messageType)) {
                PreviewUtil.downloadMermaidImage(myProject, message);
            } else if (ChatMessageGetType.SELECT_ATTACHMENT_UPLOAD.getType().equals(messageType)) {
                selectAttachmentUpload(myProject);
            } else if (ChatMessageGetType.SEND_FIRST_RENDER_TIME.getType().equals(messageType)) {
                DottingService.getInstance(myProject).updateChatFirstRenderTime(jsonObjectMessage);
            } else if (ChatMessageGetType.SEND_RESPONSE_DONE_INFO.getType().equals(messageType)) {
                handleResponseDoneInfo(jsonObjectMessage);
            } else if (ChatMessageGetType.GET_USER_CONTACT.getType().equals(messageType)) {
                getUserContact();
            } else if (ChatMessageGetType.SEND_FEEDBACK.getType().equals(messageType)) {
                AttributesBuilder attributes = Attributes.builder()
                    .put("feedback_type", "user_feedback")
                    .put("feedback_message", jsonObjectMessage.getString("description"))
                    .put("feedback_details", messageValue);
                OtlpService.instance(myProject).logRecord("gen_ai.client.feedback.operation.details", attributes);
                FeedBackService.getInstance(myProject).sendFeedBack(myProject, jsonObjectMessage);
            } else if (ChatMessageGetType.GET_KNOWLEDGE_REPO_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().getKnowledgeRepoList(myProject, messageValue, inline);
                });
            } else if (ChatMessageGetType.GET_ASSET_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().getAssetList(myProject, messageValue, inline);
                });
            } else if (ChatMessageGetType.CREATE_WORKSPACE.getType().equals(messageType)) {
                WorkspaceNewUtil.getInstance(myProject).createWorkspace(jsonObjectMessage, messageChatId);
                // After a workspace is created, the asset list is refreshed so the webview shows
                // it.
                ChatMessageService.getInstance().getAssetList(myProject, messageValue, inline);
            } else if (ChatMessageGetType.ABORT.getType().equals(messageType)) {
                // Generation is aborted first. After that, pending tool-call asks are cleared only
                // when the value carries a chatId.
                abortGeneration(true);
                JSONObject value = JSON.parseObject(messageValue);
                String sessionId = value.getString("chatId");
                if (sessionId != null) {
                    CodeAgentKernelService.getInstance(myProject).clearToolCallAsk(sessionId);
                }
            } else if (ChatMessageGetType.HEIGHT.getType().equals(messageType)) {
                // A non-numeric value throws NumberFormatException, and the outer catch logs it.
                heightChanged(Integer.parseInt(messageValue));
            } else if (ChatMessageGetType.INPUT.getType().equals(messageType)) {
                input(messageValue);
            } else if (ChatMessageGetType.REGENERATE.getType().equals(messageType)) {
                regenerateInline();
            } else if (ChatMessageGetType.SUBMIT.getType().equals(messageType)) {
                submit(false, message);
            } else if (ChatMessageGetType.VOTE.getType().equals(messageType)) {
                vote(jsonObjectMessage);
            } else if (ChatMessageGetType.UPDATE_MESSAGE_EXTRA_INFO.getType().equals(messageType)) {
                CodeAgentKernelService.getInstance(myProject).updateMessageExtraInfo(jsonObjectMessage);
            } else if (ChatMessageGetType.ACCEPT.getType().equals(messageType)) {
                accept();
            } else if (ChatMessageGetType.STATUS.getType().equals(messageType)) {
                updateWebStatus(messageValue);
            } else if (ChatMessageGetType.EXIT.getType().equals(messageType)) {
                exit();
            } else if (ChatMessageGetType.PAGINATE.getType().equals(messageType)) {
                // A non-numeric page number is handled the same way as the height: the exception
                // is caught and logged by the outer catch.
                paginate(Integer.parseInt(messageValue));
            } else if (ChatMessageGetType.COLLECT_CODE_REVIEW_OPTIONS.getType().equals(messageType)) {
                ReviewService.getInstance(myProject).sendReviewFeedback(myProject, messageValue);
            } else if (ChatMessageGetType.JUMP_FILE_ADDRESS.getType().equals(messageType)) {
                jumpFile(messageValue, jsonObjectMessage);
            } else if (ChatMessageGetType.JUMP_TO_BROWSER_FOR_SITE.getType().equals(messageType)) {
                ChatMessageService.getInstance().jumpToBrowserForSite(myProject, messageValue);
            } else if (ChatMessageGetType.GET_USER_NETWORK_ZONE.getType().equals(messageType)) {
                // 判断当前用户是否是黄区,不是黄区就是绿区
                String zone = !TsBotServiceUtil.isYellowZone() ? "green" : "yellow";
                ChatMessage chatmessage = new ChatMessage();
                chatmessage.setType(ChatMessagePostType.RETURN_USER_NETWORK_ZONE.getType());
                chatmessage.setValue(zone);
                ChatMessageManager.getInstance(myProject)
                    .sendChatMessage(JSON.toJSONString(chatmessage), false, false);
            } else if (ChatMessageGetType.UPDATE_MODEL_INFO.getType().equals(messageType)) {
                // Model info is updated before the token info is refreshed, so the refresh reads
                // the new model.
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    updateModelInfo(messageValue);
                    TokenUsageUtil.refreshTokenInfo(myProject, null);
                    TokenUsageUtil.refreshModelTokenUsage(myProject);
                });
            } else if (ChatMessageGetType.GET_AGENT_CONFIG.getType().equals(messageType)) {
                returnAgentConfig(inline);
            } else if (ChatMessageGetType.GET_AGENT_CONFIG_CACHE.getType().equals(messageType)) {
                UserModelService.getInstance().getAgentConfigCache(myProject, inline);
            } else if (ChatMessageGetType.STORE_AGENT_CONFIG.getType().equals(messageType)) {
                UserModelService.getInstance().storeAgentConfig(messageValue, inline);
            } else if (ChatMessageGetType.GET_TOUR_STEP_STATUS.getType().equals(messageType)) {
                returnTourStepStatus();
            } else if (ChatMessageGetType.SET_TOUR_STEP_STATUS.getType().equals(messageType)) {
                setTourStepStatus(messageValue);
            } else if (ChatMessageGetType.SEND_SSE_REQUEST.getType().equals(messageType)) {
                ChatMessageService.getInstance().sendSseRequest(myProject, messageValue);
            } else if (ChatMessageGetType.OPEN_FILE_DIALOG_TO_UPLOAD.getType().equals(messageType)) {
                ChatMessageService.getInstance().openFileDialogToUpload(myProject, messageValue);
            } else if (ChatMessageGetType.GET_INPUT_MAX_LENGTH.getType().equals(messageType)) {
                updateInputMaxLength();
            } else if (ChatMessageGetType.GET_STEP_GUIDE_STORAGE.getType().equals(messageType)) {
                ChatMessageUtil.getStepGuideStorage(myProject);
            } else if (ChatMessageGetType.UPDATE_STEP_GUIDE_STORAGE.getType().equals(messageType)) {
                CodeElfPersistentState.getInstance().stepGuideStorage = messageValue;
            } else if (ChatMessageGetType.CONTEXT_GET_DEFAULT_DISPLAY_FILES.getType().equals(messageType)) {
                getDefaultDisplayFiles(messageValue, false, inline);
            } else if (ChatMessageGetType.CONTEXT_GET_DEFAULT_DISPLAY_COMMIT.getType().equals(messageType)) {
                getDefaultDisplayCommit();
            } else if (ChatMessageGetType.CONTEXT_SEARCH_COMMIT.getType().equals(messageType)) {
                searchCommit(messageValue);
            } else if (ChatMessageGetType.CONTEXT_GET_DEFAULT_DISPLAY_SYMBOL.getType().equals(messageType)) {
                getDefaultDisplaySymbol();
            } else if (ChatMessageGetType.CONTEXT_SEARCH_SYMBOL.getType().equals(messageType)) {
                searchSymbolList(messageValue);
            } else if (ChatMessageGetType.JUMP_TO_SYMBOL_IN_FILE.getType().equals(messageType)) {
                jumpToSymbol(jsonObjectMessage);
            } else if (ChatMessageGetType.CONTEXT_GET_DEFAULT_DISPLAY_FOLDERS.getType().equals(messageType)) {
                getDefaultDisplayFiles(messageValue, true, inline);
            } else if (ChatMessageGetType.CONTEXT_SEARCH_FILES.getType().equals(messageType)) {
                searchFiles(messageValue, FileSearchType.FILE, inline);
            } else if (ChatMessageGetType.CONTEXT_SEARCH_FOLDERS.getType().equals(messageType)) {
                searchFiles(messageValue, FileSearchType.DIRECTORY, inline);
            } else if (ChatMessageGetType.CONTEXT_SEARCH_FILES_AND_FOLDERS.getType().equals(messageType)) {
                searchFiles(messageValue, FileSearchType.ALL, inline);
            } else if (ChatMessageGetType.CONTEXT_VALIDATE_FILE_SIZE.getType().equals(messageType)) {
                validateFileSize(jsonObjectMessage.getString("absolutePath"), inline);
            } else if (ChatMessageGetType.CONTEXT_GET_FILE_SIZE.getType().equals(messageType)) {
                String agentId = jsonObjectMessage.getString("agentId");
                getFileSize(jsonObjectMessage.getString("filePath"),
                    jsonObjectMessage.getString("absolutePath"),
                    agentId);
            } else if (ChatMessageGetType.CONTEXT_GET_FOLDER_SIZE.getType().equals(messageType)) {
                getFolderSize(jsonObjectMessage.getString("folderPath"),
                    jsonObjectMessage.getString("absolutePath"));
            } else if (ChatMessageGetType.CONTEXT_REF_FILE.getType().equals(messageType)) {
                openRefFile(jsonObjectMessage);
            } else if (ChatMessageGetType.CONTEXT_VALIDATE_DROPPED_FILE.getType().equals(messageType)) {
                validateDroppedFileList(messageValue);
            } else if (ChatMessageGetType.GET_RULE_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> { //不阻塞UI线程
                    RuleSetting.getRuleList(myProject, messageValue);
                });
            } else if (ChatMessageGetType.OPERATE_RULE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    RuleSetting.handleOperateRule(messageValue, myProject);
                });
            } else if (ChatMessageGetType.GET_PROJECT_RULE_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    RuleSetting.getProjectRuleList(myProject);
                });
            } else if (ChatMessageGetType.GET_SKILL_MARKET_DETAIL.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillMarketService.getSkillMarketDetail(myProject, jsonObjectMessage);
                });
            } else if (ChatMessageGetType.GET_SKILL_MARKET_CATEGORY_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillMarketService.getSkillMarketCategoryList(myProject);
                });
            } else if (ChatMessageGetType.GET_SKILL_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> { //不阻塞UI线程
                    SkillSetting.getSkillList(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_SKILL_MARKET_LIST.getType().equals(messageType)) {
                SkillMarketListService.handleGetSkillMarketListMessage(
                    myProject, jsonObjectMessage, messageValue);
            } else if (ChatMessageGetType.GET_SKILL_MARKET_TOTAL.getType().equals(messageType)) {
                SkillMarketListService.handleGetSkillMarketTotalMessage(
                    myProject, jsonObjectMessage, messageValue);
            } else if (ChatMessageGetType.OPERATE_SKILL.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillSetting.handleOperateSkill(messageValue, myProject);
                });
            } else if (ChatMessageGetType.OPERATE_SKILL_MARKET.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillOperateMgr.handleOperateSkillMarket(messageValue, myProject);
                });
            } else if (ChatMessageGetType.IMPORT_SKILL.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillSetting.submitImportSkillTask(messageValue, myProject);
                });
            } else if (ChatMessageGetType.JUMP_TO_SKILL_OR_RULE_FOLDER.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillSetting.jumpToSkillOrRuleFolder(messageValue, myProject);
                });
            } else if (ChatMessageGetType.JUMP_TO_SKILL_EVOLUTION_WORKSPACE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(
                    SkillAutoEvolveService::jumpToSkillEvolutionWorkspace);
            } else if (ChatMessageGetType.GET_SKILL_DETAIL.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillSetting.getSkillDetail(messageValue, myProject);
                });
            } else if (ChatMessageGetType.GREATE_SKILL.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillSetting.addSkill(messageValue, myProject);
                });
            } else if (ChatMessageGetType.UPDATE_SKILL.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillSetting.updateSkill(messageValue, myProject);
                });
            } else if (ChatMessageGetType.DELETE_SKILL.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    SkillSetting.deleteSkill(messageValue, myProject);
                });
            } else if (ChatMessageGetType.GREATE_RULE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    RuleSetting.addRull(messageValue, myProject);
                });
            } else if (ChatMessageGetType.UPDATE_RULE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    RuleSetting.udateRules(messageValue, myProject);
                });
            } else if (ChatMessageGetType.DELETE_RULE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    RuleSetting.deleteRull(messageValue, myProject);
                });
            } else if (ChatMessageGetType.GET_EXPERT_ATTRIBUTE.getType().equals(messageType)) {
                ExpertisesService.parseExpertInfo(myProject, messageValue);
            } else if (ChatMessageGetType.GET_PROMPT_TEMPLATE_LIST.getType().equals(messageType)) {
                PolicyCenterService.getPromptList(myProject);
            } else if (ChatMessageGetType.GET_PUT_CARD_PROMPT_LIST.getType().equals(messageType)) {
                CodeMatePutCardUtil.getPutCardPromptList(myProject);
            } else if (ChatMessageGetType.UPDATE_PLUGIN.getType().equals(messageType)) {
                String pluginId = PluginInfoUtils.getPluginIdString();
                Optional<PluginNode> latestPlugin = PluginManagerService.getLatestPlugin(pluginId);
                if (latestPlugin.isEmpty()) {
                    log.warn("{} plugin not found", PluginInfoUtils.getPluginName());
                    // A missing plugin ends handleMessage and nothing is installed.
                    return;
                }
                PluginManagerService.autoInstallPluginTask(myProject, latestPlugin.get());
            } else if (ChatMessageGetType.SHOW_RELEASE_NOTES_SUCCESS.getType().equals(messageType)) {
                ChatMessageUtil.updateReleaseNoteShowDetails(messageValue);
            } else if (ChatMessageGetType.GET_INIT_PAGE_CASE_DATA.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().returnInitPageCases(myProject, false);
                });
            } else if (ChatMessageGetType.OPEN_MARKETPLACE.getType().equals(messageType)) {
                openMarketplace();
            } else if (ChatMessageGetType.GET_MARKETPLACE_INSTALLED.getType().equals(messageType)) {
                getMarketplaceInstalled();
            } else if (ChatMessageGetType.CHECK_REMOTE_VECTOR_STORE_STATUS.getType().equals(messageType)) {
                ChatMessageService.getInstance().checkRemoteVectorStoreStatus(myProject, messageValue);
            } else if (ChatMessageGetType.UPDATE_CODEBASE_INDEX_CODEMATE.getType().equals(messageType)) {
                updateCodebaseIndexCodeMate(messageValue);
            } else if (ChatMessageGetType.UPDATE_CODEBASE_INDEX_CODEAGENT.getType().equals(messageType)) {
                updateCodebaseIndexCodeAgent(messageValue);
            } else if (ChatMessageGetType.REMOTE_BRANCH_LIST_REFRESH.getType().equals(messageType)) {
                ChatMessageService.getInstance().remoteBranchListRefresh(myProject);
            } else if (ChatMessageGetType.REMOTE_CODEBASE_RETRY.getType().equals(messageType)) {
                ChatMessageService.getInstance().remoteCodebaseRetry(myProject);
            } else if (ChatMessageGetType.OPEN_CODEBASE.getType().equals(messageType)) {
                ChatMessageService.getInstance().codeBaseState(myProject, messageValue);
            } else if (ChatMessageGetType.INIT_LOCAL_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().initLocalIndex(myProject);
            } else if (ChatMessageGetType.UPDATE_CODEGRAPH_STATUS.getType().equals(messageType)) {
                ChatMessageService.getInstance().updateCodegraphStatus(myProject, messageValue);
            } else if (ChatMessageGetType.TRIGGER_MANUAL_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().triggerManualIndex(myProject, messageValue);
            } else if (ChatMessageGetType.STORE_CODEBASE_SEARCH.getType().equals(messageType)) {
                storeCodebaseSearch(messageValue);
            } else if (ChatMessageGetType.UPDATE_CODEBASE_CODEHUB_AUTH.getType().equals(messageType)) {
                ChatMessageService.getInstance().updateCodebaseCodeHubAuth(myProject, messageValue);
            } else if (ChatMessageGetType.LOCAL_START_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localStartIndex(myProject);
            } else if (ChatMessageGetType.LOCAL_PAUSE_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localPauseIndex(myProject);
            } else if (ChatMessageGetType.LOCAL_REINDEXING.getType().equals(messageType)) {
                ChatMessageService.getInstance().localReindexing(myProject);
            } else if (ChatMessageGetType.LOCAL_RESTART_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localRestartIndex(myProject);
            } else if (ChatMessageGetType.LOCAL_DELETE_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localDeleteIndex(myProject);
            } else if (ChatMessageGetType.LOCAL_SYNC_UPDATE_INDEX.getType().equals(messageType)) {
                ChatMessageService.getInstance().localSyncUpdateIndex(myProject);
            } else if (ChatMessageGetType.LOCAL_INDEX_AUTO_UPDATE.getType().equals(messageType)) {
                ChatMessageService.getInstance().localIndexAutoUpdate(myProject, messageValue);
            } else if (ChatMessageGetType.EDIT_IGNORE_INDEX_FILE.getType().equals(messageType)) {
                ChatMessageService.getInstance().editIgnoreIndexFile(myProject);
            } else if (ChatMessageGetType.VIEW_LOCAL_IGNORED_FILE.getType().equals(messageType)) {
                ChatMessageService.getInstance().viewLocalEmbeddedFile(myProject);
            } else if (ChatMessageGetType.NETWORK_DIAGNOSTICS.getType().equals(messageType)) {
                ChatMessageService.getInstance().networkDiagnostics(myProject);
            } else if (ChatMessageGetType.UPDATE_SHORT_CUT_KEY_STRATEGY.getType().equals(messageType)) {
                chatEnterTypeChange(messageValue, false);
            } else if (ChatMessageGetType.GET_SHORT_CUT_KEY_STRATEGY.getType().equals(messageType)) {
                getShortCutKeyStrategy(false);
            } else if (ChatMessageGetType.UPDATE_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY.getType().equals(messageType)) {
                chatEnterTypeChange(messageValue, true);
            } else if (ChatMessageGetType.GET_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY.getType().equals(messageType)) {
                getShortCutKeyStrategy(true);
            } else if (ChatMessageGetType.GET_TECH_STACK.getType().equals(messageType)) {
                AgentCodebaseUtils.executeBuildMemory(myProject);
            } else if (ChatMessageGetType.NAVIGATE_TO_FILE.getType().equals(messageType)) {
                AgentService.getInstance(myProject).navigateToFile(messageValue);
            } else if (ChatMessageGetType.GET_AGENT_STATE.getType().equals(messageType)) {
                AgentService.getInstance(myProject).getAutoApproval(messageValue);
            } else if (ChatMessageGetType.GET_AGENT_STATE_CONFIG.getType().equals(messageType)) {
                AgentService.getInstance(myProject).getAllAutoApproval();
            } else if (ChatMessageGetType.UPDATE_AGENT_STATE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    AgentService.getInstance(myProject).updateAutoApproval(messageValue);
                });
            } else if (ChatMessageGetType.EXECUTE_TOOL.getType().equals(messageType)) {
                AgentService.getInstance(myProject).executeTool(messageValue, myProject);
            } else if (ChatMessageGetType.UPDATE_ASK_AGENT_STATUS.getType().equals(messageType)) {
                AskAgentService.getInstance(myProject).setAgentMode(Boolean.parseBoolean(messageValue));
            } else if (ChatMessageGetType.GET_DIFF_VIEW_PREVIEW.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).getDiffViewPreview(myProject);
            } else if (ChatMessageGetType.UPDATE_DIFF_VIEW_PREVIEW.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).updateDiffViewPreview(myProject, messageValue);
            } else if (ChatMessageGetType.STAGE_GENERATE_CONTENT.getType().equals(messageType)) {
                AgentService.getInstance(myProject).stageGenerateContent(
                    messageValue, jsonObjectMessage, currentAgentId, messageChatId);
            } else if (ChatMessageGetType.REJECT_GENERATE_CONTENT.getType().equals(messageType)) {
                AgentService.getInstance(myProject).rejectGenerateContent(messageValue, currentAgentId, messageChatId);
            } else if (ChatMessageGetType.CLEAR_GENERATE_CONTENT.getType().equals(messageType)) {
                AgentService.getInstance(myProject).clearGenerateContent(messageValue, currentAgentId, messageChatId);
            } else if (ChatMessageGetType.SAVE_GENERATE_CONTENT.getType().equals(messageType)) {
                AgentService.getInstance(myProject).saveGenerateContent(messageValue, currentAgentId, messageChatId);
            } else if (ChatMessageGetType.OPEN_DIFF_PREVIEW.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).openDiffPreview(myProject, messageValue);
            } else if (ChatMessageGetType.OPEN_DIFF_PREVIEW_BATCH.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).openDiffPreviewBatch(myProject, messageValue);
            } else if (ChatMessageGetType.CONTEXT_GET_DISPLAY_RULES.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getDisplayRules(myProject, messageValue);
            } else if (ChatMessageGetType.CONTEXT_GET_DISPLAY_REQS.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getDisplayReqs(myProject, messageValue);
            } else if (ChatMessageGetType.CONTEXT_GET_DISPLAY_FUNCTION_POINTS.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getDisplayFunctionPoints(myProject, messageValue);
            } else if (ChatMessageGetType.CONTEXT_GET_FUNCTION_POINT_PROMPT.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getFunctionPointPrompt(myProject, messageValue);
            } else if (ChatMessageGetType.GET_REQUIREMENT_SOURCE.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getRequirementSources(myProject);
            } else if (ChatMessageGetType.UPDATE_REQUIREMENT_SOURCE.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().updateStoryToCodeConfig(messageValue);
            } else if (ChatMessageGetType.AGENT_MERGING_CODE.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().mergingCode(myProject, messageValue, messageChatId);
            } else if (ChatMessageGetType.NAVIGATE_TO_METHOD.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().navigateToMethod(myProject, messageValue);
            } else if (ChatMessageGetType.GET_FILE_RELATIVE_PATH.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().getFilePaths(myProject, messageValue);
            } else if (ChatMessageGetType.QUERY_FILES_BY_RELATIVE_PATH.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().queryFilesByRelativePath(myProject, messageValue);
            } else if (ChatMessageGetType.QUERY_GIT_INFO.getType().equals(messageType)) {
                GTSCodeAgentService.getInstance().queryGitInfo(myProject);
            } else if (ChatMessageGetType.SET_GOAL.getType().equals(messageType)) {
                new GoalMessageHandler(myProject, this).handleSetGoal(messageValue);
            } else if (ChatMessageGetType.GET_GOAL_STATUS.getType().equals(messageType)) {
                new GoalMessageHandler(myProject, this).handleGetGoalStatus(messageValue);
            } else if (ChatMessageGetType.PAUSE_GOAL.getType().equals(messageType)) {
                new GoalMessageHandler(myProject, this).handlePauseGoal(messageValue);
            } else if (ChatMessageGetType.RESUME_GOAL.getType().equals(messageType)) {
                new GoalMessageHandler(myProject, this).handleResumeGoal(messageValue);
            } else if (ChatMessageGetType.CLEAR_GOAL.getType().equals(messageType)) {
                new GoalMessageHandler(myProject, this).handleClearGoal(messageValue);
            } else if (ChatMessageGetType.COMPLETE_GOAL.getType().equals(messageType)) {
                new GoalMessageHandler(myProject, this).handleCompleteGoal(messageValue);
            } else if (ChatMessageGetType.MODIFY_GOAL.getType().equals(messageType)) {
                new GoalMessageHandler(myProject, this).handleModifyGoal(messageValue);
            } else if (ChatMessageGetType.GET_GOAL_GUIDE_STATUS.getType().equals(messageType)) {
                new GoalMessageHandler(myProject, this).handleGetGoalGuideStatus();
            } else if (ChatMessageGetType.SET_GOAL_GUIDE_STATUS.getType().equals(messageType)) {
                new GoalMessageHandler(myProject, this).handleSetGoalGuideStatus(messageValue);
            } else if (ChatMessageGetType.CONTEXT_SELECT_TERMINAL.getType().equals(messageType)) {
                terminalAdaptedTip();
            } else if (ChatMessageGetType.SEND_END_QUEUE_INFO.getType().equals(messageType)) {
                String chatId = jsonObjectMessage.getString("chatId");
                ChatMessageService.getInstance().deleteQueueStatus(myProject, chatId);
                ChatMessageService.getInstance().stopPolling(myProject, chatId, true);
            } else if (ChatMessageGetType.GET_PLUGIN_CONFIG_TEMPLATE.getType().equals(messageType)) {
                returnPluginConfigTemplate();
            } else if (ChatMessageGetType.GET_PLUGIN_CONFIG_VALUE.getType().equals(messageType)) {
                returnPluginConfigValue();
            } else if (ChatMessageGetType.UPDATE_PLUGIN_CONFIG_VALUE.getType().equals(messageType)) {
                returnPluginConfigValue(messageValue);
            } else if (ChatMessageGetType.SWITCH_TO_LEGACY_VERSION.getType().equals(messageType)) {
                switchToLegacyVersion();
            } else if (ChatMessageGetType.GET_CHECKPOINT_DIFF.getType().equals(messageType)) {
                // Paging values may be null when the keys are absent, and they are passed on
                // unchanged.
                Integer pageIndex = jsonObjectMessage.getInteger("pageIndex");
                Integer pageSize = jsonObjectMessage.getInteger("pageSize");
                log.info("Get checkpoint diff, {}, {}, {}, {}, {}", checkpointId, messageId, checkpointSessionId,
                    pageIndex, pageSize);
                CheckPointService.getInstance().getDiff(myProject, checkpointSessionId, checkpointId,
                    messageId, pageIndex, pageSize);
                // Session files are cleared only after the diff has been requested.
                clearSessionFiles(checkpointSessionId);
            } else if (ChatMessageGetType.ROLLBACK_TO_CHECKPOINT.getType().equals(messageType)) {
                log.info("Rollback to checkpoint, {}, {}, {}",
                    checkpointId, messageId, checkpointSessionId);
                CheckPointService.getInstance().revertToCheckpoint(myProject, checkpointSessionId,
                    messageId, checkpointId);
            } else if (ChatMessageGetType.OPEN_CHECKPOINT_DIFF_VIEW.getType().equals(messageType)) {
                Integer pageIndex = jsonObjectMessage.getInteger("pageIndex");
                Integer pageSize = jsonObjectMessage.getInteger("pageSize");
                String fileName = JSONObject.parseObject(messageValue).getString("fileName");
                log.info("open checkpoint diff view, {}, {}, {}, {}, {}, {}", checkpointId, messageId, fileName,
                    checkpointSessionId, pageIndex, pageSize);
                CheckPointService.getInstance().getFileDetailDiff(myProject, checkpointSessionId, messageId,
                    checkpointId, fileName, pageIndex, pageSize);
            } else if (ChatMessageGetType.GET_IDE_MODE.getType().equals(messageType)) {
                log.info("Received the switch ide mode request.");
                // The reply always reports agentKernel mode, whatever the request contains.
                ChatMessageManager.getInstance(myProject).sendChatMessage(
                    "{\"type\": \"switchIDEMode\", \"mode\": \"agentKernel\"}", false, false);
            } else if (ChatMessageGetType.OPEN_METHOD.getType().equals(messageType)) {
                ApplicationManager.getApplication().invokeLater(() ->
                    com.huawei.utcore.java.agent.util.FileUtil.openAndScrollToMethodSignature(messageValue, myProject));
            } else if (ChatMessageGetType.CONFIRM_TOOL_CALL_REQUEST.getType().equals(messageType)) {
                CodeAgentService.getInstance(myProject).toolConfirm(messageValue);
            } else if (ChatMessageGetType.SUBMIT_TOOL_CALL.getType().equals(messageType)) {
                // 需要排队时，排队结束后再提交给kernel
                JSONObject value = jsonObjectMessage.getJSONObject("value");
                boolean isQueue = value.containsKey("isQueue") ? value.getBoolean("isQueue") : false;
                String sessionId = value.getString("sessionId");
                // A tool-call submission waits in the queue only on hc builds, when it is flagged
                // as queued and the session still needs polling. In every other case it goes to
                // the kernel at once.
                if (VersionUtil.isHc() && isQueue && QueueUtils.isNeedPolling(myProject, sessionId)) {
                    log.info("SUBMIT_TOOL_CALL need queue! messageValue: {}", messageValue);
                    ChatMessageService.getInstance().startPollingWithSubmit(myProject, sessionId,
                        () -> CodeAgentKernelService.getInstance(myProject).submitToolCall(messageValue),
                        inline);
                } else {
                    CodeAgentKernelService.getInstance(myProject).submitToolCall(messageValue);
                }
            } else if (ChatMessageGetType.GET_SECURITY_POLICY.getType().equals(messageType)) {
                CodeAgentKernelService.getInstance(myProject).getSecurityPolicy();
            } else if (ChatMessageGetType.UPDATE_SECURITY_POLICY.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    setSecurityPolicy(messageValue);
                });
            } else if (ChatMessageGetType.WHITE_LIST_OPERATE.getType().equals(messageType)) {
                log.info("white list operate start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).whiteListOperate(messageValue);
            } else if (ChatMessageGetType.GET_NETWORK_POLICY.getType().equals(messageType)) {
                log.info("get network policy start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).networkPolicyOperate(messageValue, true);
            } else if (ChatMessageGetType.UPDATE_NETWORK_POLICY.getType().equals(messageType)) {
                log.info("update network policy start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).networkPolicyOperate(messageValue, false);
            } else if (ChatMessageGetType.LIST_PREFERENCES.getType().equals(messageType)) {
                log.info("list preferences start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).listPreferences(messageValue);
            } else if (ChatMessageGetType.PREFERENCES_OPERATE.getType().equals(messageType)) {
                log.info("preferences operate start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).preferencesOperate(messageValue);
            } else if (ChatMessageGetType.QUERY_PREFERENCE_STATUS.getType().equals(messageType)) {
                log.info("query preference status start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).queryPreferenceStatus();
            } else if (ChatMessageGetType.MODIFY_PREFERENCE_STATUS.getType().equals(messageType)) {
                log.info("modify preference status start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).modifyPreferenceStatus(messageValue);
            } else if (ChatMessageGetType.GET_CRON_TASKS.getType().equals(messageType)) {
                log.info("get cron tasks start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).getCronTasks(false, messageValue);
            } else if (ChatMessageGetType.DELETE_CRON_TASK.getType().equals(messageType)) {
                log.info("delete cron task start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).deleteCronTask(messageValue);
            } else if (ChatMessageGetType.CREATE_CRON_TASK.getType().equals(messageType)) {
                log.info("create cron task start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).createCronTask(messageValue);
            } else if (ChatMessageGetType.UPDATE_CRON_TASK.getType().equals(messageType)) {
                log.info("update cron task start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).updateCronTask(messageValue);
            } else if (ChatMessageGetType.FIRE_CRON_TASK.getType().equals(messageType)) {
                log.info("fire cron task start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).fireCronTask(messageValue);
            } else if (ChatMessageGetType.LOGS_CRON_TASK.getType().equals(messageType)) {
                log.info("logs cron task start ! msg: {}", messageValue);
                CodeAgentKernelService.getInstance(myProject).searchCronTaskLogs(messageValue);
            } else if (ChatMessageGetType.CURRENT_URI.getType().equals(messageType)) {
                log.info("get current uri ! msg: {}", messageValue);
                getCurrentUrl(myProject);
            } else if (ChatMessageGetType.GET_CUSTOM_COMMAND_LIST.getType().equals(messageType)) {
                CodeAgentKernelService.getInstance(myProject).queryCommands();
            } else if (ChatMessageGetType.WEBVIEW_EVENT_TRACKING.getType().equals(messageType)) {
                // The webview is told that global loading has finished before the tracking payload
                // is handled.
                JSONObject globalLoadingFinish = new JSONObject();
                globalLoadingFinish.put("type", "globalLoadingFinish");
                log.debug("globalLoadingFinish sent to webview, trigger: WEBVIEW_EVENT_TRACKING");
                sendChatMessage(JSON.toJSONString(globalLoadingFinish), false, false);
                WebviewTrackerService.instance(myProject).handleMessage(messageValue);
            } else if (ChatMessageGetType.GET_WELINK_CONFIG_INTEGRATION.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().getWeLinkConfigIntegration(myProject, jsonObjectMessage);
                });
            } else if (ChatMessageGetType.UPDATE_WELINK_CONFIG_INTEGRATION.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().updateWeLinkConfigIntegration(myProject, jsonObjectMessage);
                });
            } else if (ChatMessageGetType.GET_LATEST_SESSION_HISTORY.getType().equals(messageType)) {
                log.info("get latest session history");
                getLatestSessionHistory(jsonObjectMessage);
                JSONObject globalLoadingFinish = new JSONObject();
                globalLoadingFinish.put("type", "globalLoadingFinish");
                // OpenTelemetry is recreated after the latest history has been loaded, and before
                // the finish signal is sent.
                OtlpUtil.reCreateOpenTelemetry();
                log.debug("globalLoadingFinish sent to webview, trigger: GET_LATEST_SESSION_HISTORY");
                sendChatMessage(JSON.toJSONString(globalLoadingFinish), false, false);
                WebviewTrackerService.instance(myProject).handleMessage(messageValue);
            } else if (ChatMessageGetType.UPDATE_WEBVIEW_HISTORY_CUSTOMINFO.getType().equals(messageType)) {
                CodeAgentKernelService.getInstance(myProject).updateSpecCustomInfo(jsonObjectMessage);
            } else if (ChatMessageGetType.LAZY_LOAD_SUBAGENT_DETAILS.getType().equals(messageType)) {
                CodeAgentKernelService.getInstance(myProject).lazyLoadSubagentMsgs(jsonObjectMessage);
            } else if (ChatMessageGetType.SEND_CLICKED_BUTTON_INFO.getType().equals(messageType)) {
                sendClickedButtonInfo(messageValue);
            } else if (ChatMessageGetType.MESSAGE_PROXY_DELIVERY_ACK_TYPE.getType().equals(messageType)) {
                CodeAgentKernelService.getInstance(myProject).deliveryAck(jsonObjectMessage);
            } else if (ChatMessageGetType.GET_TOKEN_PACKAGE_INFO.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    TokenUsageUtil.refreshTokenUsage(myProject, null);
                });
            } else if (ChatMessageGetType.RETURN_SWITCH_TO_ASK_CONFIRM.getType().equals(messageType)) {
                returnSwitchToAskConfirm(messageValue);
            } else if (ChatMessageGetType.CREATE_AI.getType().equals(messageType)) {
                createAgent(jsonObjectMessage);
            } else if (ChatMessageGetType.UPDATE_AI.getType().equals(messageType)) {
                updateAgent(jsonObjectMessage);
            } else if (ChatMessageGetType.GET_AI_LIST.getType().equals(messageType)) {
                getAgentList(messageValue);
            } else if (ChatMessageGetType.GET_ONE_AI.getType().equals(messageType)) {
                getAgentDetail(jsonObjectMessage);
            } else if (ChatMessageGetType.GET_AGENT_LIST_SETTING.getType().equals(messageType)) {
                getAgentListSetting(messageValue);
            } else if (ChatMessageGetType.DELETE_AI.getType().equals(messageType)) {
                deleteAgent(jsonObjectMessage);
            } else if (ChatMessageGetType.TOGGLE_AI_STATUS.getType().equals(messageType)) {
                toggleAgentStatus(jsonObjectMessage);
            } else if (ChatMessageGetType.JUMP_AGENT_FOLDER.getType().equals(messageType)) {
                jumpToCustomAgentFolder(jsonObjectMessage);
            } else if(ChatMessageGetType.GET_BUILTIN_TOOLS.getType().equals(messageType)) {
                getBuiltInTools();
            } else if(ChatMessageGetType.GET_MCP_TOOLS.getType().equals(messageType)) {
                getAgentMcpList();
            } else if (ChatMessageGetType.SYNC_REFRESH_CLOUD_SKILL.getType().equals(messageType)) {
                // 同步云端技能，并回传页面刷新
                syncRefreshCloudSkill(jsonObjectMessage);
            } else if (ChatMessageGetType.SYNC_REFRESH_CLOUD_AGENT.getType().equals(messageType)) {
                // 同步云端Agent，并回传页面刷新
                syncRefreshCloudAgent();
            } else if (ChatMessageGetType.SESSION_TOTAL.getType().equals(messageType)) {
                // 获取历史会话总数
                getHistoryListTotal(jsonObjectMessage);
            } else if (ChatMessageGetType.GET_SESSION_QUESTION_INFO.getType().equals(messageType)) {
                // 获取提问跳转所需的session信息
                log.info("getSessionQuestionInfo: {}", jsonObjectMessage.toJSONString());
                CodeAgentKernelService.getInstance(myProject).getSessionQuestionInfo(jsonObjectMessage);
            } else if (ChatMessageGetType.CREATE_CUSTOM_MODEL.getType().equals(messageType)) {
                // 保存自定义模型
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().createCustomModel(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_CUSTOM_MODEL_VERIFY.getType().equals(messageType)) {
                // 调用模型连通性测试
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().getCustomModelVerify(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_CUSTOM_MODEL_LIST.getType().equals(messageType)) {
                // 查询自定义模型列表
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().getCustomModelList(myProject, messageValue);
                });
            } else if (ChatMessageGetType.UPDATE_CUSTOM_MODEL.getType().equals(messageType)) {
                // 编辑自定义模型
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().updateCustomModel(myProject, messageValue);
                });
            } else if (ChatMessageGetType.DELETE_CUSTOM_MODEL.getType().equals(messageType)) {
                // 删除自定义模型
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().deleteCustomModel(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_LLM_VENDORS_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().getLlmVendors(myProject);
                });
            } else if (ChatMessageGetType.GET_MODEL_BUILTIN_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().getModelBuiltinList(myProject);
                });
            } else if (ChatMessageGetType.GET_THIRD_PARTY_MODEL_LIST.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().getThirdPartyModelList(myProject, messageValue);
                });
            } else if (ChatMessageGetType.QUERY_THINKING_VARIANTS.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageUtil.queryThinkingVariants(myProject, messageValue);
                });
            } else if (ChatMessageGetType.SAVE_USER_THINK_LEVEL.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageUtil.saveUserThinkLevel(myProject, messageValue);
                });
            }  else if (ChatMessageGetType.GET_TENANT_SETTINGS.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().getTenantSettings(myProject);
                });
            } else if (ChatMessageGetType.SET_CUSTOM_MODEL_DISABLE_ALL.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CustomModelSettingService.getInstance().setCustomModelDisableAll(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_MEMBER_ROLES.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().getMemberRoles(myProject);
                });
            } else if (ChatMessageGetType.ENABLE_BENEFIT_CLAIM.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    FreeBenefitsService.getInstance().enableClaimBenefit(myProject, true, messageValue);
                });
            } else if (ChatMessageGetType.GET_TOKENS_BALANCE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    FreeBenefitsService.getInstance().getTokensBalance(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_CLAIM_BENEFIT.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    FreeBenefitsService.getInstance().getBenefitModels(myProject);
                });
            } else if (ChatMessageGetType.GET_WELFARE_DELIVERY.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    WelfareActivityService.getInstance().getWelfareDelivery(myProject);
                });
            } else if (ChatMessageGetType.CLAIM_WELFARE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    WelfareActivityService.getInstance().claimWelfare(myProject, messageValue);
                });
            } else if (ChatMessageGetType.CONFIRM_WELFARE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    WelfareActivityService.getInstance().confirmWelfare(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GENERATE_INVITE_CODE.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    WelfareActivityService.getInstance().generateInviteCode(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_DAILY_CLAIM_DONT_REMIND.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    WelfareActivityService.getInstance().getDailyClaimDontRemind(myProject);
                });
            } else if (ChatMessageGetType.SET_DAILY_CLAIM_DONT_REMIND.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    WelfareActivityService.getInstance().setDailyClaimDontRemind(myProject, messageValue);
                });
            } else if (ChatMessageGetType.SET_EXPERIENCE_CONFIG.getType().equals(messageType)) {
                log.info("SET_EXPERIENCE_CONFIG: {}", jsonObjectMessage.toJSONString());
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    // 发送前端数据给kernel
                    CodeAgentKernelService.getInstance(myProject).setExperienceConfig(messageValue);
                });
            } else if (ChatMessageGetType.GET_EXPERIENCE_CONFIG.getType().equals(messageType)) {
                log.info("GET_EXPERIENCE_CONFIG: {}", jsonObjectMessage.toJSONString());
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    CodeAgentKernelService.getInstance(myProject).getExperienceConfig();
                });
            } else if (ChatMessageGetType.OPEN_EXPERIENCE_FOLDER.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    openExperienceFolder(messageValue);
                });
            } else if (ChatMessageGetType.NAVIGATE_TO_FOLDER.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    FileUtils.navigateToFolder(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_MEMORY_TEMPLATE.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    MemoryService.getInstance(myProject).getMemoryTemplate();
                });
            } else if (ChatMessageGetType.SELECT_MEMORY_FILE.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    MemoryService.getInstance(myProject).selectMemoryFile();
                });
            } else if (ChatMessageGetType.IMPORT_MEMORY.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    MemoryService.getInstance(myProject).importMemory(messageValue);
                });
            } else if (ChatMessageGetType.CANCEL_OPTIMIZE.getType().equals(messageType)) {
                ChatMessageUtil.cancelPromptWordsOptimized(myProject);
            } else if (ChatMessageGetType.GET_CREDIT_PACKAGE_INFO.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().getCreditPackageInfo(myProject, null);
                });
            } else if (ChatMessageGetType.SET_CREDIT_DISMISS_TODAY.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().setCreditDismissToday(myProject);
                });
            } else if (ChatMessageGetType.GET_CREDIT_DISMISS_TODAY.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ChatMessageService.getInstance().getCreditDismissToday(myProject);
                });
            } else if (ChatMessageGetType.EXPORT_USER_QUESTIONS.getType().equals(messageType)) {
                log.info("chat export user questions");
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    exportUserQuestions(jsonObjectMessage);
                });
            } else if (ChatMessageGetType.EXPORT_ALL_SESSION_CONTENT.getType().equals(messageType)) {
                log.info("chat export all session content");
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    exportAllSessionContent(jsonObjectMessage);
                });
            } else if (ChatMessageGetType.ENVIRONMENT_CHECK.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    sendChatMessage(EnvCheckMessageUtil.buildEnvCheckMessage(), false, false);
                });
            } else if (ChatMessageGetType.ENV_CHECK_ACTION.getType().equals(messageType)) {
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    sendChatMessage(EnvCheckMessageUtil.handleEnvCheckAction(messageValue), false, false);
                });
            } else if (ChatMessageGetType.JUMP_TO_CHANGE_FIRST_LINE.getType().equals(messageType)) {
                AgentService.getInstance(myProject).jumpToChangeFirstLine(messageValue);
            } else {
                // Unknown types are logged as errors and otherwise ignored.
                log.error("Unprocessed type: {}", messageType);
            }
        } catch (Exception e) {
            // This catches failures only from branches that run synchronously on this thread.
            // Pooled-thread and invokeLater tasks report their own errors.
            log.error("handleMessage exception. {}", e.getMessage(), e);
        }
    }

    private AgentAllTokenInfoVO buildStartTimeInfo(long start) {
        TimeUsage timeUsage = new TimeUsage();
        timeUsage.setCreated(start);
        AgentAllTokenInfoVO agentAllTokenInfoVO = new AgentAllTokenInfoVO();
        agentAllTokenInfoVO.setTimeUsage(timeUsage);
        return agentAllTokenInfoVO;
    }

    private void getAgentMcpList() {
        AppExecutorUtil.getAppExecutorService().submit(
                () -> {
                    JSONObject mcpTools = CodeAgentKernelService.getInstance(myProject).getMCPTools();
                    sendAgentMessage(mcpTools, ChatMessagePostType.RETURN_MCP_TOOLS.getType());
                });
    }

    private void syncRefreshCloudSkill(JSONObject jsonObjectMessage) {
        AppExecutorUtil.getAppExecutorService().submit(
                () -> {
                    JSONObject syncSkillObject = jsonObjectMessage.getJSONObject("value");
                    JSONObject builtInTools =
                            CodeAgentKernelService.getInstance(myProject).syncRefreshCloudSkill(syncSkillObject);
                    sendAgentMessage(builtInTools, ChatMessagePostType.RETURN_REFRESH_SKILL_RES.getType());
                });
    }

    private void syncRefreshCloudAgent() {
        AppExecutorUtil.getAppExecutorService().submit(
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
        AppExecutorUtil.getAppExecutorService().submit(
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
        AppExecutorUtil.getAppExecutorService().submit(
                () -> {
                    JSONObject deleteAgent = jsonObjectMessage.getJSONObject("value");
                    String name = deleteAgent.getString("name");
                    String scope = deleteAgent.getString("scope");
                    JSONObject deleteResult = CodeAgentKernelService.getInstance(myProject).deleteAgent(name, scope);
                    sendAgentMessage(deleteResult, ChatMessagePostType.RETURN_DELETE_AI.getType());
                });
    }

    private void getAgentListSetting(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(
                () -> {
                    JSONObject messageObject = JSON.parseObject(messageValue);
                    JSONObject agentResult = CodeAgentKernelService.getInstance(myProject).listAgents(messageObject);
                    sendAgentMessage(agentResult, ChatMessagePostType.RETURN_CUSTOM_AGENT_LIST_SETTING.getType());
                });
    }

    private void getAgentDetail(JSONObject jsonObjectMessage) {
        AppExecutorUtil.getAppExecutorService().submit(
                () -> {
                    JSONObject getOneAIAgent = jsonObjectMessage.getJSONObject("value");
                    String name = getOneAIAgent.getString("name");
                    String scope = getOneAIAgent.getString("scope");
                    JSONObject agentDetail = CodeAgentKernelService.getInstance(myProject).getAgentDetail(name, scope);
                    sendAgentMessage(agentDetail, ChatMessagePostType.RETURN_ONE_AI.getType());
                });
    }

    private void getAgentList(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(
                () -> {
                    JSONObject messageObject = JSON.parseObject(messageValue);
                    JSONObject agentResult = CodeAgentKernelService.getInstance(myProject).listAgents(messageObject);
                    sendAgentMessage(agentResult, ChatMessagePostType.RETURN_NEW_AI_LIST.getType());
                });
    }

    private void updateAgent(JSONObject jsonObjectMessage) {
        AppExecutorUtil.getAppExecutorService().submit(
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
        AppExecutorUtil.getAppExecutorService().submit(
                () -> {
                    JSONObject createAgent = jsonObjectMessage.getJSONObject("value");
                    JSONObject agentResult = CodeAgentKernelService.getInstance(myProject).createAgent(createAgent);
                    sendAgentMessage(agentResult, ChatMessagePostType.RETURN_CREATE_NEW_AI.getType());
                });
    }

    private void getBuiltInTools() {
        AppExecutorUtil.getAppExecutorService().submit(
                () -> {
                    JSONObject builtInTools = CodeAgentKernelService.getInstance(myProject).getBuiltInTools();
                    sendAgentMessage(builtInTools, ChatMessagePostType.RETURN_BUILTIN_TOOLS.getType());
                });
    }

    private void getHistoryListTotal(JSONObject jsonObjectMessage) {
        AppExecutorUtil.getAppExecutorService().submit(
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
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            UserModelService.getInstance().getAgentConfig(myProject, inline);
        });

        // The file-regex settings are fetched and sent only in internal builds, on a separate
        // pooled task that runs alongside the agent config request.
        if (VersionUtil.isInternal()) {
            AppExecutorUtil.getAppExecutorService().submit(this::getStoryToCodeInitSettings);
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
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue("tourStepStatus", messageValue);
    }

    private void updateCodebaseIndexCodeMate(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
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
        AppExecutorUtil.getAppExecutorService().submit(() -> {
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
        AppExecutorUtil.getAppExecutorService().submit(() -> {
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
                .anyMatch(it -> "McpMarketPlace".equals(it.getName()) && CommonUtil.isPluginEnabled(it));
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
                    .anyMatch(plugin -> "McpMarketPlace".equals(plugin.getName()) && CommonUtil.isPluginEnabled(plugin));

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

        Document[] unsavedDocuments = java.util.Arrays.stream(FileEditorManager.getInstance(project).getOpenFiles()).map(fileDocumentManager::getCachedDocument).filter(d -> d != null && fileDocumentManager.isDocumentUnsaved(d)).toArray(Document[]::new);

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
            AppExecutorUtil.getAppExecutorService().submit(() -> {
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


    /**
     * 获取默认展示的符号列表
     */
    private void getDefaultDisplaySymbol() {
        ApplicationManager.getApplication().invokeLater(() -> {
            List<SymbolInfo> symbolList = SymbolsSearchUtil.getDefaultSymbolList(myProject);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", symbolList);
            jsonObject.put("total", symbolList.size());
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_SYMBOL.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));
            getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 按名称搜索符号
     *
     * @param value 分页及搜索参数
     */
    private void searchSymbolList(String value) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject detail = JSONObject.parseObject(value);
            Integer pageNum = detail.getInteger("pageNum");
            Integer pageSize = detail.getInteger("pageSize");
            String keyword = detail.getString("keyword");
            String searchType = detail.getString("searchType");
            Pair<Integer, List<SymbolInfo>> searchResult = SymbolsSearchUtil.getSymbolInfoByName(pageNum, pageSize,
                    keyword, searchType, myProject);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", searchResult.getSecond());
            jsonObject.put("total", searchResult.getFirst());
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SYMBOL_SEARCH_RESULT.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));
            getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 跳转到符号所在位置
     *
     * @param value 文件路径及跳转位置
     */
    private void jumpToSymbol(JSONObject value) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = value.getString("absolutePath");
            JSONObject jumpLocation = value.getJSONObject("jumpLocation");
            // Unboxing into int throws if jumpLocation has no "offset".
            int offset = jumpLocation.getInteger("offset");
            SymbolsSearchUtil.navigateToSymbol(offset, absolutePath, myProject);
        });
    }

    /**
     * 搜索提交记录
     *
     * @param value 分页及搜索参数
     */
    private void searchCommit(String value) {
        // Commit search runs on a pooled thread rather than the UI thread. A missing
        // lastCommitTime unboxes from null into a long here and throws inside the task.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            JSONObject detail = JSONObject.parseObject(value);
            long lastCommitTime = detail.getLong("lastCommitTime");
            Integer pageSize = detail.getInteger("pageSize");
            String keyword = detail.getString("keyword");
            Pair<Integer, List<CommitInfo>> searchResult = CommitInfoUtil.searchCommitList(pageSize, lastCommitTime,
                    keyword, myProject);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", searchResult.getSecond());
            jsonObject.put("total", searchResult.getFirst());
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_COMMIT_SEARCH_RESULT.getType());
            chatMessage.setValue(JSON.toJSONString(jsonObject));
            getInstance(myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 获取默认文件/文件夹列表
     *
     * @param value 分页参数
     * @param isDirectory 是否为文件夹
     * @param inline 是否是编辑器内联
     */
    private void getDefaultDisplayFiles(String value, boolean isDirectory,boolean inline) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject detail = JSONObject.parseObject(value);
                Integer pageNum = detail.getInteger("pageNum");
                Integer pageSize = detail.getInteger("pageSize");
                // The directory flag selects both the search type here and the reply message type
                // below, so the two must stay in step.
                Pair<Integer, List<FileSearchInfo>> openedFiles = FileContextService.getInstance(myProject)
                        .getCurrentOpenedFilesByOffset(
                                        pageNum, pageSize, isDirectory ? FileSearchType.DIRECTORY : FileSearchType.FILE);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", openedFiles.getSecond());
                jsonObject.put("total", openedFiles.getFirst());
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(isDirectory? ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_FOLDERS.getType() : ChatMessagePostType.CONTEXT_RETURN_DEFAULT_DISPLAY_FILES.getType());
                chatMessage.setValue(JSON.toJSONString(jsonObject));
                String jsonMessage = JSON.toJSONString(chatMessage);
                // Inline requests are answered through the inline chat channel; all others go to
                // the side panel chat.
                if (inline){
                    InlineChatService.getInstance(myProject).postRawMessage(jsonMessage);
                }else {
                    getInstance(myProject).sendChatMessage(jsonMessage, false, false);
                }
            }catch (Exception e){
                log.error("Failed to get default display files. cause {}\nvalue={}",e.getMessage(),value);

            }
        });

    }

    private void searchFiles(String value, FileSearchType type,boolean inline) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try{
                JSONObject detail = JSONObject.parseObject(value);
                Integer pageNum = detail.getInteger("pageNum");
                Integer pageSize = detail.getInteger("pageSize");
                String keyword = detail.getString("keyword");
                // Results arrive through a callback, so the reply is sent whenever the search
                // completes. The surrounding try only catches failures thrown before or during
                // this call.
                FileContextService.getInstance(myProject).searchFilesByOffset(pageNum, pageSize, type,keyword, searchedFiles -> {
                    ChatMessage chatMessage = new ChatMessage();
                    // The switch covers ALL, FILE and DIRECTORY; any other search type leaves the
                    // message type unset.
                    switch (type) {
                        case ALL ->
                                chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FILES_AND_FOLDERS.getType());
                        case FILE -> chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FILES.getType());
                        case DIRECTORY -> chatMessage.setType(ChatMessagePostType.CONTEXT_RETURN_SEARCH_FOLDERS.getType());
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("list", searchedFiles.getSecond());
                    jsonObject.put("total", searchedFiles.getFirst());
                    chatMessage.setValue(JSON.toJSONString(jsonObject));
                    String stringChatMessage = JSON.toJSONString(chatMessage);
                    if (inline){
                        InlineChatService.getInstance(myProject).postRawMessage(stringChatMessage);
                    }else {
                        getInstance(myProject).sendChatMessage(stringChatMessage, false, false);
                    }
                });
            }catch (Exception e){
                log.error("Failed to get search files. cause {}\nvalue={}",e.getMessage(),value);

            }
        });

    }

    /**
     * 检查选中的文件是否超过最大限制
     *
     * @param filePath 文件路径
     * @param inline   是否是编辑器内联
     */
    private void validateFileSize(String filePath, boolean inline) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_VALIDATE_FILE_SIZE_RESULT.getType());
            VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(filePath, myProject);
            if (virtualFile == null) {
                chatMessage.put("value", false);
            } else {
                // Document loading must run under a read action; the read is nested inside the
                // invokeLater task so the result is still produced on the UI thread.
                var document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                // A file is accepted only when it has a loadable document of at most 20,000
                // characters; binary files without a document are rejected as well.
                chatMessage.put("value", document != null && (document.getTextLength() <= 20_000));
            }
            String jsonMessage = JSON.toJSONString(chatMessage);
            if (inline) {
                InlineChatService.getInstance(myProject).postRawMessage(jsonMessage);
            } else {
                sendChatMessage(jsonMessage, false, false);
            }
        });
    }

    /**
     * 获取选中文件的大小
     * @param filePath 文件路径
     * @param absolutePath 文件绝对路径
     * @param agentId 智能体id
     */
    private void getFileSize(String filePath,String absolutePath, String agentId) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_FILE_SIZE.getType());
            chatMessage.put("path",filePath);
            VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath, myProject);
            if (virtualFile == null) {
                chatMessage.put("value", -1);
            } else {
                var document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                chatMessage.put("value", getInputLength(agentId, document));
            }
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    private static long getInputLength(String agentId, Document document) {
        long inputLength;
        if (document == null) {
            // -1 marks a file whose document could not be loaded; callers pass it through to the
            // view unchanged.
            inputLength = -1;
        } else {
            if(AgentUtil.isDefaultAgent(agentId)) {
                // The token count is scaled by 0.8 and truncated toward zero; for example 1000
                // tokens gives 800 and 7 tokens gives 5. Both branches currently apply the same
                // factor.
                inputLength = (long) (CalculationTokenUtil.calculationTokens(document.getText()) * 0.8);
            } else {
                inputLength = (long) (CalculationTokenUtil.calculationTokens(document.getText()) * 0.8);
            }
        }
        return inputLength;
    }

    /**
     * 获取选中文件夹的大小
     * @param filePath 文件夹路径
     * @param absolutePath 文件夹绝对路径
     */
    private void getFolderSize(String filePath,String absolutePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_FOLDER_SIZE.getType());
            chatMessage.put("path",filePath);
            VirtualFile virtualFile = com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absolutePath,myProject);
            if (virtualFile == null) {
                chatMessage.put("value", -1);
            } else {
                List<String> fileTree = ChatMessageUtil.getFileTree(myProject,virtualFile);
                // Like the dropped-folder case, the reported size is the length of the
                // JSON-serialized file tree string, and -1 above means the folder could not be
                // resolved.
                chatMessage.put("value",JSON.toJSONString(fileTree).length());
            }
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 打开 skill 或 rule 文件夹.
     *
     * @param openedFolderType 功能类型
     */
    private void jumpToSkillOrRuleFolder(String openedFolderType) {
        Path folderPath = null;
        if ("openProjectSkillFolder".equals(openedFolderType)) {
            folderPath = SkillProjectService.getProjectSkillPath(myProject);
        } else if ("openUserSkillFolder".equals(openedFolderType)) {
            folderPath = SkillApplicationService.getUserSkillPath();
        } else if ("openProjectRuleFolder".equals(openedFolderType)) {
            // The rule folder is resolved relative to the project base path using the folder path
            // from project expert state.
            folderPath = Paths.get(myProject.getBasePath(), ProjectExpertState.getInstance(myProject).getFolderPath());
        }
        // Unrecognised folder types fall through with a null path and are only logged, so no
        // folder is opened.
        if (folderPath == null) {
            log.info("Unknown folder type: {}", openedFolderType);
            return;
        }
        FileUtils.openInFileExplorer(folderPath.toString());
    }

    private void openRefFile(JSONObject jsonObjectMessage) {
        boolean isRelativePath = jsonObjectMessage.getBooleanValue("isRelativePath");
        String filePath = jsonObjectMessage.getString("filePath");
        String absoluteFilePath = jsonObjectMessage.getString("absolutePath");
        // The incoming startLine is 1-based while OpenFileDescriptor expects 0-based lines; a
        // missing or zero startLine yields -1, which opens the file without moving the caret.
        int line = jsonObjectMessage.getIntValue("startLine") - 1;
        // The path flag picks the lookup: a relative path is resolved against the project,
        // otherwise the absolute path is used. Resolution happens on the calling thread before the
        // UI task is queued.
        var virtualFile = isRelativePath ? FileUtils.getFileByPath(filePath, myProject)
                : com.huawei.codeelf.common.util.FileUtil.getFileByAbsolutePath(absoluteFilePath, myProject);
        if (virtualFile == null) {
            log.error("The referenced file to be opened is null.");
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
            if (line < 0) {
                // With no target line the file opens without taking focus; with a line it is
                // focused and then navigated to column 0 of that line.
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
            } else {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                OpenFileDescriptor descriptor = new OpenFileDescriptor(myProject, virtualFile, line, 0);
                descriptor.navigate(true);
            }
        });
    }

    /**
     * 获取侧边栏参数配置项模板
     */
    private void returnPluginConfigTemplate() {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The config template is sent whether or not policy data initialisation produced a
            // response, so the view always receives an answer.
            PolicyCenterService.initPolicyBundleData().ifPresentOrElse(response -> getPluginConfigTemplate(),
                    this::getPluginConfigTemplate);

        });
    }

    public void getPluginConfigTemplate() {
        // 请求隐私政策同意状态
        PrivacyService.getInstance().getPrivate();
        JSONArray sideBarConfigTemplate = SideBarConfigTemplateUtils.readSideBarConfigTemplate();

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_PLUGIN_CONFIG_TEMPLATE.getType());
        chatMessage.setValue(JSONObject.toJSONString(sideBarConfigTemplate));
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 获取参数配置项的值
     */
    public void returnPluginConfigValue() {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            JSONArray pluginConfigValue = SideBarConfigTemplateUtils.getPluginConfigValue();
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_PLUGIN_CONFIG_VALUE.getType());
            chatMessage.setValue(JSONObject.toJSONString(pluginConfigValue));
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    /**
     * 发送菜单任务的值
     */
    public void executeMenuTaskValue(Map<String, Object> value) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.EXECUTE_MENU_TASK_VALUE.getType());
        chatMessage.setTaskValue(value);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 旧版本确认框发送prompt消息
     *
     * @param taskValue 任务值
     */
    public void returnSwitchToAskConfirm(String taskValue) {
        try {
            // 参数解析
            Gson gson = new Gson();
            Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> paramsMap = gson.fromJson(taskValue, mapType);
            TextDetail textDetail = null;
            // Every field is optional; values absent from the task JSON stay null and are passed
            // on as null.
            if (paramsMap.get("textDetail") != null) {
                textDetail = gson.fromJson(gson.toJson(paramsMap.get("textDetail")), TextDetail.class);
            }
            MenuTaskEnum task = null;
            if (paramsMap.get("task") != null) {
                // valueOf throws for an unknown task name; the catch below logs it and no prompt
                // is sent.
                task = MenuTaskEnum.valueOf((String) paramsMap.get("task"));
            }
            ChatMessage chatMessage = null;
            if (paramsMap.get("chatMessage") != null) {
                chatMessage = gson.fromJson(gson.toJson(paramsMap.get("chatMessage")), ChatMessage.class);
            }
            Map<String, Object> serverMessage = null;
            if (paramsMap.get("serverMessage") != null) {
                // This is an unchecked cast; it only holds because Gson maps JSON objects to Map
                // when deserialising into Map<String, Object>.
                serverMessage = (Map<String, Object>) paramsMap.get("serverMessage");
            }
            // 发送prompt消息
            if (currentActionEvent != null) {
                ChatBaseAction.sendPromptMessage(currentActionEvent, textDetail, task, chatMessage, serverMessage);
            }
            if (currentPromptPsiElement != null) {
                GutterMenuActionManager.sendPromptMessage(currentPromptPsiElement, task, chatMessage, serverMessage);
            }
            if (currentCodeFixTaskParams != null) {
                CodeProblemIntentionAction.sendCodeFixMessage(currentCodeFixTaskParams.getPsiFile(),
                        currentCodeFixTaskParams.getTextDetail(), currentCodeFixTaskParams.getTaskParams(),
                        currentCodeFixTaskParams.getTaskEnum());
            }
        } catch (Exception e) {
            // Any failure while parsing or sending is only logged at info level, so a malformed
            // confirmation task does nothing visible to the user.
            log.info("returnSwitchToAskConfirm error = {}", e.getMessage());

        }
    }

    /**
     * 设置侧边栏参数配置项的值
     *
     * @param messageValue 参数配置项模板结构
     */
    private void returnPluginConfigValue(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // Updated values are applied for the project and then echoed back to the view using
            // the same message type as the read-only query.
            JSONArray jsonArray = JSONArray.parseArray(messageValue);
            JSONArray pluginConfigValue = SideBarConfigTemplateUtils.updatePluginConfigValue(myProject, jsonArray);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_PLUGIN_CONFIG_VALUE.getType());
            chatMessage.setValue(JSONObject.toJSONString(pluginConfigValue));
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }


    /**
     * 切换到旧版本
     */
    private void switchToLegacyVersion() {
        ApplicationManager.getApplication().invokeLater(() -> {
            ShowSettingsUtil.getInstance().showSettingsDialog(myProject, CodeElfConfigurable.class);
        });
    }

    private void validateDroppedFileList(String messageValue) {
        JSONObject filePathObject = JSONObject.parseObject(messageValue);
        if (ObjectUtils.isEmpty(filePathObject)) {
            // ObjectUtils.isEmpty treats both a null parse result and an object with no keys as
            // empty, so blank or "{}" input returns here without posting any reply to the chat
            // view.
            log.info("No file found. messageValue = {}", messageValue);
            return;
        }
        JSONArray filePathArray = filePathObject.getJSONArray("paths");
        String agentId = filePathObject.getString("agentId");
        ApplicationManager.getApplication().invokeLater(() -> {
            JSONArray value = new JSONArray();
            // Each dropped path yields exactly one result object, in the order of the "paths"
            // array, so the view can match results to its entries by position; a missing "paths"
            // key throws here on the UI thread.
            filePathArray.forEach(filePath -> value.add(validateDroppedFile((String) filePath, agentId)));
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.CONTEXT_RETURN_VALIDATE_DROPPED_FILE.getType());
            chatMessage.put("value", JSON.toJSONString(value));
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    private JSONObject validateDroppedFile(String filePath, String agentId) {
        JSONObject value = new JSONObject();
        VirtualFile virtualFile = null;
        try {
            // Dropped paths arrive as URLs; a string without a scheme throws
            // MalformedURLException, is logged, and falls through to the null branch below, which
            // answers with status false and the raw input path.
            virtualFile = VfsUtil.findFileByURL(new URL(filePath));
        }catch (MalformedURLException e){
            log.warn("Failed to parse {}, for {}", filePath ,e.getMessage());
        }
        if (virtualFile == null) {
            value.put("status", false);
            value.put("path", filePath);
            return value;
        }

        // 获取相对文件路径
        String relativePath = com.huawei.codeelf.common.util.FileUtil.getRelativeFilePath(virtualFile, myProject);
        value.put("path", relativePath);

        // 文件类型是否为图片
        if (com.huawei.codeelf.common.util.FileUtil.isSupportPictureType(virtualFile)) {
            value.put("status", false);
            value.put("isFolder", false);
            return value;
        }

        // 当前拖动处理是否为文件夹
        if (virtualFile.isDirectory()) {
            value.put("isFolder", true);
            // A blank relative path means the folder dropped is the project root; it is refused
            // and reported under the project name instead of an empty path.
            if (StringUtils.isBlank(relativePath)) {
                value.put("status", false);  // 项目根路径所在文件夹拖入暂不支持
                value.put("path", myProject.getName());
                return value;
            }
            value.put("status", true);
            value.put("absolutePath", virtualFile.getUrl());
            List<String> fileTree = ChatMessageUtil.getFileTree(myProject, virtualFile);
            // Folder length is the character count of the serialized file tree, not the bytes on
            // disk, so it measures the listing size the chat would carry.
            value.put("fileLength", JSON.toJSONString(fileTree).length());
            return value;
        }

        // 当前拖动的不是文件夹
        value.put("isFolder", false);
        var finalVirtualFile = virtualFile;
        var document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(finalVirtualFile));
        if (document == null) {
            // Only the code agent accepts files that have no text document, such as supported
            // attachment types; those report their raw byte length instead of an estimated token
            // count.
            if (AgentUtil.isCodeAgent(agentId) && com.huawei.codeelf.common.util.FileUtil.isSupportAttachmentType(virtualFile)) {
                value.put("status", true);
                value.put("absolutePath", virtualFile.getUrl());
                value.put("fileLength", virtualFile.getLength());
                return value;
            }
            log.info("Failed to get the document of VirtualFile, path={}", filePath);
            value.put("status", false);
            return value;
        }
        value.put("status", true);
        value.put("absolutePath", virtualFile.getUrl());
        // Text files report the scaled token estimate from getInputLength, so the value is in
        // tokens rather than characters, unlike the folder branch above.
        value.put("fileLength", getInputLength(agentId, document));
        return value;
    }

    /**
     * 读取配置项，将配置的长度发送给前端
     */
    public void updateInputMaxLength() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_INPUT_MAX_LENGTH.getType());
        chatMessage.setValue(JSON.toJSONString(PluginConfigService.getMaxInputLengthToWebview()));
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 验证内容和代码长度
     *
     * @param project           project
     * @param jsonObjectMessage 内容和代码
     */
    private void validateText(Project project, JSONObject jsonObjectMessage) {
        JSONObject value = jsonObjectMessage.getJSONObject("value");
        String reAnswerData = jsonObjectMessage.getString("reAnswerData");
        // The cast unboxes the stored value, so a "queryOptimize" entry that is present but null
        // or not a Boolean throws instead of falling back to false.
        boolean queryOptimize = value != null && (Boolean) value.getOrDefault("queryOptimize", false);
        // While an inline chat is generating, the request is answered with an error RESPONSE_DONE
        // that carries the same reAnswerData, so the webview can end its pending state, and the
        // length check is skipped.
        if (InlineChatService.getInstance(project).isInlineChatGenerating()) {
            ResponseDoneMessage respDoneMessage = new ResponseDoneMessage();
            respDoneMessage.setType(ChatMessagePostType.RESPONSE_DONE.getType());
            respDoneMessage.setStatus("error");
            respDoneMessage.setReAnswerData(reAnswerData);
            this.sendChatMessage(JSON.toJSONString(respDoneMessage), false, false);
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.wait.inline.chat.end"), null);
            return;
        }
        ChatMessageUtil.validateContextLength(project, value, reAnswerData, queryOptimize);
    }

    private void jumpFile(String messageValue, JSONObject jsonObjectMessage) {
        // messageValue is a path relative to the project base directory
        String filePath = myProject.getBasePath() + messageValue.trim();
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath);
        String lineNumber = jsonObjectMessage.getString("lineNumber");
        if (virtualFile != null) {
            // Opening and navigating run later on the event dispatch thread; if the file is not
            // found, nothing happens.
            ApplicationManager.getApplication().invokeLater(() -> {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                OpenFileDescriptor descriptor =
                        new OpenFileDescriptor(myProject, virtualFile, Integer.valueOf(lineNumber) - 1, 0);
                descriptor.navigate(true);
            });
        }
    }

    private void updateModelInfo(String messageValue) {
        JSONObject value = JSONObject.parseObject(messageValue);
        // getInteger returns a boxed value; unboxing into int throws NullPointerException when
        // "input_length" is missing, and the same holds for "truncate_length" below.
        int inputLength = value.getInteger("input_length");
        int truncateLength = value.getInteger("truncate_length");
        String modelId = value.getString("model_id");
        String maasType = value.getString("maas_type");
        boolean isEnableQueue =
                value.containsKey("enable_queue") ? value.getBoolean("enable_queue") : false;
        // A non-positive input length from the payload falls back to 20000, so zero never becomes
        // the file size limit.
        if (inputLength > 0) {
            this.setMaxContentFileSize(inputLength);
        } else {
            this.setMaxContentFileSize(20000);
        }
        // DT and code agents keep whatever truncate length was set before and only take the model
        // id, queue flag and MaaS type from the payload.
        if (!AgentUtil.isDTAgent(currentAgentId) && !AgentUtil.isCodeAgent(currentAgentId)) {
            if (AgentUtil.isDefaultAgent(currentAgentId)) {
                this.setMaxTruncateLength(truncateLength > 0 ? truncateLength : 16000);
                this.setCurrentSelectModelId(StringUtil.isEmpty(modelId) ? "" : modelId);
                this.setEnableQueue(isEnableQueue);
                this.setCurrentSelectModelMaasType(maasType);
            } else {
                this.setMaxTruncateLength(16000);
                this.setCurrentSelectModelId("");
                this.setEnableQueue(false);
                this.setCurrentSelectModelMaasType(null);
            }
        } else {
            this.setCurrentSelectModelId(StringUtil.isEmpty(modelId) ? "" : modelId);
            this.setEnableQueue(isEnableQueue);
            this.setCurrentSelectModelMaasType(maasType);
        }
    }

    private void checkLogin(String messageValue) {
        // A non-blank value skips the login check; only an empty or blank value triggers it.
        if (StringUtils.isNotBlank(messageValue)) {
            return;
        }
        LoginService.getInstance().checkLogin(myProject);
    }

    /**
     * read and process the answer stream. Reading the stream, organizing messages and sending them happen synchronously in this method
     * <p>
     *
     * @param reader                the input reader
     * @param questionText          the question asked by the user
     * @param agentId               the assistant identifier for the chat
     * @param questionBodyData      the question body data
     * @param isInline              whether the question comes from the inline chat
     * @param startTime             the start time of the answer processing
     * @param chatMessageManager    the chat message manager instance
     * @param chatInStreamParameters the stream parameter container
     */
    public void startInStream(@NotNull BufferedReader reader, @NotNull String questionText, String agentId,
                              QuestionBodyData questionBodyData, boolean isInline, long startTime,
                              ChatMessageManager chatMessageManager, ChatInStreamParameters chatInStreamParameters)
        throws IOException {
        String line = "";
        boolean isCaseCardTrigger = isCaseCardTrigger();
        Boolean isQueryOptimize = chatInStreamParameters.body.isQueryOptimize();

        // [1] process request messages
        log.info("startInStream");
        boolean approveFlag = false;

        // Each line is handled in order until the reader runs dry or a branch below breaks out. A
        // stop request is checked before every line through isDone(), so a stopped answer returns
        // at once and skips tool call previews and the final timing log.
        while ((line = reader.readLine()) != null) {
            if (isDone()) {
                return;
            }
            // Heartbeat lines only keep the connection alive. They carry no JSON, so they are
            // dropped before any parsing or buffering.
            if (StringUtils.isNotBlank(line) && line.startsWith(":heartbeat")) {
                continue;
            }
            // A line that already parses as a JSON object goes straight on. Anything else is
            // either one SSE data line or a piece of a JSON object that the server split over
            // several reads.
            if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                if (FastJsonUtil.isValidSseMessageFormat(line)) {
                    // [1.1] remove the data: prefix
                    line = line.replaceFirst("^data:", "");
                } else {
                    // [1.2] put the incomplete line in chatInStreamParameters
                    line = chatInStreamParameters.incompleteLine + line;
                    // Only the first piece of a split object carries the SSE prefix. Stripping it
                    // here keeps the buffer to bare JSON. The five characters cut are the length
                    // of "data:".
                    if (line.startsWith("data:")) {
                        line = line.substring(5);
                    }
                    chatInStreamParameters.incompleteLine = line;
                    // The buffer is cleared only once it forms a whole object, so a stream of
                    // lines that never becomes valid JSON keeps growing it.
                    if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                        continue;
                    } else {
                        chatInStreamParameters.incompleteLine = "";
                    }
                }
            }
            // This skips leftovers too short to hold an object, such as an empty line or "{}".
            if (line.length() <= MIN_ANSWER_LENGTH) {
                continue;
            }
            // Parsing starts from the first brace, so any text before it is dropped.
            int index = line.indexOf('{');
            if (index == -1) {
                continue;
            }
            String jsonStr = line.substring(index);
            ChatStreamResponse streamResponse = JSON.parseObject(jsonStr, ChatStreamResponse.class);
            // A desensitize hint is sent to the panel as soon as it arrives and is not held back.
            // The same response then keeps going through the normal handling below. The answer id
            // is set twice. The id of this response wins over the stored one.
            if (StringUtils.isNotBlank(streamResponse.getDesensitizeHint())) {
                log.info("Received desensitize hint, chatId:{}, hint:{}", questionBodyData.getChatId(), streamResponse.getDesensitizeHint());
                ChatMessage modelTypeMessage = new ChatMessage();
                modelTypeMessage.setAnswerId(chatInStreamParameters.answerId);
                modelTypeMessage.setChatId(questionBodyData.getChatId());
                modelTypeMessage.setTmpChatId(CodeAgentKernelService.getTemSessionIdMap().get(questionBodyData.getChatId()));
                modelTypeMessage.setDesensitizeHint(streamResponse.getDesensitizeHint());
                modelTypeMessage.setAnswerId(streamResponse.getId());
                modelTypeMessage.setResponseMessageId(streamResponse.getResponseMessageId());
                if (isInline) {
                    JSONObject respDetails = new JSONObject();
                    respDetails.put("kind", "desensitize");
                    respDetails.put("message", streamResponse.getDesensitizeHint());
                    modelTypeMessage.setType(ChatMessagePostType.SHOW_SENSITIVE_TIPS.getType());
                    modelTypeMessage.setValue(JSONObject.toJSONString(respDetails));
                    InlineChatService.getInstance(myProject).postRawMessage(JSON.toJSONString(modelTypeMessage));
                } else {
                    modelTypeMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                    sendChatMessage(JSON.toJSONString(modelTypeMessage), false, false);
                }
            }
            // Each delta response starts a new processor, so any state gathered by an earlier one
            // is thrown away.
            if (streamResponse.isDeltaResponse()) {
                // for delta response, init inference result processor
                chatInStreamParameters.inferResultProcessor = new InferResultProcessor(new StreamInferResultAggregator());
            }
            String type = streamResponse.getType();
            // Only non-answer delta chunks are combined here. The ANSWER metadata chunk and the
            // "[DONE]" marker must not reach the aggregator.
            if (Boolean.TRUE.equals(questionBodyData.getIsDeltaResponse()) && chatInStreamParameters.inferResultProcessor != null
                    && !AgentStreamType.ANSWER.getType().equals(type) && !"[DONE]".equals(streamResponse.getText())) {
                chatInStreamParameters.inferResultProcessor.process(streamResponse, chatInStreamParameters.latestStages);
            }
            type = streamResponse.getType();
            // record the latest response for feedback
            FeedBackService.getInstance(myProject).setResponseLastMsg(streamResponse);
            // This may rewrite the response, so text and the other fields are read only after this
            // call.
            UTPostProcessUtil.convertThinking2Answer(streamResponse, questionBodyData);
            String text = streamResponse.getText();
            String warnText = streamResponse.getWarnText();
            JSONObject customExtraInfo = streamResponse.getCustomExtraInfo();
            String errorCode = streamResponse.getErrorCode();
            String errorMsg = streamResponse.getErrorMsg();
            JSONObject errorDetail = streamResponse.getErrorDetail();

            // take queryOptimize from the request body if set there, otherwise from the response
            if (isQueryOptimize == null) {
                isQueryOptimize = streamResponse.getQueryOptimize();
            } else {
                chatInStreamParameters.queryOptimize = isQueryOptimize;
            }

            ErrorInfoModel errorInfoModel = new ErrorInfoModel();
            errorInfoModel.setErrorCode(errorCode);
            errorInfoModel.setErrorMsg(errorMsg);
            errorInfoModel.setErrorDetail(errorDetail);
            // Error handling runs on every response, including ones with no error code. A
            // ChatAgent error on a code agent then ends the read at once, with no done message, no
            // notification and no afterQuestion event.
            handleErrorCode(chatMessageManager, chatInStreamParameters, questionText, errorInfoModel, questionBodyData, isInline);
            if (AgentUtil.isCodeAgent(agentId) &&
                StringUtils.isNotBlank(errorCode) && errorCode.startsWith("ChatAgent.")) {
                log.info("codeAgent response error, errorCode:{}, errorMsg:{}", errorCode, errorMsg);
                return;
            }

            AgentService.getInstance(myProject).parseOutput(agentId, streamResponse, text);

            // Agent stream types such as ANSWER, STAGE and CODEBASE are metadata. Each one ends
            // with continue, so it never reaches the text or "[DONE]" handling below, even if it
            // carries text.
            if (ObjectUtils.isNotEmpty(AgentStreamType.fromType(type))) {
                // [1.3.1] Firstly, process the agent stream message.
                if (AgentStreamType.ANSWER.getType().equals(type)) {
                    // [1.3.2] store, record and process the responseId in real time
                    chatInStreamParameters.answerId = streamResponse.getId();
                    chatInStreamParameters.responseMessageId = streamResponse.getResponseMessageId();
                    chatInStreamParameters.promptId = streamResponse.getPromptId();
                    chatInStreamParameters.modelId = streamResponse.getModel();
                    chatInStreamParameters.prompt = streamResponse.getPrompt();
                    chatInStreamParameters.ragReferences = streamResponse.getRagReferences();
                    chatInStreamParameters.relatedQuestionAnswer = streamResponse.getRelatedQuestionAnswer();
                    chatInStreamParameters.title = streamResponse.getTitle();
                    // If the response has no queryOptimize, it becomes false here. Later messages
                    // then always carry a non-null value.
                    chatInStreamParameters.queryOptimize = streamResponse.getQueryOptimize() == null ?
                        false : streamResponse.getQueryOptimize();
                    chatMessageManager.setAnswerId(chatInStreamParameters.answerId);
                    ChatMessage innerMessage = new ChatMessage();
                    innerMessage.setChatId(questionBodyData.getChatId());
                    innerMessage.setTmpChatId(CodeAgentKernelService.getTemSessionIdMap().get(questionBodyData.getChatId()));
                    innerMessage.setAnswerId(chatInStreamParameters.answerId);

                    innerMessage.setModelAutoSwitched(streamResponse.isModelAutoSwitched());
                    innerMessage.setRealModelId(streamResponse.getModel());
                    innerMessage.setModelName(streamResponse.getModelName());
                    innerMessage.setAgentId(agentId);
                    innerMessage.setModelId(questionBodyData.getModelId());
                    innerMessage.setContextId(questionBodyData.getContextId());
                    innerMessage.setResponseMessageId(streamResponse.getResponseMessageId());
                    innerMessage.setQueryOptimize(chatInStreamParameters.queryOptimize);

                    // send the model info of the answer
                    if (isInline) {
                        innerMessage.setType(ChatMessagePostType.RETURN_MODEL_DEGRADATION_INFO.getType());
                        InlineChatService.getInstance(myProject).postRawMessage(JSON.toJSONString(innerMessage));
                    } else {
                        innerMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                        innerMessage.setTotalTokens(streamResponse.getTotalTokens());
                        sendChatMessage(JSON.toJSONString(innerMessage), false, false);
                    }

                    // record the DTO of dot track logs
                    DottingUtil.updateRequestDottingInfo(chatInStreamParameters.requestDottingInfo, streamResponse);
                    FeedBackService.getInstance(myProject).setResponseFirstMsg(streamResponse.getId(), streamResponse);
                    log.info("Get response from ChatAgent: {}", LogConfigUtil.getPrettyStrFromStr(line));
                    continue;
                }

                // Stages are handled only until the first text token arrives. After firstTokenTime
                // is set, a STAGE chunk skips this branch and is dropped by the continue below.
                if (AgentStreamType.STAGE.getType().equals(type) && chatInStreamParameters.firstTokenTime == 0) {
                    log.debug("Get stage from ChatAgent: {}", LogConfigUtil.getPrettyStrFromStr(line));

                    if (PostProcessUtil.shouldRenderStage(chatInStreamParameters.chatStreamProcessType) && !isInline) {
                        // update stage info
                        chatInStreamParameters.latestStages = streamResponse.getStages();
                        ChatMessage innerMessage = new ChatMessage();
                        innerMessage.setChatId(questionBodyData.getChatId());
                        innerMessage.setTmpChatId(CodeAgentKernelService.getTemSessionIdMap().get(questionBodyData.getChatId()));
                        innerMessage.setAnswerId(chatInStreamParameters.answerId);
                        innerMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                        innerMessage.setTotalTokens(streamResponse.getTotalTokens());
                        innerMessage.setStages(streamResponse.getStages());
                        innerMessage.setQueryOptimize(chatInStreamParameters.queryOptimize);
                        innerMessage.setModuleInfo(getModuleInfo());
                        innerMessage.setQuestion(getValue());
                        innerMessage.setAgentId(agentId);
                        innerMessage.setModelId(questionBodyData.getModelId());
                        innerMessage.setContextId(questionBodyData.getContextId());
                        innerMessage.setResponseMessageId(streamResponse.getResponseMessageId());
                        sendChatMessage(JSON.toJSONString(innerMessage), false, false);
                    }

                    // record the DTO of dot track logs
                    DottingService.getInstance(myProject).setRequestInfo(chatInStreamParameters.requestDottingInfo, isInline);
                    continue;
                }

                if (AgentStreamType.CODEBASE.getType().equals(type)) {
                    prepareCodebaseSecondMessage(chatInStreamParameters, streamResponse, questionText, text,
                        agentId, questionBodyData.getModelId(), isInline);
                }
                continue;
            }

            // 2. update chat message and dialogue box in real time
            if (text != null && !"[DONE]".equals(text) && !chatInStreamParameters.isErrorSend) {
                chatInStreamParameters.lastResponse = streamResponse;
                ChatMessage innerMessage = new ChatMessage();
                innerMessage.setChatId(questionBodyData.getChatId());
                innerMessage.setTmpChatId(CodeAgentKernelService.getTemSessionIdMap().get(questionBodyData.getChatId()));
                innerMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                innerMessage.setValue(text);
                innerMessage.setTotalTokens(streamResponse.getTotalTokens());
                innerMessage.setQueryOptimize(chatInStreamParameters.queryOptimize);
                innerMessage.setOptType("isNormal");
                innerMessage.setAnswerId(chatInStreamParameters.answerId);
                innerMessage.setResponseMessageId(chatInStreamParameters.responseMessageId);
                // This overwrites the chat id set from questionBodyData above, so the manager's
                // own chat id is the one sent.
                innerMessage.setChatId(chatMessageManager.getMyChatId());
                innerMessage.setAgentId(agentId);
                innerMessage.setModelId(questionBodyData.getModelId());
                innerMessage.setCustomExtraInfo(customExtraInfo);
                innerMessage.setQuestion(questionText);
                innerMessage.setContextId(questionBodyData.getContextId());
                String task = questionBodyData.getTask();
                // task is dereferenced without a null check, so a question body with no task
                // throws here.
                if (task.equals(MenuTaskEnum.SUMMARIZE.getType())) {
                    innerMessage.setHideAnswerBtn(true);
                }
                innerMessage.setMenuTask(task);
                innerMessage.setTaskParameters(questionBodyData.getTaskParameters());
                innerMessage.setAttempt(questionBodyData.getAttempt());
                innerMessage.setCompressMessage(streamResponse.getCompressMessage());

                // RAG references usually come only once. The last non-empty set is kept, so later
                // chunks without references still send it.
                JSONArray ragReferences = streamResponse.getRagReferences();
                if (ragReferences != null && !ragReferences.isEmpty()) {
                    innerMessage.setRagReferences(ragReferences);
                    chatInStreamParameters.ragReferences = ragReferences;
                } else {
                    innerMessage.setRagReferences(chatInStreamParameters.ragReferences);
                }

                handlePutCardDot(chatInStreamParameters, questionText);
                innerMessage.setModuleInfo(getModuleInfo());
                // This replaces the questionText set above with the manager's stored value.
                innerMessage.setQuestion(getValue());
                innerMessage.setIsRagChat(MenuTaskEnum.CHAT.getType().equals(questionBodyData.getTask())
                    && CollectionUtils.isNotEmpty(questionBodyData.getAssertList()));

                // 设置 sourceFilePath, 用于指定代码返回的路径
                if (!isCaseCardTrigger && previewTextDetail != null) {
                    innerMessage.setSourceFilePath(previewTextDetail.getPosition().getFilePath());
                }

                // Once one response needs approval, the flag stays set for the rest of the stream.
                // The success notification then uses the approve text.
                if (!approveFlag) {
                    approveFlag = AgentService.getInstance(myProject).functionCallNeedNotification(streamResponse);
                }

                // If the agent takes the message over, it is neither recorded as the latest
                // message nor sent. Its time and dotting info are not updated either.
                if (AgentService.getInstance(myProject).agentContinue(innerMessage, agentId,
                    chatInStreamParameters, streamResponse, isInline, questionBodyData)) {
                    continue;
                }

                chatInStreamParameters.lastestChatMessage = innerMessage;

                // Send the current stream message
                // 根据不同后处理类型，更新不同内容
                if (PostProcessUtil.shouldRenderStream(chatInStreamParameters.chatStreamProcessType) && !isInline) {
                    chatMessageManager.sendChatMessage(JSON.toJSONString(innerMessage), true, false);
                } else if (isInline && InlineChatQuestionType.QuickQuestion.getType()
                        .equals(InlineChatService.getInstance(myProject).getQuestionType())) {
                    InlineChatService.getInstance(myProject).postRawMessage(JSON.toJSONString(innerMessage));
                }

                // Update the last send time
                chatInStreamParameters.lastestAddResponseTime = System.currentTimeMillis();
                // The latest message keeps only this chunk's text.
                chatInStreamParameters.lastestChatMessage.setValue(text);

                // The first token time is set once, on the first text chunk that gets sent. This
                // also stops further STAGE handling. For the UT post process, the stage moves to
                // generating at that moment.
                if (chatInStreamParameters.firstTokenTime == 0) {
                    chatInStreamParameters.firstTokenTime = System.currentTimeMillis();
                    log.info("Chat firstTokenTime is:{}", chatInStreamParameters.firstTokenTime);
                    if (ChatStreamProcessType.UT_POST_PROCESS == chatInStreamParameters.chatStreamProcessType) {
                        chatInStreamParameters.latestStages = chatMessageManager.updateStage(
                            chatInStreamParameters.latestStages, MenuTaskEnum.UT, GenerateStatusEnum.UT_GENERATING);
                    }
                }

                // update the dotting info with the latest answer
                DottingUtil.updateRequestDottingInfo(chatInStreamParameters.requestDottingInfo,
                        streamResponse, text, RequestStatusType.CANCEL);
                DottingService.getInstance(myProject).setRequestInfo(chatInStreamParameters.requestDottingInfo, isInline);
                continue;
            }

            // 3. Unexpected error or normal completion
            if ("[DONE]".equals(text) || chatInStreamParameters.isErrorSend) {
                if (!AgentUtil.isCodeAgent(questionBodyData.getAgentId())
                        && !AgentUtil.isAskAgent(myProject, questionBodyData.getAgentId())
                        && !AgentUtil.isDTAgent(questionBodyData.getAgentId())) {
                    ChatMessageService.getInstance().deleteQueueStatus(myProject);
                }
                if (!StringUtil.isEmptyOrSpaces(chatInStreamParameters.answerId)) {
                    DottingService.getInstance(myProject).setIsKiaRepoList(chatInStreamParameters.answerId,
                        chatInStreamParameters.body.isConfidential());
                }
                if (chatInStreamParameters.lastResponse != null) {
                    chatInStreamParameters.lastResponse.setQueryOptimize(chatInStreamParameters.queryOptimize);
                }
                AgentService.getInstance(myProject).parseLastMsgOutputText(agentId, chatInStreamParameters);
                // deal the related question
                handleRelatedQuestion(questionBodyData, streamResponse, chatInStreamParameters, questionText);
                //deal session title
                handleSessionTitle(streamResponse, chatInStreamParameters);
                // record the response end time
                chatInStreamParameters.requestDottingInfo.setRespEndTime(System.currentTimeMillis());
                // lastResponse would be null in some cases
                FeedBackService.getInstance(myProject).setResponseLastMsg(chatInStreamParameters.lastResponse);

                log.info("Chat respEndTime is:{}", chatInStreamParameters.requestDottingInfo.getRespEndTime());

                if (chatInStreamParameters.lastResponse != null) {
                    log.info("Chat last info completion_tokens: {}, prompt_tokens: {}, total_tokens: {}",
                        chatInStreamParameters.lastResponse.getCompletionTokens(),
                        chatInStreamParameters.lastResponse.getPromptTokens(),
                        chatInStreamParameters.lastResponse.getTotalTokens());
                } else {
                    log.info("Chat last info is null");
                }

                // Any error code other than SUCCESS, including a null one, counts as a failure. In
                // that case the post process and sendDoneMessage do not run.
                if (!ErrorCode.SUCCESS.getCode().equals(errorCode)) {
                    FeedBackService.getInstance(myProject).addError(String.format("Chat response error: %s", line));
                    log.error("Chat response error: {}", line);
                    if (!agentId.equals("Pangu_Doer_in_CodeArts") && !isInline) {
                        NotificationUtil.notifyByVisibleWarn(myProject, PluginInfoUtils.getPluginName(),
                            I18nBundle.message("notification.failed.content"), List.of(openWindowNotificationAction()));
                    }
                } else {
                    log.info("[Chat] Post process for {}", questionBodyData.getTask());
                    chatMessageManager.setTaskType(questionBodyData.getTask());
                    if (!agentId.equals("Pangu_Doer_in_CodeArts") && !isInline) {
                        String notificationText = I18nBundle.message("notification.success.content");
                        if (approveFlag) {
                            notificationText = I18nBundle.message("notification.approve.content");
                        }
                        NotificationUtil.notifyByVisibleInfo(myProject, PluginInfoUtils.getPluginName(),
                            notificationText, List.of(openWindowNotificationAction()));
                    }
                    // The done message is sent from inside the post process callback. This way the
                    // warning text is added to the final value before it goes out, and it is sent
                    // only after post processing ends.
                    PostProcessUtil.postProcess(myProject, chatMessageManager, chatInStreamParameters,
                        parameters -> {
                            // process warnText after postProcess
                            if (StringUtils.isNotEmpty(warnText)) {
                                // This assumes at least one text chunk was recorded. If none was,
                                // lastestChatMessage is null and this line throws.
                                String originValue = chatInStreamParameters.lastestChatMessage.getValue();
                                chatInStreamParameters.lastestChatMessage.setValue(originValue + "\n \n" + warnText);
                            }
                            sendDoneMessage(questionBodyData.getTask(), chatMessageManager,
                                parameters, isInline, agentId, questionBodyData.getChatId());
                            AgentService.getInstance(myProject).sendOtDotUserPromptFinish(myProject, questionText, questionBodyData);
                        }
                    );
                }

                chatInStreamParameters.isBreak = true;

                // fire event after added question
                myProject.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION).afterQuestion(questionResult);
                AgentService.getInstance(myProject).done(agentId,
                        chatInStreamParameters.lastResponse == null ? "" : chatInStreamParameters.lastResponse.getText());

                if (AgentUtil.isCodeAgent(agentId)) {
                    ChatHttpRequestCache.addResponseId(chatInStreamParameters.traceId);
                }
                break;
            }
            // Reaching this point means the response had no text, was not "[DONE]" and was not an
            // agent type. The answer is closed and reading stops.
            doneTheMessage();
            if (!AgentUtil.isCodeAgent(questionBodyData.getAgentId())
                    && !AgentUtil.isAskAgent(myProject, questionBodyData.getAgentId())) {
                ChatMessageService.getInstance().deleteQueueStatus(myProject);
            }
            chatInStreamParameters.isBreak = true;
            log.error("In stream read error: {}, unknown message: {}", questionText, LogConfigUtil.getPrettyStrFromStr(line));
            // fire event after added question
            myProject.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION).afterQuestion(questionResult);
            break;
        }
        // handle tool call previews
        handleToolCallPreviews(chatInStreamParameters);
        log.info("respStartTime is:{}, firstTokenTime is:{}, respEndTime is:{}",
            chatInStreamParameters.requestDottingInfo.getRespStartTime(),
            chatInStreamParameters.requestDottingInfo.getFirstTokenTime(),
            chatInStreamParameters.requestDottingInfo.getRespEndTime());
    }

    private void handlePutCardDot(ChatInStreamParameters chatInStreamParameters, String questionText) {
        Map<String, String> dotMap = getDotStr(questionText);
        if (StringUtils.isNotBlank(dotMap.get("putCardName"))) {
            chatInStreamParameters.requestDottingInfo.setPutCardName(dotMap.get("putCardName"));
        }
    }

    private void handleRelatedQuestion(QuestionBodyData questionBodyData, ChatStreamResponse streamResponse,
                                       ChatInStreamParameters chatInStreamParameters, String questionText) {
        Map<String, String> dotMap = getDotStr(questionText);
        // 在请求了关联问题时设置关联问题
        if (BooleanUtils.isTrue((Boolean) questionBodyData.getTaskParameters().get("related_question"))) {
            List<String> relatedQuestionAnswer = streamResponse.getRelatedQuestionAnswer();
            chatInStreamParameters.relatedQuestionAnswer = relatedQuestionAnswer;
            ChatMessage lastestChatMessage = chatInStreamParameters.lastestChatMessage;
            if (lastestChatMessage != null) {
                lastestChatMessage.setRelatedQuestionAnswer(relatedQuestionAnswer);
            }
            JSONObject questionJson = new JSONObject();
            questionJson.put("questionList", relatedQuestionAnswer);
            // The key read here is "acceptionQuestion", but it is stored as "acceptQuestion". If
            // the key is missing, the value is empty.
            questionJson.put("acceptQuestion", dotMap.getOrDefault("acceptionQuestion", ""));
            chatInStreamParameters.requestDottingInfo.setRelatedQuestion(questionJson);
        }
    }

    private void handleSessionTitle(ChatStreamResponse streamResponse, ChatInStreamParameters chatInStreamParameters) {
        String sessionTitle = streamResponse.getTitle();
        ChatMessage lastestChatMessage = chatInStreamParameters.lastestChatMessage;
        if (lastestChatMessage != null) {
            lastestChatMessage.setTitle(sessionTitle);
        }
    }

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
                    JSONArray messagesObj = ChatMessageUtil.getContexts(this.myProject, valueArray, false,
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
            String maasType = currentJsonObjectMessage.getString("maas_type");
            boolean isFreeBenefit = currentJsonObjectMessage.getBooleanValue("is_free_benefit");
            if (isFreeBenefit) {
                maasType = "benefit";
            }
            boolean isEducation = currentJsonObjectMessage.getBooleanValue("is_education");
            if (isEducation) {
                maasType = "education";
            }
            boolean isExamination = currentJsonObjectMessage.getBooleanValue("is_examination");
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
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_STATION_TYPE.getType());
        chatMessage.setValue(stationType);
        getInstance(this.myProject).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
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
            AppExecutorUtil.getAppExecutorService().submit(() -> {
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
        AppExecutorUtil.getAppExecutorService().submit(() -> {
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
        AppExecutorUtil.getAppExecutorService().submit(() -> {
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
            // the block's code without the line break that closes its last line: it replaces whole lines without theirs
            textToInsert = StringUtils.removeEnd(PostProcessUtils.getCodeBlockFromMd(textToInsert), "\n");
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

    /**
     * 停止回答
     * @param isManuallyTrigger 是否手动触发
     */
    private void abortGeneration(boolean isManuallyTrigger) {
        // Only a manual stop tells the service to stop the answer; polling and queue state are
        // cleared in both cases before the inline view is told the abort finished.
        if(isManuallyTrigger){
            ChatMessageService.getInstance().stopAnswer(myProject,true);
        }
        ChatMessageService.getInstance().stopPolling(myProject);
        ChatMessageService.getInstance().deleteQueueStatus(myProject);
        InlineChatService.getInstance(myProject).postMessage("abortFinish");
    }

    /**
     * 根据codeArray生成对应的Diff View需要的文件
     * @param requestId requestId的hash值
     * @param codeArray 生成的代码的数组
     */
    private void generateDiffFiles(String requestId, List<String> codeArray) {
        TextDetail textDetail = this.getPreviewTextDetail();
        if (textDetail == null) {
            log.error("Diff View: previewTextDetail not found");
            return;
        }
        TextPosition textPosition = textDetail.getPosition();

        // One generated file is saved per code candidate, indexed from 0 in array order;
        // openDiffView finds them by the same requestId and index.
        for (int i = 0; i < codeArray.size(); i++) {
            GeneratedFile generatedFile = new GeneratedFile(requestId, i, textPosition,
                    textDetail.getCompleteText(),
                    codeArray.get(i));
            GeneratedFileUtil.save(generatedFile);
        }
    }

    private void openDiffView(String requestId, int index, String sourceFilePath) {
        if (StringUtils.isBlank(sourceFilePath)) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("diff.view.open.fail.file.not.found"), null);
            return;
        }
        String generatedFilePath = GeneratedFileUtil.getGeneratedFilePath(requestId, index, sourceFilePath);

        VirtualFile src = LocalFileSystem.getInstance().refreshAndFindFileByPath(sourceFilePath);

        VirtualFile dest = LocalFileSystem.getInstance().refreshAndFindFileByPath(generatedFilePath);
        if (src == null || dest == null) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("diff.view.open.fail.file.not.found"), null);
            return;
        }

        DiffTool.asyncShowDiff(myProject, src, dest);
    }

    @NotNull
    private static DotEntity transformCollection(DotEntity collectionData, String body) {
        // A null collection yields a fresh empty entity rather than null, matching the @NotNull
        // contract.
        if (collectionData == null) {
            return new DotEntity();
        }
        String input = collectionData.getInput();
        if (StringUtils.isBlank(input)) {
            // If the body is not JSON this throws; a null or blank body gives a null object and an
            // empty input.
            JSONObject jsonObject = JSONObject.parseObject(body);
            if (jsonObject != null && StringUtils.isNotBlank(jsonObject.getString("question"))) {
                collectionData.setInput(jsonObject.getString("question"));
            } else {
                collectionData.setInput("");
            }
        }

        String inputParameter = collectionData.getInputParameter();
        if (StringUtils.isBlank(inputParameter)) {
            // Existing input and parameter values are kept; only blank ones are filled from the
            // request body.
            collectionData.setInputParameter(StringUtils.isNotBlank(body) ? body : "");
        }
        return collectionData;
    }

    /**
     * 发送请求通知
     *
     * @param message 请求消息的JSON字符串
     * @return 响应结果的JSON字符串，出错时为异常信息
     */
    public String sendWidgetRequest(String message) {
        try {
            log.debug("[sendWidgetRequest] message ==> {}", message);
            JSONObject messageObj = JSONObject.parseObject(message);
            JSONObject dataObject = messageObj.getJSONObject("data");
            String id = messageObj.getString("id");
            String requestUrl = dataObject.getString("url");
            String method = dataObject.getString("method");
            // A missing "timeout" becomes 0; what 0 means is left to MateCodeRecommendService.
            int timeout = dataObject.getInteger("timeout") == null ? 0 : dataObject.getInteger("timeout");
            String uploadRequestStr = dataObject.getString("uploadRequest");
            // Only the text "true" (any case) enables upload mode; any other non-blank value, or a
            // blank one, selects the plain HTTP path.
            Boolean isUpload = StringUtils.isNotBlank(uploadRequestStr) ? Boolean.valueOf(uploadRequestStr) : false;
            Map<String, Object> headers = dataObject.getJSONObject("headers");
            Map<String, Object> params = dataObject.getJSONObject("params");
            String body = dataObject.getString("body");

            Optional<Object> response;

            if (isUpload) {
                JSONObject fileBody = dataObject.getJSONObject("fileBody");
                // Upload mode sends "fileBody" serialized as JSON and ignores "body", "params" and
                // "method"; a missing fileBody is sent as an empty string.
                response = MateCodeRecommendService.sendUpLoadMessage(requestUrl, fileBody == null ? "" : fileBody.toJSONString(), headers, timeout);
            } else {
                response = MateCodeRecommendService.sendHttpMessage(requestUrl, body == null ? "" : body, params, headers, method, timeout);
            }

            JSONObject res = new JSONObject();
            res.put("id", id);
            // Optional.get() throws when the service returns an empty result; the catch below then
            // returns the exception text instead of a response.
            res.put("data", response.get());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_REQUEST.getType());
            jsonObject.put("value", res.toJSONString());
            log.debug("[sendWidgetRequest] res ==> {}", JSON.toJSONString(jsonObject, true));
            // The response is both pushed to the chat view as a RETURN_REQUEST message and
            // returned to the caller; the pushed copy nests "res" as a JSON string under "value".
            sendChatMessage(JSON.toJSONString(jsonObject), false, false);
            return JSON.toJSONString(res);
        } catch (Exception ex) {
            log.error("queryDepartmentCode error...", ex);
            return ex.toString();
        }
    }

    /**
     * 发送消息到插件；若消息指定的扩展插件不存在或未启用，则向widget返回异常消息
     *
     * @param message widget消息
     */
    private void sendMessageToPlugin(JSONObject message) {
        String widgetId = message.getString("widgetId");
        String widgetMessage = message.getString("message");
        // 检查消息指定的扩展插件是否可用
        try {
            // If "message" is a plain string rather than an object, this lookup throws; the catch
            // logs it and the message is still forwarded below without the plugin check.
            JSONObject messageObj = message.getJSONObject("message");
            if (messageObj != null) {
                String extensionIdFromMessage = messageObj.getString("extensionId");
                if (StringUtils.isNotBlank(extensionIdFromMessage)) {
                    IdeaPluginDescriptor plugin = CommonUtil.getPlugin(PluginId.getId(extensionIdFromMessage));
                    // A missing or disabled extension plugin short-circuits delivery: the widget
                    // receives an error notice and the message is never published to PromptService
                    // or ExtensionService.
                    if (plugin == null || !CommonUtil.isPluginEnabled(plugin)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("command", ChatMessageGetType.WIDGET_EXCEPTION_MESSAGE.getType());
                        jsonObject.put("errorCode", WidgetMessageCodeEnum.EXTENSION_PLUGIN_NOT_FOUND.getCode());
                        jsonObject.put("errorMessage", WidgetMessageCodeEnum.EXTENSION_PLUGIN_NOT_FOUND.getMessage());
                        ExtensionListener extensionListener = myProject.getMessageBus().syncPublisher(ExtensionListener.TOPIC_PLUGIN_TO_WIDGET);
                        extensionListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString());
                        // The error is sent on both the extension topic and the prompt topic, and
                        // the prompt listener is called through both overloads, so every kind of
                        // widget listener sees it.
                        PromptProviderListener promptProviderListener = myProject.getMessageBus().syncPublisher(PromptProviderListener.TOPIC_PLUGIN_TO_WIDGET);
                        promptProviderListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString());
                        promptProviderListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString(), myProject);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            log.error("[sendMessageToPlugin] get extensionId error ==> {}", ex);
        }
        // Delivery goes to both PromptService and ExtensionService; each is handed the raw
        // "message" string, not the parsed object.
        PromptService.getInstance().publishMessageFromWidget(myProject, widgetId,widgetMessage);
        ExtensionService.getInstance().publishMessageFromWidget(myProject, widgetId, widgetMessage);
    }

    private void setChatID(String chatId) {
        this.myChatId = chatId;
    }

    private void showWebDialog(String urlValue, String type) {
        SwingUtilities.invokeLater(() -> {
            //可能由于多个请求导致页面多次打开，防止打开多个页面
            if (showWebDialog == null || !showWebDialog.isShowing()) {
                showWebDialog = new ShowWebDialog(myProject, urlValue, type);
                // The dialog is modal, so show() blocks this EDT task until the dialog closes.
                showWebDialog.setModal(true);
                showWebDialog.show();
            }
        });
    }

    private void closeWebDialog() {
        SwingUtilities.invokeLater(() -> {
            //仅在页面正在显示时关闭
            if (showWebDialog != null && showWebDialog.isShowing()) {
                showWebDialog.close(0);
            }
        });
    }

    /**
     * 提示未选中文字消息
     *
     * @param message            警告消息文本，允许为空
     * @param isNeedCheckLogin   是否检查登录状态
     */
    private void showTextRequiredMessage(String message, boolean isNeedCheckLogin) {
        // When login is required and missing, only the login prompt is shown and the text warning
        // is skipped.
        if (isNeedCheckLogin && !LoginService.getInstance().isLogin()) {
            NotificationUtil.myWarn(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("login.required"), null);
            LoginService.getInstance().checkLogin(myProject);
            return;
        }
        // A null, empty or whitespace-only message falls back to the localized "select text"
        // warning.
        String msg = StringUtil.isEmptyOrSpaces(message)
                ? I18nBundle.message("select.text.required")
                : message;
        NotificationUtil.myWarn(myProject, PluginInfoUtils.getPluginName(), msg, null);
    }

    /**
     * 反馈Bug和需求，通过选择本地文件的方式获取图片的绝对路径、文件大小、文件名
     *
     * @param project 项目
     */
    private void selectPicturesFeedback(@NotNull Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = "";
            double fileSize = 0.00;
            String fileName = "";
            FileChooserDescriptor descriptor = new FileChooserDescriptor(
                    true, false, false, false, false, true);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(candidate -> FileUtil.isFeedBackPictureType(candidate));
            descriptor.setForcedToUseIdeaFileChooser(true);
            VirtualFile[] selectedFiles = FileChooser.chooseFiles(descriptor, project, null);
            // Cancelling the chooser sends nothing back to the chat view, unlike selectPicture
            // which replies with an empty array.
            if (selectedFiles.length == 0) {
                return;
            }
            List<JSONObject> valueList = new ArrayList<>();
            for (VirtualFile file : selectedFiles) {
                if (file != null) {
                    absolutePath = file.getPath();
                    // Size is reported in KiB, e.g. 2560 bytes gives 2.5.
                    fileSize = file.getLength() / 1024.00;
                    fileName = file.getName();
                    JSONObject value = new JSONObject();
                    value.put("absolutePath", absolutePath);
                    value.put("pictureSize", fileSize);
                    value.put("fileName", fileName);
                    valueList.add(value);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_FEED_BACK_SELECT_FILE.getType());
            // The list is stored as an array here, while selectPicture and selectAttachmentUpload
            // send their arrays as JSON strings; the receiver must accept both shapes.
            jsonObject.put("value", valueList);
            getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * 获取图片的绝对路径、base64格式文本、文件大小
     *
     * @param project 项目
     */
    private void selectPicture(@NotNull Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = "";
            String relativePath = "";
            double fileSize = 0.00;
            FileChooserDescriptor descriptor = new FileChooserDescriptor(
                    true, false, false, false, false, true);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(candidate -> FileUtil.isSupportPictureType(candidate));
            descriptor.setForcedToUseIdeaFileChooser(true);
            VirtualFile[] files = FileChooser.chooseFiles(descriptor, project, null);
            JSONArray array = new JSONArray();
            for (VirtualFile file : files) {
                if (file != null) {
                    absolutePath = file.getPath();
                    relativePath = FileUtil.getRelativeFilePath(file, project);
                    fileSize = file.getLength() / 1024.00;
                    String content = "";
                    // getExtension() returns null for files without an extension, and the chooser
                    // filter decides whether such files can reach this line.
                    String fileExtension = file.getExtension().toLowerCase(Locale.ROOT);
                    try {
                        byte[] fileBytes = file.contentsToByteArray();
                        // Builds a data URL such as "data:image/png;base64,..."; the lower-cased
                        // extension is used directly as the MIME subtype.
                        content = "data:image/" + fileExtension + ";base64," + Base64.getEncoder().encodeToString(fileBytes);
                    } catch (IOException e) {
                        log.error("get picture base64 context error: {}", e.getMessage());
                    }
                    JSONObject value = new JSONObject();
                    value.put("absolutePath", absolutePath);
                    value.put("path", relativePath);
                    value.put("pictureSize", fileSize);
                    value.put("base64", content);
                    array.add(value);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_PICTURE_INFO.getType());
            jsonObject.put("value", JSON.toJSONString(array));
            getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * 选择上传附件
     *
     * @param project 项目
     */
    private void selectAttachmentUpload(@NotNull Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            FileChooserDescriptor descriptor = new FileChooserDescriptor(
                    true, false, false, false, false, true);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(candidate -> FileUtil.isSupportAttachmentType(candidate));
            descriptor.setForcedToUseIdeaFileChooser(true);
            VirtualFile[] files = FileChooser.chooseFiles(descriptor, project, null);
            JSONArray array = new JSONArray();
            for (VirtualFile file : files) {
                if (file != null) {
                    String absolutePath = file.getPath();
                    String relativePath = FileUtil.getRelativeFilePath(file, project);
                    double fileSize = file.getLength() / 1024.00;
                    JSONObject value = new JSONObject();
                    value.put("absolutePath", absolutePath);
                    value.put("path", relativePath);
                    value.put("size", fileSize);
                    // Only picture attachments carry inline base64 content; other attachment types
                    // send path and size alone.
                    if (FileUtil.isSupportPictureType(file)) {
                        String content = "";
                        String fileExtension = file.getExtension().toLowerCase(Locale.ROOT);
                        try {
                            byte[] fileBytes = file.contentsToByteArray();
                            content = "data:image/" + fileExtension + ";base64," + Base64.getEncoder().encodeToString(fileBytes);
                        } catch (IOException e) {
                            log.error("get attachment base64 context error: {}", e.getMessage());
                        }
                        value.put("base64", content);
                    }
                    array.add(value);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_ATTACHMENT_UPLOAD_INFO.getType());
            jsonObject.put("value", JSON.toJSONString(array));
            getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * 预览图片，返回预览结果
     *
     * @param project      项目
     * @param messageValue 消息内容
     */
    private void previewPicture(@NotNull Project project, @NotNull String messageValue) {
        JSONObject value = JSON.parseObject(messageValue);
        String absolutePath = value.getString("absolutePath");
        String base64 = value.getString("base64");
        String title = value.getString("title");
        // A local path takes precedence over base64 content; base64 is used only when no path is
        // given.
        if (StringUtils.isNotBlank(absolutePath)) {
            VirtualFile file = LocalFileSystem.getInstance().findFileByPath(absolutePath);
            if (file != null) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    FileEditorManager.getInstance(project).openFile(file, true);
                });
                // Success is reported as soon as the file is found, before the queued openFile
                // runs.
                previewPictureResult(true, title);
            } else {
                previewPictureResult(false, title);
            }
        } else if (StringUtils.isNotBlank(base64)) {
            boolean isPreViewSuccess = FileUtil.previewBase64AsVirtualFile(myProject, base64, title);
            previewPictureResult(isPreViewSuccess, title);
        } else {
            previewPictureResult(false, title);
        }
    }

    /**
     * 预览图片结果
     *
     * @param success  是否预览成功
     * @param fileName 图片名称
     */
    private void previewPictureResult(boolean success, String fileName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_PICTURE_PREVIEW_INFO.getType());
        JSONObject valueObject = new JSONObject();
        valueObject.put("isPreviewSuccess", success);
        valueObject.put("title", fileName);
        jsonObject.put("value", JSON.toJSONString(valueObject));
        getInstance(myProject).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    /**
     * 获取反馈者联系信息
     */
    private void getUserContact() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_USER_CONTACT.getType());
        jsonObject.put("value", PluginManagerService.getInstance().getFeedbackUserContact());
        getInstance(myProject).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    @NotNull
    private static DottingEntity updateDottingEntity(DotEntity collectionData, String line, DottingRequestInfo dottingRequestInfo, String content) {
        collectionData.setOutput(StringUtils.isNotBlank(content) ? content : "");
        collectionData.setOutputParameter(line);
        // Elapsed times are in milliseconds and stored as strings, e.g. start 1000 and first token
        // 1350 give "350".
        collectionData.setFirstElapsedTime((dottingRequestInfo.firstTokenTime - dottingRequestInfo.startTime) + "");
        collectionData.setSumElapsedTime((System.currentTimeMillis() - dottingRequestInfo.startTime) + "");
        // Converts by round-tripping through JSON, so only fields whose names match in DotEntity
        // and DottingEntity are carried over.
        DottingEntity dottingEntity = JSONObject.parseObject(JSONObject.toJSONString(collectionData), DottingEntity.class);
        dottingEntity.setRespEndTime(dottingRequestInfo.respEndTime);
        dottingEntity.setRespStartTime(dottingRequestInfo.respStartTime);
        return dottingEntity;
    }

    /**
     * 解析真实的数据
     *
     * @param message json字符串
     * @return 真实的字符串
     */
    private String parseRealData(String message) {
        try {
            // Removes only the first "data:" occurrence, which is expected to be a
            // server-sent-event prefix before a JSON array.
            message = message.replaceFirst("data:", "");
            JSONArray array = JSONArray.parseArray(message);
            // Returns the first non-null element of the array as a string; an empty array or any
            // parse failure yields "".
            return array.stream()
                    .filter(Objects::nonNull)
                    .findFirst()
                    .map(Objects::toString)
                    .orElse("");
        } catch (Exception e) {
            log.error("[sendMessage] RealEventSource parseRealData has error={}", e);
            return "";
        }
    }

    /**
     * 复制代码
     *
     * @param jsonObjectMessage 包含复制文本、requestId和代码列表的消息
     */
    public void copyText(@NotNull JSONObject jsonObjectMessage) {
        String text = jsonObjectMessage.getString("value");
        String requestId = jsonObjectMessage.getString("requestId");
        JSONArray codeList = jsonObjectMessage.getJSONArray("codeList");
        // The copied text and request id are recorded before touching the clipboard so later paste
        // tracking can match them.
        DevelopBehaviorService.getInstance(myProject).setCopiedContent(text);
        DevelopBehaviorService.getInstance(myProject).setCopiedRequestId(requestId);
        // 创建一个包含文本的 StringSelection 对象
        Transferable contents = new StringSelection(text);
        CopyPasteManager.getInstance().setContents(contents);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.COPY_SUCCEED.getType());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        // Telemetry is recorded after the copy-success notice, so a telemetry failure cannot hide
        // a completed copy from the user.
        addCodehubDotDateByCodeList(codeList);
    }

    /**
     * 分享时打点
     *
     * @param jsonObject 包含代码列表和消息列表的分享内容
     */
    private void shareContentDotting(JSONObject jsonObject) {
        JSONArray codeList = jsonObject.getJSONArray("codeList");
        JSONArray messageList = jsonObject.getJSONArray("messageList");
        addCodehubDotDateByCodeList(codeList);
        if (messageList != null && !messageList.isEmpty()) {
            messageList.forEach(message -> {
                // Each message is scheduled separately on the application thread, and the chat id
                // is read when each task runs, not when it is scheduled.
                ApplicationManager.getApplication().invokeLater(() -> DottingService.getInstance(myProject).dottingAccept(JSON.toJSONString(message),myChatId));
            });
        }
    }

    /**
     * 通过代码信息打点
     *
     * @param codeList 代码信息列表，允许为空
     */
    private void addCodehubDotDateByCodeList(JSONArray codeList) {
        if (codeList == null) {
            return;
        }
        for (Object item : codeList) {
            // Entries that are not JSON objects are skipped silently.
            if (item instanceof JSONObject codeInfo) {
                String language = codeInfo.getString("language");
                String codeRequestId = codeInfo.getString("requestId");
                String code = codeInfo.getString("codeValue");
                CodeHubTelemetryAcceptService.getInstance(myProject).addAcceptContent(codeRequestId, code, null, null, language);
            }
        }
    }

    /**
     * 复制svg图片到剪贴板
     *
     * @param svgContent 图片信息
     * @param themeColor 主题色
     */
    public void copySvgToClipboard(String svgContent, String themeColor) {
        try {
            // The SVG arrives as a JSON array of integers; any parse or copy failure is reported
            // to the view as COPY_FAIL.
            List<Integer> svgDate = JSONArray.parseArray(svgContent, Integer.class);
            SvgToClipboard.copySvgToClipboard(svgDate, themeColor);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.COPY_SUCCEED.getType());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.COPY_FAIL.getType());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    private void returnRightClickPasteText(@NotNull Project project) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            // Only plain-text clipboard content is sent back. If the clipboard holds anything
            // else, nothing is sent.
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                String clipboardContent = (String) clipboard.getData(DataFlavor.stringFlavor);
                JSONObject clipboardContentMessage = new JSONObject();
                clipboardContentMessage.put("type", ChatMessagePostType.RETURN_RIGHT_CLICK_PASTE_TEXT.getType());
                clipboardContentMessage.put("value", clipboardContent);
                getInstance(project).sendChatMessage(JSON.toJSONString(clipboardContentMessage), false, false);
            }
        } catch (UnsupportedFlavorException | IOException e) {
            log.error("[RightClickPaste] get clipboard content error :", e);
        }
    }

    private void saveAsImage(String imageContent, String title) {
        // The image arrives as a JSON array of integers. byteValue keeps only the low 8 bits, so
        // 255 becomes (byte) -1.
        List<Integer> imageData = JSONArray.parseArray(imageContent, Integer.class);
        byte[] imageBytes = new byte[imageData.size()];
        for (int i = 0; i < imageData.size(); i++) {
            imageBytes[i] = imageData.get(i).byteValue();
        }
        FileUtils.saveToFile(
            imageBytes, title, "png", I18nBundle.message("conversation.image.export.succeed"), myProject
        );
    }
    private void insertCode(String text, String menuTaskType, String utFilePath, String requestId) {
        // The line count is newlines plus one. For example, "a\nb" counts as 2 lines, and an empty
        // text still counts as 1.
        long insertedContentLength = StringUtils.countMatches(text, "\n") + 1;
        DevelopBehaviorService.getInstance(myProject)
            .updateCodeLines(insertedContentLength, 0, 0, insertedContentLength, 0, 0);
        // 记录采纳接受的代码量
        DevelopBehaviorService.getInstance(myProject).updateTotalModified(text);
        // UT tasks with a target path go through the save dialog. All other inserts go into the
        // current editor.
        if (menuTaskType != null
            && (menuTaskType.equals("ut-generate") || menuTaskType.equals("ut-QA-show"))
            && StringUtil.isNotEmpty(utFilePath)) {
            openNew(text, utFilePath, menuTaskType, requestId);
        } else {
            EditorUtils.insertAndFormatText(myProject, text, utFilePath, menuTaskType, requestId);
        }
    }
    private void openNewFile(
        @NotNull String text, @Nullable String utFilePath, @Nullable String menuTask, String requestId
        ) {
        // The UT helpers run only in IntelliJ or CLion, and only with a non-empty path. Every
        // other case goes through the save dialog.
        if (StringUtil.isNotEmpty(utFilePath) && (CommonUtil.isInIntellij() || CommonUtil.isInClion()) && (
            "ut-generate".equals(menuTask) || "ut-QA-show".equals(menuTask))) {
            openNewUT(text, utFilePath);
        } else {
            openNew(text, utFilePath, menuTask, requestId);
        }
    }
    private void openNewUT(@NotNull String text, @NotNull String utFilePath) {
        ApplicationManager.getApplication().invokeLater(() -> {
            Optional<String> result = Optional.empty();
            // Java files are only handled in IntelliJ and .cpp files only in CLion. Any other
            // match leaves result empty, so nothing is opened.
            if (CommonUtil.isInIntellij() && utFilePath.endsWith(".java")) {
                result = com.huawei.utcore.java.utils.FileUtil.create(text, utFilePath, myProject);
            }
            if (CommonUtil.isInClion() && utFilePath.endsWith(".cpp")) {
                result = CppFileUtil.create(text, utFilePath, myProject);
            }
            result.ifPresent(path -> {
                VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
                if (virtualFile == null) {
                    log.error("[{}] virtualFile is null", path);
                    return;
                }
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
                refreshOpenFiles();
            });
        });
    }

    /**
     * Open new
     *
     * @param text Text description
     * @param utFilePath FilePath
     */
    public void openNew(
        @NotNull String text, @Nullable String utFilePath, @Nullable String menuTask, String requestId
    ) {
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFileWrapper virtualFileWrapper = null;
            String fileName = StringUtils.EMPTY;
            // The save dialog is shown again each time writing fails with FileNotFoundException,
            // which covers bad names. Any other IOException ends the loop. Cancelling the dialog,
            // which gives a null wrapper, also ends it.
            while (true) {
                Pair<VirtualFileWrapper, String> saveResult = createFileSaveDialog(utFilePath, menuTask);
                virtualFileWrapper = saveResult.first;
                fileName = saveResult.second;
                if (virtualFileWrapper == null) {
                    log.error("virtualFileWrapper is null");
                    return;
                }
                try {
                    com.intellij.openapi.util.io.FileUtil.writeToFile(virtualFileWrapper.getFile(), text);
                } catch (FileNotFoundException e) {
                    log.error(e.getMessage());
                    NotificationUtil.warn(
                        myProject,
                        PluginInfoUtils.getPluginName(),
                        I18nBundle.message("creat.file.failed.file.name.abnormal.message"),
                        null
                    );
                    continue; // 重新弹出保存文件窗口
                } catch (IOException e) {
                    log.error(e.getMessage());
                    NotificationUtil.warn(
                        myProject,
                        PluginInfoUtils.getPluginName(),
                        I18nBundle.message("creat.file.failed.error.message"),
                        null
                    );
                    return; // 结束方法执行
                }
                VirtualFile virtualFile = virtualFileWrapper.getVirtualFile();
                if (virtualFile == null) {
                    log.error("[{}] virtualFile is null", fileName);
                    return;
                }
                FileEditorManager.getInstance(myProject).openFile(virtualFile, false);
                refreshOpenFiles();
                // 添加采纳
                CodeHubTelemetryAcceptService.getInstance(myProject).addAcceptContent(requestId, text, virtualFile, null);
                break; // 退出循环，文件保存成功
            }
        });
    }
    private Pair<VirtualFileWrapper, String> createFileSaveDialog(@Nullable String utFilePath,
        @Nullable String menuTask) {
        FileSaverDescriptor descriptor = new FileSaverDescriptor(
            I18nBundle.message("chat.save.code"), StringUtils.EMPTY
        );
        FileSaverDialog dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, myProject);
        VirtualFileWrapper virtualFileWrapper = null;
        String fileName = StringUtils.EMPTY;
        // For UT tasks, the dialog opens in the target folder with the UT file name, and the
        // folder is created first if it is missing. In every other case, a random name like
        // code_<uuid>.txt is suggested.
        if (menuTask != null && (menuTask.equals("ut-generate") || menuTask.equals("ut-QA-show"))
            && StringUtil.isNotEmpty(utFilePath)) {
            Path path = Paths.get(utFilePath);
            fileName = path.getFileName().toString();
            Path parent = path.getParent();
            // 目录不存在则递归创建目录
            if (parent != null && !Files.exists(parent)) {
                try {
                    Files.createDirectories(parent);
                } catch (IOException e) {
                    log.error("UT File Directory Create Failed!");
                    // A failure to create the directory is rethrown unchecked. It is not caught by
                    // the save loop in openNew.
                    throw new RuntimeException(e);
                }
            }
            virtualFileWrapper = dialog.save(parent, fileName);
        } else {
            fileName = String.format("code_%s.txt", UUID.randomUUID());
            virtualFileWrapper = dialog.save(fileName);
        }
        return Pair.create(virtualFileWrapper, fileName);
    }

    /**
     * save markdown
     *
     * @param text text
     */
    public void saveMarkdown(@NotNull String text, String title) {
        // Replaces characters that are not allowed in file names with "_". For example, "a/b:c?"
        // becomes "a_b_c_".
        String fileName = title.replaceAll("[<>:\"/\\\\|?*]", "_");
        FileUtils.saveToFile(
            text, fileName, "md", I18nBundle.message("conversation.export.succeed"), myProject
        );
    }

    private void exportUserQuestions(JSONObject jsonObjectMessage) {
        try {
            String sessionId = jsonObjectMessage.getString("chatId");
            String title = jsonObjectMessage.getString("title");
            String response = CodeAgentKernelService.getInstance(myProject).getAllUserQuestions(sessionId);

            if (StringUtils.isBlank(response)) {
                log.warn("exportUserQuestions: response is empty, sessionId: {}", sessionId);
                return;
            }

            com.alibaba.fastjson.JSONArray messages = com.alibaba.fastjson.JSON.parseArray(response);
            StringBuilder markdown = new StringBuilder();

            for (int i = 0; i < messages.size(); i++) {
                com.alibaba.fastjson.JSONObject message = messages.getJSONObject(i);
                // This assumes every message has an info object. One without it throws, and the
                // outer catch then drops the whole export.
                String agentType = messages.getJSONObject(i).getJSONObject("info").getString("agent");
                com.alibaba.fastjson.JSONArray parts = message.getJSONArray("parts");
                if (parts == null || parts.isEmpty() || agentType == null) {
                    continue;
                }

                // 查找 type 为 "text" 的元素并获取 text 字段
                for (int j = 0; j < parts.size(); j++) {
                    com.alibaba.fastjson.JSONObject part = parts.getJSONObject(j);
                    JSONObject metadata = part.getJSONObject("metadata");
                    // Text parts always count for the "Pangu_Doer_in_CodeArts" agent. For the
                    // "build" agent they count only when metadata marks them as user input. &&
                    // binds before ||, so the metadata check applies only to "build". If
                    // isUserInput is absent, the unboxing throws.
                    if ("text".equalsIgnoreCase(part.getString("type")) &&
                        ("Pangu_Doer_in_CodeArts".equals(agentType)
                            || "build".equals(agentType) && metadata != null && metadata.getBoolean("isUserInput"))) {
                        String text = part.getString("text");
                        if (StringUtils.isNotBlank(text)) {
                            markdown.append(text).append("\n\n");
                        }
                    }
                }
            }
            saveMarkdown(markdown.toString(), title);
        } catch (Exception e) {
            log.error("exportUserQuestions error: {}", e.getMessage(), e);
        }
    }

    private void exportAllSessionContent(JSONObject jsonObjectMessage) {
        try {
            String sessionId = jsonObjectMessage.getString("chatId");
            if (StringUtils.isBlank(sessionId)) {
                log.warn("exportAllSessionContent: chatId is blank");
                return;
            }

            // 获取主会话消息
            String response = CodeAgentKernelService.getInstance(myProject).getAllSessionContent(sessionId);
            if (StringUtils.isBlank(response)) {
                log.warn("exportAllSessionContent: response is empty, sessionId: {}", sessionId);
                return;
            }
            com.alibaba.fastjson.JSONArray messages = new com.alibaba.fastjson.JSONArray();
            // Only a response starting with "[" is parsed. Any other non-blank body is treated as
            // an empty message list rather than an error.
            if (response.startsWith("[")) {
                messages = com.alibaba.fastjson.JSON.parseArray(response);
            }
            log.info("exportAllSessionContent: main session message length: {}", messages.size());

            // 收集所有subagent的sessionId
            java.util.List<String> subagentSessionIds = new java.util.ArrayList<>();
            // Gathers each distinct sub-agent session id from "task" tool parts, keeping the order
            // they first appear in. A list is used, so the duplicate check costs time linear in
            // the number of sub-agents.
            for (int i = 0; i < messages.size(); i++) {
                com.alibaba.fastjson.JSONObject message = messages.getJSONObject(i);
                com.alibaba.fastjson.JSONArray parts = message.getJSONArray("parts");
                if (parts == null || parts.isEmpty()) {
                    continue;
                }

                for (int j = 0; j < parts.size(); j++) {
                    com.alibaba.fastjson.JSONObject part = parts.getJSONObject(j);
                    if ("tool".equalsIgnoreCase(part.getString("type")) &&
                        "task".equalsIgnoreCase(part.getString("tool"))) {
                        JSONObject state = part.getJSONObject("state");
                        if (state != null) {
                            JSONObject metadata = state.getJSONObject("metadata");
                            if (metadata != null) {
                                String subagentSessionId = metadata.getString("sessionId");
                                if (StringUtils.isNotBlank(subagentSessionId)) {
                                    if (!subagentSessionIds.contains(subagentSessionId)) {
                                        subagentSessionIds.add(subagentSessionId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            log.info("exportAllSessionContent: found {} subagents", subagentSessionIds.size());

            // 获取每个subagent的消息
            JSONObject subagentMessagesMap = new JSONObject();
            // Each sub-agent is fetched on its own. When one fails, it is given an empty array, so
            // the export still goes ahead with the rest.
            for (String subagentSessionId : subagentSessionIds) {
                try {
                    String subagentResponse = CodeAgentKernelService.getInstance(myProject).getAllSessionContent(subagentSessionId);
                    com.alibaba.fastjson.JSONArray subagentMessages = new com.alibaba.fastjson.JSONArray();
                    if (StringUtils.isNotBlank(subagentResponse) && subagentResponse.startsWith("[")) {
                        subagentMessages = com.alibaba.fastjson.JSON.parseArray(subagentResponse);
                    }
                    log.info("exportAllSessionContent: subagent {} message length: {}", subagentSessionId, subagentMessages.size());
                    subagentMessagesMap.put(subagentSessionId, subagentMessages);
                } catch (Exception e) {
                    log.error("exportAllSessionContent: failed to get subagent {} messages: {}", subagentSessionId, e.getMessage(), e);
                    subagentMessagesMap.put(subagentSessionId, new com.alibaba.fastjson.JSONArray());
                }
            }

            JSONObject valueObj = new JSONObject();
            valueObj.put("messages", messages);
            valueObj.put("chatId", sessionId);
            valueObj.put("subagentMessages", subagentMessagesMap);

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_ALL_SESSION_CONTENT_FOR_EXPORT.getType());
            chatMessage.setValue(valueObj.toJSONString());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            log.error("exportAllSessionContent error: {}", e.getMessage(), e);
        }
    }

    private void postLocalHistoryFile() {
        // requireNonNull fails fast if the persistent state object is missing. A null stateValue
        // just means there is no history, so nothing is sent.
        String historyMapValue = Objects.requireNonNull(ChatHistoryPersistentState.getInstance()
            .getState()).stateValue;
        if (historyMapValue == null) {
            return;
        }
        JSONObject historyMessage = JSONObject.parseObject(historyMapValue);
        Map<String, Object> newChatMap = new HashMap<>();
        historyMessage.keySet().forEach(chatId -> {
            Object messageObject = historyMessage.get(chatId);
            Map entiy = (Map)messageObject;
            // Expired chats are left out of the map sent to the view, but the stored state is not
            // rewritten here. Each entry must be a map with a timestamp, or this line throws.
            if (!isExpired(entiy.get("timestamp").toString())) {
                newChatMap.put(chatId, entiy);
            }
        });
        String updateHistoryMap = JSONObject.toJSONString(newChatMap);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_MAP.getType());
        chatMessage.setValue(updateHistoryMap);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }
    private void updateLocalHistoryFile(String messageValue) {
        ChatHistoryPersistentState.getInstance().stateValue = messageValue;
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_MAP.getType());
        chatMessage.setValue(messageValue);
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        // The tool window is only refreshed once init is false, no work is pending, and a refresh
        // was asked for. The same guard is repeated in the two history methods below.
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    private void getChatSessionHistory() {
        sendChatHistoryMessage();
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    private void getChatSessionHistoryByAgent(JSONObject jsonObjectMessage) {
        // The session list is fetched on a pooled thread, not the calling thread. Because of this,
        // the refresh check below may run before the list has been sent.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            sendChatHistoryListByAgent(jsonObjectMessage);
        });
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    public void sendChatHistoryListByAgent(JSONObject jsonObjectMessage) {
        try {
            long start = System.currentTimeMillis();
            JSONArray sessions = new JSONArray();
            Response response = CodeAgentKernelService.getInstance(myProject).getSession(jsonObjectMessage);
            // When the response or its body is missing, sessions stays an empty array, so an empty
            // list is still sent to the chat view.
            if (response != null && response.body() != null) {
                String responseStr = response.body().string();
                sessions = JSON.parseArray(responseStr);
                log.debug("getSessionList sessions: {}", responseStr);
            }
            log.info("getSessionList costTime: {}", System.currentTimeMillis() - start);
            List<JSONObject> result = filterNoSubAgent(sessions);
            updateQueueTaskStatus(result);

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_LIST.getType());
            // The X-Next-Cursor header is passed on as-is for paging. It is null when there was no
            // response, and the list is then empty.
            String xNextCursor = response != null ? response.header("X-Next-Cursor") : null;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", result);
            jsonObject.put("xNextCursor", xNextCursor);
            chatMessage.setValue(jsonObject.toString());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            log.error("getSessionList error: {}", e.getMessage());
        }
    }

    private void updateQueueTaskStatus(List<JSONObject> result) {
        Iterator<JSONObject> iterator = result.iterator();
        while (iterator.hasNext()) {
            JSONObject res = iterator.next();
            String sessionId = res.getString("id");
            // A session still in pollTaskIdMap whose queued task is not yet answering is reported
            // as busy, and its title comes from the first queued part. Only that first part is
            // read, and only when the parts array is not empty.
            if (pollTaskIdMap.containsKey(sessionId) && !pollTaskIdMap.get(sessionId).isAnswering()) {
                // 设置状态为busy
                JSONObject status = new JSONObject();
                status.put("type", "busy");
                res.put("status", status);

                QueueMessageInfo sessionHistory = pollTaskIdMap.get(sessionId);
                JSONArray partsArray = sessionHistory.getPartsArray();
                if (!partsArray.isEmpty()) {
                    JSONObject sessionTitle = (JSONObject) partsArray.get(0);
                    String title = sessionTitle.getString("text");
                    if (StringUtils.isNotBlank(title)) {
                        res.put("title", title);
                    }
                }
            } else if (queueSessionTitleCache.containsKey(sessionId)) {
                String title = getInstance(myProject).getQueueSessionTitleCache().get(sessionId);
                // 处理title为New session的情况
                String kernelTitle = res.getString("title");
                if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(kernelTitle) && kernelTitle.startsWith("New session")) {
                    res.put("title", title);
                }
            } else if (queueSessionTitleFullCache.containsKey(sessionId)) {
                String title = getInstance(myProject).getQueueSessionTitleFullCache().get(sessionId);
                // 处理title为New session的情况
                String kernelTitle = res.getString("title");
                if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(kernelTitle) && kernelTitle.startsWith("New session")) {
                    res.put("title", title);
                }
            } else if (StringUtils.isNotBlank(res.getString("title")) && res.getString("title").startsWith("New session")) {
                // 移除标题以"New session"开头的会话
                iterator.remove();
            }
        }
    }
    @NotNull
    public static List<JSONObject> filterNoSubAgent(JSONArray sessions) {
        List<JSONObject> result = new ArrayList<>();
        // An empty input gives an empty mutable list, never null. A null input throws here.
        if (!sessions.isEmpty()) {
            for (int i = 0; i < sessions.size(); i++) {
                JSONObject item = sessions.getJSONObject(i);
                // Any session that has a parentID key is dropped, whatever the value, so only
                // top-level sessions reach the history list. For example, three sessions where one
                // has parentID give a list of two.
                if (item.containsKey("parentID")) {
                    continue;
                }
                result.add(item);
            }
        }
        return result;
    }

    private void getChatSessionHistoryDetailByAgent(JSONObject jsonObjectMessage) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String sessionId = jsonObjectMessage.getString("chatId");
                log.debug("getChatSessionHistoryDetailByAgent start! sessionId {}", sessionId);
                long startTime = System.currentTimeMillis();
                String sessionDetail = CodeAgentKernelService.getInstance(myProject).getSessionDetail(sessionId, null, null, jsonObjectMessage);
                log.debug("getChatSessionHistoryDetailByAgent getSessionDetail end! sessionId {}", sessionId);

                JSONObject extraParams = jsonObjectMessage.getJSONObject("extraParams");

                // The title is kept out of the debug log only; extraParams itself is sent
                // unchanged.
                SimplePropertyPreFilter extraParamsFilter = new SimplePropertyPreFilter();
                extraParamsFilter.getExcludes().add("title");

                log.debug("get chat session history sessionId {} extraParams:{}", sessionId,
                    extraParams == null ? null : JSON.toJSONString(extraParams, extraParamsFilter));

                JSONArray sessionInfo = new JSONArray();
                // Only a JSON array is parsed as history. Any other reply, such as an error text,
                // is logged and gives an empty history, so the message sequence still runs with no
                // "transferring" batches.
                if (sessionDetail.startsWith("[")) {
                    sessionInfo = JSON.parseArray(sessionDetail);
                } else {
                    log.info("sessionDetail: {}", JSONObject.toJSONString(sessionDetail));
                }

                // From here on extraParams is never null, because setExtraInfo and the "end"
                // message both read and write it.
                extraParams = extraParams == null ? new JSONObject() : extraParams;
                JSONObject emptyParam = new JSONObject();
                JSONArray emptyMessage = new JSONArray();
                QueueStatusResponse queueStatusResponse = null;

                log.info("sendChatSessionInfoMessage start {}", sessionId);
                // The webview expects "start", then zero or more "transferring", then "end". The
                // "end" message alone carries extraParams and the queue status, so setExtraInfo
                // must run before it.
                sendChatSessionInfoMessageNew("start", emptyParam, emptyMessage, null, jsonObjectMessage);

                QueueMessageInfo messageInfo = pollTaskIdMap.get(sessionId);
                // The queue status is checked only for a session that is not answering yet; a
                // session that is already answering goes straight to the history replay below.
                if (Objects.nonNull(messageInfo) && !messageInfo.isAnswering()) {
                    String modelId = messageInfo.getModelId();
                    String pollTaskId = messageInfo.getPollTaskId();
                    queueStatusResponse = QueueUtils.checkQueueStatus(myProject, pollTaskId, modelId);
                }

                // A session that is only in pollFullTaskIdMap gets a synthetic QUEUE_FULL status
                // with position -1. This branch runs only when pollTaskIdMap has no entry, so a
                // live poll entry always wins.
                if (Objects.isNull(messageInfo) && Objects.nonNull(pollFullTaskIdMap.get(sessionId))) {
                    messageInfo = pollFullTaskIdMap.get(sessionId);
                    queueStatusResponse = new QueueStatusResponse();
                    queueStatusResponse.setStatus(QueueStatusEnum.QUEUE_FULL.getType());
                    queueStatusResponse.setQueuePosition(-1);
                }

                // While the question is still queued (waiting or queue full) and not yet
                // submitted, the history messages are held back and a queue message is sent in
                // their place. messageInfo is never null here, because queueStatusResponse is only
                // set when one of the two maps has an entry.
                if (Objects.nonNull(queueStatusResponse) && QueueStatusEnum.WAITING.getType().equals(queueStatusResponse.getStatus()) && !messageInfo.isQuestionSubmit()) {
                    sendQueueMessage("transferring", queueStatusResponse, messageInfo, sessionId);
                } else if (Objects.nonNull(queueStatusResponse) && QueueStatusEnum.QUEUE_FULL.getType().equals(queueStatusResponse.getStatus()) && !messageInfo.isQuestionSubmit()) {
                    sendQueueMessage("transferring", queueStatusResponse, messageInfo, sessionId);
                } else {
                    splitSessionInfo(sessionInfo).forEach(messageJsonArray -> {
                        log.info("sendChatSessionInfoMessage transferring {}", sessionId);
                        sendChatSessionInfoMessageNew("transferring", emptyParam, messageJsonArray, null, jsonObjectMessage);
                    });
                }

                setExtraInfo(sessionId, extraParams);

                log.info("sendChatSessionInfoMessage end {}", sessionId);
                sendChatSessionInfoMessageNew("end", extraParams, emptyMessage, queueStatusResponse, jsonObjectMessage);

                JSONObject globalLoadingFinish = new JSONObject();
                globalLoadingFinish.put("type", "globalLoadingFinish");
                log.debug("globalLoadingFinish sent to webview, trigger: getChatSessionHistoryDetailByAgent, sessionId: {}", sessionId);
                sendChatMessage(JSON.toJSONString(globalLoadingFinish), false, false);

                log.info("getChatSessionHistoryDetailByAgent timeCost {} {}", sessionId, System.currentTimeMillis() - startTime);
                SessionSubSessionMapping subSessionMapping = CodeAgentKernelService.getInstance(myProject).getSessionSubSessionMapping();
                Set<String> subSessionIds = subSessionMapping.getSubSessionIds(sessionId);
                log.info("getChatSessionHistoryDetailByAgent getPermission sessionId: {}", sessionId);
                JSONArray permissions = CodeAgentKernelService.getInstance(myProject).getPermission();
                log.info("getChatSessionHistoryDetailByAgent send toolCallAsk {} {}", sessionId, permissions.size());
                if (!permissions.isEmpty()) {
                    for (int i = 0; i < permissions.size(); i++) {
                        JSONObject item = permissions.getJSONObject(i);
                        // A pending permission is replayed when it belongs to this session or to
                        // one of its sub-sessions. A null subSessionIds set only means the direct
                        // match is checked.
                        if (sessionId.equals(item.getString("sessionID")) || (CollectionUtils.isNotEmpty(subSessionIds) && subSessionIds.contains(item.getString("sessionID")))) {
                            Map<String, Object> toolCallAsk = new HashMap<>();
                            toolCallAsk.put("type", "toolCallAsk");
                            toolCallAsk.put("toolCallId", item.getJSONObject("tool").getString("callID"));
                            String toolName = item.getString("permission");
                            // The "blacklisted_" marker is removed from the tool name before it is
                            // shown. Whether a request is blacklisted travels separately, through
                            // the metadata "blacklisted" object.
                            if (StringUtils.isNotBlank(toolName) && toolName.contains("blacklisted_")) {
                                toolName = toolName.replaceAll("blacklisted_", "");
                            }
                            toolCallAsk.put("toolName", toolName);
                            toolCallAsk.put("id", item.getString("id"));
                            toolCallAsk.put("patterns", item.getJSONArray("patterns"));
                            toolCallAsk.put("chatId", sessionId);
                            if (CodeAgentKernelService.getTemSessionIdMap().containsKey(sessionId)) {
                                toolCallAsk.put("tmpChatId", CodeAgentKernelService.getTemSessionIdMap().get(sessionId));
                            }
                            JSONObject metadata = item.getJSONObject("metadata");
                            AgentPermissionAskVO agentPermissionAskVO = new AgentPermissionAskVO();
                            agentPermissionAskVO.setToolName(toolName);
                            agentPermissionAskVO.setPatterns(item.getJSONArray("patterns"));
                            agentPermissionAskVO.setAlways(item.getJSONArray("always"));
                            agentPermissionAskVO.setToolCallId(item.getJSONObject("tool").getString("callID"));
                            // The self session id is filled with the tool call id, the same value
                            // used for toolCallId.
                            agentPermissionAskVO.setSelfSessionId(item.getJSONObject("tool").getString("callID"));
                            agentPermissionAskVO.setParentId(CodeAgentKernelService.getInstance(myProject).getParentSessionId(sessionId));
                            agentPermissionAskVO.setSessionId(CodeAgentKernelService.getInstance(myProject).getRootMainSessionId(sessionId));
                            // The permission ask is still sent when metadata is missing; only the
                            // blacklist, warning, sandbox and dot-directory fields stay unset.
                            if (metadata != null) {
                                agentPermissionAskVO.setBlackListed(metadata.getJSONObject("blacklisted"));
                                agentPermissionAskVO.setWarning(metadata.getString("warning"));
                                agentPermissionAskVO.setSandboxBlockedType(metadata.getString("sandbox_blocked_type"));
                                agentPermissionAskVO.setIsDotDirectory(metadata.getString("isDotDirectory"));
                            }
                            agentPermissionAskVO.setPermissionId(item.getString("id"));
                            AgentMessage agentMessage = new AgentMessage();
                            agentMessage.setSendId(CodeAgentKernelService.getInstance(myProject).getOrCreateSendId());
                            agentMessage.setPayload(agentPermissionAskVO);
                            agentMessage.setType(AgentMessageType.AGENT_PERMISSION_ASK.getType());
                            sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
                        }
                    }
                }
                log.info("getChatSessionHistoryDetailByAgent getSessionFiles sessionId {}", sessionId);
                JSONArray sessionFiles = CodeAgentKernelService.getInstance(myProject).getSessionFiles(sessionId);

                log.info("getChatSessionHistoryDetailByAgent send fileChanges {} {}", sessionId, sessionFiles.size());
                List<JSONObject> resultList = new ArrayList<>();
                if (!sessionFiles.isEmpty()) {
                    for (int i = 0; i < sessionFiles.size(); i++) {
                        JSONObject sessionFile = sessionFiles.getJSONObject(i);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("tempFilePath", sessionFile.getString("tempOriginalPath"));
                        jsonObject.put("block", JSON.parseObject(sessionFile.getString("after")));
                        resultList.add(jsonObject);
                    }
                }
                // The file-change list is stored under a key of the project base path plus the
                // session id, and it replaces any list already stored for that folder. An empty
                // list is stored and sent as well.
                String modifyFolder = myProject.getBasePath() + File.separator + sessionId;
                CodeAgentService.getInstance(myProject).resultMap.put(modifyFolder, resultList);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("chatId", sessionId);
                CodeAgentKernelService.setTmpChatId(jsonObject, sessionId);
                jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
                jsonObject.put("value", JSONObject.toJSONString(resultList));
                ChatMessageManager.getInstance(myProject).sendChatMessage(jsonObject.toJSONString(), false, false);
                // The chat tool window is refreshed only after a refresh was requested and no init
                // or reply is running. The refresh is scheduled on the UI thread because this code
                // runs on a pooled thread.
                if (!init && done && refreshing) {
                    UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
                }

                log.debug("getChatSessionHistoryDetailByAgent end! sessionId {}", sessionId);
            } catch (Exception e) {
                log.error("getChatSessionHistoryDetailByAgent error:", e);
            }
        });
    }

    private void setExtraInfo(String sessionId, JSONObject extraParams) {
        try {
            // An extraInfo supplied by the caller has priority, and the stored session is not read
            // at all.
            if (extraParams.get("extraInfo") != null) {
                return;
            }
            String session = CodeAgentKernelService.getInstance(myProject).getSessionById(sessionId);
            if (StringUtils.isEmpty(session)) {
                return;
            }
            JSONObject parseObject = JSON.parseObject(session);
            if (parseObject.getJSONObject("metadata") == null || parseObject.getJSONObject("metadata").get("extraInfo") == null) {
                return;
            }

            JSONObject extraInfo = parseObject.getJSONObject("metadata").getJSONObject("extraInfo");
            // A stored cacheHitRatio is used as it is. Otherwise it is worked out from the token
            // usage, and fields missing from that usage count as zero through getIntValue.
            if (extraInfo.containsKey("cacheHitRatio")) {
                extraParams.put("extraInfo", extraInfo);
                return;
            }
            JSONObject sessionTokenUsageDetail = extraInfo.getJSONObject("sessionTokenUsageDetail");
            if (sessionTokenUsageDetail != null) {
                TokenDetail sessionTokenDetail = new TokenDetail();
                sessionTokenDetail.setTotal(sessionTokenUsageDetail.getIntValue("total"));
                sessionTokenDetail.setInput(sessionTokenUsageDetail.getIntValue("input"));
                sessionTokenDetail.setOutput(sessionTokenUsageDetail.getIntValue("output"));
                sessionTokenDetail.setCacheRead(sessionTokenUsageDetail.getIntValue("cacheRead"));
                extraInfo.put("cacheHitRatio", CodeAgentKernelService.getInstance(myProject).calcCacheHitRatio(sessionTokenDetail));
            }
            // When there is no token usage detail, extraInfo is attached without a cacheHitRatio.
            extraParams.put("extraInfo", extraInfo);
        } catch (Exception e) {
            log.error("setExtraInfo error:", e);
        }
    }

    /**
     * Splits the history into arrays of at most five messages, so the webview receives a session
     * as several "transferring" batches and not one large payload. The input array is left
     * unchanged.
     */
    public List<JSONArray> splitSessionInfo(JSONArray sessionInfo) {
        int chunkSize = 5;
        int totalSize = sessionInfo.size();
        List<JSONArray> splitArrays = new ArrayList<>();
        // Ceiling division gives one chunk per started group of five: 12 messages yield 3 chunks
        // (5, 5 and 2), and an empty array yields no chunks at all.
        IntStream.range(0, (int) Math.ceil((double) totalSize / chunkSize))
                .forEach(i -> {
                    int fromIndex = i * chunkSize;
                    // The last chunk is cut at totalSize, so for 12 messages the third chunk
                    // covers indexes 10 and 11 only.
                    int toIndex = Math.min(fromIndex + chunkSize, totalSize);
                    JSONArray chunkArray = new JSONArray();
                    for (int j = fromIndex; j < toIndex; j++) {
                        chunkArray.add(sessionInfo.get(j));
                    }
                    splitArrays.add(chunkArray);
                });
        return splitArrays;
    }

    private void sendSearchHistoryResultByAgent(JSONObject jsonObjectMessage) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                Response response = CodeAgentKernelService.getInstance(myProject).searchHistorySession(jsonObjectMessage);
                JSONArray result = new JSONArray();
                // When there is no response or no body, an empty list is sent. The cursor is null
                // when the response or the X-Next-Cursor header is missing.
                if (response != null && response.body() != null) {
                    result = JSON.parseArray(response.body().string());
                }
                String xNextCursor = response != null ? response.header("X-Next-Cursor") : null;
                // Sub-agent sessions are filtered out before the search list is shown.
                List<JSONObject> list = filterNoSubAgent(result);
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.KEY_WORD_SEARCH.getType());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", list);
                jsonObject.put("xNextCursor", xNextCursor);
                chatMessage.setValue(jsonObject.toString());
                sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            } catch (Exception e) {
                log.error("searchHistorySession error: {}", e);
            }
        });
    }

    private void getChatSession(JSONObject jsonObjectMessage) {
        // Polling and the queue status are cleared before the locally stored session is replayed,
        // so queue messages from the previous session do not mix into its history.
        ChatMessageService.getInstance().stopPolling(myProject);
        ChatMessageService.getInstance().deleteQueueStatus(myProject);
        String messageChatId = jsonObjectMessage.getString("chatId");
        JSONObject extraParams = jsonObjectMessage.getJSONObject("extraParams");
        List<JSONArray> messages = ChatSessionUtil.getChatSessionInfoPageList(messageChatId);
        JSONObject baseInfo = ChatSessionUtil.getChatSessionMessageInfo(messageChatId);
        // An empty messageJson leaves out the "messages" field, so the "start" and "end" frames
        // carry only the state and the base info.
        sendChatSessionInfoMessage("start", extraParams, baseInfo, "");
        messages.forEach(messageJsonArray -> sendChatSessionInfoMessage("transferring", extraParams, baseInfo,
            messageJsonArray.toJSONString()));
        sendChatSessionInfoMessage("end", extraParams, baseInfo, "");
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    private void updateChatSession(JSONObject jsonObjectMessage) {
        JSONObject value = jsonObjectMessage.getJSONObject("value");
        boolean isAddNewChatHistory = value.getBooleanValue("isAddNewSession");
        // A newly added session reloads the agent history list only once its state is "end". An
        // existing session resends the list when its title changes or it ends.
        if (isAddNewChatHistory) {
            ChatSessionUtil.addChatSessionInfo(value, CodeAgentKernelService.getInstance(myProject));
            if ("end".equals(value.getString("state"))) {
                getChatSessionHistoryByAgent(jsonObjectMessage);
            }
        } else {
            ChatSessionUtil.updateChatSessionInfo(value, CodeAgentKernelService.getInstance(myProject));
            if (!ObjectUtils.isEmpty(value.getString("title")) || "end".equals(value.getString("state"))) {
                sendChatHistoryListByAgent(jsonObjectMessage);
            }
        }
    }

    private void updateChatSessionByAgent(JSONObject jsonObjectMessage) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            JSONObject value = jsonObjectMessage.getJSONObject("value");
            // The title update and the list refresh happen only for a non-empty title. Any other
            // change is ignored.
            if (!ObjectUtils.isEmpty(value.getString("title"))) {
                CodeAgentKernelService.getInstance(myProject).updateSession(value.getString("chatId"), value.getString("title"));
                sendChatHistoryListByAgent(jsonObjectMessage);
            }
        });
    }

    private void deleteChatSession(String messageChatId) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            List<String> sessionIds = ChatSessionUtil.convertStringToList(messageChatId);
            if (CollectionUtils.isNotEmpty(sessionIds)) {
                sessionIds.forEach(id -> {
                    // For each id, the temp files are removed first, then the running session is
                    // aborted before it is deleted. Afterwards the history list is reloaded with
                    // an empty request, even when no ids were parsed.
                    CodeAgentService.getInstance(myProject).deleteTempFileList(myProject, id);
                    CodeAgentKernelService.getInstance(myProject).abortSessionSync(id);
                    CodeAgentKernelService.getInstance(myProject).deleteSession(id, myProject);
                });
            }
            getChatSessionHistoryByAgent(new JSONObject());
        });
    }

    private void sendChatHistoryMessage() {
        JSONObject messageInfo = ChatSessionUtil.getChatSessionInfoList();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_LIST.getType());
        chatMessage.setValue(messageInfo.toJSONString());

        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private void sendChatSessionInfoMessage(String state, JSONObject extraParams, JSONObject baseInfo,
        String messageJson) {
        ChatMessage chatMessage = new ChatMessage();
        JSONObject messageJsonObject = new JSONObject();
        chatMessage.setType(ChatMessagePostType.RETURN_SESSION_INFO.getType());
        messageJsonObject.put("state", state);
        messageJsonObject.put("extraParams", extraParams);
        messageJsonObject.put("baseInfo", baseInfo.toJSONString());
        if (!ObjectUtils.isEmpty(messageJson)) {
            messageJsonObject.put("messages", messageJson);
        }
        chatMessage.setValue(messageJsonObject.toJSONString());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }
    
    private void sendChatSessionInfoMessageNew(String state, JSONObject extraInfo, JSONArray sessionInfo, QueueStatusResponse queueStatusResponse,
        JSONObject metadata) {
        ChatMessage chatMessage = new ChatMessage();
        JSONObject messageJsonObject = new JSONObject();
        chatMessage.setType(ChatMessagePostType.RETURN_SESSION_INFO.getType());
        messageJsonObject.put("state", state);

        // Token usage and changed files are added only for the "end" state; other states send just
        // the common fields below.
        if ("end".equals(state)) {
            // 获取tokenUsage和上下文tokenUsage
            JSONObject tokenUsage = metadata.getJSONObject("tokenUsage");
            JSONObject agentAllTokenInfoVO = metadata.getJSONObject("agentAllTokenInfoVO");
            // The context token figures are merged into tokenUsage in place, so the object put
            // under "tokenUsage" below already holds them.
            if (agentAllTokenInfoVO != null) {
                JSONObject tokenContext = agentAllTokenInfoVO.getJSONObject("tokenContext");
                // 把tokenUsage和上下文tokenUsage都放到一起用于统一展示
                putTokenContextToExtraInfo(tokenUsage, tokenContext);
            }
            messageJsonObject.put("tokenUsage", tokenUsage);
            if (tokenUsage != null) {
                log.info("sendChatSessionInfoMessageNew: tokenUsage is {}", tokenUsage.toJSONString());
            }

            // 获取文件变更数据（仅在end状态时获取）
            String sessionId = metadata.getString("sessionId");
            if (StringUtils.isNotBlank(sessionId)) {
                JSONArray getFileDiffsBySessionData =
                    CodeAgentKernelService.getInstance(myProject).getFileDiffsBySession(sessionId);
                if (getFileDiffsBySessionData != null && !getFileDiffsBySessionData.isEmpty()) {
                    // 处理数据，按userMessageId分组
                    JSONObject changedFilesMap = new JSONObject();
                    // Entries are grouped under their user message id and keep their original
                    // order within each group; entries with no id under either key are dropped.
                    for (int i = 0; i < getFileDiffsBySessionData.size(); i++) {
                        JSONObject fileDiffData = getFileDiffsBySessionData.getJSONObject(i);
                        if (fileDiffData == null) {
                            continue;
                        }

                        // 获取userMessageId，处理下划线和驼峰命名
                        String userMessageId = fileDiffData.getString("user_message_id");
                        if (StringUtils.isBlank(userMessageId)) {
                            userMessageId = fileDiffData.getString("userMessageId");
                        }

                        if (StringUtils.isNotBlank(userMessageId)) {
                            if (changedFilesMap.containsKey(userMessageId)) {
                                // 已存在该messageId，追加到数组
                                changedFilesMap.getJSONArray(userMessageId).add(fileDiffData);
                            } else {
                                // 不存在该messageId，创建新数组
                                JSONArray arr = new JSONArray();
                                arr.add(fileDiffData);
                                changedFilesMap.put(userMessageId, arr);
                            }
                        }
                    }

                    // changedFiles is added only when at least one entry had a user message id, so
                    // the front end never receives an empty map.
                    if (!changedFilesMap.isEmpty()) {
                        extraInfo.put("changedFiles", changedFilesMap);
                    }
                }
            }
        }

        messageJsonObject.put("extraParams", extraInfo);
        // sessionInfo must not be null here; it is sent as a JSON string, not as a nested array.
        messageJsonObject.put("sessionInfo", sessionInfo.toJSONString());
        messageJsonObject.put("pageInfo", metadata.getJSONObject("pageInfoResp"));
        // Queue info is attached only while the request is still waiting in the queue.
        if (Objects.nonNull(queueStatusResponse) && QueueStatusEnum.WAITING.getType().equals(queueStatusResponse.getStatus())) {
            messageJsonObject.put("queueInfo", getQueueInfo(queueStatusResponse, true));
        }
        chatMessage.setValue(messageJsonObject.toJSONString());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private void putTokenContextToExtraInfo(JSONObject tokenUsage, JSONObject tokenContext) {
        if (tokenUsage == null || tokenContext == null) {
            return;
        }
        // getIntValue gives 0 for a missing key, so every usage field is always present after the
        // merge.
        tokenUsage.put("system_prompts_usage", tokenContext.getIntValue("system_prompts_usage"));
        tokenUsage.put("tools_usage", tokenContext.getIntValue("tools_usage"));
        tokenUsage.put("messages_usage", tokenContext.getIntValue("messages_usage"));
        tokenUsage.put("mcp_usage", tokenContext.getIntValue("mcp_usage"));
        tokenUsage.put("skills_usage", tokenContext.getIntValue("skills_usage"));
    }

    @NotNull
    private static JSONObject getQueueInfo(QueueStatusResponse queueStatusResponse, boolean isWaiting) {
        JSONObject queueInfo = new JSONObject();
        queueInfo.put("queueStatus", isWaiting);
        queueInfo.put("waitNum", queueStatusResponse.getQueuePosition());
        String messsage = queueStatusResponse.getMessage();
        if (StringUtils.isNotBlank(messsage)) {
            queueInfo.put("message", queueStatusResponse.getMessage());
        }
        JSONArray buttonsArray = queueStatusResponse.getButtons();
        if (Objects.nonNull(buttonsArray)) {
            queueInfo.put("buttons", queueStatusResponse.getButtons());
        } else {
            queueInfo.put("buttons", new JSONArray());
        }

        return queueInfo;
    }

    private void sendQueueMessage(String state, QueueStatusResponse queueStatusResponse, QueueMessageInfo messageInfo,
        String data) {
        // The queue is marked waiting only when the status equals the WAITING type; every other
        // status sends queueStatus false with the same position and buttons.
        boolean isWaiting = QueueStatusEnum.WAITING.getType().equals(queueStatusResponse.getStatus());
        JSONArray sessionInfo = new JSONArray();
        JSONObject infoParts = new JSONObject();
        // Info is filled before parts, and both write into the same object, which becomes the
        // single entry of the session info array.
        getInfoMessage(messageInfo, data, infoParts);
        getPartsMessage(messageInfo, data, infoParts);
        sessionInfo.add(infoParts);

        ChatMessage chatMessage = new ChatMessage();
        JSONObject messageJsonObject = new JSONObject();
        chatMessage.setType(ChatMessagePostType.RETURN_SESSION_INFO.getType());
        messageJsonObject.put("state", state);
        messageJsonObject.put("extraParams", new JSONObject());
        messageJsonObject.put("subSessionMsgs", new JSONObject());
        messageJsonObject.put("sessionInfo", sessionInfo.toJSONString());

        messageJsonObject.put("queueInfo", getQueueInfo(queueStatusResponse, isWaiting));
        chatMessage.setValue(messageJsonObject.toJSONString());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private static void getPartsMessage(QueueMessageInfo messageInfo, String data, JSONObject infoParts) {
        JSONArray parts = new JSONArray();
        // The first entry of the parts array is modified in place, so the id, messageID and
        // sessionID set here also change the object held by messageInfo; an empty parts array
        // throws here.
        JSONObject part = (JSONObject)messageInfo.getPartsArray().get(0);
        part.put("id", "");
        part.put("messageID", "");
        part.put("sessionID", data);
        parts.add(part);
        JSONArray contextList = messageInfo.getContextList();
        // A context entry whose type is neither "picture" nor "expert rules" is skipped; type
        // matching ignores case.
        for (Object obj : contextList) {
            JSONObject context = (JSONObject)obj;
            if ("picture".equalsIgnoreCase(context.getString("type"))) {
                getPicMessage(data, context, parts);
            }
            if ("expert rules".equalsIgnoreCase(context.getString("type"))) {
                getRulesMessage(data, context, parts);
            }
        }
        infoParts.put("parts", parts);
    }

    private static void getRulesMessage(String data, JSONObject context, JSONArray parts) {
        JSONObject value = context.getJSONObject("value");
        JSONObject rules = new JSONObject();
        rules.put("id", "");
        rules.put("messageID", "");
        rules.put("ruleID", value.getString("title"));
        rules.put("sessionID", data);
        rules.put("source", value.getString("source"));
        rules.put("state", "init");
        rules.put("content", value.getString("content"));
        rules.put("type", "rule");
        parts.add(rules);
    }

    private static void getPicMessage(String data, JSONObject context, JSONArray parts) {
        JSONObject value = context.getJSONObject("value");
        JSONObject pic = new JSONObject();
        String title = value.getString("title");
        // If the title has no dot, lastIndexOf returns -1 and the whole title becomes the suffix.
        int idx = title.lastIndexOf(".");
        String suffix = title.substring(idx + 1);
        pic.put("filename", title);
        pic.put("id", "");
        pic.put("messageID", "");
        JSONObject metadata = new JSONObject();
        metadata.put("imageId", "");
        metadata.put("converted", true);
        metadata.put("absolutePath", value.getString("absolutePath"));
        pic.put("metadata", metadata);
        // The mime type is built from the file-name suffix taken above, so "photo.png" gives
        // "image/png".
        pic.put("mime", "image/" + suffix);
        pic.put("sessionID", data);
        pic.put("type", "file");
        pic.put("url", value.getString("base64"));
        parts.add(pic);
    }

    private static void getInfoMessage(QueueMessageInfo messageInfo, String data, JSONObject infoParts) {
        JSONObject info = new JSONObject();
        info.put("agent", "build");
        info.put("id", "");
        JSONObject model = new JSONObject();
        model.put("providerID", "inferhub-provider");
        model.put("modelID", messageInfo.getModelId());
        info.put("model", model);
        info.put("role", "user");
        info.put("sessionID", data);
        JSONObject time = new JSONObject();
        time.put("create", System.currentTimeMillis());
        info.put("time", time);
        infoParts.put("info", info);
    }

    private boolean isExpired(String timeStamp) {
        long nowTime = Instant.now().toEpochMilli();
        // Instant.parse accepts only ISO-8601 instants such as "2024-01-01T00:00:00Z"; any other
        // format throws DateTimeParseException, which this method does not catch.
        long historyTime = Instant.parse(timeStamp).toEpochMilli();
        // Integer division truncates toward zero, so 30 days and 23 hours still counts as 30 days
        // and is not expired; a future timestamp gives a negative count and is never expired.
        int days = (int)((nowTime - historyTime) / (24 * 60 * 60 * 1000L));
        // Only strictly more than 30 whole days counts as expired, so exactly 30 days is still
        // valid.
        return days > 30;
    }

    private void refreshOpenFiles() {
        SaveAndSyncHandler.getInstance().refreshOpenFiles();
        LocalFileSystem.getInstance().refresh(true);
    }

    /**
     * 外部跳转浏览器
     *
     * @param text 跳转地址
     */
    public void jumpToBrowser(String text) {
        if (StringUtils.isNotBlank(text)) {
            // Only the first 10 characters of the address are logged, followed by a mask.
            log.info("get jumpToBrowser: {}", text.substring(0, Math.min(text.length(), 10)) + "***");
            BrowserUtil.browse(text);
        }
    }

    /**
     * 刷新对话
     *
     * @param message 消息
     */
    public void refreshConversation(String message) {
        // The input length is updated before the conversation is cleared and the kernel session is
        // reset.
        updateInputMaxLength();
        clearConversation();
        CodeAgentKernelService.getInstance(myProject).clearSession();
    }

    public void clearConversation() {
        myChatId = "";
        // Only an unfinished non-inline stream gets a done message here; inline chat is ended by
        // its own path.
        if (!done && lastChatInStreamParameters != null && !MenuTaskEnum.IN_LINE_CHAT.getType().equals(lastChatInStreamParameters.body.getTask())) {
            doneTheMessage();
        }
        CodeAgentService.getInstance(myProject).clearCodeAgentCache();
        FeedBackService.getInstance(myProject).clearFeedBackData(myProject);
        // The HTTP call is cancelled only after the caches are cleared; the stop flag is set last.
        if (call != null) {
            call.cancel();
        }
        CodeAgentService.getInstance(myProject).setCurrentChatStopAnswer(true);
    }

    /**
     * 错误处理，inLine模式下对敏感词拦截单独提示
     *
     * @param isInline        inLine模式
     * @param notificationMsg 通知信息
     * @param errorInfo       错误信息
     */
    public void notificationErrorMessage(boolean isInline, @NotNull ChatMessage notificationMsg,
        ErrorInfoModel errorInfo) {
        // In inline mode, a sensitive-word block shows a tip inside the inline chat; any other
        // error becomes an IDE notification, while panel mode posts the message to the chat view.
        if (isInline) {
            if (Objects.equals(errorInfo.getErrorCode(), ErrorCode.SENSITIVE_WORDS_IS_BLOCKING.getCode())) {
                log.info("Sensitive words blocking, errorCode:{}, message:{}", errorInfo.getErrorCode(),
                    notificationMsg.getValue());
                ChatMessage chatMessage = new ChatMessage();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("kind", "block");
                jsonObject.put("message", notificationMsg.getValue());
                chatMessage.setType(ChatMessagePostType.SHOW_SENSITIVE_TIPS.getType());
                chatMessage.setValue(JSONObject.toJSONString(jsonObject));
                InlineChatService.getInstance(myProject).postRawMessage(JSON.toJSONString(chatMessage));
            } else {
                NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(), notificationMsg.getValue(), null);
            }
        } else {
            sendChatMessage(JSON.toJSONString(notificationMsg), false, false);
        }
        // The request is always marked done after reporting, whichever branch ran.
        doneTheMessage(isInline, notificationMsg.getMenuTask());
    }

    /**
     * 错误处理
     *
     * @param traceId 内部跟踪标识
     * @param message 错误信息
     * @param text    提问内容
     * @param hideBtn 是否隐藏回答按钮
     */
    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text,
        boolean hideBtn) {
        notificationErrorMessage(traceId, message, text, hideBtn, MenuTaskEnum.CHAT.getType());
    }

    /**
     * 错误处理
     *
     * @param traceId  内部跟踪标识
     * @param message  错误信息
     * @param text     提问内容
     * @param hideBtn  是否隐藏回答按钮
     * @param menuTask 任务类型
     */
    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text,
        boolean hideBtn, String menuTask) {
        QuestionBodyData body = new QuestionBodyData();
        body.setTask(menuTask);
        body.setAgentId(myAgentId);
        ErrorInfoModel errorInfoModel = new ErrorInfoModel();
        errorInfoModel.setTraceId(traceId);
        errorInfoModel.setErrorCode(WebviewResponseErrorCode.DEFAULT.getType());
        errorInfoModel.setErrorMsg(message);
        notificationErrorMessage(errorInfoModel, text, hideBtn, body);
    }

    /**
     * 错误处理
     *
     * @param errorInfo 错误的所有响应信息
     * @param text      请求文本
     * @param hideBtn   是否隐藏回答按钮
     * @param body      请求参数
     */
    public void notificationErrorMessage(@NotNull ErrorInfoModel errorInfo, @NotNull String text, boolean hideBtn,
        QuestionBodyData body) {
        notificationErrorMessage(errorInfo, text, hideBtn, body, false);
    }

    /**
     * 错误处理
     *
     * @param errorInfo     错误信息
     * @param text          提问内容
     * @param hideBtn       是否隐藏回答按钮
     * @param body          请求参数
     * @param queryOptimize 查询优化
     */
    public void notificationErrorMessage(@NotNull ErrorInfoModel errorInfo, @NotNull String text, boolean hideBtn,
        QuestionBodyData body, boolean queryOptimize) {
        ChatMessage notificationMsg = new ChatMessage();
        // Inline errors carry only the message text; the full response fields are built only for
        // the chat panel.
        boolean isInline = MenuTaskEnum.IN_LINE_CHAT.getType().equals(body.getTask());
        if (isInline) {
            notificationMsg.setValue(errorInfo.getErrorMsg());
        } else {
            notificationMsg.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            notificationMsg.setErrorInfo(JSONObject.parseObject(JSONObject.toJSONString(errorInfo)));
            // -1 tokens marks the response as an error rather than a real count.
            notificationMsg.setTotalTokens(-1);
            notificationMsg.setValue(errorInfo.getErrorMsg());
            notificationMsg.setQuestion(text);
            // A random int is used as the answer id, so it may be negative and is not guaranteed
            // to be unique.
            notificationMsg.setAnswerId(String.valueOf(SECURE_RANDOM.nextInt()));
            notificationMsg.setHideOpts(true);
            notificationMsg.setHideAnswerBtn(hideBtn);
            notificationMsg.setMenuTask(body.getTask());
            notificationMsg.setChatId(body.getChatId());
            notificationMsg.setAgentId(body.getAgentId());
            notificationMsg.setModelId(body.getModelId());
            notificationMsg.setOptType("isError");
            notificationMsg.setQueryOptimize(queryOptimize);
            notificationMsg.setTaskParameters(body.getTaskParameters());
            notificationMsg.setAttempt(body.getAttempt());
            // The source file path is attached only outside case-card triggers and when a preview
            // exists.
            if (!isCaseCardTrigger() && previewTextDetail != null) {
                notificationMsg.setSourceFilePath(previewTextDetail.getPosition().getFilePath());
            }
            notificationMsg.setModuleInfo(getModuleInfo());
            // This replaces the question set above with getValue(), so the text argument is not
            // what is finally sent.
            notificationMsg.setQuestion(getValue());
            // RAG is flagged only for plain chat tasks that carry a non-empty assert list.
            notificationMsg.setIsRagChat(MenuTaskEnum.CHAT.getType().equals(body.getTask()) && CollectionUtils.isNotEmpty(body.getAssertList()));
        }
        notificationErrorMessage(isInline, notificationMsg, errorInfo);
    }

    /**
     * 清除请求之后，重置状态完成
     */
    public void doneTheMessage() {
        doneTheMessage(false, MenuTaskEnum.CHAT.getType());
    }

    public void doneTheMessage(boolean isInline,String menuTask) {
        // The done flag is volatile so other threads see the end of the request right away.
        this.done = true;
        if (isInline) {
            abortGeneration(false);
        } else {
            // The SSE client is closed before the error status is posted, so no further chunks
            // reach the view after it.
            RequestService.getInstance().closeSseClientForChat(myProject);
            ChatMessage message = new ChatMessage();
            message.setType(ChatMessagePostType.RESPONSE_DONE.getType());
            message.setStatus("error");
            message.setMenuTask(menuTask);
            sendChatMessage(JSON.toJSONString(message), false, false);
        }
    }

    public void doneTheMessage(String answerId, String task, boolean isSuccess, String type, String sesChatId) {
        doneTheMessage(answerId, task, isSuccess, type, false, sesChatId);
    }

    /**
     * 清除请求之后，重置状态完成
     */
    public void doneTheMessage(String answerId, String task, boolean isSuccess, String type, boolean isInline, String sesChatId) {
        // Inline requests only reset the flag; panel requests also post a completion message.
        this.done = true;
        if (!isInline) {
            ResponseDoneMessage message = new ResponseDoneMessage();
            message.setType(type);
            message.setId(answerId);
            message.setMenuTask(task);
            // 根据 isSuccess 设置不同的状态
            String status = isSuccess ? "completed" : "error";
            message.setStatus(status);
            message.setChatId(getSesChatId(sesChatId));
            // The temporary id is looked up by the raw session id, before the "ses_" prefix is
            // added.
            if (CodeAgentKernelService.temSessionIdMap.containsKey(sesChatId)){
                message.setTmpChatId(CodeAgentKernelService.temSessionIdMap.get(sesChatId));
            }
            sendChatMessage(JSON.toJSONString(message), false, false);
        }
    }

    private String getSesChatId(String sesChatId) {
        // DT agents keep the id unchanged; other agents get a "ses_" prefix once, and empty or
        // null ids pass through as they are.
        if (AgentUtil.isDTAgent(currentAgentId)) {
            return sesChatId;
        } else {
            if (StringUtils.isNotEmpty(sesChatId) && !sesChatId.startsWith("ses_")) {
                return "ses_" + sesChatId;
            } else {
                return sesChatId;
            }
        }
    }

    /**
     * 通过用户点击事件追加问题
     *
     * @param value 提问内容
     */
    public void addQuestionByClick(@NotNull String value) {
        try {
            // Runtime errors from click-added questions are logged and not passed on, so the click
            // handler never fails.
            handleMessage(value);
        } catch (RuntimeException e) {
            log.warn("addQuestionByClick error ==> ", e);
        }
    }

    /**
     * 消息推送
     *
     * @param chatMessage     推送内容
     * @param isAnswerMessage 是否为回答消息
     * @param forceFocusChat  是否强制聚焦聊天窗口
     */
    public void sendChatMessage(@NotNull String chatMessage, boolean isAnswerMessage, boolean forceFocusChat) {
        String errorMessage = "Failed to send message " + chatMessage;
        sendChatMessage(chatMessage, errorMessage, isAnswerMessage, forceFocusChat);
    }

    /**
     * 发送 SHOW_ERROR_TIP 消息到前端
     * @param code 错误码
     * @param message 错误消息
     * @param errorDetail 详情对象（可选）
     * @param inlineChat 是否为内联聊天
     */
    public void sendShowErrorTip(String code, String message, JSONObject errorDetail, boolean inlineChat) {
        // 1. 拼装 errorTip JSON
        JSONObject errorTip = new JSONObject();
        errorTip.put("code", code);
        errorTip.put("message", message);
        if (errorDetail != null) {
            // 优先取 error_detail，没有则直接塞 errorDetail
            Object detail = errorDetail.containsKey("error_detail") ? errorDetail.getJSONObject("error_detail") : errorDetail;
            errorTip.put("error_detail", detail);
        }

        // 2. 拼装 ChatMessage
        JSONObject chatMessage = new JSONObject();
        chatMessage.put("type", ChatMessagePostType.SHOW_ERROR_TIP.getType());
        chatMessage.put("value", errorTip.toJSONString());

        // Inline chat shows an IDE notification instead of posting the tip to the chat view; the
        // message built above is not sent in that case.
        if (inlineChat){
            notificationErrorTipWithDetail(code, message, errorDetail);
        }else {
            // 3. 发送消息
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }

    }

    public void notificationErrorTipWithDetail(String code, String message, JSONObject errorDetail) {
        // 1. 提取 error_detail（如果存在）
        JSONObject detail = null;
        if (errorDetail != null && errorDetail.containsKey("error_detail")) {
            detail = errorDetail.getJSONObject("error_detail");
        } else {
            detail = errorDetail;
        }

        // 2. 构建通知标题
        String title = PluginInfoUtils.getPluginName();

        // 3. 构建通知内容
        String errorMsg = message; // 默认使用传入的 message
        // The detail's error_msg overrides the passed message when present.
        if (detail != null && detail.containsKey("error_msg")) {
            errorMsg = detail.getString("error_msg");
        }

        // 4. 构建按钮列表
        List<NotificationAction> actions = buildNotificationActions(detail);

        // 5. 显示通知
        NotificationUtil.showNotificationList(myProject, title, errorMsg, actions, NotificationType.WARNING);
    }

    /**
     * 构建通知按钮列表
     *
     * @param detail 错误详情
     * @return 按钮列表
     */
    private List<NotificationAction> buildNotificationActions(JSONObject detail) {
        List<NotificationAction> actions = new ArrayList<>();

        if (detail != null && detail.containsKey("extends")) {
            JSONArray extendsArray = detail.getJSONArray("extends");
            if (extendsArray != null && !extendsArray.isEmpty()) {
                for (int i = 0; i < extendsArray.size(); i++) {
                    JSONObject extend = extendsArray.getJSONObject(i);
                    if (extend != null) {
                        String text = extend.getString("text");
                        String url = extend.getString("url");

                        // Only entries with both text and url become buttons; other entries are
                        // skipped silently.
                        if (text != null && url != null) {
                            actions.add(new NotificationAction(text) {
                                @Override
                                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                                    // 点击后打开浏览器
                                    BrowserUtil.browse(url);
                                }
                            });
                        }
                    }
                }
            }
        }

        return actions;
    }

    /**
     * 错误处理
     */
    public void sendShowErrorTipAndDone(String code, String message, JSONObject errorDetail, boolean inlineChat) {
        sendShowErrorTip(code, message, errorDetail, inlineChat);
        // The tip is shown before the request is marked done, and done is always the non-inline
        // chat variant.
        doneTheMessage();
    }

    public void sendCodeAgentMessage(@NotNull String chatMessage, boolean isAnswerMessage, boolean forceFocusChat) {
        String errorMessage = "Failed to send message " + chatMessage;
        // The isAnswerMessage argument is ignored and false is always passed.
        sendCodeAgentMessage(chatMessage, errorMessage, false,forceFocusChat);
    }

    /**
     * The isAnswerMessage argument is not forwarded: the message is always sent as a non-answer,
     * so it is never dropped. The delivery ack is cleared before posting.
     */
    public void sendCodeAgentMessageAndDone(@NotNull String chatMessage, boolean isAnswerMessage, boolean forceFocusChat) {
        String msgPrefix = "Failed to send message " + chatMessage;
        CodeAgentKernelService.getInstance(myProject).setDeliveryAck(false);
        sendCodeAgentMessage(chatMessage, msgPrefix, false, forceFocusChat);
    }

    /**
     * Unlike sendChatMessage, an answer message is always dropped here, whatever the done flag
     * says. Posting runs on the EDT, and failures are only logged.
     */
    public void sendCodeAgentMessage(@NotNull String chatMessage, @NotNull String msgPrefix, boolean isAnswerMessage, boolean forceFocusChat) {
        log.debug("sendChatMessage called.");
        Runnable runnable = () -> {
            try {
                if (isAnswerMessage) {
                    return;
                }
                if (cefBrowser == null){
                    return;
                }
                // The chat message is placed raw inside the JavaScript call, so it must already be
                // a valid JS expression such as a JSON string; Locale.ENGLISH keeps the formatting
                // locale-independent.
                String postMessage = String.format(Locale.ENGLISH, "window.postMessageForJava(%s);", chatMessage);
                this.cefBrowser.executeJavaScript(postMessage, this.cefBrowser.getURL(), 0);
                if (forceFocusChat) {
                    this.cefBrowser.getUIComponent().requestFocus();
                }
                log.info("Message send success.");
            } catch (Exception e) {
                log.error("Message send failed, msgPrefix: {}, error: {}", msgPrefix, e.getMessage(), e);
            }
        };
        UiUtils.invokeOnEdt(runnable);
    }

    /**
     * Posts a JSON message into the webview on the EDT. The done flag is captured before the hop
     * to the EDT, so an answer chunk queued before the answer ended is still dropped if the answer
     * had already finished at call time.
     */
    public void sendChatMessage(@NotNull String chatMessage, @NotNull String msgPrefix, boolean isAnswerMessage, boolean forceFocusChat) {
        log.info("sendChatMessage called.");
        // Read here, not inside the lambda, so the decision reflects the state when the message
        // was produced rather than when the EDT runs it.
        boolean hasDone = this.done;
        Runnable runnable = () -> {
            try {
                if (isAnswerMessage && hasDone) {
                    return;
                }
                // The browser may not be attached yet or may already be disposed; the message is
                // then dropped silently rather than queued.
                if (cefBrowser == null){
                    return;
                }
                String postMessage = String.format(Locale.ENGLISH, "window.postMessageForJava(%s);", chatMessage);
                this.cefBrowser.executeJavaScript(postMessage, this.cefBrowser.getURL(), 0);
                if (forceFocusChat) {
                    this.cefBrowser.getUIComponent().requestFocus();
                }
                log.info("Message send success.");
            } catch (Exception e) {
                log.error("Message send failed, msgPrefix: {}, error: {}", msgPrefix, e.getMessage(), e);
            }
        };
        UiUtils.invokeOnEdt(runnable);
    }

    public void focusChatInputBox() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.SET_FOCUS_ON_INPUT.getType());
        sendChatMessage(JSON.toJSONString(chatMessage), false, true);
    }

    /**
     * Marks the webview as ready. On true it clears the conversation and then flushes, in order,
     * at most one pending chat message and one pending server question, clearing each after use so
     * they are not sent twice.
     */
    public void setInit(boolean isInit) {
        this.init = isInit;
        if (!isInit) {
            return;
        }
        this.clearConversation();
        // Deferred with invokeLater so the flush runs after the clearConversation work queued
        // above, and the pending message is not wiped out by it.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (this.messageToChat != null) {
                ChatMessageManager.getInstance(myProject).sendChatMessage(this.messageToChat, false, false);
                this.messageToChat = null;
            }
            if (this.messageToServer != null) {
                ChatMessageManager.getInstance(myProject).addQuestionByClick(this.messageToServer);
                this.messageToServer = null;
            }
        });
    }

    /**
     * Called when the webview is reset or reloaded; an unfinished answer is closed first so the
     * done flag does not stay false across the reload.
     */
    public void reset(boolean isRefreshing) {
        this.init = false;
        this.refreshing = isRefreshing;
        if (!this.done) {
            this.doneTheMessage();
        }
    }

    public void resetMyAgentId() {
        this.myAgentId = "";
    }

    public void resetPreviewTextDetail() {
        this.previewTextDetail = null;
    }

    /**
     * Builds the request headers for chat calls: JSON content, the given auth token, the chat
     * agent type, plus the plugin info headers, which are added last and can override the earlier
     * ones on a key clash.
     */
    public Map<String, String> getHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-auth-token", token);
        headers.put("Agent-Type", AgentType.AGENT_CHAT.getType());
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;
    }


    /**
     * Starts one question. If the pre-check fails it ends the message and prompts the user.
     * Otherwise it resets the per-question flags, creates a session when needed and streams the
     * answer. Every exit path except the pre-check still reaches the finally block.
     */
    private void addQuestion(@NotNull Project project, @NotNull String text, @NotNull Map<String, Object> valueMap, String sessionId, String tmpChatId, JSONObject currentJsonObjectMessage,boolean inline) {
        String menuTask = (String)valueMap.getOrDefault("menuTask", MenuTaskEnum.CHAT.getType());
        String agentId = (String)valueMap.get("agentId");
        if (!ChatMessageService.getInstance().checkBeforeAddQuestion(project)) {
            // The inline flag is derived from the menu task, so an inline-chat question is closed
            // as inline.
            this.doneTheMessage(MenuTaskEnum.IN_LINE_CHAT.getType().equals(menuTask), menuTask);
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("duty.agree.required"), null);
            ChatMessageUtil.showChatToolWindow(project);
            return;
        }
        this.setTriggerTime(System.currentTimeMillis());
        log.info("TriggerChatTime is:{}", this.getTriggerTime());
        // Flags reset before any network call, so an error path below sees done=false unless an
        // error handler finishes the message.
        this.setDone(false);
        CodeAgentService.getInstance(project).setCurrentChatStopAnswer(false);
        this.setQuestionResult(false);
        this.setSyncQuestionResultByAnswer(false);


        String taskChatId = sessionId;
        // The incoming sessionId is marked before any new session is created, so it counts as
        // user-initiated even if session creation fails.
        CodeAgentKernelService.getInstance(project).markUserInitiatedSession(taskChatId);
        try {
            String traceId = TsBotServiceUtil.getNewTraceId();
            try {
                // Precedence: (no chat id and not a code agent) OR a refresh is requested. A code
                // agent with an empty chat id therefore gets a new session only when
                // shouldRefreshChatId says so.
                if (StringUtil.isEmpty(this.myChatId) && !AgentUtil.isCodeAgent(agentId) || getInstance(project).shouldRefreshChatId(menuTask, agentId)) {
                    taskChatId = ChatMessageService.getInstance().createSessions(project, traceId,inline);
                    this.setMyChatId(taskChatId);
                    CodeAgentKernelService.getInstance(project).markUserInitiatedSession(taskChatId);
                    // Only the first session created for the project is stored as lastestChatId;
                    // later sessions never overwrite it.
                    if (StringUtils.isEmpty(ProjectExpertState.getInstance(this.myProject).getValue("lastestChatId"))) {
                        ProjectExpertState.getInstance(this.myProject).setValue("lastestChatId", taskChatId);
                        log.info("set lastestChatId :{}",taskChatId);
                    }
                    // Maps the new session id to the temporary id from the webview, or to itself
                    // when none was given, so later lookups always find an entry.
                    if (StringUtils.isBlank(tmpChatId)) {
                        CodeAgentKernelService.getTemSessionIdMap().put(taskChatId, taskChatId);
                    } else {
                        CodeAgentKernelService.getTemSessionIdMap().put(taskChatId, tmpChatId);
                    }
                }
            } catch (ChatException ex) {
                this.handleChatException(project, text, ex, menuTask);
                return;
            } catch (SocketTimeoutException e) {
                QuestionBodyData body = new QuestionBodyData();
                body.setTask(menuTask);
                body.setAgentId(this.myAgentId);
                this.notificationErrorMessage(this.getNetworkErrorInfo(traceId, ChatI18nBundle.message("request.limit")), text, false, body);
                log.error("connection timed out:{} {}", text, e);
                return;
            } catch (InterruptedIOException e) {
                log.error("interrupt the question: {}", text);
                // An interrupt while an answer is still marked running is taken as a user stop and
                // is not reported. It is reported only when done is already true.
                if (this.done) {
                    this.notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail"), text, false, menuTask);
                }
                return;
            } catch (ConnectException | UnknownHostException e) {
                this.notificationErrorMessage(traceId, ChatI18nBundle.message("chat.server.connect.fail"), text, false, menuTask);
                log.error("connection failed:{} {}", text, e);
                return;
            } catch (Exception e) {
                log.error("create session error. ", e);
                this.notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail"), text, false, menuTask);
                return;
            }

            // Keeps the caller's sessionId when no new session was made, and falls back to the
            // stored chat id only if that is blank.
            if (StringUtils.isBlank(taskChatId)) {
                taskChatId = this.myChatId;
            }
            this.getAnswer(text, taskChatId, valueMap, sessionId, currentJsonObjectMessage);
        } catch (Exception e) {
            log.error("get answer error. ", e);
            this.notificationErrorMessage(null, ChatI18nBundle.message("request.fail"), text, false, menuTask);
            return;
        } finally {
            // Skipped when the answer path has already published the question result itself, so
            // afterQuestion fires once per question; the agent output is cleared in every case.
            if (!syncQuestionResultByAnswer) {
                project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION).afterQuestion(this.questionResult);
            }
            AgentService.getInstance(project).setOutput(new ArrayList<>());
        }

    }


    /**
     * Maps a ChatException to user feedback by comparing its message with localized texts, so a
     * change to those bundle strings changes which branch runs. A blank message is ignored without
     * any notification.
     */
    public void handleChatException(@NotNull Project project, @NotNull String text, ChatException ex, String menuTask) {
        if (StringUtils.isBlank(ex.getMessage())) {
            return;
        }

        String traceId = ex.getTraceId();
        if (ex.getMessage().equals(ChatI18nBundle.message("login.required"))) {
            this.notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
        } else if (ErrorCode.TOKEN_INVALID_ERROR_CODE.contains(ex.getMessage())) {
            this.showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"), menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.fail.check.romain"))) {
            this.notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.fail"))) {
            QuestionBodyData body = new QuestionBodyData();
            body.setTask(menuTask);
            body.setAgentId(this.myAgentId);
            this.notificationErrorMessage(this.getNetworkErrorInfo(traceId, ex.getMessage()), text, false, body);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.limit"))) {
            this.notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("not.authorized"))) {
            this.notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
            this.showReLoginAnswer(I18nBundle.message("login.chat.expire.tip.info"));
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.fail.not.whitelist"))) {
            this.notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail.not.whitelist"), text, true, menuTask);
        } else {
            log.error("create sessions code={}, msg={}", ex.getMessage(), ex.getErrorMsg());
            String errorMsg = StringUtils.isBlank(ex.getErrorMsg()) ? ChatI18nBundle.message("request.fail") : ex.getErrorMsg();
            this.notificationErrorMessage(traceId, errorMsg, text, false, menuTask);
        }
    }

    /**
     * Records a like or dislike on a chat answer. The vote icon in the webview is updated first,
     * then the rating is posted and an accept event is sent. Nothing happens without an answer id
     * or a login.
     */
    public void voteForAnswer(@NotNull Project project, @Nullable String answerId, JSONObject jsonObjectMessage) {
        if (StringUtil.isEmpty(answerId)) {
            return;
        }
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("vote need to login");
            return;
        }

        String action = jsonObjectMessage.getString("action");
        if("LIKE".equals(action)) {
            JSONArray codeList = jsonObjectMessage.getJSONArray("codeList");
            addCodehubDotDateByCodeList(codeList);
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.CHANGE_VOTE_ICON.getType());
        chatMessage.setAnswerId(answerId);
        chatMessage.setOpType(action);
        chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), false, false);


        // getIntValue returns 0 for missing keys, so absent counts are reported as zero, not as an
        // error.
        int totalLines = jsonObjectMessage.getIntValue("totalLines");
        int acceptLines = jsonObjectMessage.getIntValue("acceptedLines");
        String acceptContent = jsonObjectMessage.getString("value");
        String text = jsonObjectMessage.getString("text");
        String tagText = jsonObjectMessage.getString("tags");
        // Tags arrive as a JSON array encoded as a string; a blank value gives an empty list.
        List<String> tags = StringUtils.isNotBlank(tagText) ? JSONObject.parseArray(tagText, String.class) : new ArrayList<>();
        VoteAnswerData.RejectReason rejectReason = new VoteAnswerData.RejectReason(tags, text);
        VoteAnswerData answerData = new VoteAnswerData();
        answerData.setRating(action);
        answerData.setResponseId(answerId);
        answerData.setTotalLines(totalLines);
        answerData.setAcceptLines(acceptLines);
        answerData.setAcceptedCodeCharacters(jsonObjectMessage.getIntValue("acceptedCodeCharacters"));
        answerData.setTotalCodeCharacters(jsonObjectMessage.getIntValue("totalCodeCharacters"));
        answerData.setTags(tags);
        answerData.setText(text);
        DottingService.getInstance(project).postAfterVoteForAnswer(answerData);


        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(answerId)
            .acceptType(action)
            .acceptContent(acceptContent)
            .acceptLines(String.valueOf(acceptLines))
            .sessionId(getInstance(project).getMyChatId())
            .rejectReason(JSONObject.toJSONString(rejectReason))
            .build();
        DottingService.getInstance(myProject).dotAccept(acceptInfo);
    }

    /**
     * Inline-chat variant: counts are computed locally from the diffs instead of coming from the
     * webview. Only LIKE gets non-zero accepted values.
     */
    public void voteForInlineChat(@NotNull Project project,
                                         @Nullable String answerId, JSONObject jsonObjectMessage) {
        if (StringUtil.isEmpty(answerId)) {
            return;
        }
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("vote need to login");
            return;
        }

        InlineChatService inlineChatService = InlineChatService.getInstance(project);
        ArrayList<String> totalDiffLines = inlineChatService.calcDiffLines(inlineChatService.getInitialDiffs());
        int totalLines = totalDiffLines.size();
        // The total is the summed length of all initial diff lines; for example, lines of 10 and
        // 25 characters give 35.
        int totalCodeCharacters = totalDiffLines.stream().mapToInt(String::length).sum();

        // Accepted lines combine earlier accepted diffs and the current diffs, in that order.
        ArrayList<DiffInfo> currentDiffInfos = new ArrayList<DiffInfo>() {
            {
                addAll(inlineChatService.getLastAcceptedDiffs());
                addAll(inlineChatService.getCurrentDiffs());
            }
        };

        ArrayList<String> currentDiffLines = inlineChatService.calcDiffLines(currentDiffInfos);
        String action = jsonObjectMessage.getString("value");
        int acceptLines = 0;
        int acceptedCodeCharacters = 0;
        String acceptContent = "";

        JSONObject extraParams = new JSONObject();
        if("LIKE".equals(action)){
            acceptLines = currentDiffLines.size();
            // Accepted characters reuse the total, not the current diff lines, so a LIKE always
            // reports everything as accepted by character count.
            acceptedCodeCharacters = totalCodeCharacters;
            acceptContent = inlineChatService.getLastTextToInsert();
            extraParams.put("diffInfo", inlineChatService.getExtraDiffInfo(currentDiffInfos));
        }

        VoteAnswerData answerData = new VoteAnswerData();
        answerData.setRating(action);
        answerData.setResponseId(answerId);
        answerData.setTotalLines(totalLines);
        answerData.setAcceptLines(acceptLines);
        answerData.setAcceptedCodeCharacters(acceptedCodeCharacters);
        answerData.setTotalCodeCharacters(totalCodeCharacters);
        DottingService.getInstance(project).postAfterVoteForAnswer(answerData);

        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(answerId)
            .acceptType(action)
            .acceptContent(acceptContent)
            .acceptLines(String.valueOf(acceptLines))
            .extraParams(extraParams.toJSONString())
            .sessionId(getInstance(project).getMyChatId())
            .build();
        DottingService.getInstance(myProject).dotAccept(acceptInfo);
    }

    /**
     * Handles the webview's end-of-response report. For code-editing tasks it writes diff files
     * from codeArray, then lets the agent service claim the metrics; only unclaimed responses
     * update the snippet and render metrics.
     */
    public void handleResponseDoneInfo(JSONObject jsonObjectMessage) {
        JSONObject messageValues = jsonObjectMessage.getJSONObject("value");
        String requestId = messageValues.getString("requestId");
        String menuTask = messageValues.getString("menuTask");
        String agentId = messageValues.getString("agentId");


        if (MenuTaskEnum.CODE_COMMENT.getType().equals(menuTask)
            || MenuTaskEnum.CODE_OPTIMIZE.getType().equals(menuTask)
            || MenuTaskEnum.DEBUG.getType().equals(menuTask)
            || MenuTaskEnum.UT_FIX.getType().equals(menuTask)
            || MenuTaskEnum.CODE_FIX.getType().equals(menuTask)) {
            // codeArray must be present for these tasks; a missing array makes this throw.
            List<String> codeArray = messageValues.getJSONArray("codeArray").toJavaList(String.class);
            this.generateDiffFiles(requestId, codeArray);
        }

        boolean isAgentDot = AgentService.getInstance(this.myProject).handleResponseDoneInfo(messageValues, requestId, menuTask, agentId);

        if (!isAgentDot) {
            DottingService.getInstance(myProject).updateCodeSnippetCnt(requestId, messageValues);
            DottingService.getInstance(myProject).updateChatRenderOutput(requestId, messageValues);
            DottingService.getInstance(myProject).updateChatLastRenderTime(requestId, messageValues.getLongValue("lastRenderTime"));
        }
    }

    private String getAgentId(String agentId) {
        if (StringUtils.isEmpty(agentId)) {
            return getInstance(myProject).getMyAgentId();
        }
        return agentId;
    }


    /**
     * Appends one stage per status, in argument order, and pushes the whole list to the webview.
     * With no task or no statuses, nothing is sent and the list, created if null, is returned as
     * is.
     */
    public List<Stage> updateStage(List<Stage> stages, MenuTaskEnum task, GenerateStatusEnum... enums) {
        if (stages == null) {
            stages = new ArrayList<>();
        }
        if (task == null || enums == null || enums.length == 0) {
            return stages;
        }
        for (GenerateStatusEnum status : enums) {
            stages.add(new Stage(status.getDesc()));
        }
        ChatMessage chatMessage = ChatMessage.builder().type(ChatMessagePostType.ADD_RESPONSE.getType()).menuTask(task.getType()).stages(stages).build();
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        return stages;
    }


    /**
     * The following getters return null when the webview payload is missing or the field has the
     * wrong type, because any exception is swallowed.
     */
    public JSONObject getModuleInfo() {
        try {
            return this.jsonObjectFromWebview.getJSONObject("moduleInfo");
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getQuestion() {
        try {
            return this.jsonObjectFromWebview.getJSONArray("question");
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getValue() {
        try {
            return this.jsonObjectFromWebview.getJSONArray("value");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only when exactly one global context entry exists and it carries
     * isCaseCardTrigger=true. Any other shape gives false.
     */
    public boolean isCaseCardTrigger() {
        try {
            JSONObject moduleInfo = this.jsonObjectFromWebview.getJSONObject("moduleInfo");
            if (moduleInfo == null) {
                return false;
            }
            JSONArray globalContextList = moduleInfo.getJSONArray("globalContextList");
            if (globalContextList == null || globalContextList.size() != 1) {
                return false;
            }
            JSONObject contextObj = globalContextList.getJSONObject(0);
            return contextObj.getBoolean("isCaseCardTrigger");
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Sends the placeholder response for the second codebase message: one empty first stage plus
     * the module info and question value from the last webview payload. The question set from the
     * text is replaced by that value before sending.
     */
    private void prepareCodebaseSecondMessage(ChatInStreamParameters chatInStreamParameters, ChatStreamResponse chatStreamResponse,
                                              String text, String questionText, String agentId, String answerModelId,boolean inline) {
        chatInStreamParameters.lastResponse = chatStreamResponse;

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setInline(inline);
        chatMessage.setQuestion(text);
        chatInStreamParameters.lastestChatMessage = chatMessage;

        chatInStreamParameters.lastestChatMessage.setValue(questionText);
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        Stage stage = new Stage();
        stage.setStages(new ArrayList<>());
        stage.setValue(I18nBundle.message("codebase.first.stage"));
        List<Stage> stageList = new ArrayList<>();
        stageList.add(stage);
        chatMessage.setStages(stageList);

        chatMessage.setModuleInfo(this.getModuleInfo());
        chatMessage.setQuestion(this.getValue());
        chatMessage.setTotalTokens(chatStreamResponse.getTotalTokens());
        chatMessage.setAgentId(agentId);
        chatMessage.setModelId(answerModelId);
        chatMessage.setResponseMessageId(chatStreamResponse.getResponseMessageId());
        this.sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    public void sendNotifyAction(String content) {
        NotificationUtil.notifyByVisibleInfo(myProject, PluginInfoUtils.getPluginName(), content, List.of(openWindowNotificationAction()));
    }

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
        AppExecutorUtil.getAppExecutorService().submit(() -> {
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
            AppExecutorUtil.getAppExecutorService().submit(() -> {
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

    public void showSystemNotification(String content) {
        // 防抖：5秒内只能发起一次
        long now = System.currentTimeMillis();
        // Debounce: a call within 5000 ms of the previous accepted call is dropped, e.g. calls at
        // t=0, 3000 and 5200 show only the first and the third. lastNotifyTime is static, so the
        // window is shared by every project's manager, not kept per project. It is stamped before
        // the SystemTray check, so a dropped or unsupported call still starts a new window.
        if (now - lastNotifyTime < COOLDOWN) {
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
