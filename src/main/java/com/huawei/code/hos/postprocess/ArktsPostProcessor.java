package com.huawei.code.hos.postprocess;

import com.huawei.code.hos.util.ArktsUtFile;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import java.util.Optional;

/**
 * 后处理器抽象类
 */
public abstract class ArktsPostProcessor {
    public Project project;
    public ArktsUtFile arktsUtFile;

    /**
     * 根据生成的测试代码初始化后处理器
     *
     * @param arktsUtFile 生成的测试代码
     */
    public ArktsPostProcessor(ArktsUtFile arktsUtFile) {
        // The project is taken from the source function, so getSrcFunc() must be non-null when a
        // subclass is built.
        this.project = arktsUtFile.getSrcFunc().getProject();
        this.arktsUtFile = arktsUtFile;
    }

    /**
     * arkts代码后处理接口
     */
    public abstract void postprocess();

    /**
     * 在写事务锁中执行arkts后处理流程
     */
    public void arktsPostProcessInWriteAction() {
        // Every PSI edit done by postprocess() must run inside this write action; calling
        // postprocess() directly edits the tree outside a write command.
        WriteCommandAction.runWriteCommandAction(project, this::postprocess);
    }

    /**
     * 指定新增的节点作为基础节点的最后一个子节点
     *
     * @param baseElement 基础节点
     * @param addedElement 新增节点
     */
    public void addElement(PsiElement baseElement, PsiElement addedElement) {
        // Null inputs are skipped silently, so callers may pass lookup results without checking
        // them first.
        if (baseElement == null || addedElement == null) {
            return;
        }
        baseElement.add(addedElement);
    }

    /**
     * 指定新增的节点添加到指定节点之前
     *
     * @param baseElement 基础节点
     * @param addedElement 新增节点
     * @param anchor 锚点
     */
    public void addBefore(PsiElement baseElement, PsiElement addedElement, PsiElement anchor) {
        if (baseElement == null || addedElement == null || anchor == null) {
            return;
        }
        baseElement.addBefore(addedElement, anchor);
    }

    /**
     * 指定新增的节点添加到指定节点之后
     *
     * @param baseElement 基础节点
     * @param addedElement 新增节点
     * @param anchor 锚点
     */
    public void addAfter(PsiElement baseElement, PsiElement addedElement, PsiElement anchor) {
        if (baseElement != null && addedElement != null && anchor != null) {
            baseElement.addAfter(addedElement, anchor);
        }
    }

    /**
     * 删除当前节点
     *
     * @param element 要删除的节点
     */
    public void delete(PsiElement element) {
        if (element == null) {
            return;
        }
        element.delete();
    }

    /**
     * 替换当前节点
     *
     * @param baseElement 被替换的节点
     * @param newElement 替换的节点
     */
    public void replace(PsiElement baseElement, PsiElement newElement) {
        if (baseElement == null || newElement == null) {
            return;
        }
        baseElement.replace(newElement);
    }

    /**
     * 获取同级节点下游指定数量非WhiteSpace的节点
     *
     * @param psiElement 起始节点
     * @param nodeNum 游标向下移动的兄弟节点数量
     * @param classType 目标类型
     */
    public <T> Optional<T> getDownstreamSiblingNode(PsiElement psiElement, int nodeNum, Class<? extends T> classType) {
        // The loop counts only non-whitespace siblings: each whitespace step gives the count back.
        // With nodeNum 2 over "a", " ", "b", " ", "c", it ends on "c".
        PsiElement ele = psiElement;
        while (nodeNum-- > 0) {
            // At the last sibling the loop stops and the cursor stays put, even when that sibling
            // is whitespace.
            if (ele.getNextSibling() == null) {
                break;
            }
            ele = ele.getNextSibling();
            if (ele instanceof PsiWhiteSpace) {
                nodeNum++;
            }
        }
        // The result is empty when the node reached is not of the requested type, including when
        // the chain ended early.
        if (classType.isInstance(ele)) {
            return Optional.of((T) ele);
        }
        return Optional.empty();
    }
}
