/*
 * Cuts the text before and after a caret offset in a C++ PSI file into a FimText. getFimText takes
 * the innermost enclosing function, struct or namespace from getCurrentBlock, or else the whole
 * file. It narrows large non-function blocks to child boundaries, and cutFimText then caps both
 * sides at about 41 lines.
 */
package com.huawei.code.spirit.language;

import com.huawei.localcore.common.model.FimText;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCStruct;

import java.util.Arrays;
import java.util.List;

public class CppFimTextSupport {

    private static final int MAX_FIM_LINE = 40;
    private static final int OUT_FUNCTION_MAX_OFFSET = 100;

    public static FimText getFimText(PsiFile psiFile, int offset) {
        PsiElement currentBlock = getCurrentBlock(psiFile, offset);
        String fimAbove = "";
        String fimBelow = "";
        // Function blocks are always kept whole here, and cutFimText trims them later. Splitting
        // without a limit drops trailing empty lines from this count.
        if (currentBlock instanceof OCFunctionDefinition || currentBlock.getText().split("\n").length <= MAX_FIM_LINE) {
            fimAbove = psiFile.getText().substring(currentBlock.getTextRange().getStartOffset(), offset);
            fimBelow = psiFile.getText().substring(offset, currentBlock.getTextRange().getEndOffset());
        } else {
            // Narrow the range to child boundaries that are functions or far enough from the caret
            int fimBeginOffset = currentBlock.getTextRange().getStartOffset();
            int fimEndOffset = currentBlock.getTextRange().getEndOffset();
            List<PsiElement> children = List.of(currentBlock.getChildren());
            for (PsiElement element : children) {
                int startOffset = element.getTextRange().getStartOffset();
                int endOffset = element.getTextRange().getEndOffset();
                // Children that start before the caret move the start, and the last one that
                // qualifies wins.
                if (offset > startOffset) {
                    if (!(element instanceof OCFunctionDefinition) && (offset - startOffset) < OUT_FUNCTION_MAX_OFFSET) {
                        continue;
                    }
                    fimBeginOffset = startOffset;
                } else if (offset <= endOffset) {
                    if (!(element instanceof OCFunctionDefinition) && (endOffset - offset) < OUT_FUNCTION_MAX_OFFSET) {
                        continue;
                    }
                    fimEndOffset = endOffset;
                    break;
                }
            }
            fimAbove = psiFile.getText().substring(fimBeginOffset, offset);
            fimBelow = psiFile.getText().substring(offset, fimEndOffset);
        }
        return cutFimText(fimAbove, fimBelow);
    }

    public static PsiElement getCurrentBlock(PsiFile psiFile, int offset) {
        // Looks one character back, so a caret just after a token still finds that token.
        PsiElement element = ReadAction.compute(() -> psiFile.findElementAt(offset - 1));
        while (element != null) {
            if (element instanceof PsiFile || element instanceof OCFunctionDefinition || element instanceof OCStruct
                    || element instanceof OCCppNamespace) {
                return element;
            }
            element = element.getParent();
        }
        return psiFile;
    }

    public static FimText cutFimText(String fimAbove, String fimBelow) {
        String[] fimAboveLines = fimAbove.split("\n", -1);
        String[] fimBelowLines = fimBelow.split("\n", -1);
        int fimLineNumber = fimAboveLines.length + fimBelowLines.length;

        // The caret line is split between both sides and counted twice, which is why one line
        // beyond MAX_FIM_LINE is allowed.
        if (fimLineNumber <= MAX_FIM_LINE + 1) {
            return new FimText(fimAbove, fimBelow);
        }

        // Example: 60 lines above and 40 below give 60*40/100 = 24 and 16. The smaller side, or
        // the above side on a tie, gets one more line, so 24 and 17 are kept.
        int aboveLineNumber = (fimAboveLines.length * MAX_FIM_LINE / fimLineNumber);
        int belowLineNumber = MAX_FIM_LINE - aboveLineNumber;
        if (aboveLineNumber > belowLineNumber) {
            belowLineNumber = belowLineNumber + 1;
        } else {
            aboveLineNumber = aboveLineNumber + 1;
        }

        // Keeps the lines nearest the caret: the tail of the text above and the head of the text
        // below.
        fimAboveLines = Arrays.copyOfRange(fimAboveLines,
                Math.max(0, fimAboveLines.length - aboveLineNumber), fimAboveLines.length
        );
        fimBelowLines = Arrays.copyOfRange(fimBelowLines, 0, Math.min(belowLineNumber, fimBelowLines.length));

        fimAbove = String.join("\n", fimAboveLines);
        fimBelow = String.join("\n", fimBelowLines);

        return new FimText(fimAbove, fimBelow);
    }
}
