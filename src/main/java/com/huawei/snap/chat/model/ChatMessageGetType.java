/*
 * Maps each chat page GET interface constant to a fixed string value, which is the only state each
 * constant carries. The constructor stores the string once, and both getType and toString return
 * it, so printing or concatenating a constant yields its string rather than its constant name.
 * Declaration order matters only through ordinal and compareTo. The grouping comments between
 * constants have no effect at runtime.
 */
package com.huawei.snap.chat.model;

/**
 * 聊天页面API SDK  GET 接口枚举类, 插件网页端调用
 */
public enum ChatMessageGetType {
    /**
     * The string need not match the constant name. ADD_QUESTION holds addFreeTextQuestion, so code
     * that needs the string must call getType or toString, not name(), which returns ADD_QUESTION.
     */
    ADD_QUESTION("addFreeTextQuestion"),
    STOP_GENERATING("stopGenerating"),
    CLEAR_TOOL_CALL_ASK("clearToolCallAsk"),
    COPY_TEXT("copyText"),
    COPY_IMAGE_TO_CLIPBOARD("copyImageToClipboard"),
    RIGHT_CLICK_PASTE("rightClickPaste"),
    SAVE_AS_IMAGE("saveAsImage"),
    INSERT_CODE("insertCode"),
    OPEN_NEW("openNew"),
    RETURN_SEMANTIC_SEARCH_RESULT("returnSemanticSearchResult"),
    RETURN_KEYWORD_SEARCH_RESULT("returnKeywordSearchResult"),
    RETURN_RAG_SEARCH_RESULT("returnRagSearchResult"),
    OPEN_DIFF_VIEW("openDiffView"),
    SEND_CODE_ARRAY("sendCodeArray"),
    EXPORT_HISTORY("exportHistory"),
    CLEAR_CONVERSATION("clearConversation"),
    /**
     * This constant is separate from WEBVIEW_LOAD_COMPLETE further down. Their strings are
     * webLoadComplete and webviewLoadComplete, so the two constants are never equal and never
     * return the same value.
     */
    WEB_LOAD_COMPLETE("webLoadComplete"),
    WEB_DESTROY("webDestroy"),
    VOTE_FOR_ANSWER("voteForAnswer"),
    GET_HISTORY_MAP("getHistoryMap"),
    UPDATE_HISTORY_MAP("updateHistoryMap"),
    SET_CHAT_ID("setChatId"),
    OPEN_URL_IN_EDITOR("openUrlInEditor"),
    JUMP_TO_SKILL_OR_RULE_FOLDER("jumpToSkillOrRuleFolder"),
    JUMP_TO_SKILL_EVOLUTION_WORKSPACE("jumpToSkillEvolutionWorkspace"),
    GET_SKILL_DETAIL("getSkillDetail"),
    /**
     * Enum.valueOf matches the constant name, not the stored string. So valueOf("createSkill")
     * throws IllegalArgumentException, and finding this constant from its string needs a scan of
     * values() comparing getType.
     */
    GREATE_SKILL("createSkill"),
    UPDATE_SKILL("updateSkill"),
    DELETE_SKILL("deleteSkill"),
    /**
     * The same rule applies here: the constant name differs from its string createRule, so lookups
     * by the string must compare getType and cannot use valueOf.
     */
    GREATE_RULE("createRule"),
    UPDATE_RULE("updateRule"),
    DELETE_RULE("deleteRule"),
    SHARE_CONTENT("shareContent"),
    LOGIN("login"),
    SHOW_DISCLAIMER("showDisclaimer"),
    AGREE_DISCLAIMER("agreeDisclaimer"),
    DISAGREE_DISCLAIMER("disagreeDisclaimer"),
    VALIDATE_TEXT("validateText"),
    EXECUTE_COMMAND("executeCommand"),
    SHOW_INFORMATION_MESSAGE("showInformationMessage"),
    GETTRANSLATION("getTranslation"),

