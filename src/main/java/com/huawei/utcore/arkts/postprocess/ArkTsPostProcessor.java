package com.huawei.utcore.arkts.postprocess;

import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import java.util.Optional;

/**
 * ArkTS后处理
 */
public abstract class ArkTsPostProcessor {
    /**
     * project
     */
    protected final Project project;
    /**
     * arkts UT file
     */
    protected final ArkTsUTFile arktsUtFile;

    /**
     * ArkTsPostProcessor
     *
     * @param arktsUtFile {@link ArkTsUTFile}
     */
    public ArkTsPostProcessor(ArkTsUTFile arktsUtFile) {
        // Both fields are fixed here; subclasses read project for PSI factories and arktsUtFile
        // for the statements they edit.
        this.project = arktsUtFile.getSrcFunc().getProject();
        this.arktsUtFile = arktsUtFile;
    }

    /**
     * 后处理
     */
    public abstract void postProcess();

    /**
     * arktsPostProcessInWriteAction
     */
    public void arktsPostProcessInWriteAction() {
        // PSI edits such as add, delete and replace require a write command, so postProcess should
        // run through this entry point.
        WriteCommandAction.runWriteCommandAction(project, this::postProcess);
    }

    /**
     * 元素添加新的子元素
     *
     * @param baseElement  被添加子元素的父元素
     * @param addedElement 需要增加的元素
     */
    public void addElement(PsiElement baseElement, PsiElement addedElement) {
        // The helpers below silently skip null arguments, so callers may pass lookup results
        // without checking them.
        if (baseElement == null || addedElement == null) {
            return;
        }
        baseElement.add(addedElement);
    }

    /**
     * 前元素添加新元素
     *
     * @param baseElement   被添加元素的父元素
     * @param addedElement  需要增加的元素
     * @param anchorElement 基准元素
     */
    public void addBefore(PsiElement baseElement, PsiElement addedElement, PsiElement anchorElement) {
        if (baseElement == null || addedElement == null || anchorElement == null) {
            return;
        }
        baseElement.addBefore(addedElement, anchorElement);
    }

    /**
     * 后元素添加新元素
     *
     * @param baseElement   被添加元素的父元素
     * @param addedElement  需要增加的元素
     * @param anchorElement 基准元素
     */
    public void addAfter(PsiElement baseElement, PsiElement addedElement, PsiElement anchorElement) {
        if (baseElement == null || addedElement == null || anchorElement == null) {
            return;
        }
        baseElement.addAfter(addedElement, anchorElement);
    }

    /**
     * 删除psi元素
     *
     * @param element 需要删除的元素
     */
    public void delete(PsiElement element) {
        if (element == null) {
            return;
        }
        element.delete();
    }

    /**
     * 使用新元素替换旧元素
     *
     * @param oldElement 旧元素
     * @param newElement 新元素
     */
    public void replace(PsiElement oldElement, PsiElement newElement) {
        if (oldElement == null || newElement == null) {
            return;
        }
        oldElement.replace(newElement);
    }

    /**
     * 获取下游兄弟元素
     *
     * @param currentPsiElement 当前PsiElement元素
     * @param downwardStep      向下走的步数
     * @param classType         目标元素的类型
     * @param <T>               获取目标类型
     * @return 转化类型后的结果
     */
    public <T> Optional<T> getDownstreamSiblingNode(PsiElement currentPsiElement, int downwardStep,
                                                    Class<? extends T> classType) {
        PsiElement index = currentPsiElement;
        if (index == null) {
            return Optional.empty();
        }
        int step = downwardStep;
        // Whitespace siblings do not count as steps. At the last sibling the loop stops and the
        // index stays put, so the result may be the final sibling rather than empty.
        while (step > 0) {
            if (index.getNextSibling() == null) {
                break;
            }
            index = index.getNextSibling();
            if (index instanceof PsiWhiteSpace) {
                continue;
            }
            step = step - 1;
        }
        if (classType.isInstance(index)) {
            return Optional.of((T)index);
        }
        return Optional.empty();
    }
}
