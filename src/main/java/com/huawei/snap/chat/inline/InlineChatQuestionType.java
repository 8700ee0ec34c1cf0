/*
 * Two inline chat question kinds, each paired with the string that getType returns for it.
 */
package com.huawei.snap.chat.inline;

/**
 * 行内对话的问题类型
 */
public enum InlineChatQuestionType {
    EditSelection("editSelection"),
    QuickQuestion("quickQuestion");

    private final String type;

    InlineChatQuestionType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
