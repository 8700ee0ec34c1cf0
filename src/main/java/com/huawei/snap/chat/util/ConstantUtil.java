/*
 * Gathers shared constants: field names in both snake_case and camelCase, dotted keys, plain text
 * labels, and numeric caps on sizes and counts. Every member is static. Most are final, but five
 * int limits are plain static fields that start at 20000, so other code can change them at
 * runtime. Four of those sit beside a final *_DEFAULT_LENGTH twin that keeps the starting value.
 */
package com.huawei.snap.chat.util;

/**
 * Has only static members, so no instance is needed to use it.
 */
public class ConstantUtil {

    /**
     * Inline command start sign.
     */
    public static final String INLINE = "inline";

    public static final String LANGUAGE = "language";

    /**
     * These flag keys use snake_case while neighbours such as menuTask and agentId use camelCase,
     * so each must be copied exactly as spelled.
     */
    public static final String IS_FREE_BENEFIT = "is_free_benefit";

    public static final String IS_EDUCATION = "is_education";

    public static final String IS_EXAMINATION = "is_examination";

    public static final String IDE = "ide";

    public static final String MENUTASK = "menuTask";

    public static final String AGENT_ID = "agentId";

    public static final String MESSAGE = "message";

    public static final String CODE = "code";

    /**
     * The value is is_confidential, which the constant name does not show; search for that text,
     * not the name, when tracing the key.
     */
    public static final String IS_KIA_CODE = "is_confidential";

    public static final String TEST_CODE = "test_code";

    public static final String CLS = "cls";

    public static final String DEBUG_CODE = "debug_code";

    public static final String DEBUG_LOG = "debug_log";

    public static final String USER_INSTRUCT = "user_instruct";

    public static final String QUESTION = "question";

    public static final String TASK_PARAMETERS = "taskParameters";

    public static final String LAST_TASK_PARAMETERS = "lastTaskParameters";

    public static final String VALUE = "value";

    /**
     * The WORKSPACE_ prefix appears only in the constant names; the values are plain folder_tree
     * and file_path.
     */
    public static final String WORKSPACE_FOLDER_TREE = "folder_tree";

    public static final String WORKSPACE_FILE_PATH = "file_path";

    public static final String ROUND = "round";

    public static final String RETRIEVED_CODE_SNIPPETS = "retrieved_code_snippets";

    public static final String MASTER_BODY = "masterBody";

    public static final String EXTENSION_ID = "extension_id";

    public static final String EXTENSION_VERSION = "extension_version";

    public static final String EXTENSION_DEVELOP_MODE = "is_developer_mode";

    public static final String EXTENSION_PROMPT = "prompt";

    /**
     * Upper-case, so a case-sensitive comparison never matches INLINE, whose value is the
     * lower-case inline.
     */
    public static final String INLINE_CHAT = "INLINECHAT";

    /**
     * A plain length of 8000 sits next to token caps of 24000 for chat and 16000 for menu tasks.
     */
    public static final int MAX_CHAT_INPUT_DEFAULT_LENGTH = 8000;

    public static final int MAX_CHAT_INPUT_DEFAULT_TOKEN_LENGTH = 24000;

    public static final int MENU_TASK_INPUT_DEFAULT_TOKEN_LENGTH = 16000;

    public static final String PRE_PARAMS = "pre_params";

    public static final String POST_PARAMS = "post_params";

    /**
     * Final fallback for MAX_SENDMESSAGE_LENGTH below, which starts at the same 20000 but can be
     * reassigned.
     */
    public static final int MAX_SENDMESSAGE_DEFAULT_LENGTH = 20000;

    public static int MAX_SENDMESSAGE_LENGTH = 20000;

    /**
     * Also mutable and also 20000, but it has no DEFAULT twin, so its starting value is kept only
     * here.
     */
    public static int MAX_SENDMESSAGE_LENGTH_WORKSPACE = 20000;

