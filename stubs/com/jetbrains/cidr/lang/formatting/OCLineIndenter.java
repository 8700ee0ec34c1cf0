/*
 * Stand-in for the C/C++ language plug-in's formatter, the part the code style manager's line indent adjustment uses:
 * a line inside braces is indented four spaces for each brace it lies in, and a line that starts with a closing brace
 * as far as the line of its opening brace.
 */
package com.jetbrains.cidr.lang.formatting;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;

import java.util.ArrayList;
import java.util.List;

public final class OCLineIndenter {
    /**
     * Fixed; the plug-in's formatter takes the indent from code style settings.
     */
    private static final String INDENT = "    ";

    private OCLineIndenter() {
    }

    /** Re-indents the lines of the file whose first token starts within the range. */
    public static void adjustLineIndent(PsiFile file, TextRange range) {
        List<PsiWhiteSpace> lineStarts = new ArrayList<>();
        for (PsiWhiteSpace space : PsiTreeUtil.findChildrenOfType(file, PsiWhiteSpace.class)) {
            int end = space.getTextRange().getEndOffset();
            if (space.getText().contains("\n") && end >= range.getStartOffset() && end < range.getEndOffset()) {
                lineStarts.add(space);
            }
        }
        for (PsiWhiteSpace space : lineStarts) {
            PsiElement next = PsiTreeUtil.nextLeaf(space);
            // Brace depth alone sets the indent; continuation and alignment indents are not
            // applied.
            int depth = depth(file, space.getTextRange().getEndOffset());
            if (next != null && next.getText().equals("}")) {
                depth--;
            }
            String text = space.getText();
            String indented = text.substring(0, text.lastIndexOf('\n') + 1) + INDENT.repeat(Math.max(depth, 0));
            if (!indented.equals(text)) {
                ASTNode node = space.getNode();
                node.getTreeParent().replaceChild(node, ASTFactory.whitespace(indented));
            }
        }
    }

    /** The number of braces open before the offset (braces of operator tokens only: none in strings or comments). */
    private static int depth(PsiFile file, int offset) {
        int depth = 0;
        for (PsiElement leaf = PsiTreeUtil.firstChild(file); leaf != null && leaf.getTextRange().getEndOffset() <= offset;
            leaf = PsiTreeUtil.nextLeaf(leaf)) {
            if (leaf.getNode().getElementType() == OCTokenTypes.OPERATOR) {
                depth += leaf.getText().equals("{") ? 1 : leaf.getText().equals("}") ? -1 : 0;
            }
        }
        return depth;
    }
}
