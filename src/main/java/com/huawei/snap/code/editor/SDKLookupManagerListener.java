/*
 * Reacts whenever the editor's active completion popup changes. It sets the completion manager's
 * check flag to true only when a popup appears where none was shown and the code generation switch
 * is not "true", and to false in every other case. Each new popup gets a listener that runs on
 * item selection. That listener passes a chain of guards: a project, a PSI file backed by a
 * virtual file, the code prompt setting not disabled, the file's extension enabled in the language
 * tree, and a model level that is not disabled. Only when all of them pass does it start a
 * TikTokCountNew for the editor.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.code.ui.settings.tree.CodeLanguageCheckTree;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManagerListener;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKLookupManagerListener implements LookupManagerListener {
    private static final Logger log = LoggerFactory.getLogger(SDKLookupManagerListener.class);

    @Override
    public void activeLookupChanged(@Nullable Lookup oldLookup, @Nullable Lookup newLookup) {
        String codeCheckBoxStatus = PropertiesComponent.getInstance()
            .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch");
        // Example: opening a popup from nothing with the switch unset yields true, while replacing
        // one popup with another or closing it (newLookup null) yields false.
        if (oldLookup == null && newLookup != null && !Boolean.parseBoolean(codeCheckBoxStatus)) {
            SDKCompletionManager.getInstance().setCheck(true);
        } else {
            SDKCompletionManager.getInstance().setCheck(false);
        }

        // A closed popup stops here, after the flag has already been reset.
        if (newLookup == null) {
            return;
        }
        // A fresh anonymous listener is added per popup and captures newLookup to reach its editor
        // when an item is chosen.
        newLookup.addLookupListener(new LookupListener() {
            @Override
            public void itemSelected(@NotNull LookupEvent event) {
                SDKLookupManagerListener.log.info("item selected generate code");
                Document document = newLookup.getEditor().getDocument();
                Project project = newLookup.getEditor().getProject();
                if (project == null) {
                    return;
                }
                PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
                // The language check below reads the extension from the virtual file, so files
                // without one are skipped.
                if (file == null || file.getVirtualFile() == null) {
                    return;
                }
                String codePrompt = PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt");
                if (CommonSwitchEnum.disable.value.equals(codePrompt)) {
                    return;
                }
                if (!SettingsUtil
                    .checkLanguageEnable(file.getVirtualFile().getExtension(),
                        CodeLanguageCheckTree.getInstance().getStoreKey())) {
                    return;
                }

                String modelLevel = PropertiesComponent.getInstance().getValue(SettingsPanel.MODELLEVELATUO);
                // An empty or missing stored value falls back to the bundled default, so the
                // disable comparison below still has a value to test.
                if (StringUtils.isEmpty(modelLevel)) {
                    modelLevel = CommonBundle.message("settings.modellevel.value");
                }
                if (modelLevel.equals(CommonSwitchEnum.disable.value)) {
                    return;
                }

                // Stamped with the selection time in epoch milliseconds and the popup's editor;
                // nothing starts until active() is called.
                TikTokCountNew tikTokCountNew = new TikTokCountNew(new Date().getTime(), newLookup.getEditor(),
                    TikTokCountNew.START_STOP);
                tikTokCountNew.active();
            }
        });
    }
}
