/*
 * Accept variant of the diff change action, bound to the code.chat.inline.changeAccept id, whose
 * shortcut selects the button to click.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;

public class InlineChatDiffAcceptAction extends InlineChatDiffChangeAction {
    public InlineChatDiffAcceptAction() {
        super("chat.inline.change.accept", "code.chat.inline.changeAccept");
        getTemplatePresentation().setText(I18nBundle.message("chat.inline.change.accept.keymap"));
    }
}
