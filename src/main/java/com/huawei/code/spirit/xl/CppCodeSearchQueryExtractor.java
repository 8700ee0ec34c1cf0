/*
 * Builds a code-search query from the C/C++ function definition enclosing a caret offset,
 * returning short definitions whole, longer ones cut to a bounded window, and an empty string when
 * none applies.
 */
package com.huawei.code.spirit.xl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CppCodeSearchQueryExtractor {

    private static final Logger log = LoggerFactory.getLogger(CppCodeSearchQueryExtractor.class);

    /**
     * Query length cap in characters.
     */
    private static final int SEARCH_QUERY_MAX_LEN = 3000;

    public String extractCodeSearchQuery(PsiFile psiFile, int offset) {
        PsiElement currElement = psiFile.findElementAt(offset);
        if(currElement == null) {
            log.info("[CppCodeSearchQueryExtractor] currentElement is null, no search query extracted!");
            return "";
        }

        final OCFunctionDefinition functionDefinition = PsiTreeUtil.getParentOfType(currElement, OCFunctionDefinition.class);
        if(functionDefinition != null) {
            final String functionBodyContent = functionDefinition.getText();
            if(functionBodyContent.length() > SEARCH_QUERY_MAX_LEN) {
                final TextRange tr = functionDefinition.getTextRange();
                // Definition characters before the caret; never negative, since the definition
                // encloses the element at offset.
                final int preceeding = offset - tr.getStartOffset();
                if(preceeding >= SEARCH_QUERY_MAX_LEN) {
                    // Example: a 5000-character definition with the caret 4200 characters in
                    // yields characters 1200 to 4200.
                    final String candidate = functionBodyContent.substring(preceeding - SEARCH_QUERY_MAX_LEN, preceeding);
                    // Skip the partial first line of the window before the caret
                    final int firstNewLineIndex = candidate.indexOf('\n');
                    // Index 0 means nothing partial to drop; otherwise the text starting at that
                    // newline is kept.
                    if(firstNewLineIndex > 0) {
                        return candidate.substring(firstNewLineIndex);
                    }
                    return candidate;
                }
                else {
                    // Caret in the first 3000 characters: the window starts at the definition
                    // start and may reach past the caret.
                    return functionBodyContent.substring(0, SEARCH_QUERY_MAX_LEN);
                }
            }
            else {
                return functionBodyContent;
            }
        }
        else {
            log.info("[CppCodeSearchQueryExtractor]: not in a function, no search query extracted!");
            return "";
        }
    }
}
