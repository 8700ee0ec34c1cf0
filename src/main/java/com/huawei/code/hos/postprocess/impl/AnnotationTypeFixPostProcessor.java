/*
 * Gives untyped local variable declarations in the generated test code an explicit ESObject type.
 * postprocess first visits the body of each it-call statement that ArktsUtFile accepts as a proper
 * test statement, then every method block statement that ArktsUtFile lists. Both paths feed
 * processVariableStatements, which rewrites each declared name that lacks a type annotation into
 * the text name:ESObject and swaps it into the tree. All statement lists are read through the
 * shared arktsUtFile from the base class, and edits go through its null-checked replace helper.
 */
package com.huawei.code.hos.postprocess.impl;

import com.huawei.ace.language.JavaScriptChangeUtil;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptTypeAnnotation;
import com.huawei.ace.language.psi.JavaScriptVariableDeclaration;
import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.huawei.ace.language.psi.impl.JavaScriptIdentifierNameImpl;
import com.huawei.code.hos.postprocess.ArktsPostProcessor;
import com.huawei.code.hos.util.ArktsUtFile;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类型校验后处理器
 */
public class AnnotationTypeFixPostProcessor extends ArktsPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(AnnotationTypeFixPostProcessor.class);
    /**
     * Type name added after a colon to each declared name that has no annotation.
     */
    static final String ES_OBJECT = "ESObject";

    public AnnotationTypeFixPostProcessor(ArktsUtFile arktsUtFile) {
        super(arktsUtFile);
    }

    /**
     * 改写生成的代码内容
     */
    @Override
    public void postprocess() {
        log.info("Started to AnnotationTypeFixPostProcessor postprocess");
        // 处理所有it方法中的语句
        processItMethodStatements();
        // 处理所有方法内部的BlockStatement
        processMethodBlockStatements();
        log.info("End to AnnotationTypeFixPostProcessor postprocess");
    }

    /**
     * 处理所有的块语句
     */
    private void processMethodBlockStatements() {
        if (arktsUtFile.getMethodBlockStatements().isEmpty()) {
            return;
        }
        for (JavaScriptBlockStatement blockStatement : arktsUtFile.getMethodBlockStatements()) {
            // 对块语句中所有声明语句处理
            processVariableStatements(blockStatement);
        }
    }

    /**
     * 对当前的块语句上所有的声明语句进行处理
     *
     * @param blockStatement 块语句
     */
    private void processVariableStatements(JavaScriptBlockStatement blockStatement) {
        PsiTreeUtil.findChildrenOfType(blockStatement, JavaScriptVariableStatement.class)
                .forEach(variableStatement -> {
                    PsiTreeUtil.findChildrenOfType(variableStatement, JavaScriptVariableDeclaration.class)
                            .forEach(variableDeclaration -> {
                                JavaScriptIdentifierName identifierName = null;
                                JavaScriptTypeAnnotation annotation = null;
                                // Declarations with a single child are skipped, so only those with
                                // something after the name are checked.
                                if (variableDeclaration.getChildren().length > 1) {
                                    for (PsiElement child : variableDeclaration.getChildren()) {
                                        if (child instanceof JavaScriptIdentifierName) {
                                            identifierName = (JavaScriptIdentifierName)child;
                                        } else {
                                            // Children are read in order. If the name x is
                                            // followed by an initializer, the initializer arrives
                                            // while annotation is still null, and x is rewritten.
                                            // If a type annotation child follows the name first,
                                            // it is recorded and the check below does nothing.
                                            if (child instanceof JavaScriptTypeAnnotation) {
                                                annotation = (JavaScriptTypeAnnotation)child;
                                            }
                                            // 标识符没有类型注解时，补充ESObject类型
                                            if (identifierName != null && annotation == null) {
                                                // For a name count this parses the text
                                                // count:ESObject in the variable statement's
                                                // language; a null result leaves the original name
                                                // in place.
                                                ASTNode newIdentifierNameNode = JavaScriptChangeUtil.createStatementFromText(
                                                        project,
                                                        String.format("%s:%s", identifierName.getText(), ES_OBJECT),
                                                        variableStatement.getLanguage(),
                                                        false);
                                                if (newIdentifierNameNode != null) {
                                                    // The parsed node is wrapped as an identifier-name
                                                    // element and replaces the old name, so the type
                                                    // text sits inside the new name node.
                                                    replace(identifierName, new JavaScriptIdentifierNameImpl(newIdentifierNameNode));
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                });
    }

    /**
     * 处理所有itMethod语句
     */
    private void processItMethodStatements() {
        if (arktsUtFile.getItMethodStatements().isEmpty()) {
            return;
        }
        for (JavaScriptExpressionStatement itMethodStatement : arktsUtFile.getItMethodStatements()) {
            // it方法中包含的arkts语句
            if (arktsUtFile.isCorrectArktsUtStatement(itMethodStatement)) {
                // Only the first block statement of the call expression is processed;
                // it-statements rejected by isCorrectArktsUtStatement are left untouched.
                JavaScriptBlockStatement blockStatement = arktsUtFile.getFirstBlockStatementFromExpression(itMethodStatement);
                // 对块语句中所有声明语句处理
                processVariableStatements(blockStatement);
            }
        }
    }
}
