/*
 * Deletes the first comment that follows, as a sibling, the last function definition in the
 * generated test file. Only that one comment is removed. Comments elsewhere in the file stay.
 */
package com.huawei.utcore.cxx.postprocess;

import com.intellij.psi.PsiComment;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCPsiFile;

import java.util.Collection;

/**
 * 去除大模型生成的用例后方注释
 */
public class CommentProcessor extends PostProcessor {
    /**
     * 处理类的构造方法
     *
     * @param srcMethod   被测方法
     * @param llmTestFile 测试类文件
     */
    public CommentProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }

    @Override
    protected void postProcess() {
        Collection<OCFunctionDefinition> childrenOfType = PsiTreeUtil
            .findChildrenOfType(llmTestFile, OCFunctionDefinition.class);
        // Reducing to the second element of each pair leaves the last definition in document
        // order.
        OCFunctionDefinition lastFunctionDefinition = childrenOfType.stream().reduce((first, second) -> second)
            .orElse(null);
        PsiComment psiComment = PsiTreeUtil.getNextSiblingOfType(lastFunctionDefinition, PsiComment.class);

        // If no comment sibling follows the last definition, the file is left as it is.
        if (psiComment != null) {
            psiComment.delete();
        }
    }
}