    // update
    WEBVIEW_LOAD_COMPLETE("webviewLoadComplete"),
    /**
     * The constants from here to the next group comment are ordinary members of the same enum. The
     * comment above them only labels them and creates no separate type or namespace.
     */
    GET_INIT_CONFIG_INFO("getInitConfigInfo"),
    GET_USER_INFO("getUserInfo"),
    GET_CONTEXT_USAGE("getContextUsage"),
    SEND_THREAT_FUNCTION("sendThreatFunction"),
    GET_THREAT_FUNCTION("getThreatFunction"),
    GET_UPDATE_STEP("getUpdateStep"),
    JUMP_TO_BROWSER("jumpToBrowser"),
    DOTTING_ACCEPT("dottingAccept"),
    GET_GENERATE_DT("getGenerateDT"),
    JUMP_TO_WEB_DIALOG("jumpToWebDialog"),
    CLOSE_WEB_DIALOG("closeWebDialog"),
    SEND_GENERATE_DT("sendGenerateDT"),
    CLOUD_DRAGON_TOKEN_EXPIRED("cloudDragonTokenExpired"),

    // widget
    WIDGET_EXCEPTION("widgetException"),
    GET_USER_WIDGETS("getUserWidgets"),
    GET_WIDGETS("getWidgets"),
    WIDGET_TRANSMISSION_MESSAGE("widgetTransmissionMessage"),
    WIDGET_EXCEPTION_MESSAGE("widgetExceptionMessage"),
    SAVE_TO_CACHE("saveToCache"),
    GET_CACHE_BY_KEY("getCacheByKey"),
    SEND_LOCAL_AST_RESULT("sendLocalASTResult"),
    QUERY_LOCAL_AST_ID("queryLocalASTId"),
    SEND_REQUEST("sendRequest"),
    RETURN_REQUEST("returnRequest"),
    SEND_LOCAL_AST_ID("sendLocalASTId"),
    SEND_CACHE_VALUE("sendCacheValue"),
    DOTTING_REQUEST("dottingRequest"),
    DOTTING_REQUEST_ACCEPT("dottingRequestAccept"),
    MODEL_REQUEST("modelRequest"),
    DOTTING_REQUEST_GTS("dottingRequestGTS"),
    /**
     * The string adds a send prefix the name lacks, giving sendDotRequestForWidget. A camel-case
     * rendering of DOT_REQUEST_FOR_WIDGET would give a different value.
     */
    DOT_REQUEST_FOR_WIDGET("sendDotRequestForWidget"),

    // gpt
    GET_PROMPT_GPTS_LIST("getPromptGPTsList"),
    GET_AGENT_DETAIL_INFO("getAgentDetailInfo"),
    GET_AGENT_CONFIG("getAgentConfig"),
    GET_CUSTOMIZE_PERSONAL_PROMPT("getCustomizePersonalPrompt"),
    UPDATE_CUSTOMIZE_PERSONAL_PROMPT("updateCustomizePersonalPrompt"),
    SEND_SELECTED_GPT("sendSelectedGpt"),
    GET_LAST_SELECT_GPT("getLastSelectGpt"),
    GET_AGENT_CONFIG_CACHE("getAgentConfigCache"),
    STORE_AGENT_CONFIG("storeAgentConfig"),

    //feedback
    USER_COMPLAINT("userComplaint"),
    OPEN_WEB_PAGE_ON_EDITOR("openWebPageOnEditor"),
    QUERY_FILE_SELECTOR("queryFileSelector"),
    SELECT_PICTURE("selectPicture"),
    FEED_BACK_SELECT_FILE("feedbackSelectFile"),
    PREVIEW_PICTURE("previewPicture"),
    PREVIEW_HTML("previewHtml"),
    SELECT_ATTACHMENT_UPLOAD("selectAttachmentUpload"),
    SEND_SELECT_FILEPATH("sendSelectFilePath"),
    SEND_FIRST_RENDER_TIME("sendFirstRenderTime"),
    SEND_RESPONSE_DONE_INFO("sendResponseDoneInfo"),

    // feedback-query
    GET_USER_CONTACT("getUserContact"),
    SEND_FEEDBACK("sendFeedback"),

