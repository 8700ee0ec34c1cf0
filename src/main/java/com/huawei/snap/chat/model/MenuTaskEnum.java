/*
 * Maps each menu task to its string type identifier. The helper checks compare these strings
 * rather than enum constants, so changing a type value changes which inputs match.
 */
package com.huawei.snap.chat.model;

/**
 * 菜单项目
 */
public enum MenuTaskEnum {
    CHAT("chat"),
    WORKSPACE("workspace"),
    RAG_CHAT("rag-chat"),
    EXPLAIN("code-explain"),
    CODE_TRANSLATION("code-translation"),
    UT("ut-generate"),
    UT_HARMONY("ut-generate-harmony"),
    UT_FIX("ut-fix"),
    REVIEW("code-review"),
    XTS("xts-generate"),
    CLASS_UT("class-ut-generate"),
    DEBUG("code-debug"),
    UX("uxGeneration"),
    CODE_COMMENT("code-comment"),
    CODE_OPTIMIZE("code-optimize"),
    SUMMARIZE("613c240060a945299ece0aa6623d2883"),
    CODE_FIX("code-fix"),
    UT_QA_SHOW("ut-QA-show"),
    API_AGENT("api-agent"),
    IN_LINE_CHAT("in-line-chat"),
    INIT("init"),
    PROJECT_TREE_GENERATE("project-tree-generate"),
    PROJECT_CODE_GENERATE("project-code-generate"),
    REPAIR_SAFETY_PROBLEMS("repair-safety-problems"),
    SHOW_QUESTION_IN_CHAT("show-question-in-chat");

    private final String type;

    MenuTaskEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns true only for UT_HARMONY, because every type string is distinct and this compares
     * against UT_HARMONY's own string.
     */
    public boolean isHarmony() {
        return UT_HARMONY.getType().equals(type);
    }

    /**
     * Works on a raw type string, not an enum. "ut-generate" and "ut-generate-harmony" return
     * true, while "class-ut-generate", "ut-fix" and null return false, because equals on a
     * constant string returns false for null.
     */
    public static boolean isUT(String menuTask) {
        return UT_HARMONY.getType().equals(menuTask)
                || UT.getType().equals(menuTask);
    }
}
