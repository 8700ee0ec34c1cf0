/*
 * Wraps a chat prompt in a Swing tree node whose user object is the prompt text, so the tree shows
 * that text while callers can still get the underlying ChatPrompt.
 */
package com.huawei.snap.chat.settings;

import com.huawei.snap.chat.model.ChatPrompt;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;

public class PromptTreeNode extends DefaultMutableTreeNode {
    private final ChatPrompt myChatPrompt;
    private final String myPrompt;

    public PromptTreeNode(@NotNull ChatPrompt chatPrompt,
                          @NotNull String prompt) {
        super(prompt);
        this.myChatPrompt = chatPrompt;
        this.myPrompt = prompt;
    }

    public ChatPrompt getChatPrompt() {
        return myChatPrompt;
    }

    public String getPrompt() {
        return myPrompt != null ? myPrompt : "";
    }
}