    // Input data
    GET_KNOWLEDGE_REPO_LIST("getKnowledgeRepoList"),
    GET_ASSET_LIST("getAssetList"),
    // input data @@ context
    CONTEXT_SELECT_TERMINAL("selectTerminal"),
    CONTEXT_GET_DEFAULT_DISPLAY_FILES("getDefaultDisplayFiles"),
    CONTEXT_GET_DEFAULT_DISPLAY_FOLDERS("getDefaultDisplayFolders"),
    CONTEXT_GET_DEFAULT_DISPLAY_COMMIT("getDefaultDisplayCommit"),
    CONTEXT_GET_DEFAULT_DISPLAY_SYMBOL("getDefaultDisplaySymbol"),
    CONTEXT_GET_DISPLAY_RULES("getDisplayRules"),
    CONTEXT_GET_DISPLAY_REQS("getDisplayRequirements"),
    CONTEXT_GET_DISPLAY_FUNCTION_POINTS("getDisplayFunctionPoints"),
    CONTEXT_GET_FUNCTION_POINT_PROMPT("getFunctionPointPrompt"),
    CONTEXT_SEARCH_FILES("searchFile"),
    CONTEXT_SEARCH_FOLDERS("searchFolder"),
    CONTEXT_SEARCH_FILES_AND_FOLDERS("searchFileAndFolder"),
    CONTEXT_SEARCH_COMMIT("searchCommit"),
    /**
     * The string here is getSymbolSearchResult, not searchSymbol like the neighbouring
     * CONTEXT_SEARCH constants. Deriving the string from the constant's name pattern would give
     * the wrong value for this constant.
     */
    CONTEXT_SEARCH_SYMBOL("getSymbolSearchResult"),
    CONTEXT_VALIDATE_FILE_SIZE("validateFileSize"),
    CONTEXT_GET_FILE_SIZE("getFileContentLength"),
    CONTEXT_GET_FOLDER_SIZE("getFolderContentLength"),
    CONTEXT_REF_FILE("openReferencedFile"),
    CONTEXT_VALIDATE_DROPPED_FILE("validateDroppedFile"),
    JUMP_FILE_ADDRESS("jumpFileAddress"),
    JUMP_TO_SYMBOL_IN_FILE("jumpToSymbolInFile"),

    // code-review
    COLLECT_CODE_REVIEW_OPTIONS("collectCodeReviewOptions"),
    CREATE_WORKSPACE("createWorkspace"),
    SEND_RE_LOGIN_MESSAGE("sendReLoginMessage"),
    JUMP_TO_BROWSER_FOR_SITE("jumpToBrowserForSite"),

    /**
     * This constant sits between two group comments without one of its own. Its position still
     * sets its ordinal, like every other constant's.
     */
    GET_USER_NETWORK_ZONE("getUserNetworkZone"),

    // Model and prompt input
    UPDATE_MODEL_INFO("updateModelInfo"),
    /**
     * Single-word strings such as abort, height, input and submit are kept in lower case exactly
     * as written. Changing their case changes the value getType returns.
     */
    ABORT("abort"),
    HEIGHT("height"),
    INPUT("input"),
    REGENERATE("regenerate"),
    SUBMIT("submit"),
    VOTE("vote"),
    UPDATE_MESSAGE_EXTRA_INFO("updateMessageExtraInfo"),
    ACCEPT("accept"),
    STATUS("status"),
    PAGINATE("paginate"),

    /**
     * The capital O in loginWithOutToolkit is part of the stored string. Java string equality is
     * case-sensitive, so loginWithoutToolkit would not equal it.
     */
    LOGIN_WITHOUT_TOOLKIT("loginWithOutToolkit"),
    LOGOUT("logout"),
    CANCEL_LOGIN("cancelLogin"),
    GET_LOGIN("getLoginUser"),
    GET_INPUT_MAX_LENGTH("getInputMaxLength"),
    EXIT("exit"),
    SEND_SSE_REQUEST("sendSSERequest"),
    OPEN_FILE_DIALOG_TO_UPLOAD("openFileDialogToUpload"),
    GET_STEP_GUIDE_STORAGE("getStepGuideStorage"),
    UPDATE_STEP_GUIDE_STORAGE("updateStepGuideStorage"),

