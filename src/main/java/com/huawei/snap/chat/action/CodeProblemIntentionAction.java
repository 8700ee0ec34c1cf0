/*
 * Offers an editor intention that asks the chat assistant to fix the problems highlighted at the
 * caret or selection. isAvailable shows it only when a highlight fetched at WEAK_WARNING severity
 * overlaps the selection or the caret line. invoke then turns each overlapping, described
 * highlight into a diagnostic and captures the surrounding code as context, and both go into the
 * task parameters. sendCodeFixMessage either stores those parameters for the agent flow or builds
 * a chat message and a server request on the event dispatch thread. The per-project
 * ChatMessageManager holds the shared state: preview text, slash flag, busy flag and the stored
 * task parameters.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.context.ProblemsContextUtil;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.IconUtils;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CodeFixTaskParams;
import com.huawei.snap.chat.model.CodeProblemDiagnostics;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误修复
 */
public class CodeProblemIntentionAction extends BaseIntentionAction implements Iconable {
    private static final Logger log = LoggerFactory.getLogger(CodeProblemIntentionAction.class);
    private static final int ERROR_CODE_CONTEXT_LINES = 10;

    /**
     * 获取错误修复文案
     *
     * @return 错误修复文案
     */
    @NotNull
    @Override
    public String getText() {
        // The localized label takes the plugin name as its message argument.
        return I18nBundle.message("code.problem.fix.action.text", PluginInfoUtils.getPluginName());
    }

    /**
     * 获取错误修复Family Name
     *
     * @return CodeProblemIntentionAction
     */
    @NotNull
    @IntentionFamilyName
    @Override
    public String getFamilyName() {
        // A fixed, non-localized string, so the family name stays the same in every language.
        return "CodeProblemIntentionAction";
    }

