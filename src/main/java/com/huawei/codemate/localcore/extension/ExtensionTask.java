/*
 * Lists the task kinds an extension can serve; getType returns each one's hyphenated string form,
 * such as "code-complete" for CODE_COMPLETE.
 */
package com.huawei.codemate.localcore.extension;

public enum ExtensionTask {
    CODE_COMPLETE("code-complete"),
    CODE_GENERATE("code-generate"),
    CODE_EXPLAIN("code-explain"),
    CODE_COMMENT("code-comment"),
    CODE_DEBUG("code-debug"),
    UT_GENERATE("ut-generate");

    private final String type;

    ExtensionTask(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
