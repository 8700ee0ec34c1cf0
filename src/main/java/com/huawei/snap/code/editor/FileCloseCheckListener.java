/*
 * Reacts to editor tab events in two ways. When the selected tab moves away from a text editor, it
 * fires the inline chat close action and, if inline chat is shown, later on the UI thread stops
 * any generation and resets the inline chat panel, inlay, highlights, diff and regenerate state.
 * When a file is closed and a copy of it exists under the project's ut temp folder, it compares
 * that generated copy with the file's current text, reports the accepted part with line, character
 * and test case counts to dotting, batch dotting and telemetry, then deletes the copy.
 */
package com.huawei.snap.code.editor;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.ArkTsReflectionUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.inline.InlineChatHTMLPanel;
import com.huawei.snap.chat.inline.InlineChatHTMLPanelRenderer;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatQuestionType;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.util.ActionUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.file.Paths;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCloseCheckListener implements FileEditorManagerListener, FileEditorManagerListener.Before {
    private static final Logger log = LoggerFactory.getLogger(FileCloseCheckListener.class);

    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        // Only the editor being left is cleaned up.
        FileEditor oldEditor = event.getOldEditor();
        if (!(oldEditor instanceof TextEditor)) {
            return;
        }
        Editor editor = ((TextEditor) oldEditor).getEditor();
        // Runs before the project check, so the close action fires even for editors without a
        // project.
        ActionUtil.executeInlineChatAction("code.chat.inline.close");
        if (editor.getProject() == null) {
            return;
        }
        if (!InlineChatService.getInstance(editor.getProject()).isInlineChatShown()) {
            return;
        }
        Project project = editor.getProject();
        // Deferred to the UI thread since it touches the panel, markup model and focus; project is
        // captured first because the lambda runs later.
        ApplicationManager.getApplication().invokeLater(() -> {
            InlineChatService inlineChatService = InlineChatService.getInstance(project);
            inlineChatService.setQuestionType(InlineChatQuestionType.EditSelection.getType());
            // Stops an answer still being generated before the panel is cleared.
            if (inlineChatService.isInlineChatGenerating()) {
                ChatMessageService.getInstance().stopAnswer(project, true);
            }

            if (!inlineChatService.isPanelAvailable()) {
                return;
            }
            InlineChatHTMLPanel panel = inlineChatService.getPanel();
            Optional<Inlay<?>> inlineChatInlay = InlineChatHTMLPanelRenderer.getInlineChatInlay(editor);
            inlineChatInlay.ifPresent(Disposable::dispose);
            inlineChatService.setLastChatOwnerFile(null);
            // Removes every highlighter on the editor's markup model, not only those added by
            // inline chat.
            editor.getMarkupModel().removeAllHighlighters();
            InlineChatHtml.removeDiff(editor);
            panel.removeFromEditor(editor);
            panel.postMessage("text", "");
            panel.postMessage("turnToQuery");
            inlineChatService.clearDiffCache();
            inlineChatService.setLastTextToInsert(null);
            inlineChatService.getRegenerates().clear();
            // -1 marks no regenerated answer as selected, matching the pagination reset below.
            inlineChatService.setSelectedRegenIndex(-1);
            panel.updatePagination(false, 0, -1);
            editor.getContentComponent().requestFocus();
        });
    }

    @Override
    public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile virtualFile) {
        FileEditorManagerListener.super.fileClosed(source, virtualFile);
        String filePath = virtualFile.getPath();
        Project project = source.getProject();
        File testFile = new File(filePath);
        // Files no longer on disk are skipped.
        if (testFile.exists()) {
            // 在utTemp中按文件名查找answerId，并确认其下的临时文件存在
            String utTempPath = FileUtils.getTempPath(project);
            // The temp folder's subdirectory name serves as the answer id and is used as the
            // request id in every report.
            String answerId = FileUtils.findSubDirByName(utTempPath, testFile.getName());
            if (answerId == null) {
                return;
            }
            // The copy must carry the same file name as the closed file inside that answer's
            // folder.
            File utTempFile = Paths.get(utTempPath, answerId, Paths.get(filePath).getFileName().toString()).toFile();
            if (utTempFile.exists()) {
                try {
                    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
                    // 得到当前文档内容
                    String after = document.getText();
                    // 得到utTemp里面测试类
                    String before = org.apache.commons.io.FileUtils.readFileToString(utTempFile);
                    // before is the generated text, after the user's current version; their
                    // overlap counts as accepted, and its line count and length feed the reports.
                    String acceptContent = CommonUtil.getSimilarContent(before, after);
                    int acceptedLines = CommonContentUtil.getLines(acceptContent).size();
                    int acceptedCodeCharacters = acceptContent.length();
                    String extension = virtualFile.getExtension();
                    // Test case count depends on the extension; other extensions give 0.
                    int totalAcceptCases = getTotalAcceptCases(virtualFile, extension, acceptContent, project);
                    JSONObject extraParams = new JSONObject();
                    JSONObject utExtraParams = new JSONObject();
                    utExtraParams.put("utFileClosedAcceptedLines", acceptedLines);
                    utExtraParams.put("utAcceptedCasesCount", totalAcceptCases);
                    extraParams.put("utGenerate", utExtraParams);
                    // The ut counts are nested under utGenerate in the extra params JSON.
                    AcceptInfo acceptInfo = AcceptInfo.builder()
                            .requestId(answerId)
                            .acceptType(AcceptType.INSERT.name())
                            .acceptContent(acceptContent)
                            .acceptLines(String.valueOf(acceptedLines))
                            .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                            .extraParams(extraParams.toJSONString())
                            .build();
                    DottingService.getInstance(project).dotAccept(acceptInfo);
                    // batch-dotting
                    BatchUTDottingUtil.BatchUtTimerTaskToAgent(project,
                            BatchUTDottingUtil.calculateCodeLines(utTempFile), acceptedLines,
                            before.length(), acceptedCodeCharacters, answerId);
                    CodeHubTelemetryAcceptService.getInstance(project)
                            .addAcceptContent(answerId, acceptContent, virtualFile, null);

                    // 删除临时文件
                    FileUtils.deleteFile(utTempFile);
                } catch (Exception ex) {
                    // Any failure along the way is logged and skips the deletion, so the temp copy
                    // stays.
                    log.error("Failed to dotting single class-ut-generate accept: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Counts test cases in the accepted content with a counter per extension: java, cpp and ets
     * each have their own, and any other or null extension yields 0.
     */
    private static int getTotalAcceptCases(@NotNull VirtualFile virtualFile, String extension, String acceptContent,
                                           Project project) {
        int totalAcceptCases = 0;
        if ("java".equals(extension)) {
            // virtualFile.getExtension() here equals "java", as already checked.
            totalAcceptCases = AnalyzeUtil.countNumOfTestCases(virtualFile.getExtension(), acceptContent, project);
        } else if ("cpp".equals(extension)) {
            totalAcceptCases = (int) CppFileUtil.countCppNumOfTestCases(acceptContent, project);
        } else if ("ets".equals(extension)) {
            totalAcceptCases = (int) ArkTsReflectionUtils.convertAndCountTestCases(acceptContent, "arkts");
        }
        return totalAcceptCases;
    }
}
