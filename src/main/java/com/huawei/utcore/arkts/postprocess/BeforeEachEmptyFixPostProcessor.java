/*
 * Removes beforeEach, beforeAll, afterEach and afterAll calls whose arrow-function body is empty
 * from a generated ArkTS unit test. Each common method statement is stored in currStatement, then
 * every block statement under it is checked; when a block is the arrow body of a call to one of
 * those names and holds either nothing or only whitespace, the whole stored statement is deleted.
 * The consumer reads currStatement, so processExpressionStatement must set it before the blocks
 * are walked.
 */
package com.huawei.utcore.arkts.postprocess;

import com.google.common.collect.Sets;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.impl.JavaScriptArrowFunctionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptBlockStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptCallExpressionImpl;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * ArkTS BeforeEach、AfterEach、BeforeAll、AfterAll 空方法后处理
 */
public class BeforeEachEmptyFixPostProcessor extends ArkTsPostProcessor {
    /**
     * Call names whose empty bodies are removed; a call to any other name is left alone even when
     * its body is empty.
     */
    private static final Set<String> COMMON_METHODS = Sets.newHashSet("beforeEach", "beforeAll", "afterEach",
        "afterAll");
    private static final int TWO_CHILDREN = 2;
    private static final int THREE_CHILDREN = 3;
    /**
     * Statement being walked now, set per statement and read by the block consumer to know what to
     * delete.
     */
    private JavaScriptExpressionStatement currStatement;

    /**
     * BeforeEachEmptyFixPostProcessor
     *
     * @param arktsUtFile {@link ArkTsUTFile}
     */
    public BeforeEachEmptyFixPostProcessor(ArkTsUTFile arktsUtFile) {
        super(arktsUtFile);
    }

    @Override
    public void postProcess() {
        LogUtil.info("Started to BeforeEachEmptyFixPostProcessor postprocess");
        processCommonMethodStatements();
        LogUtil.info("End to BeforeEachEmptyFixPostProcessor postprocess");
    }

    private void processExpressionStatement(JavaScriptExpressionStatement expressionStatement) {
        // 用于后序定位删除的
        currStatement = expressionStatement;
        // Checks every block statement found under the statement, not only the direct arrow body;
        // isRightBlockStatement filters out the rest.
        PsiTreeUtil.findChildrenOfType(expressionStatement, JavaScriptBlockStatementImpl.class)
            .forEach(dealWithBlockStatement());
    }

    private void processCommonMethodStatements() {
        arktsUtFile.getCommonMethodStatements().forEach(this::processExpressionStatement);
    }

    @NotNull
    private Consumer<JavaScriptBlockStatementImpl> dealWithBlockStatement() {
        return blockStatement -> {
            // 1. 筛选不满足条件的元素，直接返回
            if (!isRightBlockStatement(blockStatement)) {
                return;
            }

            // 2. 确定类型、找到对应的下层元素，用于后续做相关判断
            List<PsiElement> children = Arrays.stream(blockStatement.getChildren()).toList();
            // 2.1 判断是否是一个空元素，即{}
            if (children.size() == TWO_CHILDREN) {
                // Two children are taken as just the braces `{}`, so the whole call statement such
                // as `beforeEach(() => {})` is removed.
                delete(currStatement);
            }

            // 2.2 判断是否为{\n}
            if (children.size() == THREE_CHILDREN) {
                // With three children, a whitespace middle child means the body is `{`, a line
                // break and `}`, which is also treated as empty.
                PsiElement secondEle = children.get(1);
                if (secondEle instanceof PsiWhiteSpace) {
                    delete(currStatement);
                }
            }
        };
    }

    /**
     * Accepts a block only if its parent is an arrow function and, four levels up from the block,
     * a call expression whose first child's text is one of COMMON_METHODS; a missing ancestor at
     * any level rejects it.
     */
    private Boolean isRightBlockStatement(JavaScriptBlockStatementImpl blockStatement) {
        // 1. 筛选指向，必须是箭头函数
        PsiElement statementParent = blockStatement.getParent();
        if (!(statementParent instanceof JavaScriptArrowFunctionImpl)) {
            return false;
        }

        // 2. 对关键字本身进行判断，必须在关键词之列
        PsiElement statementParentParent = statementParent.getParent();
        if (statementParentParent == null) {
            return false;
        }
        PsiElement parentParentParent = statementParentParent.getParent();
        if (parentParentParent == null) {
            return false;
        }
        PsiElement callStatement = parentParentParent.getParent();
        if (callStatement == null) {
            return false;
        }
        List<PsiElement> arr = Arrays.stream(callStatement.getChildren()).toList();
        // For `beforeAll(() => {})` the first child of the call is the callee text `beforeAll`,
        // which is in the set.
        return callStatement instanceof JavaScriptCallExpressionImpl && COMMON_METHODS.contains(arr.get(0).getText());
    }
}