    /**
     * The debug log, UT and XTS limits repeat the send-message pairing of a final default and a
     * mutable field, all at 20000.
     */
    public static final int MAX_DEBUG_LOG_DEFAULT_LENGTH = 20000;

    public static int MAX_DEBUG_LOG_LENGTH = 20000;

    public static final int MAX_UT_MESSAGE_DEFAULT_LENGTH = 20000;

    public static int MAX_UT_MESSAGE_LENGTH = 20000;

    public static final int MAX_XTS_MESSAGE_DEFAULT_LENGTH = 20000;

    public static int MAX_XTS_MESSAGE_LENGTH = 20000;

    /**
     * One million, fifty times the 20000 message caps.
     */
    public static final int MAX_UT_CLASS_MESSAGE_LENGTH = 1000000;

    public static final int MAX_CODE_GENERATION_MESSAGE_LENGTH = 20000;

    public static final int DEFAULT_MAX_CONTEXT_FILE_SIZE = 20000;

    /**
     * 50, far below the file cap of 20000 and the terminal cap of 100000 around it.
     */
    public static final int MAX_CONTEXT_FOLDER_TREE_SIZE = 50;

    public static final int MAX_CONTEXT_TERMINAL_FULL_SIZE = 100000;

    /**
     * A whole number of days rather than a Duration.
     */
    public static final int CHAT_HISTORY_EXPIRED_DAYS = 30;

    public static final String RE_ANSWER = "reAnswer";

    public static final String IS_SKIP_RULE = "isSkipRule";

    public static final String ATTEMPT = "attempt";

    public static final String TASK_SOURCE = "taskSource";

    /**
     * Mixed casing: test_FilePath has an upper-case F, unlike the other snake_case keys.
     */
    public static final String UT_FILE_PATH = "test_FilePath";

    public static final String TEST_FRAMEWORK = "test_framework";

    public static final String MOCK_FRAMEWORK = "mock_framework";

    public static final String SOURCE_FILE_CODE = "source_file_code";

    public static final String ERROR_MESSAGE = "error_message";

    public static final String CONTEXT = "context";

    public static final String WORKSPACE_CONTEXT = "workspace_context";

    public static final String APP_CONTEXT = "app_context";

    public static final String SECURITY_COMPONENT_SCAN = "Security Component-Scan";

    public static final String SECURITY_COMPONENT_REPLACE = "Security Component-Replace";

    public static final String SECURITY_COMPONENT_STEP_REPLACE = "Security Component-Step-Replace";

    /**
     * This and the other Chinese labels need the source encoding set to UTF-8 when compiling, or
     * their values change.
     */
    public static final String SECURITY_COMPONENT_NAME = "安全组件";

    public static final String WEB_VIEW_PAGE_TITLE_DEVTOOLS = "开发者工具";

    public static final String EMPTY_STR = "";

    public static final String PLUGIN_NAME = "Gcode-";

    /**
     * Built at compile time from the same prefix text as PLUGIN_NAME plus a suffix, but it does
     * not reference PLUGIN_NAME, so changing one leaves the other as it is.
     */
    public static final String CODE_PARAM_PANEL_COMMAND_STARTED = "Gcode" + "-codePromptParamStarted";

    public static final String INVALID_CPP_FUNCTION = "clion.cpp.select.valid.method.tip";

    public static final String VERSION = "version";

    public static final String TRIGGER_MODE = "trigger_mode";

    public static final String ABOVE_TEXT = "above_text";

    public static final String BELOW_TEXT = "below_text";

    public static final String DIFF_VIEW_PREVIEW = "diffViewPreview";

    public static final String CHANGE_PROMPT_VECTOR = "changePromptVector";

    public static final String FILE_NAME = "fileName";

    public static final String CLASS_NAME  = "className";

    public static final String PARAMETERS_DEFINITION = "parametersDefinition";

    public static final String PARENT_MESSAGE_ID = "parentMessageId";

