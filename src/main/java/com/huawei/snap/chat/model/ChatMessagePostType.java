/*
 * Binds each enum constant to one fixed camel-case string, which the enum's own comment calls the
 * front/back-end communication protocol. Each constant passes a literal to the constructor, which
 * stores it in the single final field. Both toString and getType return that stored string instead
 * of the constant name. So COPY_FAIL yields "copyFailed" and THEME_CHANGE yields "themeChange",
 * while name() still gives the Java identifier. Enum.valueOf matches constant names, not these
 * strings, so valueOf("copyFailed") throws IllegalArgumentException. Turning a received string
 * back into a constant means comparing it against getType() of each value().
 */
package com.huawei.snap.chat.model;

/**
 * 前后台通信协议
 *
 */
public enum ChatMessagePostType {
    /** 模型应答结果 */
    ADD_RESPONSE("addResponse"),
    /** 复合任务模型应答结果 */
    ADD_COMPLEX_TASK_RESPONSE("addComplexTaskResponse"),
    /** 获取流返回 */
    GET_STREAM_RESPONSE("getStreamResponse"),
    /** 应答结束 */
    RESPONSE_DONE("responseDone"),
    /** 发送初始化配置信息 */
    SEND_INIT_CONFIG_INFO("sendInitConfigInfo"),
    /** 菜单命令问题 */
    SHOW_QUESTION_WHEN_MENU_CMD("showQuestionWhenMenuCmd"),
    /** UT展示问题回答 */
    SHOW_UT_QUESTION_AND_ANSWER("showUTQuestionAndAnswer"),
    /** 展示代码调试卡片 */
    SHOW_DEBUG_CARD("showDebugCard"),
    /** 复制成功 */
    COPY_SUCCEED("copySucceed"),
    /** 复制失败 */
    COPY_FAIL("copyFailed"),
    /** 返回选中文本以供右键粘贴 */
    RETURN_RIGHT_CLICK_PASTE_TEXT("returnRightClickPasteText"),
    /** 更新投票图标 */
    CHANGE_VOTE_ICON("changeVoteIcon"),
    /** 撤回多轮对话 */
    WITH_DRAW_MESSAGE("withdrawMessage"),
    /** 历史对话 */
    RETURN_HISTORY_MAP("returnHistoryMap"),
    /** 返回用户登录状态信息 */
    RETURN_LOGIN_STATUS("returnLoginStatus"),
    /** 返回用户项目成员角色 */
    RETURN_MEMBER_ROLES("returnMemberRoles"),
    /** 展示免费体验的提示 */
    SHOW_TRIAL_TIP("showTrialTip"),
    /** 返回提示词 */
    RETURN_PROMPTS("returnPrompts"),
    /** 返回提示词列表 */
    RETURN_PROMPT_GPTS_LIST("returnPromptGPTsList"),
    /** 返回模型列表 */
    RETURN_MODEL_LIST("returnModelList"),
    /** 返回首页智能体信息 */
    RETURN_AGENT_DETAIL_INFO("returnAgentDetailInfo"),
    /** 返回首页案例数据 */
    RETURN_INIT_PAGE_CASE_DATA("returnInitPageCaseData"),
    /** 返回用户站点信息 */
    RETURN_USER_NETWORK_ZONE("returnUserNetworkZone"),
    /** 返回代码助手配置信息 */
    RETURN_AGENT_CONFIG("returnAgentConfig"),
    /** 返回自定义个人提示词 */
    RETURN_CUSTOMIZE_PERSONAL_PROMPT("returnCustomizePersonalPrompt"),
    /** 返回用户最后一次选择的gpt */
    RETURN_LAST_SELECT_GPT("returnLastSelectGpt"),
    /** 返回代码助手配置缓存信息 */
    RETURN_AGENT_CONFIG_CACHE("returnAgentConfigCache"),
    /** 返回字体大小 */
    FONT_SIZE_CHANGE("fontChange"),
    /** 选中文本 */
    SEND_SELECTION("sendSelection"),
    /** 文本校验成功 */
    ON_VALIDATE_TEXT_SUCCESS("onValidateTextSuccess"),
    /** 返回划词翻译结果 */
    RETURN_TRANSLATION("returnTranslation"),
    /** 发送提示词 */
    SEND_PROMPT("sendPrompt"),
    /** 返回图片信息 */
    RETURN_PICTURE_INFO("returnPictureInfo"),
    /** 返回反馈选择的文件 */
    RETURN_FEED_BACK_SELECT_FILE("returnFeedbackSelectFile"),
    /** 返回图片预览信息 */
    RETURN_PICTURE_PREVIEW_INFO("returnPicturePreviewInfo"),
    /** 返回聊天文件效验上传信息 */
    RETURN_ATTACHMENT_UPLOAD_INFO("returnAttachmentUploadInfo"),
    /** 返回用户信息 */
    RETURN_USER_INFO("returnUserInfo"),
    /** 返回上下文使用情况 */
    RETURN_CONTEXT_USAGE("returnContextUsage"),
    /** 检查当前用户的项目 */
    RETURN_CHECK_USER_PROJECT("returnCheckUserProject"),
    /** 导入代码 */
    SEND_CODE_INFO("sendCodeInfo"),
    /** 在输入框展示翻译 */
    SHOW_TRANSLATE_ON_TEXTAREA("showTranslateOnTextarea"),
    /** 小组件 */
    RETURN_WIDGETS("returnWidgets"),
    /** 个人提示词 */
    RETURN_PERSONAL_PROMPT("returnPersonalPrompt"),
    /** 插件加载完成 */
    PLUGIN_LOAD_COMPLETE("pluginLoadComplete"),
    /** 站点 */
    RETURN_STATION_TYPE("returnStationType"),
    /** 主题变化 */
    THEME_CHANGE("themeChange"),
    /** 上下文总资产列表 */
    RETURN_ASSET_LIST("returnAssetList"),
    /** 上下文总知识库列表 */
    RETURN_KNOWLEDGE_REPO_LIST("returnKnowledgeRepoList"),
    /** 在输入框展示提示消息 */
    CONTEXT_TERMINAL_TIP_MESSAGE("showMessageInTextarea"),
    /** 默认展示的文件，显示在简洁上下文窗口 */
    CONTEXT_RETURN_DEFAULT_DISPLAY_FILES("returnDefaultDisplayFiles"),
    /** 默认展示的文件夹，显示在简洁上下文窗口 */
    CONTEXT_RETURN_DEFAULT_DISPLAY_FOLDERS("returnDefaultDisplayFolders"),
    /** 默认展示的提交记录，显示在简洁上下文窗口 */
    CONTEXT_RETURN_DEFAULT_DISPLAY_COMMIT("returnDefaultDisplayCommit"),
    /** 默认展示的符号，显示在简洁上下文窗口 */
    CONTEXT_RETURN_DEFAULT_DISPLAY_SYMBOL("returnDefaultDisplaySymbol"),
    /** 默认展示的规则，显示在简洁上下文窗口; 需求提取页面默认展示，显示在带有asset标注的卡片中 */
    CONTEXT_RETURN_DISPLAY_RULES("returnDisplayRules"),
    /** 默认展示的需求，显示在带有asset标注的卡片中 */
    RETURN_DISPLAY_REQUIREMENTS("returnDisplayRequirements"),
    /** 默认展示的功能点，显示在带有asset标注的卡片中 */
    RETURN_DISPLAY_FUNCTION_POINTS("returnDisplayFunctionPoints"),
    /** 默认展示的展开的功能点的相关提示词 */
    RETURN_FUNCTION_POINT_PROMPT("returnFunctionPointPrompt"),
    /** 关键词文件检索结果 */
    CONTEXT_RETURN_SEARCH_FILES("returnFileSearchResult"),
    /** 关键词文件夹检索结果 */
    CONTEXT_RETURN_SEARCH_FOLDERS("returnFolderSearchResult"),
    /** 关键词文件夹或文件检索结果 */
    CONTEXT_RETURN_SEARCH_FILES_AND_FOLDERS("returnFileAndFolderSearchResult"),
    /** 关键词(符号)文件检索结果 */
    CONTEXT_RETURN_SYMBOL_SEARCH_RESULT("returnSymbolSearchResult"),
    /** 上下文使用，校验文件是否超限制 */
    CONTEXT_RETURN_VALIDATE_FILE_SIZE_RESULT("returnValidateFileSizeResult"),
    /** 提交记录检索结果 */
    CONTEXT_RETURN_COMMIT_SEARCH_RESULT("returnCommitSearchResult"),
    /** 文件size */
    CONTEXT_RETURN_FILE_SIZE("returnFileContentLength"),
    /** 文件夹size */
    CONTEXT_RETURN_FOLDER_SIZE("returnFolderContentLength"),
    /** 添加文件到chat侧 */
    CONTEXT_ADD_FILE_TO_CHAT("addExplorerFileToChat"),
    /** 返回拖入文件的校验结果 */
    CONTEXT_RETURN_VALIDATE_DROPPED_FILE("returnValidateDroppedFile"),
    /** 返回再次登录回复 */
    SHOW_RE_LOGIN_ANSWER("showReLoginAnswer"),
    /** SSE流式响应 */
    RETURN_SEE_RESPONSE("returnSSEResponse"),
    /** sse文件上传结果响应 */
    RETURN_FILE_UPLOAD_RESULT("returnFileUploadResult"),
    /** 日志状态变化通知前端请求任务 */
    RETURN_LOGGER_STATUS("returnLoggerStatus"),
    /** 返回插件配置变化 */
    CHANGE_PLUGIN_CONFIG_STATUS("pluginConfigChange"),
    /** 返回用户联系方式配置项 */
    RETURN_USER_CONTACT("returnUserContact"),
    /** 返回用户问题框最大长度 */
    RETURN_INPUT_MAX_LENGTH("returnInputMaxLength"),
    /** 步骤向导 */
    RETURN_STEP_GUIDE_STORAGE("returnStepGuideStorage"),
    /** 焦点放置在输入框上 */
    SET_FOCUS_ON_INPUT("setFocusOnInput"),
    /** 返回控制当前入口返回状态 **/
    GENERAL_CONTROL_STATUS("generalControlStatus"),
    /** 返回提示词模板列表 **/
    RETURN_PROMPT_TEMPLATE_LIST("returnPromptTemplateList"),
    /** 返回PUT代码卡片提示词信息 **/
    RETURN_PUT_CARD_PROMPT_LIST("returnPutCardPromptList"),
    /** 返回新版本更新说明信息 **/
    RETURN_RELEASE_NOTES("returnReleaseNotes"),
    /** 返回需求来源 **/
    RETURN_REQUIREMENT_SOURCE("returnRequirementSource"),

