/*
 * Watches editor tabs. When a file closes, it looks for a stored copy of that file under the
 * project's temp directory and measures how much of the copy survives in the file's current text.
 * That kept content, its line and character counts and a per-language test case count are reported
 * three ways, and then the copy is deleted. When another tab is selected, the new file's extension
 * is passed to a status widget.
 */
package com.huawei.snap.chat.listener;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.ArkTsReflectionUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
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

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册监听器采纳文件关闭时自动ut文件采纳
 *
 */
public class FileCloseCheckListener implements FileEditorManagerListener {
    private static final Logger log = LoggerFactory.getLogger(FileCloseCheckListener.class);

    @Override
    public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile virtualFile) {
        FileEditorManagerListener.super.fileClosed(source, virtualFile);

        // 被关闭的filePath
        String filePath = virtualFile.getPath();
        Project project = source.getProject();
        // The file on disk is checked first; a path that no longer exists ends the handling with
        // nothing reported.
        File testFile = new File(filePath);

        // 文件不存在则跳过
        if (!testFile.exists()) {
            return;
        }

        String utTempPath = FileUtils.getTempPath(project);
        // The returned name is used below both as the subdirectory that holds the copy and as the
        // request id; null means no match and ends the handling.
        String answerId = FileUtils.findSubDirByName(utTempPath, testFile.getName());
        if (answerId == null) {
            return;
        }
        // For example, temp dir /tmp/ut, answer id a1 and closed file /src/FooTest.java give
        // /tmp/ut/a1/FooTest.java.
        File utTempFile = Paths.get(utTempPath, answerId, Paths.get(filePath).getFileName().toString()).toFile();

        if (utTempFile.exists()) {
            try {
                // 采纳后文件逻辑
                Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
                // Text comes from the open document rather than from disk, so edits not yet saved
                // still count toward what was kept.
                String after = document.getText();
                // The stored copy is the baseline; comparing it with the current text yields the
                // content that was kept.
                String before = org.apache.commons.io.FileUtils.readFileToString(utTempFile);
                // 采纳内容获取算法
                String acceptContent = CommonUtil.getSimilarContent(before, after);
                // 采纳行数获取逻辑
                int acceptedLines = CommonContentUtil.getLines(acceptContent).size();
                // 采纳字符
                int acceptedCodeCharacters = acceptContent.length();

                // 1、埋点 segment
                String extension = virtualFile.getExtension();
                int totalAcceptCases = getTotalAcceptCases(virtualFile, extension, acceptContent, project);

                // Extra params nest under one key: 12 lines and 3 cases serialize as
                // {"utGenerate":{"utFileClosedAcceptedLines":12,"utAcceptedCasesCount":3}}.
                JSONObject extraParams = new JSONObject();
                JSONObject utExtraParams = new JSONObject();
                utExtraParams.put("utFileClosedAcceptedLines", acceptedLines);
                utExtraParams.put("utAcceptedCasesCount", totalAcceptCases);
                extraParams.put("utGenerate", utExtraParams);

                // The answer id doubles as the request id, tying this record to the copy's
                // subdirectory; the type is always INSERT and the line count is sent as a string.
                AcceptInfo acceptInfo = AcceptInfo.builder()
                    .requestId(answerId)
                    .acceptType(AcceptType.INSERT.name())
                    .acceptContent(acceptContent)
                    .acceptLines(String.valueOf(acceptedLines))
                    .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                    .extraParams(extraParams.toJSONString())
                    .build();
                DottingService.getInstance(project).dotAccept(acceptInfo);

                // 2、上报消息
                BatchUTDottingUtil.BatchUtTimerTaskToAgent(project,
                    BatchUTDottingUtil.calculateCodeLines(utTempFile),
                    acceptedLines,
                    before.length(),
                    acceptedCodeCharacters,
                    answerId);

                // 3、仓库采纳记录
                CodeHubTelemetryAcceptService.getInstance(project).addAcceptContent(answerId, acceptContent,
                    virtualFile, null);

                // 更新后，删除temp文件
                FileUtils.deleteFile(utTempFile);
            } catch (Exception ex) {
                // A failure in reading, comparing or any of the three reports ends up here, and
                // only its message is logged; deletion is the last step in the try, so the copy
                // then stays and the next close of the file is handled again.
                log.error("Failed to dotting single class-ut-generate accept: " + ex.getMessage());
            }
        }
    }

    /**
     * Counts test cases in the kept content for java, cpp and ets files, choosing the counter by
     * an exact, case-sensitive extension match; any other extension, including null, gives 0.
     */
    private static int getTotalAcceptCases(@NotNull VirtualFile virtualFile, String extension, String acceptContent,
        Project project) {
        int totalAcceptCases = 0;
        if ("java".equals(extension)) {
            totalAcceptCases = AnalyzeUtil.countNumOfTestCases(virtualFile.getExtension(), acceptContent, project);
        } else if ("cpp".equals(extension)) {
            totalAcceptCases = (int) CppFileUtil.countCppNumOfTestCases(acceptContent, project);
        } else if ("ets".equals(extension)) {
            totalAcceptCases =
                (int) ArkTsReflectionUtils.convertAndCountTestCases(acceptContent, "arkts");
        }
        return totalAcceptCases;
    }

    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        FileEditor fileEditor = event.getNewEditor();
        // Editors that are not text editors, editors without a project and selections without a
        // new file are skipped.
        if (!(fileEditor instanceof TextEditor)) {
            return;
        }

        Editor editor = ((TextEditor) fileEditor).getEditor();
        if (editor.getProject() == null) {
            return;
        }

        VirtualFile virtualFile = event.getNewFile();
        if (virtualFile == null) {
            return;
        }

        // getWidget yields an Optional, so nothing happens when no widget exists; a file without
        // an extension passes null.
        LoginStatusChangedHandler.getWidget(editor.getProject()).ifPresent(sub -> {
            sub.setStatus(virtualFile.getExtension());
        });
    }
}
