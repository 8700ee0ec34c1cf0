/*
 * Inserts extra code into named members of generated TypeScript. It walks the result tree depth
 * first through sub results and build results. For each result with a property map and prompt
 * text, it parses the text. For each map entry, it looks up the element named by the key through
 * CodeProcessUtil in IN_FUNCTION mode and inserts the entry's parsed code into it. The edited text
 * is then written back. All edits run inside one write command action.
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

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 属性更新定义
 * 后置构建处理时属性的追加
 *
 */
public class AddPropertyHandler extends AbstractPostProcessHandler {

    /**
     * 传递工程信息的构造方法
     *
     * @param project 执行后置处理的工程对象
     */
    public AddPropertyHandler(Project project) {
        super(project);
    }

    @Override
    protected void postProcess(CreatePromptResult promptResult) {
        // PSI changes must happen inside a write action; the whole tree is handled in one command.
        WriteCommandAction.runWriteCommandAction(project, () -> addPropertyRecursively(promptResult));
    }

    /**
     * 递归组装属性
     *
     * @param component 构建结果
     */
    private void addPropertyRecursively(CreatePromptResult component) {
        if (component == null) {
            return;
        }

        // Descendants are edited first. Both child lists are iterated without a null check.
        component.getSubResults().forEach(this::addPropertyRecursively);
        component.getBuildResultList().forEach(this::addPropertyRecursively);

        Map<String, String> propertyCode = component.getPropertyCode();
        // With no map entries or no prompt text there is nothing to insert.
        if (propertyCode == null || propertyCode.isEmpty() || StringUtils.isBlank(component.getPromptText())) {
            return;
        }

        // 创建临时文件存储代码函数
        PsiFile temp = PsiFileFactory.getInstance(project)
            .createFileFromText("temp", TYPE_SCRIPT, component.getPromptText());
        addProperty(temp, propertyCode);

        // 将添加完属性后的组件重新添加回去
        component.setPromptText(temp.getText());
    }

    /**
     * k-l语义添加函数的属性
     *
     * @param content 代码函数上下文
     * @param map 属性数据
     */
    private void addProperty(PsiElement content, Map<String, String> map) {
        if (MapUtils.isEmpty(map)) {
            return;
        }
        PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
        map.forEach((k, v) -> {
            if (StringUtils.isBlank(k) || StringUtils.isBlank(v)) {
                return;
            }
            // An entry whose key names no element is skipped.
            PsiElement value = CodeProcessUtil.getCodeByIdentityName(content, k, CreatePromptType.IN_FUNCTION);

            if (value == null) {
                return;
            }

            // The value is parsed as its own TypeScript file and inserted as one child.
            PsiFile temp = psiFileFactory.createFileFromText("Property", TYPE_SCRIPT, v);
            // Placement rule: an empty element gets the code as its only child. If the element
            // ends with ";", the code goes before it so the terminator stays last. Otherwise the
            // code is appended after the last child.
            if (value.getLastChild() == null) {
                value.add(temp);
            } else if (";".equals(value.getLastChild().getText())) {
                value.addBefore(temp, value.getLastChild());
            } else {
                value.addAfter(temp, value.getLastChild());
            }
        });
    }
}