    /**
     * For this constant the wire string is just the camel-case form of its name: RETURN_FILE_REGEX
     * becomes returnFileRegex. That pattern does not hold across the enum. RETURN_AGENT_STATE
     * sends returnAutoApproval and CONTEXT_TERMINAL_TIP_MESSAGE sends showMessageInTextarea, so
     * code must never derive the string from name() and must always go through getType() or
     * toString().
     */
    RETURN_FILE_REGEX("returnFileRegex"),

    /**
     * Sends returnFileRelativePath (singular "File"). The next constant sends
     * returnFilesByRelativePath. The two strings differ only by a few letters, and the receiving
     * side matches them exactly, so a typo here would reach the other handler or none at all.
     */
    RETURN_FILE_RELATIVE_PATH("returnFileRelativePath"),

    /**
     * Sends returnFilesByRelativePath. Any change to this literal changes what the receiver sees,
     * even though the constant name and every Java reference stay the same and still compile.
     */
    RETURN_FILES_BY_RELATIVE_PATH("returnFilesByRelativePath"),

    /**
     * Sends returnSelectFilePath. Here the string again follows the constant name, unlike the
     * constant on the next line.
     */
    RETURN_SELECT_FILE_PATH("returnSelectFilePath"),
    /**
     * Name and string diverge: sending RETURN_LOGIN_USER emits returnLoginInfo, not
     * returnLoginUser. This string is also distinct from RETURN_USER_INFO (returnUserInfo) and
     * RETURN_LOGIN_STATUS (returnLoginStatus), so the three reach three different listeners.
     */
    RETURN_LOGIN_USER("returnLoginInfo"),
    /** 返回当前模型网络状态信息 **/
    RETURN_MODEL_DEGRADATION_INFO("returnModelDegradationInfo"),
    /** 返回当前模型上下文超过最大窗口的提示 **/
    RETURN_MODEL_TOKEN_LIMIT_TIP("returnModelTokenLimitTip"),
    /** 展示错误提示 **/
    SHOW_ERROR_TIP("showErrorTip"),
    /** Git信息**/
    RETURN_GIT_INFO("returnGitInfo"),
    /** 用户路由环境**/
    RETURN_USER_ROUTING_ENV("returnUserRoutingEnv"),
    /** 返回历史记录**/
    RETURN_HISTORY_LIST("returnSnapChatHistoryList"),
    /** 返回历史标记列表总数**/
    RETURN_SESSION_TOTAL("returnSessionTotal"),
    /** 返回当前会话详情**/
    RETURN_SESSION_INFO("returnSessionInfo"),
    /** 添加规章结果返回*/
    RETURN_ADD_RULE_RESULT("returnAddRuleResult"),
    /** 创建规章*/
    RETURN_CREATE_RULE_RESULT("returnRuleCreate"),
    /** 删除规章结果返回*/
    RETURN_DELETE_RULE_RESULT("returnDeleteRuleResult"),
    /** 删除规章*/
    RETURN_RULE_DELETE_RESULT("returnRuleDelete"),
    /** 更新规章结果返回*/
    RETURN_UPDATE_RULE_RESULT("returnUpdateRuleResult"),
    /** 修改规章*/
    RETURN_MODIFY_RULE_RESULT("returnRuleUpdate"),
    /** 添加用户规章结果返回*/
    RETURN_ADD_USER_RULE_RESULT("returnAddUserRuleResult"),
    /** 更新用户规章结果返回*/
    RETURN_UPDATE_USER_RULE_RESULT("returnUpdateUserRuleResult"),
    /** 删除用户规章结果返回*/
    RETURN_DELETE_USER_RULE_RESULT("returnDeleteUserRuleResult"),
    /** 技能市场技能分类列表*/
    RETURN_SKILL_MARKET_CATEGORY_LIST("returnSkillMarketCategoryList"),
    /** 技能市场技能详情*/
    RETURN_SKILL_MARKET_DETAIL("returnSkillMarketDetail"),
    /** 规章列表*/
    RETURN_RULE_LIST("returnRuleList"),
    /** 刷新规章结果*/
    RETURN_REFRESH_RULE_RESULT("returnRefreshRuleResult"),
    /** 返回项目配置规章*/
    RETURN_PROJECT_RULE_LIST("returnProjectRuleList"),
    /** 返回技能列表*/
    RETURN_SKILL_LIST("returnSkillList"),
    /** 技能详情*/
    RETURN_SKILL_DETAIL("returnSkillDetail"),
    /** 删除技能*/
    RETURN_SKILL_DELETE_RESULT("returnSkillDelete"),
    /** 修改技能*/
    RETURN_SKILL_MODIFY_RESULT("returnSkillUpdate"),
    /** 技能市场列表*/
    RETURN_SKILL_MARKET_LIST("returnSkillMarketList"),
    /** 技能市场 总数*/
    RETURN_SKILL_MARKET_TOTAL("returnSkillMarketTotal"),
    /** 技能操作结果投放给前端*/
    RETURN_OPERATE_SKILL_RESULT("returnOperateSkillResult"),
    /** 添加技能*/
    RETURN_ADD_SKILL_RESULT("returnAddSkillResult"),
    /** 创建技能*/
    RETURN_CREATE_SKILL_RESULT("returnSkillCreate"),
    /** 用与跳转到添加的技能文件*/
    RETURN_JUMP_TO_SKILL_FILE_RESULT("returnJumpToSkillFileResult"),
    /** 快捷键策略*/
    RETURN_SHORT_CUT_KEY_STRATEGY("returnShortCutKeyStrategy"),

