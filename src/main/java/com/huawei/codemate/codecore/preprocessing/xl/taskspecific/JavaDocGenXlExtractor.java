/*
 * Builds the prompt fields for writing a documentation comment while the cursor is inside one.
 * extract treats the parent element as the doc comment and splits the file at the comment's bounds
 * and at the cursor. When the comment's parent is a method or field, the rest of that member
 * becomes the target code and the text after the member becomes the follow text. The keys and the
 * indentation helper come from JavaComGenXlExtractorBase.
 */
package com.huawei.codemate.codecore.preprocessing.xl.taskspecific;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.javadoc.PsiDocComment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Java注释生成（文档注释）npu格式任务特征提取
 */
public class JavaDocGenXlExtractor extends JavaComGenXlExtractorBase implements TaskSpecificXlExtractor {
    @Override
    public Map<String, String> extract(Project project, PsiFile psiFile, int offSet, TaskCharacteristics characteristics) {
        Map<String, String> ret = new LinkedHashMap<>();

        PsiElement parentElement = characteristics.getParentElement();

        String textBeforeCursorInComment = "";
        String textAfterCursorInComment = "";
        String targetCode = "";
        String aboveFunctions = "";
        String followFunctions = "";

        // If the parent is not a doc comment, every field stays empty and the marker entry is just
        // "<FIM>".
        if (parentElement instanceof PsiDocComment) {
            TextRange parentTr = parentElement.getTextRange();
            PsiElement parentOfParent = parentElement.getParent();
            aboveFunctions = psiFile.getText().substring(0, parentTr.getStartOffset());
            // offSet must lie inside the doc comment's range; otherwise substring throws.
            textAfterCursorInComment = psiFile.getText().substring(offSet, parentTr.getEndOffset());
            textBeforeCursorInComment = psiFile.getText().substring(parentTr.getStartOffset(), offSet);

            // Only the member branch below fills this, so it is reset to empty here.
            targetCode = "";
            if (parentOfParent instanceof PsiField || parentOfParent instanceof PsiMethod) {
                if (parentOfParent.getPrevSibling() instanceof PsiWhiteSpace) {
                    textBeforeCursorInComment = extractTrailingSpaces(parentOfParent.getPrevSibling().getText()) + textBeforeCursorInComment;
                }
                TextRange parentOfParentTr = parentOfParent.getTextRange();
                // The target code runs from the end of the doc comment to the end of the member,
                // so it covers the declaration that follows the comment.
                targetCode = psiFile.getText().substring(parentTr.getEndOffset(), parentOfParentTr.getEndOffset());
                followFunctions = psiFile.getText().substring(parentOfParentTr.getEndOffset());

            } else {
                // With no enclosing method or field, the comment's own preceding whitespace gives
                // the indentation and the target code stays empty.
                if (parentElement.getPrevSibling() instanceof PsiWhiteSpace) {
                    textBeforeCursorInComment = extractTrailingSpaces(parentElement.getPrevSibling().getText()) + textBeforeCursorInComment;
                }
                followFunctions = psiFile.getText().substring(parentTr.getEndOffset());
            }
        }

        ret.put(CONTENT_BEFORE_CURSOR, textBeforeCursorInComment);
        ret.put(CONTENT_AFTER_CURSOR, textAfterCursorInComment);
        ret.put(TARGET_FUNCTION, targetCode);
        ret.put(FOLLOW_FUNCTIONS, followFunctions);
        ret.put(ABOVE_FUNCTIONS, aboveFunctions);
        // The marker stands at the cursor, with the rest of the doc comment and then the member's
        // code after it.
        ret.put(FIM_TARGET_FUNCTION, textBeforeCursorInComment + "<FIM>" + textAfterCursorInComment + targetCode);


        return ret;
    }
}
