/*
 * Names tool result scenes as string literals. Many values equal a ToolNameEnum tool name, such as
 * create_fix_plan, read_skill or attempt_completion, and others add a suffix like _success or
 * _not_exist to one. All are written out here rather than taken from ToolNameEnum, so renaming a
 * tool does not change them.
 */
package com.huawei.utcore.java.agent.constant;

public interface ToolResultScene {
    String CONTEXT_RETRIEVE_EMPTY_RESULT = "context_retrieve_empty_result";
    String CONTEXT_RETRIEVE_NOT_EMPTY_RESULT = "context_retrieve_not_empty_result";
    String CONTEXT_RETRIEVE_IN_CODE_SNIPPETS = "context_retrieve_in_code_snippets";
    String CONTEXT_RETRIEVE_IN_CONTEXT = "context_retrieve_in_context";
    String CREATE_FIX_PLAN = "create_fix_plan";
    String SEARCH_IN_FILES_NOT_EXIST = "search_in_files_not_exist";
    String SEARCH_IN_FILES_NO_RESULT = "search_in_files_no_result";
    String SEARCH_IN_FILES_SUCCESS = "search_in_files_success";
    String LIST_FILES_NOT_FOUND = "list_files_not_found";
    String LIST_FILES_NOT_A_DIRECTORY = "list_files_not_a_directory";
    String LIST_FILES_SUCCESS = "list_files_success";
    String READ_FILE_NOT_EXIST = "read_file_not_exist";
    String READ_FILE_NOT_A_FILE = "read_file_not_a_file";
    String READ_FILE_SUCCESS = "read_file_success";
    String FIX_TEST_CODE = "fix_test_code";
    String FIX_TEST_CODE_WITH_COMPILATION_ERROR = "fix_test_code_with_compilation_error";
    /**
     * The value holds a with_ that the constant name lacks:
     * fix_test_code_with_no_compilation_error.
     */
    String FIX_TEST_CODE_NO_COMPILATION_ERROR = "fix_test_code_with_no_compilation_error";
    String FIX_BUILD_FILE = "fix_build_file";
    /**
     * COMPILE_ERROR, EXECUTE_ERROR, EXECUTE_SUCCESS and MAVEN_BUILD_FAILED carry no tool-name
     * prefix, unlike most values here.
     */
    String COMPILE_ERROR = "compile_error";
    String EXECUTE_ERROR = "execute_error";
    String EXECUTE_SUCCESS = "execute_success";
    String ATTEMPT_COMPLETION = "attempt_completion";
    String MAVEN_BUILD_FAILED = "maven_build_failed";
    String CONTEXT_RETRIEVE = "context_retrieve";
    String CREATE_PLAN = "create_plan";
    String WRITE_TEST_CODE = "write_test_code";
    /**
     * The constant says OUT but its value is output_coverage_improvement_plan, the same string as
     * ToolNameEnum.OUTPUT_COVERAGE_IMPROVEMENT_PLAN.
     */
    String OUT_COVERAGE_IMPROVEMENT_PLAN = "output_coverage_improvement_plan";
    String READ_SKILL = "read_skill";
    String FIX_TEST_CODE_FIX_SUCCESSFULLY = "fix_test_code_fix_successfully";
    String FIX_TEST_CODE_FIX_END = "fix_test_code_fix_end";
    /**
     * FIX_TEST_CODE_FIX_END and FIX_TEST_CODE_END are distinct values despite their near-identical
     * names.
     */
    String FIX_TEST_CODE_END = "fix_test_code_end";
    String CREATE_PLAN_SUCCESS = "create_plan_success";
    String READ_SKILL_SUCCESS = "read_skill_success";
    String COVERAGE_ANALYSIS_FAILED = "coverage_analysis_failed";
    String COVERAGE_ANALYSIS_NO_NEED_TO_IMPROVE = "coverage_analysis_no_need_to_improve";
    String COVERAGE_ANALYSIS_NEED_TO_IMPROVE = "coverage_analysis_need_to_improve";
    String ROUND_LIMIT_EXCEED = "round_limit_exceed";
}