    /** 内联chat快捷键 */
    RETURN_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY("returnInlineChatShortCutKeyStrategy"),

    /** 用与跳转到添加的规章文件*/
    RETURN_JUMP_TO_RULE_FILE_RESULT("returnJumpToRuleFileResult"),
    /** 保存模型返回文件之后，投放给前端*/
    RETURN_SAVE_CONTENT("returnSaveContent"),
    /** 返回自动审批状态*/
    RETURN_AGENT_STATE("returnAutoApproval"),
    /** 返回自动审批配置*/
    RETURN_AGENT_STATE_CONFIG("returnAutoApprovalConfig"),
    /** 返回远程向量库状态*/
    RETURN_REMOTE_VECTOR_STORE_STATUS("returnRemoteVectorStoreStatus"),
    /** 本地索引初始化结果*/
    INIT_LOCAL_INDEX_RESULT("initLocalIndexResult"),
    /** 返回进度条*/
    RETURN_INDEX_PROGRESS("returnIndexProgress"),
    /** 返回插件配置模板用于存放插件配置模板*/
    RETURN_PLUGIN_CONFIG_TEMPLATE("returnPluginConfigTemplate"),
    /** 返回插件配置项的值*/
    RETURN_PLUGIN_CONFIG_VALUE("returnPluginConfigValue"),
    /** 返回插件列表*/
    RETURN_PLUGIN_LIST("returnPluginList"),
    /** 是否切换到新配置页面*/
    SWITCH_TO_NEW_SETTINGS("switchToNewSettings"),
    /** 展示无改动提示*/
    SHOW_NO_DIFF_TIPS("showNoDiffTips"),
    /** 新手教程引导*/
    RETURN_TOUR_STEP_STATUS("returnTourStepStatus"),
    /** 模型会话当前轮次token用量*/
    ADD_TOTAL_TOKENS("addTotalTokens"),
    /** 返回网络诊断结果*/
    RETURN_NETWORK_DIAGNOSTICS("returnNetworkDiagnostics"),
    /** 展示异常信息*/
    SHOW_TIP("showTip"),
    /** 获取自定义命令列表*/
    RETURN_CUSTOM_COMMAND_LIST("returnCustomCommandList"),
    /** 跳到最新一条*/
    JUMP_TO_LATEST_MODEL_ANSWER("jumpToLatestModelAnswer"),
    /** 删除技能返回结果*/
    RETURN_DELETE_SKILL_RESULT("returnDeleteSkillResult"),
    /** 更新技能返回结果*/
    RETURN_UPDATE_SKILL_RESULT("returnUpdateSkillResult"),
    /** 刷新技能返回结果*/
    RETURN_REFRESH_SKILL_RESULT("returnRefreshSkillResult"),
    /** 导入skill结果*/
    RETURN_IMPORT_SKILL_RESULT("returnImportSkillResult"),

