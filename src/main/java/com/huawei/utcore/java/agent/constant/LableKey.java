/*
 * Holds string keys, each equal to its constant's name in lower case. As literals in an interface
 * they are public static final compile-time constants, which javac copies into every class that
 * reads them, so changing a value means recompiling those classes.
 */
package com.huawei.utcore.java.agent.constant;

public interface LableKey {
    String THINKING = "thinking";
    String ACTION = "action";
    String START_LINE = "start_line";
    String END_LINE = "end_line";

    String PLAN = "plan";
    String REPAIR_ACTION = "repair_action";
    String REPAIR_ACTIONS = "repair_actions";
    String DESCRIPTION = "description";

    String RECURSIVE = "recursive";

    String REGEX = "regex";
    String FILE_PATTERN = "file_pattern";

    String CODE_SNIPPETS_NAME = "code_snippets_name";
    String LINE_NUM = "line_num";
    String IDENTIFIER_NAME = "identifier_name";

    String CONTENT = "content";
    String PATH = "path";
    String BUILD_FILE_PATH = "build_file_path";
    String RESULT = "result";
    String CONTEXT_SIGNATURE = "context_signature";

    /**
     * Same value as SnakeContext.UPDATE_FIX_PLAN; PLAN, CONTENT, PATH, REGEX, TEST_CODE,
     * SKILL_NAME and others here also equal SnakeContext values, so those keys cannot be told
     * apart by string.
     */
    String UPDATE_FIX_PLAN = "update_fix_plan";

    String UPDATE_PLAN = "update_plan";
    String TEST_CODE = "test_code";

    String IMPROVE_TEST_PLAN = "improve_test_plan";

    String SKILL_NAME = "skill_name";

    String PLAN_AND_WRITE_TEST_CODE = "plan_and_write_test_code";

    String UT_FIX = "ut_fix";

    String JAVA_COVERAGE_IMPROVEMENT = "java_coverage_improvement";
}
