/*
 * Builds the prompt fields for a comment written at the end of a line of code. extract uses the
 * previous element's text, re-indented, as the text before the cursor, and it always leaves the
 * text after the cursor empty. Target code is filled only when countLineBreak finds exactly one
 * line break in the current element and the next element is not a comment. In that case the target
 * is either the rest of the enclosing method or field, or the current and next elements joined.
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
 * Java注释生成（队尾行末）npu格式任务特征提取
 */
public class JavaEOLComGenXlExtractor extends JavaComGenXlExtractorBase implements TaskSpecificXlExtractor {
    @Override
    public Map<String, String> extract(Project project, PsiFile psiFile, int offSet, TaskCharacteristics characteristics) {
        Map<String, String> ret = new LinkedHashMap<>();

        // The previous element supplies the code on the line, and the above text ends where that
        // element starts, so this code is not repeated there.
        String textBeforeCursorInComment = characteristics.getPreviousElement().getText();
        PsiElement previousSibling = characteristics.getPreviousElement();

        TextRange prevTr = previousSibling.getTextRange();
        // A previous element with no sibling before it takes its indentation from the whitespace
        // before its parent.
        if (previousSibling.getPrevSibling() == null) {
            PsiElement parent = previousSibling.getParent();
            if (parent.getPrevSibling() instanceof PsiWhiteSpace) {
                textBeforeCursorInComment = extractTrailingSpaces(parent.getPrevSibling().getText()) + textBeforeCursorInComment;
            }
        } else {
            if (previousSibling.getPrevSibling() instanceof PsiWhiteSpace) {
                textBeforeCursorInComment = extractTrailingSpaces(previousSibling.getPrevSibling().getText()) + textBeforeCursorInComment;
            }
        }

        String aboveFunctions = psiFile.getText().substring(0, prevTr.getStartOffset());
        // The follow text starts at the cursor, so it overlaps any target code chosen below.
        String followFunctions = psiFile.getText().substring(offSet);
        String targetCode = "";

        // When the current text holds zero or several line breaks, or a comment comes next, the
        // target code stays empty.
        if (countLineBreak(characteristics.getCurrentElement().getText()) == 1 &&
                !(characteristics.getNextElement() instanceof PsiComment)) {
            PsiElement parent = characteristics.getParentElement();
            if (parent instanceof PsiField || parent instanceof PsiMethod) {
                TextRange parentTr = parent.getTextRange();
                // Inside a method or field, the target runs from the cursor to the end of the
                // member.
                targetCode = psiFile.getText().substring(offSet, parentTr.getEndOffset());
            } else {
                // This branch reads the next element's text, so the next element must be non-null
                // here.
                targetCode = characteristics.getCurrentElement().getText() + characteristics.getNextElement().getText();
            }
        }

        ret.put(CONTENT_BEFORE_CURSOR, textBeforeCursorInComment);
        // The after-cursor field is always empty for this task, so the marker is followed directly
        // by the target code.
        ret.put(CONTENT_AFTER_CURSOR, "");
        ret.put(TARGET_FUNCTION, targetCode);
        ret.put(FOLLOW_FUNCTIONS, followFunctions);
        ret.put(ABOVE_FUNCTIONS, aboveFunctions);
        ret.put(FIM_TARGET_FUNCTION, textBeforeCursorInComment + "<FIM>" + targetCode);

        return ret;
    }

    /**
     * countLineBreak 判断换行符数量
     *
     * @param content 任意内容
     * @return 返回句子中的换行符个数
     */
    private int countLineBreak(String content) {
        // Only '\n' is counted, so "\r\n" counts once and a lone '\r' counts as none.
        return (int) content.chars().filter(c -> c == '\n').count();
    }
}
