/*
 * Static PSI helpers that PythonLanguageSupport uses to read a Python function's header: the
 * enclosing function, the header colon, the docstring, the signature text and the indentation
 * before it. They return null or an empty string when the piece they look for is missing.
 */
package com.huawei.code.spirit.language;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.jetbrains.python.psi.PyFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonStringUtil {

    private static final Logger log = LoggerFactory.getLogger(PythonStringUtil.class);
    private PythonStringUtil() {
    }

    /**
     * Returns the text between the start of the line holding the function's first offset and that
     * offset. For example, this is four spaces for an indented method. Empty when the file has no
     * document.
     */
    public static String getWhiteSpace(PyFunction pyFunction) {
        PsiFile psiFile = pyFunction.getContainingFile();
        Document document = FileDocumentManager.getInstance().getDocument(psiFile.getVirtualFile());
        if (document == null) {
            log.info("document is null");
            return "";
        }
        int startOffset = pyFunction.getTextRange().getStartOffset();
        int line = document.getLineNumber(startOffset);
        int lineStartOffset = document.getLineStartOffset(line);
        return new TextRange(lineStartOffset, startOffset).subSequence(document.getCharsSequence()).toString();
    }

    /**
     * Prepends the name's preceding siblings back to and including the "def" leaf, then appends
     * the name. It then appends following siblings up to and including the first ":" leaf.
     * Example: "def add(a, b) -> int:". If no "def" leaf exists, all preceding siblings are
     * included.
     */
    public static String findMethodSignature(PyFunction pyFunction) {
        PsiElement nameIdentifier = pyFunction.getNameIdentifier();
        StringBuilder builder = new StringBuilder();
        if (nameIdentifier == null) {
            return builder.toString();
        }
        // 向前搜索直到遇到def
        PsiElement sibling = nameIdentifier.getPrevSibling();
        while (sibling != null) {
            builder.insert(0, sibling.getText());
            if (sibling instanceof LeafElement) {
                if ("def".equals(sibling.getText())) {
                    break;
                }
            }
            sibling = sibling.getPrevSibling();
        }
        builder.append(nameIdentifier.getText());

        // 向后搜索直到遇到 Colon
        sibling = nameIdentifier.getNextSibling();
        while (sibling != null) {
            builder.append(sibling.getText());
            if (sibling instanceof LeafElement) {
                if (":".equals(sibling.getText())) {
                    break;
                }
            }
            sibling = sibling.getNextSibling();
        }
        return builder.toString();
    }

    /**
     * Checks only direct siblings after the name. A colon nested inside a child node, such as the
     * parameter list, is not matched.
     */
    public static PsiElement findSpecialSymbols(PyFunction pyFunction) {
        if (pyFunction.getNameIdentifier() == null) {
            return null;
        }
        PsiElement nameIdentifier = pyFunction.getNameIdentifier();
        PsiElement sibling = nameIdentifier.getNextSibling();
        while (sibling != null) {
            if (sibling instanceof LeafElement && ":".equals(sibling.getText())) {
                return sibling;
            }
            sibling = sibling.getNextSibling();
        }
        return null;
    }

    /**
     * Returns the docstring expression only when a structured docstring is present.
     */
    public static PsiElement findExpressionStatement(PyFunction pyFunction) {
        if (pyFunction.getStructuredDocString() == null) {
            return null;
        }
        return pyFunction.getDocStringExpression();
    }

    /**
     * Climbs parents and returns the first ancestor that is a PyFunction. The element itself is
     * never returned, so a PyFunction yields its enclosing function, or null at top level.
     */
    public static PyFunction findFunction(PsiElement element) {
        while (element != null) {
            if (element.getParent() != null && element.getParent() instanceof PyFunction) {
                return (PyFunction) element.getParent();
            } else {
                element = element.getParent();
            }
        }
        return null;
    }

}