    GET_PROMPT_TEMPLATE_LIST("getPromptTemplateList"),
    GET_PUT_CARD_PROMPT_LIST("getPutCardPromptList"),

    UPDATE_PLUGIN("updatePlugin"),
    SHOW_RELEASE_NOTES_SUCCESS("showReleaseNotesSuccess"),
    GET_INIT_PAGE_CASE_DATA("getInitPageCaseData"),

    SAVE_GENERATE_CONTENT("saveGenerateContent"),
    EXECUTE_TOOL("executeTool"),

    NAVIGATE_TO_METHOD("navigateToMethod"),
    GET_FILE_RELATIVE_PATH("getFileRelativePath"),
    QUERY_FILES_BY_RELATIVE_PATH("queryFilesByRelativePath"),
    GET_REQUIREMENT_SOURCE("getRequirementSource"),
    UPDATE_REQUIREMENT_SOURCE("updateRequirementSource"),

    GET_PUBLIC_METHOD("getPublicMethod"),
    RETURN_PUBLIC_METHOD_LIST("returnPublicMethodList"),
    FIX_AND_COMPILE_BY_USER("fixAndCompileByUser"),
    RETURN_COMPILE_DT_RESULT("returnCompileDtResult"),
    CHANGE_GPT("changeGpt"),
    UPDATE_DTAGENT_RULES_CONFIG("updateDTAgentRulesConfig"),
    GET_DTAGENT_RULES_CONFIG("getDTAgentRulesConfig"),
    /**
     * GET_AGENT_STATE and the two constants after it hold getAutoApproval, getAutoApprovalConfig
     * and updateAutoApproval. The names say agent state, but getType returns the auto-approval
     * strings.
     */
    GET_AGENT_STATE("getAutoApproval"),
    GET_AGENT_STATE_CONFIG("getAutoApprovalConfig"),
    UPDATE_AGENT_STATE("updateAutoApproval"),
    CHECK_BUILD_CODEBASE("checkBuildCodebase"),
    GET_TECH_STACK("getTechStack"),
    RETURN_BUILD_CODEBASE_RESULT("returnBuildCodebaseResult"),
    RETURN_CODEBASE_RESULT("returnCodebaseResult"),
    RETURN_READ_LINTS_RESULT("returnReadLintsResult"),
    RETURN_LIST_FILES_RESULT("returnListFilesResult"),
    RETURN_SEARCH_FILES_RESULT("returnSearchFilesResult"),
    UPDATE_ASK_AGENT_STATUS("updateAskAgentStatus"),

    NAVIGATE_TO_FILE("navigateToFile"),
    RETURN_NAVIGATE_TO_FILE("returnNavigateToFile"),
    STAGE_GENERATE_CONTENT("stageGenerateContent"),
    REJECT_GENERATE_CONTENT("rejectGenerateContent"),
    RETURN_GENERATE_FILELIST("returnGenerateFileList"),
    CLEAR_GENERATE_CONTENT("clearGenerateContent"),
    OPEN_DIFF_PREVIEW("openDiffPreview"),
    OPEN_DIFF_PREVIEW_BATCH("openDiffPreviewBatch"),
    PREVIEW_REQUIREMENT("previewRequirement"),
    GET_EXPERT_ATTRIBUTE("getExpertAttribute"),
    RETURN_PARSED_EXPERT_ATTRIBUTE("returnParsedExpertAttribute"),
    GET_DIFF_VIEW_PREVIEW("getDiffViewPreview"),
    RETURN_DIFF_VIEW_PREVIEW("returnDiffViewPreview"),
    UPDATE_DIFF_VIEW_PREVIEW("updateDiffViewPreview"),
    GET_CODEBASE_CONFIG("getCodebaseConfig"),
    UPDATE_CODEBASE_CONFIG("updateCodebaseConfig"),
    RETURN_CODEBASE_CONFIG("returnCodebaseConfig"),
    REFRESH_CLOUD_CODEBASE_STATUS("refreshCloudCodebaseStatus"),
    RETURN_CODEBASE_SEARCH_RESULT("returnCodebaseSearchResult"),
    RETURN_CLOUD_CODEBASE_SEARCH_RESULT("returnCloudCodebaseSearchResult"),
    RETURN_CODEBASE_PROGRESS("returnCodebaseProgress"),
    BUILD_CODEBASE("buildCodebase"),
    RETURN_BUILD_CODEBASE("returnBuildCodebase"),
    CLEAR_CODEBASE("clearCodebase"),
    RETURN_CLEAR_CODEBASE("returnClearCodebase"),
    OPEN_MARKETPLACE("openMarketplace"),
    GET_MARKETPLACE_INSTALLED("getMarketplaceInstalled"),
    RETURN_MARKETPLACE_INSTALLED("returnMarketplaceInstalled"),
    GET_RULE_LIST("getRuleList"),
    REFRESH_RULE("refreshRule"),
    OPERATE_RULE("operateRule"),
    GET_PROJECT_RULE_LIST("getProjectRuleList"),
    GET_SKILL_LIST("getSkillList"),
    GET_SKILL_MARKET_LIST("getSkillMarketList"),

