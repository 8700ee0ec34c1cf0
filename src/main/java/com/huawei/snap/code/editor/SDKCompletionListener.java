/*
 * Reacts to code completion lookup events for one editor by updating the application-level
 * SDKCompletionManager. Selecting an item or cancelling the lookup clears the manager's check
 * flag. Cancelling also schedules a deferred step that may dispose this editor's inlays and then
 * asks the manager to draw its stored completion inlays again. Moving to another lookup item
 * cancels every request pending on the private alarm, and the remaining callbacks just call the
 * interface defaults.
 */
package com.huawei.snap.code.editor;

import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.Alarm;

import org.jetbrains.annotations.NotNull;

public class SDKCompletionListener implements LookupListener {


    private final Alarm alarm = new Alarm();
    private final Editor editor;

    private final Project project;


    public SDKCompletionListener(Editor editor, Project project) {
        this.editor = editor;
        this.project = project;
    }

    @Override
    public void lookupShown(@NotNull LookupEvent event) {
        LookupListener.super.lookupShown(event);
    }

    @Override
    public boolean beforeItemSelected(@NotNull LookupEvent event) {
        return LookupListener.super.beforeItemSelected(event);
    }

    /**
     * itemSelected
     * 选取后回调事件
     * @param event event <code>LookupEvent</code> object.
     */
    @Override
    public void itemSelected(@NotNull LookupEvent event) {
        lookupSelected();
    }

    /**
     * lookupCanceled
     * 取消选取后回调事件
     * 同响应lookUpClosed（）
     * @param event event <code>LookupEvent</code> object.
     */
    @Override
    public void lookupCanceled(@NotNull LookupEvent event) {
        lookupClosed(event);
    }

    @Override
    public void currentItemChanged(@NotNull LookupEvent event) {
        alarm.cancelAllRequests();
    }

    @Override
    public void uiRefreshed() {
        LookupListener.super.uiRefreshed();
    }

    @Override
    public void focusDegreeChanged() {
        LookupListener.super.focusDegreeChanged();
    }

    /**
     * Disposes the inlays if the lookup was cancelled explicitly, then shows the pending completion inlays again.
     *
     * @param event event <code>LookupEvent</code> object.
     */
    private void lookupClosed(LookupEvent event) {
        // invokeLater defers the inlay work until later on the UI thread, so the flag reset after
        // this block always runs before the disposal and the redraw.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (event.isCanceledExplicitly()) {
                CodePromptEditorManager.getInstance().disposeInlays(editor, false);
            }
            SDKCompletionManager.getInstance().showInlay();
        });
        // Because this runs right away, check is already false by the time showInlay executes in
        // the deferred block.
        SDKCompletionManager.getInstance().setCheck(false);
    }

    /**
     * Resets the check flag after an item was selected.
     */
    private void lookupSelected() {

        SDKCompletionManager.getInstance().setCheck(false);
    }


}
