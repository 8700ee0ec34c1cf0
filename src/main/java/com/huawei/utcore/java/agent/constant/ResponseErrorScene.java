/*
 * Names response error scenes as string literals, each equal to its constant's name in lower case,
 * so a value maps back to its constant by upper-casing it.
 */
package com.huawei.utcore.java.agent.constant;

public interface ResponseErrorScene {
    String INVALID_XML = "invalid_xml";
    String MISSING_THINKING = "missing_thinking";
    String INVALID_TOOL_CALL = "invalid_tool_call";
    String INVALID_TOOL_LABEL = "invalid_tool_label";
    String INVALID_CODE_SNIPPET_NAME_VALUE = "invalid_code_snippet_name_value";
    String LINE_NUM_NOT_INTEGER = "line_num_not_integer";
    String LINE_NUM_INVALID_RANGE = "line_num_invalid_range";
    String INVALID_SIGNATURE = "invalid_signature";
    String NO_REPAIR_ACTIONS = "no_repair_actions";
    String TOO_MUCH_REPAIR_ACTIONS = "too_much_repair_actions";
    String INVALID_REPAIR_ACTIONS = "invalid_repair_actions";
    String INVALID_BUILD_FILE = "invalid_build_file";
    String INVALID_START_LINE = "invalid_start_line";
    String INVALID_END_LINE = "invalid_end_line";

    String INVALID_ACTION_VALUE = "invalid_action_value";
    String INVALID_DELETE_ACTION = "invalid_delete_action";
    String INVALID_REPLACE_ACTION = "invalid_replace_action";

    /**
     * These range values are separate from INVALID_START_LINE and INVALID_END_LINE, so comparing a
     * scene against one pair never matches the other.
     */
    String START_LINE_INVALID_RANGE = "start_line_invalid_range";
    String END_LINE_INVALID_RANGE = "end_line_invalid_range";

    String EMPTY_IDENTIFIER_NAME = "empty_identifier_name";
    String EMPTY_CONTEXT_SIGNATURE = "empty_context_signature";
    String EMPTY_BUILD_FILE = "empty_build_file";

    /**
     * The value starts with context_retrieve, the name of ToolNameEnum.CONTEXT_RETRIEVE, but it is
     * written out as a literal, so renaming that tool leaves it unchanged.
     */
    String CONTEXT_RETRIEVE_INVALID_IDENTIFIER = "context_retrieve_invalid_identifier";
    String WRITE_TEST_CODE_PATH_IS_INVALID = "write_test_code_path_is_invalid";
    String READ_SKILL_NAME_NOT_EXISTED = "read_skill_name_not_existed";
}