    GET_SKILL_MARKET_TOTAL("getSkillMarketTotal"),
    OPERATE_SKILL("operateSkill"),
    IMPORT_SKILL("importSkill"),
    OPERATE_SKILL_MARKET("operateSkillMarket"),
    CHECK_REMOTE_VECTOR_STORE_STATUS("checkRemoteVectorStoreStatus"),
    UPDATE_CODEBASE_INDEX_CODEMATE("updateCodebaseIndexCodeMate"),
    UPDATE_CODEBASE_INDEX_CODEAGENT("updateCodebaseIndexCodeAgent"),
    REMOTE_BRANCH_LIST_REFRESH("remoteBranchListRefresh"),
    REMOTE_CODEBASE_RETRY("remoteCodebaseRetry"),
    OPEN_CODEBASE("openCodeBase"),
    INIT_LOCAL_INDEX("initLocalIndex"),
    UPDATE_CODEGRAPH_STATUS("updateCodegraphStatus"),
    TRIGGER_MANUAL_INDEX("triggerManualIndex"),
    GET_SKILL_MARKET_CATEGORY_LIST("getSkillMarketCategoryList"),
    GET_SKILL_MARKET_DETAIL("getSkillMarketDetail"),
    /**
     * The string carries a Request suffix that the constant name lacks: SUBMIT_TOOL_CALL holds
     * submitToolCallRequest.
     */
    SUBMIT_TOOL_CALL("submitToolCallRequest"),
    STORE_CODEBASE_SEARCH("storeCodebaseSearch"),

    // plugin config
    GET_PLUGIN_CONFIG_TEMPLATE("getPluginConfigTemplate"),
    GET_PLUGIN_CONFIG_VALUE("getPluginConfigValue"),
    UPDATE_PLUGIN_CONFIG_VALUE("updatePluginConfigValue"),

    //Others
    SWITCH_TO_LEGACY_VERSION("switchToLegacyVersion"),
    LOCAL_DELETE_INDEX("localDeleteIndex"),
    LOCAL_REINDEXING("localReindexing"),
    LOCAL_SYNC_UPDATE_INDEX("localSyncUpdateIndex"),
    LOCAL_PAUSE_INDEX("localPauseIndex"),
    LOCAL_RESTART_INDEX("localRestartIndex"),
    LOCAL_START_INDEX("localStartIndex"),
    LOCAL_INDEX_AUTO_UPDATE("localIndexAutoUpdate"),
    EDIT_IGNORE_INDEX_FILE("editIgnoreIndexFile"),
    VIEW_LOCAL_IGNORED_FILE("viewLocalIgnoredFile"),
    QUERY_GIT_INFO("queryGitInfo"),
    UPDATE_SHORT_CUT_KEY_STRATEGY("updateShortCutKeyStrategy"),
    GET_SHORT_CUT_KEY_STRATEGY("getShortCutKeyStrategy"),
    UPDATE_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY("updateInlineChatShortCutKeyStrategy"),
    GET_INLINE_CHAT_SHORT_CUT_KEY_STRATEGY("getInlineChatShortCutKeyStrategy"),
    AGENT_MERGING_CODE("mergingCode"),
    ON_INLINE_CHAT_TYPE_CHANGE("onInlineChatTypeChange"),
    INLINE_CHAT_INPUT_FOCUS("inlineChatInputFocus"),
    CHECK_USER_PROJECT("checkUserProject"),
    CREATE_PROJECT("createProject"),