    /** 网络策略*/
    RETURN_NETWORK_POLICY("returnNetworkPolicy"),

    /** 安全策略*/
    RETURN_SECURITY_POLICY("returnSecurityPolicy"),

    /** 发送会话ID信息*/
    SEND_CHAT_ID_INFO("sendChatIdInfo"),
    /** 更新会话列表状态*/
    UPDATE_SESSION_STATUS("updateSessionStatus"),
    /** 返回WeLink集成配置*/
    RETURN_WELINK_CONFIG_INTEGRATION("returnWeLinkConfigIntegration"),
    /** 关键字检索结果*/
    KEY_WORD_SEARCH("keyWordSearch"),
    /** 更新当前会话标题*/
    UPDATE_SESSION_TITLE("updateSessionTitle"),

    /** 窗口过多告警*/
    WINDOW_COUNT_WARNING("windowCountWarning"),

    /** 内存使用率告警*/
    MEMORY_RATE_WARNING("memoryRateWarning"),

    /** CPU使用率告警*/
    CPU_RATE_WARNING("cpuRateWarning"),

    /** 子Agent消息*/
    RETURN_SUBAGENT_DETAILS("returnSubAgentMsgs"),
    /** 返回技能市场操作结果*/
    RETURN_OPERATE_SKILL_MARKET("returnOperateSkillMarket"),

