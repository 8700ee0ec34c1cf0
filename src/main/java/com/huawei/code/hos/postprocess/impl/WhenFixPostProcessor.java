/*
 * Rewrites `when(...)` mock setups so that a following argument list with more than one
 * comma-separated part is replaced by one built from `ArgumentMatchers.any`. postprocess runs the
 * same scan over three groups from the ArktsUtFile: it-method statements, expression statements
 * inside method blocks, and common method statements. Each statement's call expressions are
 * searched for a `when` identifier used as the callee. The argument list located after that call
 * is then fetched, and processSecondParam performs the replacement.
 */
package com.huawei.code.hos.postprocess.impl;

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
import com.huawei.code.hos.postprocess.ArktsPostProcessor;
import com.huawei.code.hos.util.ArktsUtFile;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhenFixPostProcessor extends ArktsPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(WhenFixPostProcessor.class);

    static final Set<String> REPLACE_METHOD = Sets.newHashSet("when");
    private static final Integer TWO = 2;
    private static final String ARGUMENT_MATCHERS_ANY = "ArgumentMatchers.any";

    public WhenFixPostProcessor(ArktsUtFile arktsUtFile) {
        super(arktsUtFile);
    }

    @Override
    public void postprocess() {
        log.info("Started to WhenFixPostProcessor postprocess");
        processMethodStatements(arktsUtFile.getItMethodStatements());
        processMethodBlockStatements(arktsUtFile.getMethodBlockStatements());
        processCommonMethodStatements(arktsUtFile.getCommonMethodStatements());
        log.info("End to WhenFixPostProcessor postprocess");
    }

    private void processCommonMethodStatements(List<JavaScriptExpressionStatement> commonMethodStatements) {
        commonMethodStatements.forEach(this::processExpressionStatement);
    }

    private void processExpressionStatement(JavaScriptExpressionStatement statement) {
        PsiTreeUtil.findChildrenOfType(statement, JavaScriptCallExpressionImpl.class)
                .forEach(this::processCallExpression);
    }

    private void processCallExpression(JavaScriptCallExpression callExpression) {
        // Collects identifier names from every descendant of the call, including nested calls and
        // callback bodies.
        PsiTreeUtil.findChildrenOfType(callExpression, JavaScriptIdentifierNameImpl.class)
                .forEach(dealWithIdentifier());
    }

    private void processMethodBlockStatements(List<JavaScriptBlockStatement> methodBlockStatements) {
        methodBlockStatements.forEach(this::processBlockStatement);
    }

    private void processBlockStatement(JavaScriptBlockStatement javaScriptBlockStatement) {
        // Collects expression statements at any depth in the block, and each is then scanned like
        // an it-method statement.
        PsiTreeUtil.findChildrenOfType(javaScriptBlockStatement, JavaScriptExpressionStatementImpl.class)
                .forEach(this::processExpressionStatement);
    }

    private void processMethodStatements(List<JavaScriptExpressionStatement> itMethodStatements) {
        itMethodStatements.forEach(this::processExpressionStatement);
    }

    private boolean isMethodInWhiteList(JavaScriptIdentifierNameImpl javaScriptIdentifierName) {
        // Compares the identifier's name rather than its text, so only an identifier named exactly
        // `when` qualifies.
        return REPLACE_METHOD.contains(javaScriptIdentifierName.getName());
    }

    private boolean isParentInstanceOfJavaScriptPrimaryExpressionImpl(JavaScriptIdentifierNameImpl
                                                                              javaScriptIdentifierName) {
        return javaScriptIdentifierName.getParent() instanceof JavaScriptPrimaryExpressionImpl;
    }

    private boolean isGrandpaInstanceOfJavaScriptCallExpressionImpl(JavaScriptIdentifierNameImpl
                                                                            javaScriptIdentifierName) {
        // Relies on running after the parent check: a parent that passed instanceof is non-null,
        // and the && in dealWithIdentifier skips this call otherwise.
        return javaScriptIdentifierName.getParent().getParent() instanceof JavaScriptCallExpressionImpl;
    }

    @NotNull
    private Consumer<JavaScriptIdentifierNameImpl> dealWithIdentifier() {
        return (javaScriptIdentifierName) -> {
            // Matches `when` only as a callee, through the chain identifier, then primary
            // expression, then call expression, as in `when(mf)`; a `when` in other positions
            // fails one of the three checks.
            if (!(isMethodInWhiteList(javaScriptIdentifierName)
                    && isParentInstanceOfJavaScriptPrimaryExpressionImpl(javaScriptIdentifierName)
                    && isGrandpaInstanceOfJavaScriptCallExpressionImpl(javaScriptIdentifierName))) {
                return;
            }
            // The `when(...)` call node, the count 2 and the argument-list class go to the
            // inherited getDownstreamSiblingNode; when it finds no node, nothing happens.
            Optional<JavaScriptArgumentListImpl> optionalPsiElement =
                    getDownstreamSiblingNode(javaScriptIdentifierName.getParent().getParent(),
                            TWO, JavaScriptArgumentListImpl.class);
            optionalPsiElement.ifPresent(processJavaScriptArgumentList());
        };
    }

    @NotNull
    private Consumer<JavaScriptArgumentListImpl> processJavaScriptArgumentList() {
        return (javaScriptArgumentList) -> {
            PsiElement firstParam = javaScriptArgumentList.getFirstChild();
            // With a count of 2 this is true once any sibling after the first child is neither
            // whitespace nor a comma, e.g. `'a'` after `(`. The two-argument test that decides is
            // the comma split in processSecondParam.
            boolean hasSecondArgument = isHasMoreArgumentNode(firstParam, TWO);
            if (hasSecondArgument) {
                processSecondParam(javaScriptArgumentList);
            }
        };
    }

    private void processSecondParam(JavaScriptArgumentListImpl javaScriptArgumentList) {
        String argumentListTxt = javaScriptArgumentList.getText();
        // Example: text `('a', 'b')` splits into `('a'` and ` 'b')`, two parts, so the list is
        // replaced, while `('a')` gives one part and returns. Commas inside nested calls or string
        // literals also split the text.
        List<String> argumentList = Arrays.asList(argumentListTxt.split(","));
        if (!CollectionUtils.isNotEmpty(argumentList) || !(argumentList.size() > 1)) {
            return;
        }
        // The replacement text is parsed as an expression in the list's language. A null result
        // leaves the list unchanged; otherwise the whole argument list is swapped, through the
        // inherited replace, for a list node wrapping that expression.
        ASTNode newArgumentListNode = JavaScriptChangeUtil.createExpressionFromText(
                project, ARGUMENT_MATCHERS_ANY, javaScriptArgumentList.getLanguage(), false);
        if (newArgumentListNode != null) {
            replace(javaScriptArgumentList, new JavaScriptArgumentListImpl(newArgumentListNode));
        }
    }

    // Walks the following siblings, skipping whitespace and commas, counting argument nodes
    public boolean isHasMoreArgumentNode(PsiElement psiElement, int nodeNum) {
        // When the current node has no next sibling the element does not move. The result is true
        // only if the walk ended on a node other than the start.
        PsiElement ele = psiElement;
        while (nodeNum > 1) {
            if (ele.getNextSibling() != null) {
                ele = ele.getNextSibling();
            }
            if ((!(ele instanceof PsiWhiteSpace)) && !(ele.getText().equals(","))) {
                nodeNum--;
            }
        }
        return ele != null && !ele.equals(psiElement);
    }

}
