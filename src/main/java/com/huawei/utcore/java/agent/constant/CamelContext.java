/*
 * Collects the string keys under which workflow data is stored and read: file paths and contents,
 * compile results for each fix stage, model timing metrics, and tool and request fields. As
 * interface constants they are compile-time strings inlined into callers. Changing a value
 * therefore changes the key that every producer and consumer of that data must agree on.
 */
package com.huawei.utcore.java.agent.constant;

public interface CamelContext {

    /**
     * 公共字段
     */
    String CONTEXTS = "contexts";

    /**
     * The stored key is "selected", not the constant's name.
     */
    String SELECTED_METHOD = "selected";

    String FIX_TIME = "fixTime";

    String TEST_FILE_CONTENT = "testFileContent";

    String ERROR_MSG = "errorMsg";

    /**
     * Separate keys let the original, cropped and current test-file text sit in one map at the
     * same time.
     */
    String ORI_TEST_FILE_CONTENT = "oriTestFileContent";

    String CROP_TEST_FILE_CONTENT = "cropTestFileContent";

    String DT_DOT_PARAM = "dtDotParam";

    String DT_MESSAGE = "dtMessage";

    String RE_ANSWER = "reAnswer";

    String INNER_CLASS_NAME = "innerClassName";

    String METHOD_NAME = "methodName";

    String PARAM_TYPES = "paramTypes";

    String CONTENT = "content";

    String CONTENTS = "contents";

    String MENU_TASK = "menuTask";

    String FILE_PATH = "filePath";

    String NEED_PLAN = "needPlan";

    String CROSS_MOCK = "crossMock";

    String ROOT = "root";

    String ORI_RELATIVE_PATH = "oriRelativePath";

    String ORI_ABSOLUTE_PATH = "oriAbsolutePath";

    String TEST_RELATIVE_PATH = "testRelativePath";

    String TEST_ABSOLUTE_PATH = "testAbsolutePath";

    String ORI_FILE_CONTENT = "oriFileContent";

    String AGENT_ID = "agentId";

    String TYPE = "type";

    String VALUE = "value";

    String EXIT_CODE = "exitCode";

    String COMPILE_MESSAGE = "compileMessage";

    String STATUS = "status";

    String COMPILE_ERROR_COUNT = "compileErrorCount";

    String COMPILE_ERROR_CASE_COUNT = "compileErrorCaseCount";

    String SIGN = "sign";

    String EXC_RESULT = "excResult";

    String QUESTION = "question";

    String METHODS = "methods";

    String TEST_FILE_PATH = "testFilePath";

    String WRITE_TO_FILE_CONTENT = "writeToFileContent";

    String LOCAL_FIX_CONTENT = "localFixContent";

    /**
     * LOCAL_FIX_CONTENT_2 and the three MODEL_FIX keys give each fix attempt its own slot; for
     * example, modelFix2 holds the second model attempt.
     */
    String LOCAL_FIX_CONTENT_2 = "localFixContent2";

    String MODEL_FIX_1 = "modelFix1";

    String MODEL_FIX_2 = "modelFix2";

    String MODEL_FIX_3 = "modelFix3";

    String CLASS_NAME = "className";

    String METHOD_SIGNATURE = "methodSignature";

    String PACKAGE_NAME = "packageName";

    String STRUCT_INFO = "structInfo";

    String TIMES = "times";

    String TOOL_TYPE = "toolType";

    String GPT = "gpt";

    String IS_AGENT = "isAgent";

    String ATTEMPT_NUMBER = "attemptNumber";

    String FIRST_TOKEN = "firstToken";

    String AVERAGE_TOKEN_TIME = "averageTokenTime";

    String INFERENCE_TIME = "inferenceTime";

    String FIRST_TOKEN_TIME = "firstTokenTime";

    String RENDER_TIME = "renderTime";

    String FEEDBACK_TIME = "feedbackTime";

    String TRIGGER_CHAT_TIME = "triggerChatTime";

    String COMPLETION_TOKENS = "completionTokens";

    String SECONDARY = "secondary";

    String TERTIARY = "tertiary";

    /**
     * The value is all lowercase, "cardtype", unlike the camelCase keys around it.
     */
    String CARD_TYPE = "cardtype";

    String SOURCE = "source";

    String SCENE = "scene";

    String PRIMARY = "primary";

    String SCENE_MAPPING = "sceneMapping";

    /**
     * Compile message, error count and error-case count form a triple that repeats for four
     * stages: before fixing, after the local fix, and after the first and second model fixes.
     */
    String BEFORE_FIX_COMPILE_MESSAGE = "beforeFixCompileMessage";

    String BEFORE_FIX_COMPILE_ERROR_COUNT = "beforeFixCompileErrorCount";

    String BEFORE_FIX_COMPILE_ERROR_CASE_COUNT = "beforeFixCompileErrorCaseCount";

    String LOCAL_FIX_COMPILE_MESSAGE = "localFixCompileMessage";

    String LOCAL_FIX_COMPILE_ERROR_COUNT = "localFixCompileErrorCount";

    String LOCAL_FIX_COMPILE_ERROR_CASE_COUNT = "localFixCompileErrorCaseCount";

    String AFTER_1_FIX_COMPILE_MESSAGE = "after1FixCompileMessage";

    String AFTER_1_FIX_COMPILE_ERROR_COUNT = "after1FixCompileErrorCount";

    String AFTER_1_FIX_COMPILE_ERROR_CASE_COUNT = "after1FixCompileErrorCaseCount";

    String AFTER_2_FIX_COMPILE_MESSAGE = "after2FixCompileMessage";

    String AFTER_2_FIX_COMPILE_ERROR_COUNT = "after2FixCompileErrorCount";

    String AFTER_2_FIX_COMPILE_ERROR_CASE_COUNT = "after2FixCompileErrorCaseCount";

    // modify

    String PATH = "path";

    String DIFF = "diff";


    // refactor tool

    String INNER_CALLS = "innerCalls";

    String PARAM_STRUCT = "paramStruct";

    String RETURN_STRUCT = "returnStruct";

    String RECEIVER_STRUCT = "receiverStruct";

    String ARGS = "args";

    String RETURN_INFO = "returnInfo";

    // fix code request

    String REQUEST_ID = "requestId";

    String ARGUMENTS = "arguments";

    String EXECUTE_RESULT = "executeResult";

    // feature flag

    String YES = "yes";

    String NO = "no";

    // init data

    String TEST_FRAMEWORKS = "testFrameworks";

    String MOCK_FRAMEWORKS = "mockFrameworks";

    String TEST_FRAMEWORK = "testFramework";

    String MOCK_FRAMEWORK = "mockFramework";

    /**
     * This holds the language name "Java" rather than a key.
     */
    String LANGUAGE = "Java";

    String ENABLE_INCR_GEN = "enableIncrGen";

    // generator

    String DT_METHOD_INFO = "dtMethodInfo";

    String ERROR_FILE = "errorFile";

    /**
     * The key carries an "is" prefix that the constant name lacks.
     */
    String ENABLE_TABLE_DRIVEN = "isEnableTableDriven";
}