    /** 返回服务器连接失败*/
    RETURN_SERVER_CONNECTION_FAILED("serverConnectionFailed"),

    /** 返回重启后模型重新回答*/
    RETURN_SHOW_REANSWER_AFTER_RESTART("showReAnswerAfterRestart"),

    /** 返回Token套餐错误信息*/
    RETURN_TOKEN_PACKAGE_ERROR_INFO("returnTokenPackageErrorInfo"),

    /** 返回Token详情信息*/
    RETURN_TOKEN_PACKAGE_INFO("returnTokenPackageInfo"),

    /** 执行菜单任务*/
    EXECUTE_MENU_TASK_VALUE("executeMenuTaskValue"),

    /** 返回自定义智能体列表*/
    RETURN_NEW_AI_LIST("returnCustomAgentList"),

    /** 返回自定义智能体列表设置*/
    RETURN_CUSTOM_AGENT_LIST_SETTING("returnCustomAgentListSetting"),

    /** 返回某一个AI*/
    RETURN_ONE_AI("returnAgentDetail"),

    /** 返回删除某一个AI结果*/
    RETURN_DELETE_AI("returnDeleteAgentResult"),

    /** 创建新的智能体返回结果*/
    RETURN_CREATE_NEW_AI("returnCreateAgentResult"),

