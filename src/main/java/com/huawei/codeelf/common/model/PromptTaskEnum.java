package com.huawei.codeelf.common.model;

/**
 * Code generation prompt tasks.
 */
public enum PromptTaskEnum {
    /**
     * Code generation task.
     */
    GENERATE("code-generate"),

    /**
     * Code explanation task.
     */
    EXPLAIN("code-explain"),

    /**
     * Code comment task.
     */
    CODE_COMMENT("code-comment"),

    /**
     * Code debugging task.
     */
    DEBUG("code-debug"),

    /**
     * Unit test task.
     */
    UT("ut-generate");

    /**
     * The wire string differs from the constant name, e.g. UT sends "ut-generate", so send
     * getType() rather than name().
     */
    private final String type;

    PromptTaskEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
