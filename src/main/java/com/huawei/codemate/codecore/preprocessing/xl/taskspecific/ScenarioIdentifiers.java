/*
 * Defines the string keys that select an extractor in TaskSpecificXlFactory, one for each
 * scenario. GENERAL_GENERATION and JAVA_GENERAL_GENERATION hold the same value, so either key
 * reaches the same map entry.
 */
package com.huawei.codemate.codecore.preprocessing.xl.taskspecific;

/**
 * ScenarioIdentifiers 使用常量指明每种场景
 */
public class ScenarioIdentifiers {
    public static final String GENERAL_GENERATION = "general_gen";
    public static final String JAVA_GENERAL_GENERATION = "general_gen";

    private static final String JAVA_COMMENT_GEN_SUFFIX = "_comment_gen";
    public static final String JAVA_DOC_COMMENT_GENERATION = "doc_comment_gen";
    public static final String JAVA_CS_INNER_GENERATION = "cs_comment_gen";
    public static final String JAVA_EOL_INNER_GENERATION = "eol_inner_comment_gen";
    public static final String JAVA_EOL_END_GENERATION = "eol_end_comment_gen";

    private static final String JAVA_LINE_COMPLETION_SUFFIX = "_line_completion";
    public static final String JAVA_ENTIRE_LINE_COMPLETION = "entire_line_completion";
    public static final String JAVA_HALF_LINE_COMPLETION = "half_line_completion";
}