    /** 启用或禁用智能体返回结果*/
    RETURN_TOGGLE_AI_RESULT("returnToggleAgentResult"),

    /** 返回智能体内置工具集*/
    RETURN_BUILTIN_TOOLS("returnBuiltInToolsMap"),

    /** 返回智能体MCP列表*/
    RETURN_MCP_TOOLS("returnAgentMcpList"),

    /** 返回skill列表刷新结果*/
    RETURN_REFRESH_SKILL_RES("returnRefreshSkillRes"),

    /** 返回agent列表刷新结果*/
    RETURN_REFRESH_AGENT_RES("returnRefreshAgentRes"),

    /** 返回agent详情错误结果*/
    RETURN_AGENTS_DETAIL_ERROR_RES("returnAgentsDetailError"),

    /** 返回会话的简述*/
    RETURN_SESSION_QUESTION_INFO("returnSessionQuestionInfo"),

    /** 返回自定义模型列表*/
    RETURN_CUSTOM_MODEL_LIST("returnCustomModelList"),

    /** 返回自定义模型详情*/
    RETURN_CUSTOM_MODEL_DETAIL("returnCustomModelDetail"),

    /** 返回自定义模型创建结果*/
    RETURN_CUSTOM_MODEL_CREATE("returnCustomModelCreate"),

    /** 返回自定义模型校验结果*/
    RETURN_CUSTOM_MODEL_VERIFY("returnCustomModelVerify"),
    /** 返回自定义模型更新结果*/
    RETURN_CUSTOM_MODEL_UPDATE("returnCustomModelUpdate"),

    /** 返回自定义模型删除结果*/
    RETURN_CUSTOM_MODEL_DELETE("returnCustomModelDelete"),

    /** 返回LLM厂商列表*/
    RETURN_LLM_VENDORS_LIST("returnLlmVendorsList"),

    /** 返回模型builtin列表 */
    RETURN_MODEL_BUILTIN_LIST("returnModelBuiltinList"),

    /** 返回第三方模型列表 */
    RETURN_THIRD_PARTY_MODEL_LIST("returnThirdPartyModelList"),

    /** 返回思考变体 */
    RETURN_THINKING_VARIANTS("returnThinkingVariants"),

    /** 返回租户配置 */
    RETURN_TENANT_SETTINGS("returnTenantSettings"),

    /** 返回禁用所有自定义模型结果 */
    RETURN_CUSTOM_MODEL_DISABLE_ALL("returnCustomModelDisableAll"),

    /** 返回定时任务列表 */
    RETURN_CRON_TASKS("returnCronTasks"),

    /** 返回删除定时任务 */
    RETURN_DELETE_CRON_TASK("returnDeleteCronTask"),

    /** 返回创建定时任务 */
    RETURN_CREATE_CRON_TASK("returnCreateCronTasks"),

    /** 返回更新定时任务 */
    RETURN_UPDATE_CRON_TASK("returnUpdateCronTasks"),

    /** 返回手动执行定时任务 */
    RETURN_FIRE_CRON_TASK("returnFireCronTasksInfo"),

    /** 返回定时任务日志 */
    RETURN_LOGS_CRON_TASK("returnCronTaskLogs"),
    /** 返回session对应的uri */
    RETURN_CURRENT_URI("returnCurrentURI"),
    /** 显示免费福利领取提示 */
    SHOW_FREE_BENEFITS_TIP("showFreeBenefitsTip"),
    /** 是否允许用户手动触发福利领取 */
    RETURN_ENABLE_BENEFIT_CLAIM("returnEnableBenefitClaim"),

    /** 返回开发者福利结果 */
    RETURN_DEVELOPER_BENEFIT("returnDeveloperBenefit"),
    /** 返回Token余额 */
    RETURN_TOKENS_BALANCE("returnTokensBalance"),

    /** 返回AI网关设置 */
    RETURN_GATEWAY_CONFIG("returnGatewayConfig"),

    /** 返回体验官设置结果 */
    RETURN_SET_EXPERIENCE_CONFIG("returnSetExperienceConfig"),

    /** 返回当前体验官状态 */
    RETURN_EXPERIENCE_CONFIG("returnExperienceConfig"),