    public static final String EDIT_HISTORY = "editHistory";

    public static final String RESPONSE_MESSAGE_ID = "responseMessageId";

    public static final String PRIVATE_ARKTS_FUNCTION = "deveco.arkts.private.method.tip";

    public static final String INVALID_ARKTS_FUNCTION = "deveco.arkts.select.valid.method.tip";
    
    public static final String DEVECO_ARKTS_NOT_SUPPORT_TIP = "deveco.arkts.not.support.tip";

    public static final String SELECT_TEXT_LIMIT = "select.text.limit";

    public static final String HARMONY_AGENT_ID = "d99be661161f47369096126f5077e22e";

    public static final String SOURCE_METHOD_BRANCH_INSTRUCT = "source_method_branch_instruct";

    public static final String HAS_BRANCH_TASK_RUN = "has.branch.task.run";

    public static final String UTBOT_BATCH_LABEL_TEXT = "utbot.batch.label.text";

    public static final String GENERAL_UT = "general_ut";

    public static final String BRANCH_UT = "branch_ut";

    public static final String LAST_GENERATED_UT = "last_generated_ut";

    public static final String EXISTING_TEST_CASE = "existing_test_case";

    public static final String MOCK_CLASS_DEFINITIONS = "mock_class_definitions";

    public static final String INTERFACE_DEFINITIONS = "interface_definitions";

    /**
     * SUB_TASK holds the key. SUB_TASK_MOCK, SUB_TASK_REFACTOR and, further down,
     * SUB_TASK_DEDUPLICATE and SUB_TASK_REFLECTION hold bare values.
     */
    public static final String SUB_TASK = "sub_task";

    public static final String SUB_TASK_MOCK = "mock";

    public static final String SUB_TASK_REFACTOR = "refactor";

    public static final String UT_BATCH_METHOD_GENERATE_UNIT_TEST = "ut.batch.method.generate.unit.test";

    /**
     * Lower-case language ids; LANGUAGE_ARKTS further down follows the same form.
     */
    public static final String LANGUAGE_CPP = "cpp";

    public static final String LANGUAGE_C = "c";

    public static final String SUB_TASK_DEDUPLICATE = "deduplicate";

    public static final String SUB_TASK_REFLECTION = "reflection";

    public static final String ASSERT_LIST = "assertList";

    public static final String MODULE_INFO = "moduleInfo";

    public static final String LANGUAGE_ARKTS = "arkts";

    public static final String MODEL_ID = "modelId";

    public static final String MODEL_NAME = "modelName";

    public static final String PLAN_ACT_MODE = "planActMode";

    public static final String PERSONAL_PROMPT = "personalPrompt";

    public static final String PROJECT_LEVEL_PROMPT = "projectLevelPrompt";

    public static final String OK = "ok";

    public static final String NO = "no";

    public static final String SUCCESS = "success";

    public static final String DEPART_GDD = "公共开发部";

    public static final String SYSTEM_USER_INFO = "systemUserInfo";

    public static final String IDP_USER_INFO = "idpUserInfo";

    public static final String IN_LOGIN_PROGRESS = "inLoginProgress";

    public static final String TODO_LIST_CACHE = "todoListCache";

    /**
     * Rule modes are capitalised words, while the rule sources below are all upper-case.
     */
    public static final String RULE_ALWAYS = "Always";

    public static final String RULE_MANUAL = "Manual";

    public static final String RULE_SOURCE_TEAM = "TEAM";

    public static final String RULE_SOURCE_PERSONAL = "PERSONAL";

    public static final String RULE_SOURCE_PROJECT = "PROJECT";

    /**
     * An int of 11, unlike the string keys around it.
     */
    public static final int SUB_AGENT_PAGE_SIZE = 11;

    /**
     * camelCase, like modelName and parentMessageId, rather than the snake_case keys.
     */
    public static final String DISPLAY_NAME = "displayName";
}
