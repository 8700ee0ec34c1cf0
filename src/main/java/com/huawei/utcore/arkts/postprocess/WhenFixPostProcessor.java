/*
 * Replaces the argument list of calls to a bare `when` identifier in the statements held by the
 * shared arktsUtFile, when that list has more than one argument. The replacement is parsed from
 * the text ArgumentMatchers.any. postProcess walks three statement groups in a fixed order:
 * it-method statements, then method block statements, then common method statements. Block
 * statements are first broken into the expression statements inside them, so all three groups
 * reach processCallExpression through processExpressionStatement.
 */
package com.huawei.utcore.arkts.postprocess;

import com.google.common.collect.Sets;
import com.huawei.ace.language.JavaScriptChangeUtil;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.impl.JavaScriptArgumentListImpl;
import com.huawei.ace.language.psi.impl.JavaScriptCallExpressionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptExpressionStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptIdentifierNameImpl;
import com.huawei.ace.language.psi.impl.JavaScriptPrimaryExpressionImpl;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A processor for pipeline
 *
 */
public class WhenFixPostProcessor extends ArkTsPostProcessor {
    /**
     * set of when.
     */
    final static Set<String> REPLACE_METHOD = Sets.newHashSet("when");

    /**
     * Used both as the sibling distance passed to getDownstreamSiblingNode and as the argument
     * count that isHasMoreArgumentNode checks for.
     */
    private static final Integer TWO = 2;

    /**
     * Source text parsed by JavaScriptChangeUtil into the expression that becomes the new argument
     * list.
     */
    private static final String ARGUMENT_MATCHERS_ANY = "ArgumentMatchers.any";


    /**
     * The constructor
     *
     * @param arktsUtFile The arkts initial ut fails
     */
    public WhenFixPostProcessor(ArkTsUTFile arktsUtFile) {
        super(arktsUtFile);
    }
    @Override
    public void postProcess() {
        // The three groups run one after another on the same tree, and each is matched with the
        // same `when` rule.
        LogUtil.info("Started to WhenFixPostProcessor postprocess");
        this.processMethodStatements();
        this.processMethodBlockStatements();
        this.processCommonMethodStatements();
        LogUtil.info("End to WhenFixPostProcessor postprocess");
    }

    private void processCommonMethodStatements() {
        // Common method statements go straight to the expression-statement path, just as it-method
        // statements do.
        arktsUtFile.getCommonMethodStatements().forEach(this::processExpressionStatement);
    }

    private void processExpressionStatement(JavaScriptExpressionStatement javaScriptExpressionStatement) {
        // PsiTreeUtil.findChildrenOfType collects every descendant of the type, not only direct
        // children, so calls nested inside other calls' arguments are checked too.
        PsiTreeUtil.findChildrenOfType(javaScriptExpressionStatement,
            JavaScriptCallExpressionImpl.class).forEach(this::processCallExpression);
    }

    private void processCallExpression(JavaScriptCallExpression javaScriptCallExpression) {
        PsiTreeUtil.findChildrenOfType(javaScriptCallExpression,
                JavaScriptIdentifierNameImpl.class).forEach(javaScriptIdentifierName -> {

            // Together the three checks accept an identifier named "when" whose parent is a
            // primary expression and whose grandparent is a call expression, as in `when(x, y)`;
            // any other use of the name is ignored.
            if (isMethodInWhiteList(javaScriptIdentifierName) &&
                    isParentInstanceOfJavaScriptPrimaryExpressionImpl(javaScriptIdentifierName) &&
                    isGrandpaInstanceOfJavaScriptCallExpressionImpl(javaScriptIdentifierName)) {
                // From the identifier it climbs two levels to the enclosing call and asks the
                // inherited getDownstreamSiblingNode for a JavaScriptArgumentListImpl at distance
                // TWO; nothing is done when the result is empty.
                Optional<JavaScriptArgumentListImpl> optionalPsiElement = this.getDownstreamSiblingNode(
                        javaScriptIdentifierName.getParent().getParent(), TWO, JavaScriptArgumentListImpl.class);
                optionalPsiElement.ifPresent(processJavaScriptArgumentList());
            }
        });
    }
    private void processMethodBlockStatements() {
        arktsUtFile.getMethodBlockStatements().forEach(this::processBlockStatement);
    }


