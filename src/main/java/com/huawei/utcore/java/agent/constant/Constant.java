/*
 * Gathers constants shared by unit-test generation. They cover framework detection names,
 * reporting event names, depth and count limits, config file paths, a list of third-party package
 * prefixes, and Java code templates for Mockito-based test setup. Most are compile-time strings.
 * CONFIG_PATH and RULE_PATH are computed when the interface is initialized, and the List constants
 * are immutable.
 */
package com.huawei.utcore.java.agent.constant;

import com.huawei.utcore.common.utils.PluginInfoUtils;

import java.util.List;

public interface Constant {
    /**
     * The *_JAR_NAME values are fully qualified class names, while the *_LIB_NAME values are Maven
     * group or group:artifact coordinates.
     */
    String JUNIT4_JAR_NAME = "org.junit.Test";

    String JUNIT5_JAR_NAME = "org.junit.jupiter.api.Test";

    String MOCKITO_JAR_NAME = "org.mockito.Mockito";

    String POWERMOCK_JAR_NAME = "org.powermock.api.mockito.PowerMockito";

    String JMOCKIT_JAR_NAME = "mockit.Mocked";

    String MOCKITO_LIB_NAME = "org.mockito:mockito-core";

    String JMOCKIT_LIB_NAME = "org.jmockit:jmockit";

    String POWERMOCK_LIB_NAME = "org.powermock:powermock-module-junit";

    String JUNIT5_LIB_NAME = "org.junit.jupiter";

    String JUNIT4_LIB_NAME = "junit:junit";

    String TEMP_FILE_NAME = "ParseOtherCallClassAndMethodsTempFile.java";

    String PACKAGE_NAME = "prompt";

    String IDEA_NAME = ".codemate";

    /**
     * 埋点常量
     */
    String GET_COMPILE_MESSAGE_AFTER_ACCEPT = "GET_COMPILE_MESSAGE_AFTER_ACCEPT";

    String LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT = "LOCAL_FIX_GET_COMPILE_MESSAGE_AFTER_ACCEPT";

    String CONFIRM_ERROR_TYPE = "CONFIRM_ERROR_TYPE";

    String MODEL_FIX_GET_COMPILE_MESSAGE = "MODEL_FIX_GET_COMPILE_MESSAGE";

    String MODEL_FIX_ENHANCED = "MODEL_FIX_ENHANCED";

    String NEXT_MODEL_FIX_ENHANCED = "NEXT_MODEL_FIX_ENHANCED";

    String ACCEPT_DOTTING = "ACCEPT_DOTTING";

    String FINAL_DOTTING = "FINAL_DOTTING";

    String FINAL_ROLLBACK = "FINAL_ROLLBACK";

    /**
     * Boxed Integer, unlike the int limits below it.
     */
    Integer FIX_TIME = 2;

    int MAX_DEPTH = 4;

    int MOCK_DEPTH = 4;

    int MOCK_NUMBER = 4;

    String DT_AGENT = "DT-Agent";

    String DT_GENERATE = "dt-generate";

    String DT_AGENT_UT_GENERATE = "dt-agent-ut-generate";

    String DT_AGENT_SUBAGENT = "dt-agent-subagent";

    String ADD_FREE_TEXT_QUESTION = "addFreeTextQuestion";

    String WRITE_TO_FILE = "write_to_file";

    /**
     * Evaluated once during interface initialization, so any exception thrown while reading plugin
     * properties surfaces the first time any constant here that is not a compile-time constant is
     * accessed.
     */
    String CONFIG_PATH = PluginInfoUtils.getPLUGIN_PROPERTIES()
            .get()
            .getProperty("projectLevelRootName");

    /**
     * Built from CONFIG_PATH, which is declared above it and so is already set when this line
     * runs.
     */
    String RULE_PATH = CONFIG_PATH + "/DTAgent/DTAgentRulesConfig.md";

