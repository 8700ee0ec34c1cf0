/*
 * Wraps a ChatPrompt as a Swing tree node whose displayed user object is the prompt's trimmed
 * title, or an empty string when the title is empty or blank; the prompt itself stays available
 * through getChatPrompt.
 */
package com.huawei.snap.chat.settings;

import com.huawei.snap.chat.model.ChatPrompt;
import com.intellij.openapi.util.text.StringUtil;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;

/**
 * prompt type tree node
 *
 */
public class PromptTypeTreeNode extends DefaultMutableTreeNode {
    private final ChatPrompt myChatPrompt;

    public PromptTypeTreeNode(@NotNull ChatPrompt chatPrompt) {
        super(getDisplayName(chatPrompt));
        myChatPrompt = chatPrompt;
    }

    private static String getDisplayName(ChatPrompt chatPrompt) {
        String title = chatPrompt.getTitle();
        return StringUtil.isEmptyOrSpaces(title) ? "" : title.trim();
    }

    public ChatPrompt getChatPrompt() {
        return myChatPrompt;
    }
}
