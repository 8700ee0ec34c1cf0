/*
 * Decline variant of the diff change action, bound to the code.chat.inline.changeDecline id, whose
 * shortcut selects the button to click.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;

public class InlineChatDiffDeclineAction extends InlineChatDiffChangeAction {
    public InlineChatDiffDeclineAction() {
        super("chat.inline.change.decline", "code.chat.inline.changeDecline");
        getTemplatePresentation().setText(I18nBundle.message("chat.inline.change.decline.keymap"));
    }
}
