/*
 * Builds the prompt fields for writing a comment while the cursor sits inside an existing line or
 * block comment. extract slices the file text around that comment into several parts: the text
 * above it, the comment text before and after the cursor, the rest of any enclosing method or
 * field as target code, and the text that follows. The keys come from JavaComGenXlExtractorBase,
 * and its extractTrailingSpaces restores the indentation that is lost when a slice starts partway
 * through a line.
 */
package com.huawei.codemate.codecore.preprocessing.xl.taskspecific;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiWhiteSpace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Java注释生成（嵌套行内、队尾行）npu格式任务特征提取
 */
public class JavaCSEOLInnerGenXlExtractor extends JavaComGenXlExtractorBase implements TaskSpecificXlExtractor {
    @Override
    public Map<String, String> extract(Project project, PsiFile psiFile, int offSet, TaskCharacteristics characteristics) {
        // LinkedHashMap keeps the keys in the order they are put below.
        Map<String, String> ret = new LinkedHashMap<>();

        PsiElement parentElement = characteristics.getParentElement();

        String textBeforeCursorInComment = "";
        String textAfterCursorInComment = "";
        String targetCode = "";
        String aboveFunctions = "";
        String followFunctions = "";

        // When the element at the cursor is not a comment, every field stays empty and the marker
        // entry is just "<FIM>".
        if (characteristics.getCurrentElement() instanceof PsiComment) {
            // offSet must lie within the comment's range, or substring throws; e.g. a comment
            // spanning [10,30) with the cursor at 20 gives above [0,10), before [10,20) and after
            // [20,30).
            TextRange tr = characteristics.getCurrentElement().getTextRange();
            aboveFunctions = psiFile.getText().substring(0, tr.getStartOffset());
            textAfterCursorInComment = psiFile.getText().substring(offSet, tr.getEndOffset());
            textBeforeCursorInComment = psiFile.getText().substring(tr.getStartOffset(), offSet);

            // Inside a method or field, the target code runs from the comment's end to the end of
            // that member, and the follow text starts after the member.
            if (parentElement instanceof PsiMethod || parentElement instanceof PsiField) {
                // The spaces after the last line break before the member are prefixed, so the
                // first comment line keeps the member's indentation.
                if (parentElement.getPrevSibling() instanceof PsiWhiteSpace) {
                    textBeforeCursorInComment = extractTrailingSpaces(parentElement.getPrevSibling().getText()) + textBeforeCursorInComment;
                }
                TextRange parentTr = parentElement.getTextRange();
                targetCode = psiFile.getText().substring(tr.getEndOffset(), parentTr.getEndOffset());
                followFunctions = psiFile.getText().substring(parentTr.getEndOffset());
            } else {
                // Outside a method or field, the comment's own preceding whitespace gives the
                // indentation and the target code stays empty.
                if (characteristics.getCurrentElement().getPrevSibling() instanceof PsiWhiteSpace) {
                    textBeforeCursorInComment = extractTrailingSpaces(characteristics.getCurrentElement().getPrevSibling().getText()) + textBeforeCursorInComment;
                }

                followFunctions = psiFile.getText().substring(tr.getEndOffset());
            }
        }

        ret.put(CONTENT_BEFORE_CURSOR, textBeforeCursorInComment);
        ret.put(CONTENT_AFTER_CURSOR, textAfterCursorInComment);
        ret.put(TARGET_FUNCTION, targetCode);
        ret.put(FOLLOW_FUNCTIONS, followFunctions);
        ret.put(ABOVE_FUNCTIONS, aboveFunctions);
        // The marker stands where the cursor was, followed by the rest of the comment and then the
        // target code.
        ret.put(FIM_TARGET_FUNCTION, textBeforeCursorInComment + "<FIM>" + textAfterCursorInComment + targetCode);

        return ret;
    }
}
