/*
 * Shows the next set of completion inlays in the current editor. It does so only for a logged-in
 * user, and only while the code-prompt setting is not explicitly disabled. Enablement for keyboard
 * shortcuts comes from the parent's update.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.snap.code.toolwindow.PromptPanelManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

public class ShowNextEditorInlayAction extends ShowEditorInlayAction {
    ShowNextEditorInlayAction() {
        super(I18nBundle.message("codespirit.cycleNextInlays.action.text"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        // A user who is not logged in gets no feedback; the action simply returns.
        LoginService loginService = ApplicationManager.getApplication().getService(LoginService.class);
        if (!loginService.isLogin()) {
            return;
        }

        // 判断功能开关是否打开
        PropertiesComponent properties = PropertiesComponent.getInstance();
        String value = properties.getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt");
        // Only an explicit disable value stops the action; an unset property proceeds.
        if (CommonSwitchEnum.disable.value.equals(value)) {
            return;
        }

        // 获取当前编辑器
        Editor editor = event.getData(CommonDataKeys.EDITOR);
        if (editor != null) {
            // Cycling itself is delegated to the prompt panel manager, which tracks the current
            // inlay set for this editor.
            PromptPanelManager.getInstance().showNextInlaySet(editor);
        }
    }
}
