/*
 * Attaches an inlay to each Java exception found in console output, and builds from the editor
 * text around it a CodeDebugModel holding the stack trace and the source of the failing method.
 * applyFilter wraps the exception name's range in a CreateExceptionBreakpointResult, whose inlay
 * renderer gets the editor, project and start offset. createCodeDebugModel then runs two separate
 * passes starting at the exception's line. setDebugLogInfo collects the trace text.
 * setDebugCodeInfo walks down to the first frame whose file it can find in the project, records
 * the path and language, and extracts the method code, trimmed to size by
 * getMethodCodeWithLimitLength.
 */
package com.huawei.snap.chat.debugger;

import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.chat.model.CodeDebugModel;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.execution.filters.ExceptionInfo;
import com.intellij.execution.filters.ExceptionWorker;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.JvmExceptionOccurrenceFilter;
import com.intellij.execution.impl.InlayProvider;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaDebuggerCodeDebugFilter implements JvmExceptionOccurrenceFilter {
    private static final Logger log = LoggerFactory.getLogger(JavaDebuggerCodeDebugFilter.class);
    private static final String NEW_LINE = "\n";
    /**
     * Upper bound in milliseconds on waiting for the file-name index search in setDebugCodeInfo.
     */
    private static final int SEARCH_TIMEOUT = 5000;

    @Override
    public Filter.@Nullable ResultItem applyFilter(@NotNull String exceptionClassName,
                                                  @NotNull List<PsiClass> classes,
                                                  int exceptionStartOffset) {
        // The highlight covers only the exception class name: a 24-character name at offset 100
        // spans 100 to 124. The project is read from the first element, so classes is expected to
        // be non-empty.
        return new JavaDebuggerCodeDebugFilter.CreateExceptionBreakpointResult(exceptionStartOffset,
                exceptionStartOffset + exceptionClassName.length(), classes.get(0).getProject());
    }

    /**
     * Console result item with no hyperlink action; its one extra role is supplying the inlay
     * renderer, for which it keeps the project and the highlight start offset.
     */
    protected static class CreateExceptionBreakpointResult extends Filter.ResultItem
            implements InlayProvider {
        private final Project project;
        private final int startOffset;

        CreateExceptionBreakpointResult(int highlightStartOffset, int highlightEndOffset, Project project) {
            super(highlightStartOffset, highlightEndOffset, null);
            this.project = project;
            this.startOffset = highlightStartOffset;
        }

        @Override
        public EditorCustomElementRenderer createInlayRenderer(Editor editor) {
            return new DebuggerRender(editor, project, startOffset);
        }

        public static CodeDebugModel createCodeDebugModel(Editor editor, int startOffset) {
            // The offset is converted to a zero-based line so that both passes below can work line
            // by line from the exception line.
            int startLineNumber = editor.getDocument().getLineNumber(startOffset);
            // Fields start empty or null; the calls below fill in the log and, when a matching
            // frame is found, the path, language and code.
            CodeDebugModel codeDebugModel = new CodeDebugModel("", "", "", true, null, null, null, null);

            // 调试结果日志 debug log
            codeDebugModel.setDebugLog(setDebugLogInfo(editor.getDocument(), startLineNumber));

            // 调试源码信息 debug code(error method code、file path、language)
            setDebugCodeInfo(editor.getProject(), editor.getDocument(), startLineNumber, codeDebugModel);

            return codeDebugModel;
        }

        /**
         * Starts with the exception line itself and appends later lines while each one parses as
         * an exception message, a stack frame, or a '... N more' or '... N common frames omitted'
         * marker. It stops at the first other line, or before a line that would push the text past
         * MAX_DEBUG_LOG_LENGTH.
         */
        private static String setDebugLogInfo(Document doc, int line) {
            StringBuilder sb = new StringBuilder(getLineText(doc, line));
            for (int i = line + 1; i < doc.getLineCount() && sb.length() < ConstantUtil.MAX_DEBUG_LOG_LENGTH; ++i) {
                String lineContent = getLineText(doc, i);
                ExceptionWorker.ParsedLine parsedLine = null;
                // A frame parse is tried only when the line is not an exception message; either
                // result lets the line through.
                ExceptionInfo exceptionInfo = ExceptionInfo.parseMessage(lineContent, doc.getLineEndOffset(i));
                if (exceptionInfo == null) {
                    parsedLine = ExceptionWorker.parseExceptionLine(lineContent);
                }
                if (parsedLine == null && exceptionInfo == null
                        && !Pattern.matches("\\s*\\.\\.\\.\\s+(\\d+)\\s+(common frames omitted|more)\\s*", lineContent)) {
                    break;
                }
                // Checked before appending, so the limit is kept exactly rather than overshot by
                // the last line.
                if (sb.length() + NEW_LINE.length() + lineContent.length() > ConstantUtil.MAX_DEBUG_LOG_LENGTH) {
                    break;
                }
                sb.append(NEW_LINE).append(lineContent);
            }
            return sb.toString();
        }

        /**
         * Scans down from the exception line for the first stack frame that names a source file,
         * e.g. 'at com.foo.Bar$Inner.run(Bar.java:42)'. It skips frames with no file name, frames
         * with no file of that name in project scope, and frames whose class matches none of the
         * found files. Once a file matches, it sets the path and language and returns whether or
         * not a method is found at that line, so only the first matching frame is used.
         */
        private static void setDebugCodeInfo(Project project, Document doc, int startLineNumber,
                                             CodeDebugModel codeDebugModel) {
            while (startLineNumber < doc.getLineCount()) {
                String errorInfoLine = getLineText(doc, startLineNumber);
                ExceptionWorker.ParsedLine parsedLine = ExceptionWorker.parseExceptionLine(errorInfoLine);
                if (parsedLine == null || parsedLine.fileName == null) {
                    startLineNumber++;
                    continue;
                }
                List<VirtualFile> vfList = new ArrayList<>();

                //控制线程超时5s
                Future<?> future = AppExecutorUtil.getAppExecutorService().submit(() ->
                        ApplicationManager.getApplication().runReadAction((Runnable) () ->
                                vfList.addAll(FilenameIndex.getVirtualFilesByName(parsedLine.fileName,
                                        GlobalSearchScope.projectScope(project)))));
                try {
                    future.get(SEARCH_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    log.error("Search files InterruptedException:", e);
                } catch (ExecutionException e) {
                    log.error("Search files ExecutionException:", e);
                } catch (TimeoutException e) {
                    log.warn("Search files TimeoutException:", e);
                }
                if (CollectionUtils.isEmpty(vfList)) {
                    startLineNumber++;
                    continue;
                }
                // Takes the class name from the frame text; splitting on the first '$' turns
                // 'com.foo.Bar$Inner' into 'com.foo.Bar', the top-level class whose file holds the
                // code.
                String className = parsedLine.classFqnRange.substring(errorInfoLine).trim();
                VirtualFile vf = getVirtualFileByClass(vfList, className.split("\\$", 2)[0]);
                if (vf == null) {
                    startLineNumber++;
                    continue;
                }

                //获取文件地址、Absolute Path、文件类型
                codeDebugModel.setFilePath(FileUtil.getRelativeFilePath(vf.getPath(), project));
                codeDebugModel.setAbsolutePath(vf.getUrl());
                log.debug("[JavaDebugger] Get VirtualFile by ClassName[{}] success", className);

                Language fileLanguage = LanguageUtil.getFileTypeLanguage(vf.getFileType());
                String language = null;
                if (fileLanguage != null) {
                    // The display name is lower-cased with the root locale, e.g. 'Java' becomes
                    // 'java'; language stays null when the file type has no language.
                    language = fileLanguage.getDisplayName().toLowerCase(Locale.ROOT);
                }
                codeDebugModel.setLanguage(language);
                log.debug("[JavaDebugger] Get file Language: [{}]", language);

                //获取方法所在行错误代码
                Optional<PsiMethod> methodOptional = ChatAvaliableUtil.getJavaErrorMethod(project, vf,
                        parsedLine.lineNumber - 1);
                if (methodOptional.isEmpty()) {
                    // No method encloses that line, so the debug code stays empty, and the scan
                    // does not go on to later frames.
                    return;
                }
                String errorMethodCode = getMethodCodeWithLimitLength(methodOptional.get(),
                        FileDocumentManager.getInstance().getDocument(vf), parsedLine.lineNumber - 1);
                codeDebugModel.setDebugCode(errorMethodCode);
                log.debug("[JavaDebugger] Get error Method Code success");
                return;
            }
        }

        @NotNull
        private static String getLineText(Document doc, int startLineNumber) {
            // Returns null for a null document or for a line outside 0 to getLineCount()-1, which
            // the window growth below can reach at range ends; the text excludes the line
            // separator.
            if (doc == null || startLineNumber < 0 || startLineNumber >= doc.getLineCount()) {
                return null;
            }
            return new TextRange(
                    doc.getLineStartOffset(startLineNumber),
                    doc.getLineEndOffset(startLineNumber)
            ).substring(doc.getText());
        }

        private static String getMethodCodeWithLimitLength(PsiMethod method, Document doc, int lineNumber) {
            String errorMethodCode = method.getText();
            if (!ChatMessageUtil.isInValidTextLength(errorMethodCode, ConstantUtil.MAX_SENDMESSAGE_LENGTH)) {
                return errorMethodCode;
            }
            TextRange methodRange = method.getTextRange();
            int startLine = doc.getLineNumber(methodRange.getStartOffset());
            int endLine = doc.getLineNumber(methodRange.getEndOffset());

            int upLine = lineNumber - 1;
            int downLine = lineNumber + 1;
            StringBuilder sb = new StringBuilder(getLineText(doc, lineNumber));
            while (upLine >= startLine || downLine <= endLine) {
                if (sb.length() > ConstantUtil.MAX_SENDMESSAGE_LENGTH) {
                    break;
                }
                int lastLength = sb.length();

                String upLineText = getLineText(doc, upLine) + NEW_LINE;
                if (upLine >= startLine && sb.length() + upLineText.length() <= ConstantUtil.MAX_SENDMESSAGE_LENGTH) {
                    sb.insert(0, upLineText);
                    upLine--;
                }
                String downLineText = NEW_LINE + getLineText(doc, downLine);
                if (downLine <= endLine && sb.length() + downLineText.length() <= ConstantUtil.MAX_SENDMESSAGE_LENGTH) {
                    sb.append(downLineText);
                    downLine++;
                }
                // Neither neighbour was added this round, either because the method bounds were
                // reached or because it didn't fit; later rounds would fail the same checks, so
                // the loop stops.
                if (sb.length() == lastLength) {
                    break;
                }
            }

            return sb.toString();
        }

        /**
         * 根据ClassName匹配对应文件
         *
         * @param virtualFiles 文件列表
         * @param className    className
         * @return 对应文件
         */
        private static VirtualFile getVirtualFileByClass(List<VirtualFile> virtualFiles, String className) {
            if (CollectionUtils.isEmpty(virtualFiles) || className == null) {
                return null;
            }
            // 筛选符合className的文件
            for (VirtualFile virtualFile : virtualFiles) {
                // Each path becomes a dotted name for a suffix test: '/p/src/com/foo/Bar.java'
                // becomes '.p.src.com.foo.Bar', which ends with 'com.foo.Bar'. The first match in
                // list order is returned.
                String path = virtualFile.getPath();
                int lastIndexOf = path.lastIndexOf(".");
                if (lastIndexOf > 0) {
                    path = path.substring(0, lastIndexOf);
                }
                path = path.replace("/", ".");
                if (path.endsWith(className)) {
                    return virtualFile;
                }
            }
            return null;
        }

    }
}
