/*
 * Menu action that adds the current file to the local code search index. update disables the
 * action while a chat answer is underway and hides it when the local project retrieval setting is
 * not the enable value. actionPerformed passes the event's file path to LocalCodeSearchServiceV2.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.LocalCodeSearchServiceV2;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * 本地代码搜索快捷窗口
 */
public class LocalRetrievalAction extends ChatBaseAction {

    /**
     * Application-level properties key read by update to decide visibility.
     */
    public static final String LOCAL_PROJECT_RETRIEVAL = "com.huawei.code.spirit.ui.settings.SettingsPanel.localProjectRetrieval";

    public LocalRetrievalAction() {
        super(I18nBundle.message("local.retrieval"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // Without a project the presentation is left as it is.
        if (project == null) {
            return;
        }

        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // The action is disabled only when the chat manager is initialized and an answer is still
        // running.
        if (chatMessageManager.isInit() && !chatMessageManager.isDone()) {
            e.getPresentation().setEnabled(false);
        }

        //检查设置中是否开启本地代码搜索，未开启则不显示该选项
        PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
        // Any stored value other than the enable value, including an unset key, hides the action.
        boolean isLocalCodeSnippetSearchEnabled = CommonSwitchEnum.enable.value.equals(propertiesComponent.getValue(LOCAL_PROJECT_RETRIEVAL));
        if (!isLocalCodeSnippetSearchEnabled) {
            e.getPresentation().setVisible(false);
        }
    }

    /**
     * 手动增量更新索引，刷新内存中的索引结构
     *
     * @param e 事件基类，允许将情景注入其中
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        VirtualFile virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
        // Without a file in the event context there is nothing to index.
        if (virtualFile == null) {
            return;
        }
        LocalCodeSearchServiceV2 localCodeSearchService = LocalCodeSearchServiceV2.getInstance(project);
        // When the project has no search service instance, the indexing request is skipped.
        if (localCodeSearchService != null) {
            localCodeSearchService.addLocalCodeSearchIndex(project, virtualFile.getPath());
        }
    }
}