    // Session
    QUERY_CHAT_SESSION_HISTORY("queryHistoryList"),
    GET_CHAT_SESSION_HISTORY("getHistoryList"),
    SESSION_TOTAL("sessionTotal"),
    /**
     * Session constants use their own string forms. GET_CHAT_SESSION holds getSessionInfo and
     * DELETE_CHAT_SESSION holds deleteSessionInfo, so the strings do not follow the constant
     * names.
     */
    GET_CHAT_SESSION("getSessionInfo"),
    UPDATE_CHAT_SESSION("updateSessionInfo"),
    SAVE_HISTORY("saveHistory"),
    SAVE_HISTORY_RESPONSE("saveHistoryResponse"),
    DELETE_CHAT_SESSION("deleteSessionInfo"),
    ADD_LOCAL_CODE_CONTEXT("addLocalCodeContext"),

    GET_TOUR_STEP_STATUS("getTourStepStatus"),
    SET_TOUR_STEP_STATUS("setTourStepStatus"),
    OPEN_METHOD("openMethod"),
    NETWORK_DIAGNOSTICS("networkDiagnostics"),
    SEND_END_QUEUE_INFO("sendEndQueueInfo"),

    // CLI 消息相关
    ADD_BASH_OUTPUT("addBashOutput"),
    GET_CHECKPOINT_DIFF("getCheckpointDiff"),
    CREATE_CHECKPOINT("createCheckpoint"),
    ROLLBACK_TO_CHECKPOINT("rollbackToCheckpoint"),
    RETURN_USER_MESSAGE_INFO("returnUserMessageInfo"),
    CONFIRM_TOOL_CALL_REQUEST("confirmToolCallRequest"),
    GET_IDE_MODE("getIDEMode"),
    GET_CUSTOM_COMMAND_LIST("getCustomCommandList"),
    WHITE_LIST_OPERATE("whiteListOperate"),
    RETURN_WHITE_LIST("returnWhiteList"),
    GET_NETWORK_POLICY("getNetworkPolicy"),
    UPDATE_NETWORK_POLICY("updateNetworkPolicy"),
    LIST_PREFERENCES("listPreferences"),
    RETURN_PREFERENCES_LIST("returnPreferencesList"),
    PREFERENCES_OPERATE("preferencesOperate"),
    QUERY_PREFERENCE_STATUS("queryPreferenceStatus"),
    RETURN_PREFERENCE_STATUS("returnPreferenceStatus"),
    MODIFY_PREFERENCE_STATUS("modifyPreferenceStatus"),
    UPDATE_CODEBASE_CODEHUB_AUTH("updateCodebaseCodeHubAuth"),
    OPEN_CHECKPOINT_DIFF_VIEW("openCheckpointDiffView"),
    GET_SECURITY_POLICY("getSecurityPolicy"),
    WEBVIEW_EVENT_TRACKING("webviewEventTracking"),
    UPDATE_SECURITY_POLICY("updateSecurityPolicy"),
    GET_HISTORY_SESSION_ID("getHistorySessionId"),
    GET_HISTORY_DETAIL("getHistoryDetail"),
    GET_LATEST_SESSION_HISTORY("getLatestSessionHistory"),
    GET_WELINK_CONFIG_INTEGRATION("getWeLinkConfigIntegration"),
    UPDATE_WELINK_CONFIG_INTEGRATION("updateWeLinkConfigIntegration"),
    KEY_WORD_SEARCH("keyWordSearch"),
    UPDATE_WEBVIEW_HISTORY_CUSTOMINFO("updateWebviewHistoryCustomInfo"),
    /**
     * The string ends in Msgs while the constant name ends in DETAILS. getType returns
     * lazyLoadSubagentMsgs.
     */
    LAZY_LOAD_SUBAGENT_DETAILS("lazyLoadSubagentMsgs"),

