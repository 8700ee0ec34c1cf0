/*
 * Rewrites the argument lists of calls in generated TypeScript prompt text. It walks the result
 * tree depth first through sub results and build results. For each result with a param map and
 * prompt text, it parses the text into a temporary PSI file. For each map entry, it finds the
 * first element whose text equals the key and replaces the parenthesised list right after it with
 * "(value)". The edited text is then written back. All PSI edits run inside one write command
 * action.
 */
package com.huawei.snap.chat.ux.ability.handler;

import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 函数的参数更新定义
 * 后置构建处理时参数的追加
 *
 */
public class AddParamHandler extends AbstractPostProcessHandler {

    /**
     * 构造方法
     *
     * @param project 执行后置处理的工程对象
     */
    public AddParamHandler(Project project) {
        super(project);
    }

    @Override
    protected void postProcess(CreatePromptResult promptResult) {
        // PSI changes must happen inside a write action; the whole tree is handled in one command.
        WriteCommandAction.runWriteCommandAction(project, () -> addParamRecursively(promptResult));
    }

    /**
     * 递归组装参数
     *
     * @param component buildResult引用
     */
    private void addParamRecursively(CreatePromptResult component) {
        if (component == null) {
            return;
        }

        // Descendants are edited before this result's own text. Both child lists are iterated
        // without a null check.
        component.getSubResults().forEach(this::addParamRecursively);
        component.getBuildResultList().forEach(this::addParamRecursively);

        Map<String, String> paramCode = component.getParamCode();
        // With no map entries or no prompt text there is nothing to rewrite.
        if (paramCode == null || paramCode.isEmpty() || StringUtils.isBlank(component.getPromptText())) {
            return;
        }

        // 创建临时文件存储代码函数
        PsiFile temp = PsiFileFactory.getInstance(project)
            .createFileFromText("temp", TYPE_SCRIPT, component.getPromptText());
        // addParam edits temp in place; its text is read back right after.
        addParam(temp, paramCode);

        // 将添加完参数后的组件重新添加回去
        component.setPromptText(temp.getText());
    }

    /**
     * k-l语义添加函数参数
     *
     * @param content 代码函数上下文
     * @param map 需要修改的参数数据
     */
    private void addParam(PsiElement content, Map<String, String> map) {
        if (MapUtils.isEmpty(map)) {
            return;
        }
        PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
        map.forEach((k, v) -> {
            // Entries with a blank name or blank argument text are skipped.
            if (k.isBlank() || v.isBlank()) {
                return;
            }
            // This is the first element, in pre-order, whose whole text equals the key, such as a
            // call's identifier.
            PsiElement element = findParamInFunc(content, k);
            PsiElement lastParam = null;
            PsiElement firstParam = null;
            // The rewrite only happens when the very next sibling is the "(" token.
            if (element != null && element.getNextSibling() != null && "(".equals(element.getNextSibling().getText())) {
                firstParam = element.getNextSibling();
                lastParam = element.getNextSibling();
                // The loop walks from "(" to the sibling just before ")", and the next line steps
                // onto ")". For foo(a, b), firstParam is "(" and lastParam is ")". With no ")"
                // sibling, lastParam ends as null and the entry is skipped.
                while (lastParam.getNextSibling() != null && !")".equals(lastParam.getNextSibling().getText())) {
                    lastParam = lastParam.getNextSibling();
                }
                lastParam = lastParam.getNextSibling();
            }
            if (firstParam != null && firstParam.getParent() != null && lastParam != null) {
                // This removes "(" through ")" inclusive, then parses "(v)" and inserts it right
                // after the name. Example: the entry foo to "x, y" turns foo(a) into foo(x, y).
                firstParam.getParent().deleteChildRange(firstParam, lastParam);
                PsiFile param = psiFileFactory.createFileFromText("param", TYPE_SCRIPT, String.format("(%s)", v));
                element.getParent().addAfter(param, element);
            }
        });
    }

    /**
     * 返回函数节点
     *
     * @param content 子节点引用
     * @param funcName 函数节点名
     * @return 函数结点
     */
    private PsiElement findParamInFunc(PsiElement content, String funcName) {
        // Pre-order search: the node itself, then its first child's subtree, then its following
        // siblings. Because whole text is compared, a parent whose full text equals the name is
        // returned before its leaf. Recursion along siblings adds one stack frame per sibling.
        if (content == null) {
            return null;
        }
        if (content.getText().equals(funcName)) {
            return content;
        }
        PsiElement result = findParamInFunc(content.getFirstChild(), funcName);
        if (result == null) {
            result = findParamInFunc(content.getNextSibling(), funcName);
        }
        return result;
    }
}
