/*
 * When the inline chat page finishes loading, pushes its starting settings into it: the inline
 * chat input length limit, the saved font size and the current background colour. Each one is sent
 * through the project's InlineChatService.
 */
package com.huawei.snap.chat.inline;

import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.snap.chat.jcefseries.browser.local.LocalLoadHandler;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.service.PluginConfigService;
import com.intellij.openapi.project.Project;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public class InlineCefLoadHandlerAdapter extends LocalLoadHandler {

    /**
     * 构造
     *
     * @param project 当前工程
     */
    public InlineCefLoadHandlerAdapter(Project project) {
        super(project);
    }

    @Override
    public void onLoadEnd(CefBrowser browser, CefFrame cefFrame, int httpStatusCode) {
        // onLoadEnd fires for each frame that finishes loading and httpStatusCode is not checked,
        // so these settings are sent again on every load.
        InlineChatService service = InlineChatService.getInstance(project);
        service.postMessage("updateInputLimit", String.valueOf(PluginConfigService.getMaxInputLength("INLINECHAT")));
        service.postMessage(ChatMessagePostType.FONT_SIZE_CHANGE.getType(),
            CodeElfPersistentState.getInstance().fontSize);
        service.updateBackgroundColor();
    }
}
