/*
 * Deletes a whole hook call statement, such as beforeEach or afterAll, when the arrow function
 * passed to it has an empty body. The constructor re-initialises the shared ArktsUtFile with its
 * own original file and source function before postprocess runs. postprocess walks each common
 * method statement and records it in currStatement. It then hands every block statement inside to
 * a consumer, which checks whether the block is an arrow function body belonging to one of the
 * four hook calls and, if it looks empty, deletes the recorded statement.
 */
package com.huawei.code.hos.postprocess.impl;

import com.google.common.collect.Sets;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.impl.JavaScriptArrowFunctionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptBlockStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptCallExpressionImpl;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.psi.JavaScriptFile;
import com.huawei.code.hos.postprocess.ArktsPostProcessor;
import com.huawei.code.hos.util.ArktsUtFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  beforeEach/beforeAll/afterEach/afterAll内的块语句为空时，删除整个语句
 */
public class BeforeEachEmptyFixPostProcessor extends ArktsPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(BeforeEachEmptyFixPostProcessor.class);
    /**
     * Hook names compared with the text of the first child of the enclosing call expression; the
     * match is exact and case-sensitive.
     */
    private static final Set<String> METHOD = Sets.newHashSet(
            "beforeEach",
            "beforeAll",
            "afterEach",
            "afterAll"
    );
    /**
     * Statement currently being walked; the block-statement consumer has no other link to it, so
     * it must be set before each forEach.
     */
    private JavaScriptExpressionStatement currStatement;

    public BeforeEachEmptyFixPostProcessor(ArktsUtFile arktsUtFile) {
        super(arktsUtFile);
        // 初始化对象信息
        JavaScriptFile file = arktsUtFile.getOriginalFile();
        JavaScriptFunction srcFunc = arktsUtFile.getSrcFunc();
        // init is called with the values the object already holds, before postprocess reads
        // getCommonMethodStatements.
        arktsUtFile.init(file, srcFunc);
    }

    /**
     * 改写生成的代码内容
     */
    @Override
    public void postprocess() {
        log.info("Started to BeforeEachEmptyFixPostProcessor postprocess");
        processCommonMethodStatements(arktsUtFile.getCommonMethodStatements());
        log.info("End to BeforeEachEmptyFixPostProcessor postprocess");
    }

    private void processExpressionStatement(JavaScriptExpressionStatement statement) {
        currStatement = statement;
        PsiTreeUtil.findChildrenOfType(statement, JavaScriptBlockStatementImpl.class)
            .forEach(dealWithBlockStatement());
    }

    private void processCommonMethodStatements(List<JavaScriptExpressionStatement> commomMethods) {
        commomMethods.forEach(this::processExpressionStatement);
    }

    @NotNull
    private Consumer<JavaScriptBlockStatementImpl> dealWithBlockStatement() {
        return blockStatement -> {
            if (!isRightBlockStatement(blockStatement)) {
                return;
            }

            List<PsiElement> children = Arrays.stream(blockStatement.getChildren()).toList();
            // Two children, or three with whitespace as the second, count as an empty body. For
            // example, three children whose middle one is whitespace lead to deletion, while a
            // real statement in the body raises the count or changes the middle element.
            if (children.size() == 2) {
                delete(currStatement);
            }
            if (children.size() == 3) {
                PsiElement secondEle = children.get(1);
                if (secondEle instanceof PsiWhiteSpace) {
                    delete(currStatement);
                }
            }
        };
    }

    private Boolean isRightBlockStatement(JavaScriptBlockStatementImpl blockStatement) {
        if (blockStatement.getParent() instanceof JavaScriptArrowFunctionImpl) {
            // Climbs four parents from the block. The node there must be a call expression whose
            // first child's text is a hook name, so blocks of other arrow functions are ignored.
            PsiElement callStatement = blockStatement.getParent().getParent().getParent().getParent();
            List<PsiElement> arr = Arrays.stream(callStatement.getChildren()).toList();
            return callStatement instanceof JavaScriptCallExpressionImpl
                    && METHOD.contains(arr.get(0).getText());
        }
        return false;
    }
}