    /**
     * Each prefix ends with a dot, so a startsWith check matches whole package segments only:
     * "java.util." matches java.util.List but not a package named java.utilities.
     */
    List<String> DT_STATIC_PREFIX_CONFIG = List.of("ch.qos.logback.", "com.fasterxml.jackson.annotation.",
            "com.fasterxml.jackson.module.", "jakarta.validation.", "org.mybatis.spring.",
            "com.alibaba.csp.sentinel.adapter.", "com.fasterxml.jackson.databind.", "org.slf4j.", "org.ehcache.",
            "feign.", "com.alibaba.excel.", "org.apache.hc.core5.", "com.google.errorprone.", "java.util.",
            "org.springframework.data.", "com.google.gson.", "redis.clients.jedis.", "cn.hutool.",
            "org.jboss.logging.", "com.github.pagehelper.", "org.joda.time.", "org.apache.logging.log4j.",
            "com.google.common.", "org.springframework.kafka.", "java.io.", "org.apache.ibatis.", "lombok.",
            "com.fasterxml.jackson.core.", "java.time.", "java.lang.", "com.alibaba.fastjson.", "org.apache.pdfbox.",
            "org.apache.poi.", "java.math.", "org.springframework.cloud.", "okhttp3.", "com.github.benmanes.caffeine.",
            "javax.servlet.http.", "io.netty.", "com.fasterxml.jackson.datatype.", "com.alibaba.fastjson2.",
            "net.bytebuddy.", "org.apache.hc.client5.", "com.fasterxml.jackson.dataformat.", "com.baomidou.mybatisplus.",
            "java.nio.", "org.apache.commons.", "java.net.", "org.springframework.util.", "com.fasterxml.jackson.jaxrs.");

    // 导入
    String IMPORT_TEMPLATE = "import %s;";

    // 成员变量InjectMocks
    String INJECTMOCKS_TEMPLATE = "@InjectMocks\n" +
            "private %s %s;\n";

    // 成员变量Mock
    String MOCK_TEMPLATE = "@Mock\n" +
            "private %s %s;\n";

    // 成员变量赋值
    String FIELD_TEMPLATE = "   setPrivateField(%s, \"%s\", %s);";

    // 打桩
    String MOCK_PARAM_TEMPLATE = "%s result = %s%s%s%s;";

    /**
     * Takes the same four pieces as MOCK_PARAM_TEMPLATE but drops the leading result type and
     * variable, for calls with no return value.
     */
    String VOID_MOCK_PARAM_TEMPLATE = "(void) %s%s%s%s;";

    String INJECTION_TEMPLATE = "%s\n\n" +

            "%s\n" +
            "private void setPrivateField(Object obj, String fieldName, Object value) throws Exception {\n" +
            "   Field field = obj.getClass().getDeclaredField(fieldName);\n" +
            "   field.setAccessible(true);\n" +
            "   field.set(obj, value);\n" +
            "}\n\n" +

            "@BeforeEach\n" +
            "public void setUp() throws Exception {\n" +
            "   MockitoAnnotations.openMocks(this);\n" +
            "%s\n" +
            "}";

    /**
     * A relative path with a capital M, unlike IDEA_NAME.
     */
    String MOCK_RULE_PATH = ".codeMate/DTAgent/DTAgentMockRulesConfig.txt";

    /**
     * An empty skeleton with one tag pair for each of the three user rule kinds: plan, code and
     * fix.
     */
    String RULES_CONTENT = "<gen_plan>  \n" + "\n" +
            "</gen_plan>  \n" +
            "\n" +
            "<gen_code>  \n" +
            "\n" +
            "</gen_code>  \n" +
            "\n" +
            "<fix_code>  \n" +
            "\n" +
            "</fix_code>  ";

    /**
     * Date patterns in the usual y/M/d letter syntax.
     */
    String DATE_FORMAT = "yyyy-MM-dd";

    String YEAR_FORMAT = "yyyy";

    List<String> COMMON_ANNOTATION = List.of("BeforeEach", "AfterEach");

    /**
     * MISSING, MATCH and EXTRA are three comparison outcomes, held as plain strings.
     */
    String MISSING = "missing";

    String MATCH = "match";

    String EXTRA = "extra";

    int TOKEN_SIZE = 6000;

    String CLASS = "class";

    String METHOD = "method";

    String VARIABLE = "variable";

    String SHOULD_STOP = "should_stop";

    String COMPILE_FIX = "compile-fix";

    String RUNTIME_FIX = "runtime-fix";

    /**
     * A relative path and query that a caller must join to a host.
     */
    String BLACKLIST_URL = "/aicenter/config_query?key=dtagent_codehub_dot_black_list";

    String METHOD_GET = "get";

    Integer CONNECTION_1000 = 1000;

    String DT_PREFIX = "dt_";

    /**
     * Initialized from ToolName constants, so it holds the same strings as those two tool names.
     */
    List<String> DT_TOOL = List.of(ToolName.FIX_TEST_CODE, ToolName.FINISH_FIX_TRAIL);
}
