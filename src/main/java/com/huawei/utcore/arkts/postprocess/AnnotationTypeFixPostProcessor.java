/*
 * Gives untyped local variables an explicit ESObject type in generated ArkTS unit tests.
 * postProcess walks the bodies of valid it statements first, then the method block statements, and
 * in each finds every variable declaration with more than one child. Within a declaration, any
 * child after the identifier that comes before a type annotation triggers replacement of the
 * identifier with a freshly parsed `name:ESObject` node, through the replace helper from
 * ArkTsPostProcessor.
 */
package com.huawei.utcore.arkts.postprocess;

import com.huawei.ace.language.JavaScriptChangeUtil;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptTypeAnnotation;
import com.huawei.ace.language.psi.JavaScriptVariableDeclaration;
import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.huawei.ace.language.psi.impl.JavaScriptIdentifierNameImpl;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.arkts.utils.ArkTsPsiUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;

/**
 * ArkTS类型声明后处理
 */
public class AnnotationTypeFixPostProcessor extends ArkTsPostProcessor {
    /**
     * Type written into declarations that have an identifier but no annotation.
     */
    private static final String ES_OBJECT = "ESObject";

    /**
     * AnnotationTypeFixPostProcessor
     *
     * @param arktsUtFile {@link ArkTsUTFile}
     */
    public AnnotationTypeFixPostProcessor(ArkTsUTFile arktsUtFile) {
        super(arktsUtFile);
    }

    @Override
    public void postProcess() {
        LogUtil.info("Started to AnnotationTypeFixPostProcessor postprocess");
        processItMethodStatements();
        processMethodBlockStatements();
        LogUtil.info("End to AnnotationTypeFixPostProcessor postprocess");
    }

    private void processMethodBlockStatements() {
        arktsUtFile.getMethodBlockStatements().forEach(this::processVariableStatements);
    }

    /**
     * Searches all descendants of the block, so declarations inside nested blocks of the same body
     * are also handled.
     */
    private void processVariableStatements(JavaScriptBlockStatement blockStatement) {
        Collection<JavaScriptVariableStatement> variableStatements = PsiTreeUtil.findChildrenOfType(blockStatement,
            JavaScriptVariableStatement.class);
        variableStatements.forEach(variableStatement -> {
            Collection<JavaScriptVariableDeclaration> variableDeclarations =
                PsiTreeUtil.findChildrenOfType(variableStatement, JavaScriptVariableDeclaration.class);
            variableDeclarations.forEach(variableDeclaration -> {
                // A declaration with one child, such as a bare `let x`, is skipped; `let x = 1`
                // has an identifier and an initializer and is examined.
                if (variableDeclaration.getChildren().length > 1) {
                    replaceIdentifier(variableStatement, variableDeclaration);
                }
            });
        });
    }

    /**
     * Trace for `let x = 1`: the identifier child is stored and the loop continues; the
     * initializer child is not an annotation, so `x:ESObject` is built and replaces the
     * identifier. For `let x: number = 1` the second child is the annotation, which is recorded,
     * so no replacement happens.
     */
    private void replaceIdentifier(JavaScriptVariableStatement variableStatement,
                                   JavaScriptVariableDeclaration variableDeclaration) {
        JavaScriptIdentifierName identifierName = null;
        JavaScriptTypeAnnotation annotation = null;
        for (PsiElement psiElementod : variableDeclaration.getChildren()) {
            if (psiElementod instanceof JavaScriptIdentifierName) {
                identifierName = (JavaScriptIdentifierName)psiElementod;
                continue;
            }
            if (psiElementod instanceof JavaScriptTypeAnnotation) {
                annotation = (JavaScriptTypeAnnotation)psiElementod;
            }
            if (identifierName != null && annotation == null) {
                // The replacement text is parsed in the statement's own language so the new node
                // fits the surrounding tree.
                ASTNode newIdentifierNameNode = JavaScriptChangeUtil
                    .createStatementFromText(project,
                        String.format("%s:%s", identifierName.getText(), ES_OBJECT), variableStatement.getLanguage(),
                        false);
                // A null result from the parser leaves the identifier unchanged.
                if (newIdentifierNameNode != null) {
                    replace(identifierName, new JavaScriptIdentifierNameImpl(newIdentifierNameNode));
                }
            }
        }
    }

    /**
     * Only it statements that pass isCorrectArktsUtStatement are used, and only the first block
     * statement of each is processed.
     */
    private void processItMethodStatements() {
        arktsUtFile.getItMethodStatements().stream()
            .filter(ArkTsPsiUtil::isCorrectArktsUtStatement)
            .map(ArkTsPsiUtil::getFirstBlockStatementFromExpression).forEach(this::processVariableStatements);
    }
}