    /** 返回记忆空间模板 */
    RETURN_MEMORY_TEMPLATE("returnMemoryTemplate"),

    /** 返回用户选择的记忆空间模板文件 **/
    RETURN_SELECT_MEMORY_FILE("returnSelectMemoryFile"),

    /** 返回记忆空间导入结果（成功/失败及原因） **/
    RETURN_MEMORY_IMPORT_RESULT("returnImportMemory"),

    /** 启动提示计时器 **/
    START_PROMPT_TIMER("startPromptTimer"),

    /** 返回积分套餐信息 **/
    RETURN_CREDIT_PACKAGE_INFO("returnCreditPackageInfo"),

    /** 返回积分今日不再提示结果 **/
    RETURN_CREDIT_DISMISS_TODAY("returnCreditDismissToday"),

    /** 返回所有项目的会话内容用于导出 **/
    RETURN_ALL_SESSION_CONTENT_FOR_EXPORT("returnAllSessionContentForExport"),

    /** 返回环境检查结果 **/
    RETURN_ENVIRONMENT_CHECK("returnEnvironmentCheck"),
    /** 返回环境检查操作结果 **/
    RETURN_ENV_CHECK_ACTION("returnEnvCheckAction"),

    /** 返回福利投放执行核心结果 **/
    RETURN_WELFARE_DELIVERY("returnWelfareDelivery"),

    /** 返回安装场景福利领取结果 **/
    RETURN_WELFARE_CLAIM("returnWelfareClaim"),

    /** 返回 IDE 启动确认结果 **/
    RETURN_WELFARE_CONFIRM("returnWelfareConfirm"),

    /** 返回封装 invitecode 结果 **/
    RETURN_INVITE_CODE("returnInviteCode"),

    /** 不再提醒每天积分 / 免费token 领取 **/
    RETURN_DAILY_CLAIM_DONT_REMIND("returnDailyClaimDontRemind"),

    /** 返回编码模式目标状态 **/
    RETURN_GOAL_STATUS("returnGoalStatus"),

    /** 编码模式目标状态更新（通用通道） **/
    GOAL_STATUS_UPDATE("goalStatusUpdate"),

    /** 编码模式 LLM 评估结果 **/
    GOAL_EVALUATION_RESULT("goalEvaluationResult"),

    /** 编码模式 Token 用量 **/
    GOAL_TOKEN_USAGE("goalTokenUsage"),

    /** 返回目标引导功能的状态 **/
    RETURN_GOAL_GUIDE_STATUS("returnGoalGuideStatus"),

    /** 敏感提示 **/
    SHOW_SENSITIVE_TIPS("showSensitiveTips");


    /**
     * Holds the protocol string for one constant. It is final and is assigned exactly once per
     * constant during enum class initialisation. After that it never changes, so every thread
     * reading it through toString or getType sees the same value. Every constant in the list
     * passes a non-null string literal, so this field is non-null for all of them.
     */
    private final String type;

    /**
     * Enum constructors are implicitly private. This one runs once per constant, in declaration
     * order, when the enum class is first initialised; no code outside the enum can create further
     * instances. The parameter is the literal written next to each constant, for example
     * "sendPrompt" for SEND_PROMPT.
     */
    ChatMessagePostType(String chatType) {
        // Copies the literal into the field. Nothing here checks or normalises it, so the string
        // is used exactly as written, including its case (returnSSEResponse keeps its capitals).
        this.type = chatType;
    }

    /**
     * Enum.toString is not final, and this override replaces the default, which returns name().
     * Any string concatenation, String.valueOf or logging of a constant therefore shows the
     * protocol string. For example, "type=" + RETURN_SEE_RESPONSE produces
     * "type=returnSSEResponse", not "type=RETURN_SEE_RESPONSE".
     */
    @Override
    public String toString() {
        // Returns the stored string unchanged. Switch statements and EnumMap keys still work on
        // the constants themselves, so only text output is affected by this override.
        return type;
    }

    /**
     * Gives the same value as toString through an explicit accessor. Callers that need the
     * protocol string can use it without depending on the toString override. Both methods read the
     * same field, so they can never disagree for a given constant.
     */
    public String getType() {
        // Returns the stored string directly, with no copying or formatting. For ADD_TOTAL_TOKENS
        // the result is "addTotalTokens", and for the last constant, SHOW_SENSITIVE_TIPS, it is
        // "showSensitiveTips".
        return type;
    }
}