    // Plugin相关
    GET_PLUGIN_LIST("getPluginList"),
    INSTALL_PLUGIN("installPlugin"),
    UNINSTALL_PLUGIN("uninstallPlugin"),

    // 按钮点击信息相关
    SEND_CLICKED_BUTTON_INFO("sendClickedButtonInfo"),

    /**
     * This is the only string in the enum with a double-underscore prefix and a slash. It is
     * stored and returned whole by toString and getType, as __messageProxy/deliveryAck, with no
     * splitting on the slash.
     */
    MESSAGE_PROXY_DELIVERY_ACK_TYPE("__messageProxy/deliveryAck"),

    // 获取token套餐信息
    GET_TOKEN_PACKAGE_INFO("getTokenPackageInfo"),

    RETURN_SWITCH_TO_ASK_CONFIRM("returnSwitchToAskConfirm"),

    // 定时任务消息相关
    GET_CRON_TASKS("getCronTasks"),
    DELETE_CRON_TASK("deleteCronTask"),
    /**
     * CREATE_CRON_TASK, UPDATE_CRON_TASK and FIRE_CRON_TASK hold plural strings ending in Tasks.
     * DELETE_CRON_TASK holds the singular deleteCronTask. Each string is kept exactly as written.
     */
    CREATE_CRON_TASK("createCronTasks"),
    UPDATE_CRON_TASK("updateCronTasks"),
    FIRE_CRON_TASK("fireCronTasks"),
    LOGS_CRON_TASK("getCronTaskLogs"),
    /**
     * CURRENT_URI has no verb in its name, but its string is getCurrentURI, with URI in upper
     * case.
     */
    CURRENT_URI("getCurrentURI"),

    /**
     * The AI constants hold agent strings. CREATE_AI returns createAgent, and GET_ONE_AI below
     * returns getAgentDetail.
     */
    CREATE_AI("createAgent"),
    GET_AI_LIST("getAgentList"),
    GET_AGENT_LIST_SETTING("getAgentListSetting"),
    DELETE_AI("deleteAgent"),
    UPDATE_AI("updateAgent"),
    GET_ONE_AI("getAgentDetail"),
    TOGGLE_AI_STATUS("toggleAgentStatus"),
    JUMP_AGENT_FOLDER("jumpToCustomAgentFolder"),

    //获取内置工具列表
    GET_BUILTIN_TOOLS("getBuiltInToolsMap"),

    // 获取agent绑定的mcp列表
    GET_MCP_TOOLS("getAgentMcpList"),

    // 同步刷新云端skill
    SYNC_REFRESH_CLOUD_SKILL("syncRefreshCloudSkill"),

    // 同步刷新云端agent
    SYNC_REFRESH_CLOUD_AGENT("syncRefreshCloudAgent"),

    /**
     * Nothing in the enum checks that strings are distinct. A reverse lookup that stops at its
     * first match would return whichever constant is declared earlier if two strings were ever
     * equal.
     */
    GET_SESSION_QUESTION_INFO("getSessionQuestionInfo"),

    // system setting相关
    ENVIRONMENT_CHECK("environmentCheck"),
    ENV_CHECK_ACTION("envCheckAction"),

    CREATE_CUSTOM_MODEL("createCustomModel"),
    GET_CUSTOM_MODEL_VERIFY("getCustomModelVerify"),
    GET_CUSTOM_MODEL_LIST("getCustomModelList"),
    UPDATE_CUSTOM_MODEL("updateCustomModel"),
    DELETE_CUSTOM_MODEL("deleteCustomModel"),
    GET_LLM_VENDORS_LIST("getLlmVendorsList"),
    GET_MODEL_BUILTIN_LIST("getModelBuiltinList"),
    GET_THIRD_PARTY_MODEL_LIST("getThirdPartyModelList"),
    QUERY_THINKING_VARIANTS("queryThinkingVariants"),
    SAVE_USER_THINK_LEVEL("saveUserThinkLevel"),
    GET_TENANT_SETTINGS("getTenantSettings"),
    /**
     * The string is the camel-case form of the constant name, setCustomModelDisableAll, like most
     * constants in this group.
     */
    SET_CUSTOM_MODEL_DISABLE_ALL("setCustomModelDisableAll"),

