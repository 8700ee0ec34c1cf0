/*
 * Turns a PSI element's text range into 1-based line and column numbers through the Document that
 * PsiDocumentManager holds for the element's file, and walks the PSI parent chain for ancestor
 * checks. Project and file lookups run through ReadAction.compute. Each position method returns 0
 * when the file has no document, and the column methods call the line methods to find the line's
 * start offset.
 */
package com.huawei.utcore.common.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Optional;

/**
 * Java代码抽象语法树工具
 */
public class CommonPsiUtil {

    /**
     * 获取元素的起始行号
     *
     * @param element 元素
     * @return 起始行号
     */
    public static int getStartLineNum(PsiElement element) {
        PsiFile psiFile = element.getContainingFile();
        Document document = PsiDocumentManager
            .getInstance(ReadAction.compute(element::getProject))
            .getDocument(psiFile);
        // 0 means no position is available, because real line numbers start at 1.
        if (document == null) {
            return 0;
        }
        TextRange textRange = ReadAction.compute(element::getTextRange);
        return document.getLineNumber(textRange.getStartOffset()) + 1;
    }

    /**
     * 获取元素的结束行号
     *
     * @param element 元素
     * @return 结束行号
     */
    public static int getEndLineNum(PsiElement element) {
        PsiFile psiFile = ReadAction.compute(element::getContainingFile);
        Document document = PsiDocumentManager
            .getInstance(ReadAction.compute(element::getProject))
            .getDocument(psiFile);
        if (document == null) {
            return 0;
        }
        TextRange textRange = element.getTextRange();
        return document.getLineNumber(textRange.getEndOffset()) + 1;
    }

    /**
     * 获取元素的起始列号
     *
     * @param element 元素
     * @return 起始列号
     */
    public static int getStartColumnNum(PsiElement element) {
        PsiFile psiFile = ReadAction.compute(element::getContainingFile);
        Document document = PsiDocumentManager
            .getInstance(ReadAction.compute(element::getProject))
            .getDocument(psiFile);
        if (document == null) {
            return 0;
        }
        int startLineNum = getStartLineNum(element);
        TextRange textRange = element.getTextRange();
        // The offset minus the start offset of its line, plus 1, gives a 1-based column: offset 25
        // on a line starting at offset 20 gives column 6.
        return textRange.getStartOffset() - document.getLineStartOffset(startLineNum - 1) + 1;
    }

    /**
     * 获取元素的结束列号
     *
     * @param element 元素
     * @return 结束列号
     */
    public static int getEndColumnNum(PsiElement element) {
        PsiFile psiFile = ReadAction.compute(element::getContainingFile);
        Document document = PsiDocumentManager
            .getInstance(ReadAction.compute(element::getProject))
            .getDocument(psiFile);
        if (document == null) {
            return 0;
        }
        int endLineNum = getEndLineNum(element);
        TextRange textRange = element.getTextRange();
        // The end offset is exclusive, so an element whose last character is at offset 29, on a
        // line starting at offset 20, gets column 11, one past that character.
        return textRange.getEndOffset() - document.getLineStartOffset(endLineNum - 1) + 1;
    }

    /**
     * 判断parent是否为argument的祖先元素
     *
     * @param argument 元素
     * @param parent   祖先元素
     * @return 是否为祖先元素
     */
    public static boolean isParent(PsiElement argument,PsiElement parent){
        if(parent == null || argument ==null) {
            return false;
        }
        PsiElement current = argument;
        // Only proper ancestors count: if argument equals parent the loop never runs and false is
        // returned, and reaching a null parent also ends with false.
        while (current != null && !parent.equals(current)){
            current = current.getParent();
            if(parent.equals(current)){
                return true;
            }
        }
        return false;
    }

    public static  <T extends PsiElement> Optional<T> getParentOfType(PsiElement element, Class<T> clazz){
        // The two-argument PsiTreeUtil overload is strict, so the element itself is never returned
        // even if it is of type clazz; when no ancestor matches, the Optional is empty.
        return Optional.ofNullable(PsiTreeUtil.getParentOfType(element, clazz));
    }
}
