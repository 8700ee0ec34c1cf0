package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import com.huawei.snap.chat.model.ChatMessage;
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
import com.huawei.snap.chat.ui.ShowComplainInterfaceDialog;
import com.huawei.snap.chat.ui.ShowWebDialog;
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
import com.huawei.utcore.java.agent.util.FileUtil;
import com.intellij.ide.plugins.PluginNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives JSON messages from the chat webview and routes each one by its "type" field. Most
 * branches hand the work to project or application services. Branches that may block are moved
 * onto pooled threads, and branches that touch the UI are moved with invokeLater.
 */
public class ChatMessageManager {

    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private ShowComplainInterfaceDialog showComplainInterfaceDialog;

    private Project myProject;

    public String currentSelectModelId = "";

    // 历史者对话id
    private String myChatId = "";

    private int attempt = 1;

    private String currentAgentId = "";

    private String actionQuestion;

    private ShowWebDialog showWebDialog;

    private boolean isEnablePackage = true;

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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                        ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CodeAgentKernelService.getInstance(myProject).installPlugin();
                });
            } else if (ChatMessageGetType.UNINSTALL_PLUGIN.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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

                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getContextUsage(myProject);
                });
            } else if (ChatMessageGetType.CHECK_USER_PROJECT.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().checkUserProject(myProject);
                });
            } else if (ChatMessageGetType.CREATE_PROJECT.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().modelRequest(myProject, messageValue);
                });
            } else if (ChatMessageGetType.JUMP_TO_WEB_DIALOG.getType().equals(messageType)) {
                log.info("chat show select jumpToWebDialog");
                showWebDialog(messageValue, messageType);
            } else if (ChatMessageGetType.CLOSE_WEB_DIALOG.getType().equals(messageType)) {
                log.info("chat show select closeWebDialog");
                closeWebDialog();
            } else if (ChatMessageGetType.SEND_REQUEST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    sendWidgetRequest(messageValue);
                });
            } else if (ChatMessageGetType.GET_PROMPT_GPTS_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageUtil.getAndReturnGPTs(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_AGENT_DETAIL_INFO.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getKnowledgeRepoList(myProject, messageValue, inline);
                });
            } else if (ChatMessageGetType.GET_ASSET_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> { //不阻塞UI线程
                    RuleSetting.getRuleList(myProject, messageValue);
                });
            } else if (ChatMessageGetType.OPERATE_RULE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    RuleSetting.handleOperateRule(messageValue, myProject);
                });
            } else if (ChatMessageGetType.GET_PROJECT_RULE_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    RuleSetting.getProjectRuleList(myProject);
                });
            } else if (ChatMessageGetType.GET_SKILL_MARKET_DETAIL.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillMarketService.getSkillMarketDetail(myProject, jsonObjectMessage);
                });
            } else if (ChatMessageGetType.GET_SKILL_MARKET_CATEGORY_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillMarketService.getSkillMarketCategoryList(myProject);
                });
            } else if (ChatMessageGetType.GET_SKILL_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> { //不阻塞UI线程
                    SkillSetting.getSkillList(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_SKILL_MARKET_LIST.getType().equals(messageType)) {
                SkillMarketListService.handleGetSkillMarketListMessage(
                    myProject, jsonObjectMessage, messageValue);
            } else if (ChatMessageGetType.GET_SKILL_MARKET_TOTAL.getType().equals(messageType)) {
                SkillMarketListService.handleGetSkillMarketTotalMessage(
                    myProject, jsonObjectMessage, messageValue);
            } else if (ChatMessageGetType.OPERATE_SKILL.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillSetting.handleOperateSkill(messageValue, myProject);
                });
            } else if (ChatMessageGetType.OPERATE_SKILL_MARKET.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillOperateMgr.handleOperateSkillMarket(messageValue, myProject);
                });
            } else if (ChatMessageGetType.IMPORT_SKILL.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillSetting.submitImportSkillTask(messageValue, myProject);
                });
            } else if (ChatMessageGetType.JUMP_TO_SKILL_OR_RULE_FOLDER.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillSetting.jumpToSkillOrRuleFolder(messageValue, myProject);
                });
            } else if (ChatMessageGetType.JUMP_TO_SKILL_EVOLUTION_WORKSPACE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(
                    SkillAutoEvolveService::jumpToSkillEvolutionWorkspace);
            } else if (ChatMessageGetType.GET_SKILL_DETAIL.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillSetting.getSkillDetail(messageValue, myProject);
                });
            } else if (ChatMessageGetType.GREATE_SKILL.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillSetting.addSkill(messageValue, myProject);
                });
            } else if (ChatMessageGetType.UPDATE_SKILL.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillSetting.updateSkill(messageValue, myProject);
                });
            } else if (ChatMessageGetType.DELETE_SKILL.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    SkillSetting.deleteSkill(messageValue, myProject);
                });
            } else if (ChatMessageGetType.GREATE_RULE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    RuleSetting.addRull(messageValue, myProject);
                });
            } else if (ChatMessageGetType.UPDATE_RULE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    RuleSetting.udateRules(messageValue, myProject);
                });
            } else if (ChatMessageGetType.DELETE_RULE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                    FileUtil.openAndScrollToMethodSignature(messageValue, myProject));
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                CodeAgentKernelService.getInstance(myProject).searchCornTaskLogs(messageValue);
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getWeLinkConfigIntegration(myProject, jsonObjectMessage);
                });
            } else if (ChatMessageGetType.UPDATE_WELINK_CONFIG_INTEGRATION.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().createCustomModel(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_CUSTOM_MODEL_VERIFY.getType().equals(messageType)) {
                // 调用模型连通性测试
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().getCustomModelVerify(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_CUSTOM_MODEL_LIST.getType().equals(messageType)) {
                // 查询自定义模型列表
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().getCustomModelList(myProject, messageValue);
                });
            } else if (ChatMessageGetType.UPDATE_CUSTOM_MODEL.getType().equals(messageType)) {
                // 编辑自定义模型
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().updateCustomModel(myProject, messageValue);
                });
            } else if (ChatMessageGetType.DELETE_CUSTOM_MODEL.getType().equals(messageType)) {
                // 删除自定义模型
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().deleteCustomModel(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_LLM_VENDORS_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().getLlmVendors(myProject);
                });
            } else if (ChatMessageGetType.GET_MODEL_BUILTIN_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().getModelBuiltinList(myProject);
                });
            } else if (ChatMessageGetType.GET_THIRD_PARTY_MODEL_LIST.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().getThirdPartyModelList(myProject, messageValue);
                });
            } else if (ChatMessageGetType.QUERY_THINKING_VARIANTS.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageUtil.queryThinkingVariants(myProject, messageValue);
                });
            } else if (ChatMessageGetType.SAVE_USER_THINK_LEVEL.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageUtil.saveUserThinkLevel(myProject, messageValue);
                });
            }  else if (ChatMessageGetType.GET_TENANT_SETTINGS.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().getTenantSettings(myProject);
                });
            } else if (ChatMessageGetType.SET_CUSTOM_MODEL_DISABLE_ALL.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CustomModelSettingService.getInstance().setCustomModelDisableAll(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_MEMBER_ROLES.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getMemberRoles(myProject);
                });
            } else if (ChatMessageGetType.ENABLE_BENEFIT_CLAIM.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    FreeBenefitsService.getInstance().enableClaimBenefit(myProject, true, messageValue);
                });
            } else if (ChatMessageGetType.GET_TOKENS_BALANCE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    FreeBenefitsService.getInstance().getTokensBalance(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_CLAIM_BENEFIT.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    FreeBenefitsService.getInstance().getBenefitModels(myProject);
                });
            } else if (ChatMessageGetType.GET_WELFARE_DELIVERY.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    WelfareActivityService.getInstance().getWelfareDelivery(myProject);
                });
            } else if (ChatMessageGetType.CLAIM_WELFARE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    WelfareActivityService.getInstance().claimWelfare(myProject, messageValue);
                });
            } else if (ChatMessageGetType.CONFIRM_WELFARE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    WelfareActivityService.getInstance().confirmWelfare(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GENERATE_INVITE_CODE.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    WelfareActivityService.getInstance().generateInviteCode(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_DAILY_CLAIM_DONT_REMIND.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    WelfareActivityService.getInstance().getDailyClaimDontRemind(myProject);
                });
            } else if (ChatMessageGetType.SET_DAILY_CLAIM_DONT_REMIND.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    WelfareActivityService.getInstance().setDailyClaimDontRemind(myProject, messageValue);
                });
            } else if (ChatMessageGetType.SET_EXPERIENCE_CONFIG.getType().equals(messageType)) {
                log.info("SET_EXPERIENCE_CONFIG: {}", jsonObjectMessage.toJSONString());
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    // 发送前端数据给kernel
                    CodeAgentKernelService.getInstance(myProject).setExperienceConfig(messageValue);
                });
            } else if (ChatMessageGetType.GET_EXPERIENCE_CONFIG.getType().equals(messageType)) {
                log.info("GET_EXPERIENCE_CONFIG: {}", jsonObjectMessage.toJSONString());
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    CodeAgentKernelService.getInstance(myProject).getExperienceConfig();
                });
            } else if (ChatMessageGetType.OPEN_EXPERIENCE_FOLDER.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    openExperienceFolder(messageValue);
                });
            } else if (ChatMessageGetType.NAVIGATE_TO_FOLDER.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    FileUtils.navigateToFolder(myProject, messageValue);
                });
            } else if (ChatMessageGetType.GET_MEMORY_TEMPLATE.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    MemoryService.getInstance(myProject).getMemoryTemplate();
                });
            } else if (ChatMessageGetType.SELECT_MEMORY_FILE.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    MemoryService.getInstance(myProject).selectMemoryFile();
                });
            } else if (ChatMessageGetType.IMPORT_MEMORY.getType().equals(messageType)) {
                log.info("OPEN_EXPERIENCE_FOLDER: {}", jsonObjectMessage.toJSONString());
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    MemoryService.getInstance(myProject).importMemory(messageValue);
                });
            } else if (ChatMessageGetType.CANCEL_OPTIMIZE.getType().equals(messageType)) {
                ChatMessageUtil.cancelPromptWordsOptimized(myProject);
            } else if (ChatMessageGetType.GET_CREDIT_PACKAGE_INFO.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getCreditPackageInfo(myProject, null);
                });
            } else if (ChatMessageGetType.SET_CREDIT_DISMISS_TODAY.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().setCreditDismissToday(myProject);
                });
            } else if (ChatMessageGetType.GET_CREDIT_DISMISS_TODAY.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ChatMessageService.getInstance().getCreditDismissToday(myProject);
                });
            } else if (ChatMessageGetType.EXPORT_USER_QUESTIONS.getType().equals(messageType)) {
                log.info("chat export user questions");
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    exportUserQuestions(jsonObjectMessage);
                });
            } else if (ChatMessageGetType.EXPORT_ALL_SESSION_CONTENT.getType().equals(messageType)) {
                log.info("chat export all session content");
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    exportAllSessionContent(jsonObjectMessage);
                });
            } else if (ChatMessageGetType.ENVIRONMENT_CHECK.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    sendChatMessage(EnvCheckMessageUtil.buildEnvCheckMessage(), false, false);
                });
            } else if (ChatMessageGetType.ENV_CHECK_ACTION.getType().equals(messageType)) {
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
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
}
