/*
 * Re-indents the body of every lazy block statement in the generated test file. For each block,
 * the range runs from the end of its first whitespace to the block's end. The code style manager
 * adjusts line indentation only within that range.
 */
package com.huawei.utcore.cxx.postprocess;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.impl.source.codeStyle.CodeStyleManagerImpl;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.psi.impl.OCLazyBlockStatementImpl;

import java.util.Collection;

/**
 * 代码格式化的类
 * 思路，遍历所有的lazyBlock的作用区块，从第一个空白之后到区块结尾调整缩进
 */
public class FormatProcessor extends PostProcessor {
    /**
     * 构造方法
     *
     * @param srcMethod   被测方法
     * @param llmTestFile 测试类文件
     */
    public FormatProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }

    @Override
    protected void postProcess() {
        Collection<OCLazyBlockStatementImpl> ocLazyBlockStatements = PsiTreeUtil.findChildrenOfType(llmTestFile,
            OCLazyBlockStatementImpl.class);
        // A block with no whitespace element inside is skipped.
        for (OCLazyBlockStatementImpl ocLazyBlockStatement : ocLazyBlockStatements) {
            // 起始下标 获取第一个空白块结束处的偏移量
            PsiWhiteSpaceImpl psiWhiteSpace = PsiTreeUtil
                .findChildOfType(ocLazyBlockStatement, PsiWhiteSpaceImpl.class);
            if (psiWhiteSpace != null) {
                // 处理LazyBlock里面所有的格式
                int start = psiWhiteSpace.getTextRange().getEndOffset();

                // 结束下标
                int end = ocLazyBlockStatement.getTextRange().getEndOffset();
                // Both offsets come from getTextRange and are therefore file offsets, which is
                // what the range passed with llmTestFile needs.
                CodeStyleManagerImpl.getInstance(project)
                    .adjustLineIndent(llmTestFile, new TextRange(start, end));
            }
        }
    }
}