    // agent用户中心相关 - 团队权益设置
    GET_MEMBER_ROLES("getMemberRoles"),

    ENABLE_BENEFIT_CLAIM("enableBenefitClaim"),
    GET_CLAIM_BENEFIT("getClaimBenefit"),

    // 获取token余额
    GET_TOKENS_BALANCE("getTokensBalance"),

    //Agent经验相关配置
    SET_EXPERIENCE_CONFIG("setExperienceConfig"),
    GET_EXPERIENCE_CONFIG("getExperienceConfig"),
    NAVIGATE_TO_FOLDER("navigateToFolder"),
    GET_MEMORY_TEMPLATE("getMemoryTemplate"),
    SELECT_MEMORY_FILE("selectMemoryFile"),
    IMPORT_MEMORY("importMemory"),
    OPEN_EXPERIENCE_FOLDER("openExperienceFolder"),
    CANCEL_OPTIMIZE("cancelOptimize"),
    GET_CREDIT_PACKAGE_INFO("getCreditPackageInfo"),
    SET_CREDIT_DISMISS_TODAY("setCreditDismissToday"),
    GET_CREDIT_DISMISS_TODAY("getCreditDismissToday"),
    EXPORT_USER_QUESTIONS("exportUserQuestions"),
    EXPORT_ALL_SESSION_CONTENT("exportAllSessionContent"),

    // Token福利权益相关
    GET_WELFARE_DELIVERY("getWelfareDelivery"),
    CLAIM_WELFARE("claimWelfare"),
    CONFIRM_WELFARE("confirmWelfare"),
    GENERATE_INVITE_CODE("generateInviteCode"),
    GET_DAILY_CLAIM_DONT_REMIND("getDailyClaimDontRemind"),
    SET_DAILY_CLAIM_DONT_REMIND("setDailyClaimDontRemind"),

    // /goal 循环任务
    SET_GOAL("setGoal"),
    /**
     * Goal constants map directly to camel-case strings. For example, GET_GOAL_STATUS returns
     * getGoalStatus and RESUME_GOAL returns resumeGoal.
     */
    GET_GOAL_STATUS("getGoalStatus"),
    PAUSE_GOAL("pauseGoal"),
    RESUME_GOAL("resumeGoal"),
    CLEAR_GOAL("clearGoal"),
    COMPLETE_GOAL("completeGoal"),
    MODIFY_GOAL("modifyGoal"),
    GET_GOAL_GUIDE_STATUS("getGoalGuideStatus"),
    SET_GOAL_GUIDE_STATUS("setGoalGuideStatus"),

    DOWNLOAD_MERMAID_IMAGE("downloadMermaidImage"),
    /**
     * The semicolon ends the constant list, so a new constant goes before it with a comma.
     * Inserting a constant anywhere shifts the ordinal of every constant declared after it, which
     * changes compareTo results and any stored ordinals.
     */
    JUMP_TO_CHANGE_FIRST_LINE("jumpToChangeFirstLine");

    /**
     * The field is final and is assigned only in the constructor, so each constant's string is
     * fixed once the enum class is initialized. Constants are shared singletons, so the value is
     * the same wherever the constant is used.
     */
    private final String type;

    /**
     * Enum constructors are implicitly private and run once per constant, in declaration order,
     * during class initialization. The argument is stored without checks. Every shown argument is
     * a non-null string literal.
     */
    ChatMessageGetType(String type) {
        this.type = type;
    }

    /**
     * toString returns the stored string rather than the constant name. So "" + COPY_TEXT and
     * String.valueOf(COPY_TEXT) both give copyText, while COPY_TEXT.name() still gives COPY_TEXT.
     */
    @Override
    public String toString() {
        return this.type;
    }

    /**
     * getType returns the same field as toString. Callers get an identical value from either, for
     * example saveAsImage for SAVE_AS_IMAGE.
     */
    public String getType() {
        return type;
    }

}
