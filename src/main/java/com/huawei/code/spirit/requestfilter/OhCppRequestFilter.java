/*
 * Decides whether a C++ completion request at the cursor is held back, where true means pause.
 * cppFilterPause takes the cursor offset from the text above it and finds the enclosing function.
 * It pauses for an empty body, unless the function text starts with a comment. It then asks
 * isInEndBlock whether the cursor sits just after a closed control block. Offsets are used both in
 * the PSI tree and in the joined above and below text, so that text must match the file.
 */
package com.huawei.code.spirit.requestfilter;

import com.huawei.ideacpp.psi.CPPCompoundStatement;
import com.huawei.ideacpp.psi.CPPDoWhileStatement;
import com.huawei.ideacpp.psi.CPPForRangeStatement;
import com.huawei.ideacpp.psi.CPPForStatement;
import com.huawei.ideacpp.psi.CPPFunctionDefinition;
import com.huawei.ideacpp.psi.CPPIfStatement;
import com.huawei.ideacpp.psi.CPPSwitchStatement;
import com.huawei.ideacpp.psi.CPPTryStatement;
import com.huawei.ideacpp.psi.CPPWhileStatement;
import com.huawei.ideacpp.psi.impl.CPPIfStatementImpl;
import com.huawei.ideacpp.psi.query.Statement;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OhCppRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(OhCppRequestFilter.class);

    /**
     * Matches a body of an opening and a closing brace with only whitespace between them, e.g. "{
     * }".
     */
    private static final String EMPTY_FUNCTION = "^\\{\\s*\\}$";

    /**
     * Returns the first function, in PsiTreeUtil's order, whose body strictly encloses the offset;
     * functions without a body are skipped, and null means no body encloses it.
     */
    private CPPFunctionDefinition getCurrentMethod(int offset, PsiFile psiFile) {
        Collection<CPPFunctionDefinition> methods = PsiTreeUtil.findChildrenOfType(psiFile, CPPFunctionDefinition.class);
        for (CPPFunctionDefinition method : methods) {
            if (method.getCompoundStatement() != null && textRangeContains(method.getCompoundStatement().getTextRange(), offset)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Descends through the child whose range strictly contains the offset, remembering each
     * compound statement passed, so the result is the innermost braced block around the offset;
     * null input gives null.
     */
    private CPPCompoundStatement getCodeBlock(int offset, PsiElement currentElement, CPPCompoundStatement lastBlock) {
        if (currentElement == null || lastBlock == null) {
            return null;
        }
        PsiElement[] elements = currentElement.getChildren();
        for (PsiElement element : elements) {
            if (textRangeContains(element.getTextRange(), offset)) {
                if (element instanceof CPPCompoundStatement) {
                    return getCodeBlock(offset, element, (CPPCompoundStatement) element);
                }
                return getCodeBlock(offset, element, lastBlock);
            }
        }
        return lastBlock;
    }

    // 找到最近的上级的statement
    private Statement getNearStatement(CPPCompoundStatement block, PsiElement root) {
        PsiElement node = block;
        while (node != root && (!(node instanceof Statement) || node instanceof CPPCompoundStatement)) {
            node = node.getParent();
        }
        if (node instanceof Statement) {
            return (Statement) node;
        }
        return null;
    }

    public boolean currentBlockHasOtherStatementBelow(int offset, CPPFunctionDefinition currentMethod, String fulltext) {
        CPPCompoundStatement currentBlock = getCodeBlock(offset, currentMethod, currentMethod.getCompoundStatement());
        // False only when the text from the cursor to the end of the innermost block is a lone
        // closing brace plus whitespace.
        if ("}".equals(fulltext.substring(offset, currentBlock.getTextRange().getEndOffset()).strip())) {
            return false;
        }
        return true;
    }

    public boolean isInEndBlock(int offset, String aboveText, String fullText, CPPFunctionDefinition currentMethod) {
        // The last brace above the cursor marks the block that may just have closed.
        int lastBlockOffset = aboveText.lastIndexOf("}");
        if (lastBlockOffset == -1) {
            return false;
        }
        // With strict containment the brace's offset falls inside the block it closes, not inside
        // blocks that ended earlier.
        CPPCompoundStatement lastBlock = getCodeBlock(lastBlockOffset, currentMethod, currentMethod.getCompoundStatement());
        Statement lastStatement = getNearStatement(lastBlock, currentMethod);
        if (lastBlock == null || lastStatement == null) {
            return false;
        }
        int lastStatementOffset = lastStatement.getTextRange().getEndOffset();

        // A statement running past the cursor, such as an if whose else follows, is not yet ended.
        if (lastStatementOffset > offset) {
            return false;
        }
        String middleCode = fullText.substring(lastBlock.getTextRange().getEndOffset(), offset);
        // Only whitespace may lie between brace and cursor, except for do-while, whose brace is
        // followed by its condition and is checked from the statement end instead.
        if ("".equals(middleCode.strip()) || lastStatement instanceof CPPDoWhileStatement) {
            // For an if without else, text above ending in "if (a) { x(); }" gives false, while
            // the same text plus a newline gives true.
            if (lastStatement instanceof CPPIfStatement) {
                if (((CPPIfStatementImpl) lastStatement).getElse() != null) {
                    return true;
                } else if (middleCode.contains("\n")) {
                    return true;
                }
            } else if (lastStatement instanceof CPPTryStatement) {
                if (middleCode.contains("\n")) {
                    return true;
                }
            } else if (lastStatement instanceof CPPForStatement || lastStatement instanceof CPPForRangeStatement ||
                       lastStatement instanceof CPPWhileStatement || lastStatement instanceof CPPSwitchStatement) {
                return true;
            } else if (lastStatement instanceof CPPDoWhileStatement) {
                int doWhileEndOffset = lastStatement.getTextRange().getEndOffset();
                if (doWhileEndOffset > offset) {
                    return false;
                } else {
                    String newMiddleCode = fullText.substring(doWhileEndOffset, offset);
                    if ("".equals(newMiddleCode.strip())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean cppFilterPause(String aboveText, String belowText, PsiFile psiFile) {
        String fullText = aboveText + belowText;
        int offset = aboveText.length();
        CPPFunctionDefinition currentMethod = getCurrentMethod(offset, psiFile);
        if (currentMethod == null) { // 不在函数内，不发送请求
            log.info("[CppRequestFilter]: Not in function");
            return true;
        }

        if (currentMethod.getCompoundStatement() != null && currentMethod.getCompoundStatement().getText().matches(EMPTY_FUNCTION)) {
            // 如果是空函数并包含注释，则放行
            if (currentMethod.getText().startsWith("//") || currentMethod.getText().startsWith("/*")) {
                return false;
            }
            log.info("[CppRequestFilter]: In the empty function without comment");
            return true;
        }

        if (isInEndBlock(offset, aboveText, fullText, currentMethod)) {
            log.info("[PoorRequest][Cpp]: In the end of block");
            return true;
        }
        return false;
    }

    /**
     * Strict on both ends: for a range 10 to 20, offsets 11 to 19 count but 10 and 20 do not.
     */
    public static boolean textRangeContains(TextRange range, int offset) {
        if (range.getStartOffset() < offset && range.getEndOffset() > offset) {
            return true;
        }
        return false;
    }
}
