/*
 * Decides whether a Java completion request made on a typing pause should be dropped, reading the
 * IntelliJ PSI tree of the file. JavaFilterPause finds the method whose body holds the cursor. It
 * drops the request when there is no such method, when the body is empty and the method text does
 * not open with a comment, or when isInEndBlock finds the cursor just after a finished if, try,
 * loop, switch or do-while. The helpers descend to the innermost code block at an offset and then
 * climb back to the statement that owns it.
 */
package com.huawei.codemate.codecore.requestfilter.languageSpecific;

import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaSpecificFilter {

    private static final Logger log = LoggerFactory.getLogger(JavaSpecificFilter.class);

    private static final String EMPTY_FUNCTION = "^\\{\\s*\\}$";

    /**
     * Returns the first method in the collection whose body strictly encloses the offset, so an
     * offset on the opening brace or just past the closing one matches none. Methods without a
     * body are skipped.
     */
    private static PsiMethod getCurrentMethod(int offset, PsiFile psiFile) {
        Collection<PsiMethod> methods = PsiTreeUtil.findChildrenOfType(psiFile, PsiMethod.class);
        for (PsiMethod currentMethod : methods) {
            if (currentMethod.getBody() != null
                    && LanguageSpecificTools.contains(currentMethod.getBody().getTextRange(), offset)) {
                return currentMethod;
            }
        }

        return null;
    }

    // Descends to the innermost code block that contains the offset
    private static PsiCodeBlock getCodeBlock(int offset, PsiElement currentElement, PsiCodeBlock lastBlock) {
        if (currentElement == null || lastBlock == null) {
            return null;
        }
        PsiElement[] elements = currentElement.getChildren();
        for (PsiElement element : elements) {
            if (LanguageSpecificTools.contains(element.getTextRange(), offset)) {
                if (element instanceof PsiCodeBlock) {
                    return getCodeBlock(offset, element, (PsiCodeBlock) element);
                } else {
                    return getCodeBlock(offset, element, lastBlock);
                }
            }
        }
        return lastBlock;
    }

    // Walks up to the nearest enclosing statement that is not a plain block statement
    private static PsiStatement getNearStatement(PsiCodeBlock block, PsiElement root) {
        PsiElement current = block;
        // Block statements only wrap a code block, so they are passed over to reach the if, loop
        // or try that owns it. If the walk reaches root first, as it does from the method body
        // itself, the result is null, since a method is not a statement.
        while (current != root) {
            if (current instanceof PsiStatement) {
                if (current instanceof PsiBlockStatement) {
                    current = current.getParent();
                    continue;
                }
                return (PsiStatement) current;
            } else {
                current = current.getParent();
            }
        }
        return current instanceof PsiStatement ? (PsiStatement) current : null;
    }

    public static boolean currentBlockHasOtherStatementBelow(int offset, PsiMethod currentMethod, String text) {
        PsiCodeBlock currentBlock = getCodeBlock(offset, currentMethod, currentMethod.getBody());
        // The tail runs from the cursor to the end of the innermost block. With text "x;\n  }" and
        // the offset right after "x;", the tail is "\n  }", which strips to "}" and gives false.
        String tail = text.substring(offset, currentBlock.getTextRange().getEndOffset());
        if ("}".equals(tail.strip())) {
            return false;
        }
        return true;
    }

    public static boolean isInEndBlock(int offset, String aboveText, String fullText, PsiMethod currentMethod) {
        // The last closing brace above the cursor marks a possible block end. contains is strict,
        // but a brace lies inside the range of the block it closes, so that block is the one
        // found.
        int lastBlockOffset = aboveText.lastIndexOf("}");
        if (lastBlockOffset == -1) {
            return false;
        }
        PsiCodeBlock lastBlock = getCodeBlock(lastBlockOffset, currentMethod, currentMethod.getBody());
        PsiStatement lastStatement = getNearStatement(lastBlock, currentMethod);
        // The owning statement must end at or before the cursor; otherwise the cursor is still
        // inside it.
        if (lastBlock == null || lastStatement == null || lastStatement.getTextRange().getEndOffset() > offset) {
            return false;
        }
        String middleCode = fullText.substring(lastBlock.getTextRange().getEndOffset(), offset);

        // Only whitespace may lie between the brace and the cursor, except for do-while, whose
        // condition follows its closing brace.
        if (!("".equals(middleCode.strip()) || lastStatement instanceof PsiDoWhileStatement)) {
            return false;
        }
        if (lastStatement instanceof PsiIfStatement) {
            PsiIfStatement ifStatement = (PsiIfStatement) lastStatement;
            if (ifStatement.getElseBranch() != null) {
                return true;
            }
            // Without an else, the request is dropped only once the cursor has moved past a
            // newline, since on the brace's own line an else may still be typed. A try without
            // finally is handled the same way.
            if (middleCode.contains("\n")) {
                return true;
            }
        } else if (lastStatement instanceof PsiTryStatement) {
            PsiTryStatement tryStatement = (PsiTryStatement) lastStatement;
            if (tryStatement.getFinallyBlock() != null) {
                return true;
            }
            if (middleCode.contains("\n")) {
                return true;
            }
        } else if (lastStatement instanceof PsiForStatement ||
                        lastStatement instanceof PsiForeachStatement ||
                        lastStatement instanceof PsiWhileStatement ||
                        lastStatement instanceof PsiSwitchStatement) {
            return true;
        } else if (lastStatement instanceof PsiDoWhileStatement) {
            int doWhileEndOffset = lastStatement.getTextRange().getEndOffset();
            if (doWhileEndOffset > offset) {
                return false;
            }
            String newMiddleCode = fullText.substring(doWhileEndOffset, offset);
            if ("".equals(newMiddleCode.strip())) {
                return true;
            }
        }
        return false;
    }

    public static boolean JavaFilterPause(String aboveText, String belowText, PsiFile psiFile) {
        // PSI offsets index into fullText, and the length of aboveText is taken as the cursor
        // offset, so above and below must together equal the text psiFile was parsed from.
        String fullText = aboveText + belowText;
        int offset = aboveText.length();
        PsiMethod currentMethod = getCurrentMethod(offset, psiFile);

        // Not in function
        if (currentMethod == null) {
            log.info("[LocalCore][PoorRequest][Java]: Not in function");
            return true;
        }

        //In the empty function
        if (currentMethod.getBody() != null && currentMethod.getBody().getText().matches(EMPTY_FUNCTION)) {
            if (!currentMethod.getText().startsWith("//") && !currentMethod.getText().startsWith("/*")) {
                log.info("[LocalCore][PoorRequest][Java]: In the empty function without comment");
                return true;
            }
            return false;
        }

        // In the end of block
        if (isInEndBlock(offset, aboveText, fullText, currentMethod)) {
            log.info("[LocalCore][PoorRequest][Java]: In the end of block");
            return true;
        }

        return false;
    }
}
