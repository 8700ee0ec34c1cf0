/*
 * Merges the code of child results into the parent's prompt text, from the bottom up. For each sub
 * result of a parent that has text, FUNCTION and PROPERTY results are only recursed into. Any
 * other sub result is first collapsed through empty single-child wrappers, then assembled itself,
 * then spliced into the parent where the parent's insert key points. Because a sub result is
 * assembled before it is spliced, a grandchild's code reaches the root through its parent. Build
 * results are walked after the sub results. All edits run inside one write command action.
 */
package com.huawei.snap.chat.ux.ability.handler;

import com.huawei.snap.chat.ux.ability.util.CodeProcessUtil;
import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.huawei.snap.chat.ux.enums.CreatePromptType;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拼接function后置处理
 *
 */
public class FunctionAssembleHandler extends AbstractPostProcessHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionAssembleHandler.class);

    /**
     * 传递工程信息的构造方法
     *
     * @param project 执行后置处理的工程对象
     */
    public FunctionAssembleHandler(Project project) {
        super(project);
    }

    @Override
    protected void postProcess(CreatePromptResult promptResult) {
        WriteCommandAction.runWriteCommandAction(project, () -> assemblesComponent(promptResult));
    }

    private void assemblesComponent(CreatePromptResult component) {
        if (component == null) {
            return;
        }
        // Sub results of a parent with blank text are neither spliced nor walked; only its build
        // results are then walked.
        if (component.getSubResults() != null && StringUtils.isNotBlank(component.getPromptText())) {
            for (CreatePromptResult subResult : component.getSubResults()) {
                // These sub results are assembled in their own right but are not spliced into this
                // parent here.
                if (subResult.getPromptType() == CreatePromptType.FUNCTION
                    || subResult.getPromptType() == CreatePromptType.PROPERTY) {
                    assemblesComponent(subResult);
                    continue;
                }

                // 判断是否有单独的子结果集
                while (StringUtils.isEmpty(subResult.getPromptText()) && subResult.getSubResults() != null
                    && subResult.getSubResults().size() == 1) {
                    // A result with empty text and exactly one sub result is replaced by that sub
                    // result, repeatedly. Its code therefore goes straight to this parent. Only
                    // the local variable changes, not the list.
                    subResult = subResult.getSubResults().get(0);
                }

                // 递归置于最底层后向上拼接
                assemblesComponent(subResult);

                // 向父层拼接
                compileFunctions(subResult, component);
            }
        }
        // Build results are iterated without a null check.
        component.getBuildResultList().forEach(this::assemblesComponent);
    }

    /**
     * 匹配函数位置并插入代码
     *
     * @param func 哪一个函数引用
     * @param parent 存储生成代码的节点
     */
    private void compileFunctions(CreatePromptResult func, CreatePromptResult parent) {
        // If either side has no usable content, the splice is skipped with a warning.
        if (CodeProcessUtil.isCreatePromptEmpty(func) || CodeProcessUtil.isCreatePromptEmpty(parent)) {
            LOGGER.warn("File has no context!");
            return;
        }

        PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
        // The parent text is reparsed on every call, and it is written back at the end, so each
        // splice sees the earlier ones.
        PsiFile temp = psiFileFactory.createFileFromText("temp", TYPE_SCRIPT, parent.getPromptText());

        final String insertStr = func.getPromptText();
        PsiFile insert = psiFileFactory.createFileFromText("insert", TYPE_SCRIPT, insertStr);

        // The target is found in the parent by its insert key, using the child's prompt type as
        // the lookup mode.
        PsiElement functionBody = CodeProcessUtil.getCodeByIdentityName(temp, parent.getInsertKey(),
            func.getPromptType());
        if (functionBody == null) {
            LOGGER.warn("File has no context!");
            return;
        }
        // If the target has a block, the code goes after the sibling before the block's last
        // child, which places it after code already spliced there. If there is no block, a new
        // "{code}" block is added after the parent of the call that getPrimaryCall finds, inside
        // that parent's own parent.
        PsiElement insertPoint = CodeProcessUtil.getBlockContext(functionBody);
        if (insertPoint == null) {
            PsiElement call = CodeProcessUtil.getPrimaryCall(functionBody);
            if (call == null || call.getParent() == null || call.getParent().getParent() == null) {
                LOGGER.warn("File has no context!");
                return;
            }
            PsiFile block = psiFileFactory.createFileFromText("block", TYPE_SCRIPT,
                String.format("{%s}", insert.getText()));
            call.getParent().getParent().addAfter(block, call.getParent());
        } else if (insertPoint.getLastChild() != null && insertPoint.getLastChild().getPrevSibling() != null) {
            insertPoint.addAfter(insert, insertPoint.getLastChild().getPrevSibling());
        }

        // The text is written back even when nothing was inserted.
        parent.setPromptText(temp.getText());
    }
}
