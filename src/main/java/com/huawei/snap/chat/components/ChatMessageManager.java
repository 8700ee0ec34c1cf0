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

/**
 * Per-project manager for chat messages and chat state.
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
        // lambda ignores its argument and captures project, which is the same key.
        ChatMessageManager instance = INSTANCE_MAP_BY_PROJECT.computeIfAbsent(project, value -> new ChatMessageManager(project));
        // Writes back the instance computeIfAbsent just returned, so the mapping is unchanged;
        // removing this line leaves behaviour the same.
        INSTANCE_MAP_BY_PROJECT.put(project, instance);
        return instance;
    }

}
