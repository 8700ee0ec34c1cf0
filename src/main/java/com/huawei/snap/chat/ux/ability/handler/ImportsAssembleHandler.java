/*
 * Adds import declarations to the generated code of the root result only; sub results are not
 * touched. For each entry in the class-name set, it builds one import element. It inserts each
 * element before the first top-level export declaration of the parsed prompt text, then stores the
 * new text.
 */
package com.huawei.snap.chat.ux.ability.handler;

import com.huawei.ace.language.postfix.JavaScriptElementGenerator;
import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.util.Arrays;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后置处理依赖替换类
 *
 */
public class ImportsAssembleHandler extends AbstractPostProcessHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImportsAssembleHandler.class);

    /**
     * The generator is asked for this element type, so each class-name string is parsed as an
     * import declaration.
     */
    private static final Class<JavaScriptImportDeclaration> IMPORT_CLASS = JavaScriptImportDeclaration.class;

    /**
     * 传递工程信息的构造方法
     *
     * @param project 执行后置处理的工程对象
     */
    public ImportsAssembleHandler(Project project) {
        super(project);
    }

    /**
     * 初始化修正类的依赖文件
     * 插入代码依赖的类型对象
     *
     * @param promptResult doc和命令识别修正后的代码实体
     */
    @Override
    protected void postProcess(CreatePromptResult promptResult) {
        // A null or empty set leaves the text unchanged and only logs.
        Set<String> dependencies = promptResult.getClassNameList();
        if (CollectionUtils.isEmpty(dependencies)) {
            LOGGER.warn("no import");
            return;
        }
        WriteCommandAction.runWriteCommandAction(project, () -> {
            PsiFile psiFile = PsiFileFactory.getInstance(project)
                .createFileFromText("codeSearch", TYPE_SCRIPT, promptResult.getPromptText());

            // Only direct children of the file are searched. The first export declaration is the
            // anchor; without one the text is left unchanged.
            PsiElement codeBody = Arrays.stream(psiFile.getChildren())
                .filter(psiElement -> psiElement instanceof JavaScriptExportDeclaration)
                .findFirst()
                .orElse(null);
            if (codeBody == null) {
                return;
            }
            JavaScriptElementGenerator generator =
                JavaScriptElementGenerator.getInstance(project);
            // Each entry must be the text of an import statement. Every import goes right before
            // the export, so they come out in the set's iteration order, below any earlier
            // top-level content.
            dependencies.forEach(classInfo -> psiFile.addBefore(
                generator.createFromText(IMPORT_CLASS, TYPE_SCRIPT, classInfo),
                codeBody));
            // Written back only when an anchor was found.
            promptResult.setPromptText(psiFile.getText());
        });
    }
}
