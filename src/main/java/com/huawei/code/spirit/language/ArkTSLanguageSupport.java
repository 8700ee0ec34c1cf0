/*
 * Builds the completion trigger point for ArkTS, JavaScript and TypeScript files at a line break
 * or on an explicit request. canTrigger runs canTriggerArkTs inside a read action because that
 * method reads the PSI tree. canTriggerArkTs splits the document at the caret into a prefix and a
 * suffix, honours the newline switch, and attaches the signature of the function enclosing the new
 * line. fetchSignature produces that signature by finding the nearest enclosing function, or the
 * holder of an arrow function, and keeping its text before the first '{'.
 */
package com.huawei.code.spirit.language;

import com.huawei.ace.language.psi.JavaScriptArrowFunction;
import com.huawei.ace.language.psi.JavaScriptField;
import com.huawei.ace.language.psi.JavaScriptPsiElement;
import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Looked up as an application-level service through getInstance.
 */
@Slf4j
public class ArkTSLanguageSupport {
    private static final String NEWLINE = "\n";
    private static final Integer TEXT_RANGE = 20000;
    private static final String ARKTS = "arkts";
    private static final String TYPESCRIPT = "typescript";
    private static final String JAVASCRIPT = "javascript";

    public static ArkTSLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(ArkTSLanguageSupport.class);
    }

    /**
     * Returns an empty string instead of failing when the editor has no project, the document has
     * no PSI file, or extraction throws; any exception is logged with the project name.
     */
    private static String fetchSignature(Editor editor, int lineBreakOffset) {
        Project project = editor.getProject();
        if (Objects.isNull(project)) {
            return StringUtils.EMPTY;
        }
        try {
            PsiDocumentManager psiManager = PsiDocumentManager.getInstance(project);
            PsiFile psiFile = psiManager.getPsiFile(editor.getDocument());
            if (psiFile == null) {
                return StringUtils.EMPTY;
            }
            return getFunctionSignature(lineBreakOffset, psiFile);
        } catch (Exception e) {
            log.error("fetch signature error:{} }", project.getName(), e);
            return StringUtils.EMPTY;
        }
    }

    /**
     * Prefers the nearest enclosing function, but uses the text of that function's enclosing
     * JavaScript PSI element when there is one. The text is cut at the first '{' and trimmed, so
     * foo(a: number): void { ... } yields foo(a: number): void.
     */
    private static String getFunctionSignature(int lineBreakOffset, PsiFile psiFile) {
        PsiElement elementAt = psiFile.findElementAt(lineBreakOffset);
        JavaScriptFunction javaScriptFunction =
            PsiTreeUtil.getParentOfType(elementAt, JavaScriptFunction.class);
        if (javaScriptFunction != null) {
            JavaScriptPsiElement javaScriptPsiElement =
                    PsiTreeUtil.getParentOfType(javaScriptFunction, JavaScriptPsiElement.class);
            if (javaScriptPsiElement != null) {
                return javaScriptPsiElement.getText().split("\\{")[0].trim();
            }
            return  javaScriptFunction.getText().split("\\{")[0].trim();
        }
        // Arrow functions have no name of their own, so the enclosing class field or variable
        // statement supplies the signature: const f = (x) => { ... } gives const f = (x) =>. An
        // arrow function inside neither, or no function at all, yields an empty string.
        PsiElement javaScriptArrowFunction =
                PsiTreeUtil.getParentOfType(elementAt, JavaScriptArrowFunction.class);
        if (javaScriptArrowFunction != null) {
            JavaScriptField javaScriptField = PsiTreeUtil.getParentOfType(elementAt, JavaScriptField.class);
            if (javaScriptField != null) {
                return  javaScriptField.getText().split("\\{")[0].trim();
            }
            JavaScriptVariableStatement javaScriptVariableStmt =
                    PsiTreeUtil.getParentOfType(elementAt, JavaScriptVariableStatement.class);
            if (javaScriptVariableStmt != null) {
                return  javaScriptVariableStmt.getText().split("\\{")[0].trim();
            }
        }
        return StringUtils.EMPTY;
    }

    /**
     * Exact, case-sensitive match against the three language ids; null returns false.
     */
    public static boolean isArktsLanguage(String language) {
        return StringUtils.equals(language, ARKTS)
            || StringUtils.equals(language, JAVASCRIPT)
            || StringUtils.equals(language, TYPESCRIPT);
    }

    /**
     * 判断触发点选取规则
     *
     * @param editor 编辑器对象
     * @param lineBreakOffset 换行符位置
     * @param newLineOffset 新行开始位置
     * @param proactivelyTrigger 主动触发标志
     * @param newlineSwitch 换行触发开关
     * @return 返回最优的可触发最优offset 如无最优点返回空
     */
    public Optional<TriggerPoint> canTrigger(Editor editor, int lineBreakOffset,
                                             int newLineOffset, boolean proactivelyTrigger, String newlineSwitch) {
        // PSI lookups need read access, so the whole check runs as a read action and its result is
        // returned from it.
        return ReadAction.compute(() -> canTriggerArkTs(editor, lineBreakOffset,
            newLineOffset, proactivelyTrigger, newlineSwitch));
    }

    /**
     * 判断触发点选取规则
     *
     * @param editor 编辑器对象
     * @param lineBreakOffset 换行符位置
     * @param newLineOffset 新行开始位置
     * @param proactivelyTrigger 主动触发标志
     * @param newlineSwitch 换行触发开关
     * @return 返回最优的可触发最优offset 如无最优点返回空
     */
    public Optional<TriggerPoint> canTriggerArkTs(Editor editor, int lineBreakOffset,
                                                  int newLineOffset, boolean proactivelyTrigger, String newlineSwitch) {
        log.info("ArkTSLanguageSupport canTrigger");
        Project project = editor.getProject();
        if (project == null) {
            return Optional.empty();
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return Optional.empty();
        }
        // A typed trigger inspects the character just before the line break, while a proactive
        // trigger inspects the offset itself. A null element, for example an offset beyond the
        // file, means no trigger.
        PsiElement element = psiFile.findElementAt(lineBreakOffset - 1);
        if (proactivelyTrigger) {
            element = psiFile.findElementAt(lineBreakOffset);
        }
        if (element == null) {
            return Optional.empty();
        }
        // The prefix and suffix split the whole document at the caret, not at the line-break
        // offset.
        String framePrefix = editor.getDocument().getText().substring(0, editor.getCaretModel().getOffset());
        String frameSuffix = editor.getDocument().getText().substring(editor.getCaretModel().getOffset());
        String type = "rawtext";
        // Proactive triggers keep the prefix exactly as the document text before the caret.
        if (!proactivelyTrigger) {
            framePrefix += NEWLINE;
        }

        // The switch is checked without regard to the trigger kind, so a disabled newline switch
        // also suppresses proactive triggers.
        if (CommonSwitchEnum.disable.value.equals(newlineSwitch)) {
            return Optional.empty();
        }
        // The trigger offset is one past newLineOffset, while the signature is looked up at
        // newLineOffset itself; three text fields are left empty and the type is always rawtext.
        return Optional.of(new TriggerPoint(newLineOffset + 1, lineBreakOffset, proactivelyTrigger,
            framePrefix, frameSuffix, StringUtils.EMPTY, fetchSignature(editor, newLineOffset),
            StringUtils.EMPTY, StringUtils.EMPTY, type));
    }
}
