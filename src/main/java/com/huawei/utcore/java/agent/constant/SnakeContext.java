/*
 * Gathers string keys as interface fields, so each is public, static, final and, being a literal,
 * a compile-time constant copied into the classes that use it. Every value but one equals its
 * constant's name in lower case, and no two values in this interface are equal, so each key string
 * leads back to exactly one constant here.
 */
package com.huawei.utcore.java.agent.constant;

public interface SnakeContext {
    String EXISTED_TEST_METHODS = "existed_test_methods";
    String CALL_CHAIN = "call_chain";
    String GTS_MOCK_TRACE = "gts_mock_trace";
    String METHOD_PARAMETERS_FIELD_LIST = "method_parameters_field_list";
    String PARAMETER_TYPES = "parameter_types";
    String FILE_PATH = "file_path";
    String NEED_PLAN = "need_plan";
    String TEST_MOCK = "test_mock";
    String JDK_VERSION = "jdk_version";
    String FIXED_TEST_FILE_CONTENT = "fixed_test_file_content";
    String MAX_FIX_TIME = "max_fix_time";
    String FILE_CONTENT = "file_content";
    String ORI_TEST_FILE_CONTENT = "ori_test_file_content";
    String ERROR_MSG = "error_msg";
    String IDENTIFIER_DEFINITION = "identifier_definition";
    /**
     * Same value as LableKey.UPDATE_FIX_PLAN; PLAN, CONTENT, PATH, REGEX, TEST_CODE, SKILL_NAME,
     * IDENTIFIER_NAME, CODE_SNIPPETS_NAME and IMPROVE_TEST_PLAN below likewise equal LableKey
     * values of the same names.
     */
    String UPDATE_FIX_PLAN = "update_fix_plan";
    /**
     * FIX_TIME and MAX_FIX_TIME are separate keys with separate values, fix_time and max_fix_time;
     * sharing a suffix does not relate them.
     */
    String FIX_TIME = "fix_time";
    String TOOL_RESULTS = "tool_results";
    String PROMPT_TOKENS = "prompt_tokens";
    String IN_WORKSPACE = "in_workspace";
    String CROP_TEST_FILE_CONTENT = "crop_test_file_content";
    String EXIST_DOCUMENT = "exist_document";
    String GEN_PLAN = "gen_plan";
    String GEN_CODE = "gen_code";
    String FIX_CODE = "fix_code";
    String STATIC_MOCK_METHOD = "static_mock_method";
    String CROSS_MOCK = "cross_mock";
    String CROSS_MOCK_FUNCTION = "cross_mock_function";
    String CROSS_MOCK_FUNCTION_NOT_ALLOW = "cross_mock_function_not_allow";
    String CURRENT_DATE = "current_date";
    String CURRENT_YEAR = "current_year";
    String UT_PARAM_IP_KEY = "ut_param_ip_key";
    String RESPONSE_ERROR_SCENE = "response_error_scene";
    String TOOL_RESULT_SCENE = "tool_result_scene";
    String COMMON_PART_CODE = "common_part_code";
    String PLAN = "plan";
    /**
     * TOOL_NAMES and TOOL_NAME differ by one letter, so a slip between them still compiles and
     * yields a different key.
     */
    String TOOL_NAMES = "tool_names";
    String TOOL_NAME = "tool_name";
    /**
     * The one value that is not the lower-cased constant name: it is missing_label_names, so a
     * search for miss_label_names finds nothing.
     */
    String MISS_LABEL_NAMES = "missing_label_names";
    String BUILD_FILE_RELATIVE_PATH = "build_file_relative_path";
    String PROJECT_PATH = "project_path";
    String TOTAL_LINE_NUM = "total_line_num";
    String PREVIOUS_SIGNATURES = "previous_signatures";
    String IDENTIFIER_NAME = "identifier_name";
    String CODE_SNIPPETS_NAME = "code_snippets_name";
    /**
     * PREVIOUS_SIGNATURE and PREVIOUS_SIGNATURES differ only by the trailing s, giving
     * previous_signature and previous_signatures, two distinct keys.
     */
    String PREVIOUS_SIGNATURE = "previous_signature";
    String TYPE = "type";
    String SIGNATURE = "signature";
    String PACKAGE_PATH = "package_path";
    String CLASS_PATH = "class_path";
    String MODIFIER = "modifier";

    String CONTENT = "content";
    String REGEX = "regex";
    String PATH = "path";
    String FILE_RESULTS = "file_results";
    String TEST_CODE = "test_code";

    String UNCOVERED_CODE_LINES = "uncovered_code_lines";
    String TEST_TARGETS = "test_targets";
    String TEST_FILE_NAME = "test_file_name";
    String VARIABLE_NAME = "variable_name";
    String CLASS_FULL_NAME = "class_full_name";
    String IS_PRIMITIVE = "is_primitive";
    String BUILD_FILE_CONTENT = "build_file_content";
    String TEST_FRAMEWORK = "test_framework";
    String MOCK_FRAMEWORK = "mock_framework";
    String FILE_LIST = "file_list";
    String SOURCE_METHOD_CODE = "source_method_code";
    String SOURCE_METHOD_NAME = "source_method_name";
    String TEST_FILE_PATH = "test_file_path";
    String SUB_TASK = "sub_task";
    String FIX_STAGE = "fix_stage";
    String LANGUAGE = "language";
    String IDE = "ide";
    String COMPILED_TEST_CASE_NUM = "compiled_test_case_num";
    String PASSED_TEST_CASE_NUM = "passed_test_case_num";
    String TOTAL_TEST_CASE_NUM = "total_test_case_num";
    String COVERED_LINE_NUM = "covered_line_num";
    String KILLED_MUTANT_NUM = "killed_mutant_num";
    String TOTAL_MUTANT_NUM = "total_mutant_num";
    String RELATIVE_SOURCE_FILE_PATH = "relative_source_file_path";
    String IMPROVE_TEST_PLAN = "improve_test_plan";
    String SKILL_NAME = "skill_name";
    String TEST_CODE_PATH = "test_code_path";
    String SKILL_CONTENT = "skill_content";
    /**
     * A new constant whose value repeats an existing one here would make two keys equal strings
     * and break the one-to-one mapping from value to constant.
     */
    String COVERAGE_RESULT = "coverage_result";
}
