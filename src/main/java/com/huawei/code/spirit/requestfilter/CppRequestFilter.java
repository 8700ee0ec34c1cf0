/*
 * Decides, from the IDE's C/C++ syntax tree and the text around a cursor, whether a completion
 * request should be filtered out, with true meaning filter. filterByPause looks only at the PSI
 * element at the offset. cppFilterPause rebuilds the text from aboveText and belowText, finds the
 * function body holding the cursor, then runs its checks in a fixed order and returns at the first
 * match. Block lookups use textRangeContains, so an offset on a range's edge never counts as
 * inside.
 */
package com.huawei.code.spirit.requestfilter;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;
import com.jetbrains.cidr.lang.psi.OCDefineDirective;
import com.jetbrains.cidr.lang.psi.OCDoWhileStatement;
import com.jetbrains.cidr.lang.psi.OCForStatement;
import com.jetbrains.cidr.lang.psi.OCForeachStatement;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIfStatement;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;
import com.jetbrains.cidr.lang.psi.OCStatement;
import com.jetbrains.cidr.lang.psi.OCSwitchStatement;
import com.jetbrains.cidr.lang.psi.OCTryStatement;
import com.jetbrains.cidr.lang.psi.OCWhileStatement;
import com.jetbrains.cidr.lang.psi.impl.OCLazyBlockStatementImpl;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CppRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(CppRequestFilter.class);

    /**
     * Used with matches() on one character, so only a letter or digit passes: 'n' matches, while
     * ';', ' ' and '_' do not.
     */
    private static final Pattern NOT_SPACES_SYMBOLS = Pattern.compile("[^\\W_ ]$");
    private static final String UNIT_TEST_FRAMEWORK_DEFINE = "gtest/gtest.h";
    /**
     * The whole body text must be an opening brace, optional whitespace and a closing brace, so a
     * body holding only a newline matches and one holding a lone semicolon does not.
     */
    private static final String EMPTY_FUNCTION = "^\\{\\s*\\}$";

    /**
     * Only the element, its direct parent and, for whitespace, its previous sibling are examined.
     */
    private boolean isDefineStmt(PsiElement element) {
        if (element instanceof OCDefineDirective || element.getParent() instanceof OCDefineDirective) {
            log.info("[LocalCore][PoorRequest][Cpp]: current OCDefineDirective or parent OCDefineDirective");
            return true;
        } else if (element instanceof PsiWhiteSpace && element.getPrevSibling() instanceof OCDefineDirective) {
            log.info("[LocalCore][PoorRequest][Cpp]: current PsiWhiteSpace and previous sibling OCDefineDirective");
            return true;
        }
        return false;
    }

    private boolean isBetweenFunctionsOrDeclarations(PsiElement element) {
        if (!(element instanceof PsiWhiteSpace)) {
            return false;
        }
        PsiElement prevSibling = element.getPrevSibling();
        PsiElement nextSibling = element.getNextSibling();
        boolean isPrevSiblingDeclaration = prevSibling instanceof OCFunctionDeclaration;
        boolean isNextSiblingDeclaration = nextSibling instanceof OCFunctionDeclaration;
        if (isPrevSiblingDeclaration && isNextSiblingDeclaration) {
            log.info("[LocalCore][PoorRequest][Cpp]: between declarations");
            return true;
        }
        return false;
    }

    /**
     * Needs whitespace directly inside a lazy block, an enclosing function definition above its
     * parent, a missing or empty body, and no comment as the definition's first child.
     */
    private boolean isEmptyFunctionWithoutDocComment(PsiElement element) {
        if (!(element instanceof PsiWhiteSpace)) {
            return false;
        }
        if (!(element.getParent() instanceof OCLazyBlockStatementImpl)) {
            return false;
        }
        OCFunctionDefinition parentFunction = PsiTreeUtil.getParentOfType(element, OCFunctionDefinition.class);
        if (parentFunction == null) {
            return false;
        }
        // A body with anything but whitespace between its braces disqualifies the function; only a
        // missing or empty body passes.
        if (parentFunction.getBody() != null && !parentFunction.getBody().getText().matches(EMPTY_FUNCTION)) {
            return false;
        }
        if (parentFunction.getFirstChild() instanceof PsiComment) {
            return false;
        }
        log.info("[LocalCore][PoorRequest][Cpp]: EmptyFunctionWithoutDocComment or comment content too short!");
        return true;
    }

    /**
     * Runs the define, between-declarations and empty-function checks in that order; an offset
     * with no element returns false, so the request is kept.
     */
    public boolean filterByPause(PsiFile psifile, int offset) {
        PsiElement element = psifile.findElementAt(offset);
        if (element == null) {
            log.info("[LocalCore][PoorRequest][Cpp]: current element is null!");
            return false;
        }
        if (isDefineStmt(element)) {
            return true;
        }
        if (isBetweenFunctionsOrDeclarations(element)){
            return true;
        }
        if (isEmptyFunctionWithoutDocComment(element)) {
            return true;
        }
        return false;
    }

    /**
     * Ignores both arguments and always returns false.
     */
    public boolean filterByEnter(PsiFile psiFile, int offset) {
        return false;
    }

    /**
     * Returns the first definition, in tree order, whose body strictly contains the offset;
     * definitions without a body are skipped, and null means the cursor is in no function body.
     */
    private OCFunctionDefinition getCurrentMethod(int offset, PsiFile psiFile) {
        Collection<OCFunctionDefinition> methods = PsiTreeUtil.findChildrenOfType(psiFile, OCFunctionDefinition.class);
        for (OCFunctionDefinition method : methods) {
            if (method.getBody() != null && textRangeContains(method.getBody().getTextRange(), offset)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Descends into the first child strictly containing the offset, carrying the deepest block
     * statement met so far. For a cursor inside an if's braces in a function this yields the if's
     * block; for a cursor on a plain statement in the body, the body itself.
     */
    private OCBlockStatement getCodeBlock(int offset, PsiElement currentElement, OCBlockStatement lastBlock) {
        if (currentElement == null || lastBlock == null) {
            return null;
        }
        PsiElement[] elements = currentElement.getChildren();
        for (PsiElement element : elements) {
            if (textRangeContains(element.getTextRange(), offset)) {
                if (element instanceof OCBlockStatement) {
                    return getCodeBlock(offset, element, (OCBlockStatement) element);
                } else {
                    return getCodeBlock(offset, element, lastBlock);
                }
            }
        }
        return lastBlock;
    }

    /**
     * Climbs until it meets a statement that is not itself a block, such as the if or loop owning
     * the block, or reaches root; for a function's own body the walk ends at root.
     */
    private OCStatement getNearStatement(OCBlockStatement block, PsiElement root) {
        PsiElement node = block;
        while (node != root && (!(node instanceof OCStatement) || node instanceof OCBlockStatement)) {
            node = node.getParent();
        }
        if (node instanceof OCStatement) {
            return (OCStatement) node;
        }
        return null;
    }

    /**
     * If only a closing brace remains between the cursor and the end of the innermost block,
     * nothing follows in that block and false is returned; text like x++; before the brace gives
     * true.
     */
    public boolean currentBlockHasOtherStatementBelow(int offset, OCFunctionDefinition currentMethod, String fulltext){
        OCBlockStatement currentBlock = getCodeBlock(offset, currentMethod, currentMethod.getBody());
        if("}".equals(fulltext.substring(offset, currentBlock.getTextRange().getEndOffset()).strip())){
            return false;
        }
        return true;
    }

    /**
     * Strict containment leaves out the brace's own token, so the innermost block found for the
     * last closing brace above the cursor is the block it closes. Its owning statement and the gap
     * between that block and the cursor decide whether the cursor follows a finished compound
     * statement.
     */
    public boolean isInEndBlock(int offset, String aboveText, String fullText, OCFunctionDefinition currentMethod) {
        int lastBlockOffset = aboveText.lastIndexOf("}");
        if (lastBlockOffset != -1) {
            OCBlockStatement lastBlock = getCodeBlock(lastBlockOffset, currentMethod, currentMethod.getBody());
            OCStatement lastStatement = getNearStatement(lastBlock, currentMethod);
            if (lastBlock != null && lastStatement != null && lastStatement.getTextRange().getEndOffset() <= offset) {
                String middleCode = fullText.substring(lastBlock.getTextRange().getEndOffset(), offset);
                // For a do-while, the while condition lies between the block and the cursor, so
                // the blank test is skipped here and done on the text after the whole statement
                // below.
                if ("".equals(middleCode.strip()) || lastStatement instanceof OCDoWhileStatement) {
                    if (lastStatement instanceof OCIfStatement) {
                        OCIfStatement ifStatement = (OCIfStatement) lastStatement;
                        if (ifStatement.getElseBranch() != null) {
                            return true;
                        }
                        // Without an else the cursor must be on a later line: after if (a) { b();
                        // } with the cursor right after the brace, middleCode is empty and false
                        // follows, while a newline there gives true.
                        if (middleCode.contains("\n")) {
                            return true;
                        }
                    } else if (lastStatement instanceof OCTryStatement) {
                        OCTryStatement tryStatement = (OCTryStatement) lastStatement;
                        if (tryStatement.getFinallySection() != null) {
                            return true;
                        }
                        if (middleCode.contains("\n")) {
                            return true;
                        }
                    } else if (lastStatement instanceof OCForStatement ||
                            lastStatement instanceof OCForeachStatement ||
                            lastStatement instanceof OCWhileStatement ||
                            lastStatement instanceof OCSwitchStatement) {
                        return true;
                    } else if (lastStatement instanceof OCDoWhileStatement) {
                        int doWhileEndOffset = lastStatement.getTextRange().getEndOffset();
                        if (doWhileEndOffset <= offset) {
                            String newMiddleCode = fullText.substring(doWhileEndOffset, offset);
                            if ("".equals(newMiddleCode.strip())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The offset is aboveText's length, so aboveText plus belowText must equal the file's text for
     * ranges to line up. Outside any function body the request is filtered.
     */
    public boolean cppFilterPause(String aboveText, String belowText, PsiFile psiFile){
        String fullText = aboveText + belowText;
        int offset = aboveText.length();
        OCFunctionDefinition currentMethod = getCurrentMethod(offset, psiFile);
        if (currentMethod == null) {
            log.info("[LocalCore][PoorRequest][Cpp]: Not in function");
            return true;
        }
        // 函数体为空时，没有前置注释则过滤
        if (currentMethod.getBody() != null && currentMethod.getBody().getText().matches(EMPTY_FUNCTION)) {
            // Both branches return, so an empty body skips every later check; only a comment
            // inside the definition's own text keeps the request.
            if (!currentMethod.getText().startsWith("//") && !currentMethod.getText().startsWith("/*")) {
                log.info("[LocalCore][PoorRequest][Cpp]: In the empty function without comment");
                return true;
            } else {
                return false;
            }
        }
        // 判断是否在代码块末尾
        if (isInEndBlock(offset, aboveText, fullText, currentMethod)){
            log.info("[LocalCore][PoorRequest][Cpp]: In the end of block");
            return true;
        }

        if (isDefineStatement(aboveText, belowText)){
            log.info("[CppRequestFilter]: is Define Statement");
            return true;
        }

        if (isTestMethod(psiFile)){
            log.info("[CppRequestFilter]: is Test Method");
            return true;
        }

        if (isNotLastCharSymbolsOrSpaces(aboveText, belowText)){
            log.info("[CppRequestFilter]: LastChar is Not Symbols or Spaces");
            return true;
        }
        return false;
    }

    /**
     * Lines are split on System.lineSeparator(), so where that is \r\n, text joined only by \n
     * stays a single line.
     */
    private boolean isDefineStatement(String aboveText, String belowText){
        String[] aboveLines = aboveText.split(System.lineSeparator());
        String[] belowLines = belowText.strip().split(System.lineSeparator());
        // Splitting drops trailing empty strings, so a last line made only of a separator is
        // skipped; a text of only separators leaves no element and counts as an empty line.
        String lastAboveLine = aboveLines.length == 0 ? "" : aboveLines[aboveLines.length - 1];
        String startBelowLine = belowLines[0];
        // The whole stripped line must match: #define X and # ifdef Y pass, while #ifndef Y and
        // #include do not.
        String regex = "#\\s*(ifdef|define).*";
        return lastAboveLine.strip().matches(regex) || startBelowLine.strip().matches(regex);
    }

    /**
     * Only include directives that are direct children of the file are scanned for the gtest
     * header.
     */
    public boolean isTestMethod(PsiFile psiFile){
        if (psiFile.getVirtualFile().getCanonicalPath().contains("tests/")){
            return true;
        }
        List<OCIncludeDirective> childrenOfAnyType =
                PsiTreeUtil.getChildrenOfAnyType(psiFile, OCIncludeDirective.class);
        for (OCIncludeDirective ocIncludeDirective : childrenOfAnyType) {
            if (ocIncludeDirective.getText().contains(UNIT_TEST_FRAMEWORK_DEFINE)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the last character of aboveText is a letter or digit, as in int coun; after
     * (, ; or a trailing space it is false.
     */
    public static boolean isNotLastCharSymbolsOrSpaces(String aboveText, String belowText){
        String trimAbove = aboveText.replaceAll("\\s+$", "");
        // 去除末尾空白后仍以换行结尾时不过滤
        if (trimAbove.endsWith("\n")) {
            return false;
        }
        // 获取文本最后一个字符
        char lastChar = aboveText.charAt(aboveText.length() - 1);
        return NOT_SPACES_SYMBOLS.matcher(String.valueOf(lastChar)).matches();
    }

    /**
     * 判断offset是否严格位于textRange内部（不含两端）
     */
    public static boolean textRangeContains(TextRange range, int offset) {
        // For a range from 10 to 20, offsets 11 through 19 pass while 10 and 20 fail, so a cursor
        // just before an opening brace or just after a closing brace is outside.
        if (range.getStartOffset() < offset && range.getEndOffset() > offset) {
            return true;
        }
        return false;
    }

}