    private void processBlockStatement(JavaScriptBlockStatement javaScriptBlockStatement) {
        // Each expression statement found anywhere in the block is sent down the same path as a
        // top-level statement.
        PsiTreeUtil.findChildrenOfType(javaScriptBlockStatement,
            JavaScriptExpressionStatementImpl.class).forEach(this::processExpressionStatement);
    }

    private void processMethodStatements() {
        arktsUtFile.getItMethodStatements().forEach(this::processExpressionStatement);
    }


    private boolean isMethodInWhiteList(JavaScriptIdentifierNameImpl javaScriptIdentifierName) {
        return REPLACE_METHOD.contains(javaScriptIdentifierName.getName());
    }
    private boolean  isParentInstanceOfJavaScriptPrimaryExpressionImpl(
            JavaScriptIdentifierNameImpl javaScriptIdentifierName) {
        return javaScriptIdentifierName.getParent() instanceof JavaScriptPrimaryExpressionImpl;
    }
    private boolean isGrandpaInstanceOfJavaScriptCallExpressionImpl(
            JavaScriptIdentifierNameImpl javaScriptIdentifierName) {
        return javaScriptIdentifierName.getParent().getParent() instanceof JavaScriptCallExpressionImpl;

    }
    @NotNull
    private Consumer<JavaScriptArgumentListImpl> processJavaScriptArgumentList() {
        // Only the list's first child and the value 2 are handed to isHasMoreArgumentNode, so the
        // list is rewritten only when another non-separator node follows that child.
        return javaScriptArgumentList -> {
            PsiElement firstParam = javaScriptArgumentList.getFirstChild();
            boolean hasSecondArgument = isHasMoreArgumentNode(firstParam, TWO);
            if (hasSecondArgument) {
                processSecondParam(javaScriptArgumentList);
            }
        };
    }

    private void processSecondParam(JavaScriptArgumentListImpl javaScriptArgumentList) {
        String argumentListTxt = javaScriptArgumentList.getText();
        // The count comes from a plain split of the list text on commas. For example, "(a, b)"
        // splits into "(a" and " b)", two pieces, so the list is replaced, while "(a)" gives one
        // piece and is left alone.
        List<String> argumentList = Arrays.asList(argumentListTxt.split(","));
        if (CollectionUtils.isNotEmpty(argumentList) && argumentList.size() > 1) {
            ASTNode newArgumentListNode = JavaScriptChangeUtil.createExpressionFromText(project,
                    ARGUMENT_MATCHERS_ANY, javaScriptArgumentList.getLanguage(), false);
            // If the replacement text cannot be parsed, the original argument list stays in place.
            if (newArgumentListNode != null) {
                this.replace(javaScriptArgumentList,
                        new JavaScriptArgumentListImpl(newArgumentListNode));
            }
        }
    }

    /**
     * is Has More ArgumentNode
     *
     * @param psiElement psiElement
     * @param nodeNum nodeNum
     * @return is has More
     */
    public boolean isHasMoreArgumentNode(PsiElement psiElement, int nodeNum) {
        PsiElement ele = psiElement;
        int num = nodeNum;
        // A null start has no following node, so it counts as having no further argument.
        if (ele == null) {
            return false;
        }
        // Walks forward through siblings, skipping whitespace and "," tokens, and counts down once
        // for each other node. With nodeNum 2 the loop ends on the first real node after the
        // start. If the start has no next sibling, ele stays on the start, which counts as that
        // node.
        while (num > 1) {
            if (ele.getNextSibling() != null) {
                ele = ele.getNextSibling();
            }
            if (!((ele  instanceof  PsiWhiteSpace) || ele.getText().equals(","))) {
                num--;
            }
        }
        // The result is true only when the walk ended on a node other than the start, that is,
        // when a further argument was found.
        return !ele.equals(psiElement);
    }
}