    /**
     * 代码是否包含错误或警告
     */
    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile psiFile) {
        // The PSI file is not consulted; availability depends only on highlights overlapping the
        // selection or caret line.
        return checkProblems(project, editor);
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile psiFile) {
        try {
            if (editor == null || psiFile == null) {
                return;
            }
            // A width of 0 limits the diagnostics to the selection itself or the single caret
            // line. The context built next can reach up to ten lines on either side.
            TextRange rang = getCodeRange(editor, 0);
            List<CodeProblemDiagnostics> diagnosticsMessageList = getDiagnosticsMessages(project, editor, rang);
            // Besides returning the context, this call stores it as the preview text in
            // ChatMessageManager.
            TextDetail textDetail = getErrorCodeContext(editor, ERROR_CODE_CONTEXT_LINES, psiFile, project);
            Map<String, Object> taskParams = ChatBaseAction.getTaskParameters(project, textDetail);
            taskParams.put("language", getFileLanguage(psiFile));
            taskParams.put("diagnostics", diagnosticsMessageList);
            TextPosition contextPosition = textDetail.getPosition();
            // The range is rebuilt from the context's start and end lines, so it always runs from
            // the start of the first line to the end of the last line.
            TextRange contextRange = new TextRange(
                    editor.getDocument().getLineStartOffset(contextPosition.getStartLine()),
                    editor.getDocument().getLineEndOffset(contextPosition.getEndLine()));
            LogicalPosition startPosition = editor.offsetToLogicalPosition(contextRange.getStartOffset());
            LogicalPosition endPosition = editor.offsetToLogicalPosition(contextRange.getEndOffset());
            // The diagnostic is built only to produce its range form, so its type and message are
            // empty strings.
            CodeProblemDiagnostics diagnostics = new CodeProblemDiagnostics(startPosition.line, startPosition.column,
                    endPosition.line, endPosition.column, "", "");
            taskParams.put("contextRange", diagnostics.getRange());
            sendCodeFixMessage(psiFile, textDetail, taskParams, MenuTaskEnum.CODE_FIX);
        } catch (IncorrectOperationException e) {
            // Only IncorrectOperationException is caught here; any other runtime exception still
            // propagates to the caller.
            log.error("CodeProblemIntentionAction IncorrectOperationException ==> ", e);
        }
    }

    /**
     * The virtual file's extension is mapped through LanguageMapUtil first. Only when that
     * extension is blank does the method fall back to the raw text after the last dot of the PSI
     * name, without mapping it. A name with no dot, or with only a leading dot such as ".bashrc"
     * (dotIndex 0), yields "".
     */
    private String getFileLanguage(PsiFile psiFile) {
        if (psiFile == null) {
            return "";
        }
        String extension = psiFile.getViewProvider().getVirtualFile().getExtension();
        if (StringUtils.isNotBlank(extension)) {
            return LanguageMapUtil.getLanguageFromExt(extension);
        }
        String fileName = psiFile.getName();
        if (ObjectUtils.isEmpty(fileName)) {
            return "";
        }
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex == -1 || dotIndex == 0) {
            return "";
        }
        return fileName.substring(dotIndex + 1);
    }

    /**
     * 获取文件选中内容
     *
     * @param editor               当前编辑器
     * @param contextRangeNumber   预览和发送到服务端的上下文代码行
     * @param psiFile              当前psiFile
     * @param project              当前project
     * @return 选中内容的TextDetail
     */
    private TextDetail getErrorCodeContext(@NotNull Editor editor, int contextRangeNumber, PsiFile psiFile,
                                           Project project) {
        // Both offsets are widened to whole lines. When the widened range still covers a single
        // line, which includes having no selection at all, it is replaced by a window around the
        // caret.
        SelectionModel selectionModel = editor.getSelectionModel();
        int startOffset = selectionModel.getSelectionStart();
        int endOffset = selectionModel.getSelectionEnd();

        int startLine = editor.getDocument().getLineNumber(startOffset);
        int endLine = editor.getDocument().getLineNumber(endOffset);
        startOffset = editor.getDocument().getLineStartOffset(startLine);
        endOffset = editor.getDocument().getLineEndOffset(endLine);
        if (startLine == endLine) {
            LogicalPosition logicalPosition = editor.getCaretModel().getLogicalPosition();
            startLine = Math.max(0, logicalPosition.line - contextRangeNumber);
            endLine = Math.min(logicalPosition.line + contextRangeNumber, editor.getDocument().getLineCount() - 1);
            startOffset = editor.getDocument().getLineStartOffset(startLine);
            endOffset = editor.getDocument().getLineEndOffset(endLine);
        }
        // Both branches set startOffset to a line start, so startColumn is always 0 and endColumn
        // equals the length of the last line.
        int startColumn = startOffset - editor.getDocument().getLineStartOffset(startLine);
        int endColumn = endOffset - editor.getDocument().getLineStartOffset(endLine);
        TextPosition position = new TextPosition(psiFile.getViewProvider().getVirtualFile(), startLine, startColumn,
                endLine, endColumn, startOffset, endOffset);
        String text = new TextRange(startOffset, endOffset).substring(editor.getDocument().getText());
        TextDetail textDetail = new TextDetail(text, text, position, getFileLanguage(psiFile));
        // 预览代码设置
        ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
        return textDetail;
    }

    /**
     * 校验选中内容的合法性，并展示对话框
     *
     * @param psiFile  当前psiFile
     * @param textDetail 选中文件内容实体
     * @param taskParams 任务参数
     * @param taskEnum 菜单任务Enum
     */
    public static void sendCodeFixMessage(@NotNull PsiFile psiFile, @Nullable TextDetail textDetail,
                                          Map<String, Object> taskParams, MenuTaskEnum taskEnum) {
        // Public and static, so other actions can reuse it with their own task enum. A null
        // textDetail skips validation and leaves the file and line fields of the chat message
        // unset.
        Project project = psiFile.getProject();
        if (textDetail != null && !ChatBaseAction.validateSelectText(textDetail.getCompleteText(), project)) {
            return;
        }
        // When agentMode is true, the parameters are stored and the menu task is executed instead
        // of sending any chat message.
        if (agentMode(project)) {
            saveCodeFixTaskParams(project, psiFile, textDetail, taskParams, taskEnum);
            return;
        }
        ChatMessage messageToChat = new ChatMessage();
        Map<String, Object> messageToServer = new HashMap<>();
        VirtualFile virtualFile = psiFile.getViewProvider().getVirtualFile();
        // The language and file path are computed on the calling thread; the messages themselves
        // are filled later inside the invokeLater callback.
        String language = LanguageMapUtil.getLanguageFromExt(virtualFile.getExtension());
        String filePath = ChatAvaliableUtil.getSelectedFilePath(project);
        try {
            // invokeLater runs the UI work on the event dispatch thread. The surrounding catch
            // only covers scheduling; an exception thrown inside the lambda is not caught by it.
            ApplicationManager.getApplication().invokeLater(() -> {
                ChatMessageUtil.showChatToolWindow(psiFile.getProject());
                messageToChat.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
                messageToChat.setMenuTask(taskEnum.getType());
                messageToChat.setLanguage(language);
                messageToChat.setSlash(ChatMessageManager.getInstance(project).isSlash());
                if (textDetail != null) {
                    TextPosition textPosition = textDetail.getPosition();
                    messageToChat.setFilePath(FileUtil.getRelativeFilePath(textPosition.getFilePath(), project));
                    messageToChat.setAbsolutePath(textPosition.getFilePathUrl());
                    messageToChat.setValue(textDetail.getCompleteText());
                    // The document's zero-based line numbers are converted to one-based for
                    // display.
                    messageToChat.setStartLine(textPosition.getStartLine() + 1);
                    messageToChat.setEndLine(textPosition.getEndLine() + 1);
                    if (!messageToServer.containsKey("value")) {
                        messageToServer.put("value", textDetail.getCompleteText());
                    }
                }
                messageToServer.put("type", ChatMessageGetType.ADD_QUESTION.getType());
                messageToServer.put("reAnswer", false);
                messageToServer.put("menuTask", taskEnum.getType());
                messageToServer.put("language", language);
                // True only for the UT task, so it is false for the code fix sent from invoke.
                messageToServer.put("utSingleClick", MenuTaskEnum.UT.equals(taskEnum));
                messageToServer.put("is_confidential", ChatMessageUtil.kiaRepoCheck(project, filePath));
                messageToServer.put("taskParameters", taskParams);
                // When the previous answer is done, the display message and the question are sent
                // at once. Otherwise both JSON strings are handed to setMessages.
                if (ChatMessageManager.getInstance(project).isDone()) {
                    ChatMessageManager.getInstance(project)
                            .sendChatMessage(JSON.toJSONString(messageToChat), false, false);
                    ChatMessageManager.getInstance(project).addQuestionByClick(JSON.toJSONString(messageToServer));
                } else {
                    ChatMessageManager.getInstance(project)
                            .setMessages(JSON.toJSONString(messageToChat), JSON.toJSONString(messageToServer));
                }
                // The slash flag has already been copied into the message above, so it is cleared
                // after every send.
                ChatMessageManager.getInstance(project).setSlash(false);
            });
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * 检测代码是否有错误或警告
     *
     * @param project project
     * @param editor editor
     * @return 是否存在错误或警告
     */
    private boolean checkProblems(Project project, Editor editor) {
        // Width 0 means a non-empty selection is checked exactly as selected, and an empty one is
        // checked as the caret's whole line.
        TextRange range = getCodeRange(editor, 0);
        List<HighlightInfo> highlightInfos = ProblemsContextUtil
                .getHighlights(editor.getDocument(), HighlightSeverity.WEAK_WARNING, project);
        if (highlightInfos.isEmpty()) {
            return false;
        }

        for (int i = 0; i < highlightInfos.size(); i++) {
            HighlightInfo info = highlightInfos.get(i);
            int startOffset = info.getStartOffset();
            int endOffset = info.getEndOffset();
            // intersectsStrict needs a real overlap. With the caret line at offsets 100–140, a
            // highlight at 140–145 that only touches the line end does not count.
            if (range.intersectsStrict(startOffset, endOffset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取错误或警告信息
     *
     * @param project project
     * @param editor editor
     * @param range range
     * @return 错误或警告信息
     */
    private List<CodeProblemDiagnostics> getDiagnosticsMessages(Project project, Editor editor, TextRange range) {
        // The highlights are fetched again, so the result may differ from what made the action
        // available. Besides overlapping the range, each highlight must have a non-blank
        // description. Positions are zero-based logical lines and columns, and the type is always
        // "CODE_FIX".
        List<HighlightInfo> highlightInfos = ProblemsContextUtil
                .getHighlights(editor.getDocument(), HighlightSeverity.WEAK_WARNING, project);
        List<CodeProblemDiagnostics> diagnosticsList = new ArrayList<>();
        for (int i = 0; i < highlightInfos.size(); i++) {
            HighlightInfo info = highlightInfos.get(i);
            int errorInfoStartOffset = info.getStartOffset();
            int errorInfoEndOffset = info.getEndOffset();
            if (range.intersectsStrict(errorInfoStartOffset, errorInfoEndOffset)
                    && StringUtils.isNotBlank(info.getDescription())) {
                LogicalPosition startPosition = editor.offsetToLogicalPosition(errorInfoStartOffset);
                LogicalPosition endPosition = editor.offsetToLogicalPosition(errorInfoEndOffset);
                CodeProblemDiagnostics diagnostics = new CodeProblemDiagnostics(startPosition.line,
                        startPosition.column, endPosition.line, endPosition.column, "CODE_FIX", info.getDescription());
                diagnosticsList.add(diagnostics);
            }
        }
        return diagnosticsList;
    }

    /**
     * 获取选中代码块范围
     *
     * @param editor editor
     * @param codeBlockLineLength 向前向后lines范围
     * @return 选中代码块范围
     */
    private TextRange getCodeRange(Editor editor, int codeBlockLineLength) {
        // A non-empty selection is returned exactly as selected, not widened to whole lines. An
        // empty one becomes whole lines around the caret, and the outer max keeps the end line at
        // 0 or more even in an empty document.
        SelectionModel selectionModel = editor.getSelectionModel();
        int startOffset = selectionModel.getSelectionStart();
        int endOffset = selectionModel.getSelectionEnd();
        if (startOffset == endOffset) {
            LogicalPosition lineStart = editor.getCaretModel().getLogicalPosition();
            startOffset = editor.getDocument()
                    .getLineStartOffset(Math.max(0, lineStart.line - codeBlockLineLength));
            endOffset = editor.getDocument()
                    .getLineEndOffset(Math.max(Math.min(lineStart.line + codeBlockLineLength,
                            editor.getDocument().getLineCount() - 1), 0));
        }
        return new TextRange(startOffset, endOffset);
    }

    /**
     * 获取错误修复图标
     *
     * @param flags flags
     * @return 图标
     */
    @Override
    public Icon getIcon(int flags) {
        return IconUtils.LOGO;
    }

    /**
     * The fix parameters are stored after clearing the current prompt element and action event.
     * executeMenuTaskValue is then called with a map holding only the task enum, so the stored
     * parameters must be set before that call.
     */
    private static void saveCodeFixTaskParams(Project project, @NotNull PsiFile psiFile,
            @Nullable TextDetail textDetail, Map<String, Object> taskParams, MenuTaskEnum taskEnum) {
        ChatMessageManager.getInstance(project).setCurrentPromptPsiElement(null);
        ChatMessageManager.getInstance(project).setCurrentActionEvent(null);
        ChatMessageManager.getInstance(project).setCurrentCodeFixTaskParams(new CodeFixTaskParams(psiFile, textDetail,
                taskParams, taskEnum));

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("task", taskEnum);
        ChatMessageManager.getInstance(project).executeMenuTaskValue(paramsMap);
    }

    /**
     * Returns false only when an agent id is set and it is not a code agent; a null or empty id
     * counts as agent mode.
     */
    private static boolean agentMode(Project project) {
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        if (!StringUtils.isEmpty(currentAgentId) && !AgentUtil.isCodeAgent(currentAgentId)) {
            return false;
        }
        return true;
    }
}
