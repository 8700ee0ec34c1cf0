/*
 * Hooks into each code completion request without adding any completion variants. It builds a
 * listener for the request's editor, attaches it to the editor's active lookup popup in place of
 * the one attached before, and sets the completion manager's check flag to true when the stored
 * code generation switch is not "true".
 */
package com.huawei.snap.code.editor;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class SDKContributor extends CompletionContributor {

    /**
     * Shared across completion calls and kept volatile so each call sees the last listener
     * attached; that listener is removed from the active lookup before the new one is added.
     */
    private volatile SDKCompletionListener currentListener = null;

    @Override
    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        // Throws ProcessCanceledException if the completion was already cancelled, before any
        // listener is built or registered.
        ProgressManager.checkCanceled();
        Project project = parameters.getEditor().getProject();
        SDKCompletionListener listener = new SDKCompletionListener(parameters.getEditor(), project);
        registerLookupListener(listener, parameters.getEditor());

        String codeCheckBoxStatus = PropertiesComponent.getInstance()
            .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch");
        // parseBoolean treats null as false, so a switch that was never stored also sets the check
        // flag.
        if (!Boolean.parseBoolean(codeCheckBoxStatus)) {
            SDKCompletionManager.getInstance().setCheck(true);
        }
    }

    private void registerLookupListener(SDKCompletionListener listener, Editor editor) {
        // With no popup showing yet, nothing is registered and currentListener keeps the previous
        // listener.
        LookupEx lookupEx = LookupManager.getActiveLookup(editor);
        if (lookupEx != null) {
            if (currentListener != null) {
                lookupEx.removeLookupListener(currentListener);
            }
            currentListener = listener;
            lookupEx.addLookupListener(currentListener);
        }
    }
}
