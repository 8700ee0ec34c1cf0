/*
 * Base for the passes that edit a generated test file. Each subclass implements postProcess, and
 * callers run it through postProcessInWriteAction so that all PSI changes happen inside one write
 * command. The constructor derives the source file and project from srcMethod. The helpers wrap
 * add, addBefore, addAfter, delete and replace so that they do nothing on null input, and
 * getDownstreamSiblingNode walks siblings while skipping whitespace.
 */
package com.huawei.utcore.cxx.postprocess;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCPsiFile;

import java.util.List;
import java.util.Optional;

public abstract class PostProcessor {

    /**
     * Lists, in order, the parameter types of the two-argument constructor that each subclass
     * shown declares.
     */
    public static final List<Class<?>> CONSTRUCTOR_CLASSES = List.of(OCFunctionDefinition.class, OCPsiFile.class);

    /**
     * 源文件方法
     */
    protected final OCFunctionDefinition srcMethod;

    /**
     * 源文件
     */
    protected final OCPsiFile srcFile;

    /**
     * LLM 生成的测试文件
     */
    protected final OCPsiFile llmTestFile;

    /**
     * 项目
     */
    protected final Project project;

    /**
     * 构造函数
     *
     * @param srcMethod   源文件方法
     * @param llmTestFile LLM生成的测试文件
     */
    public PostProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        this.srcMethod = srcMethod;
        // srcMethod must not be null, because it is dereferenced here and below; llmTestFile is
        // stored without any check.
        this.srcFile = srcMethod.getContainingOCFile();
        this.llmTestFile = llmTestFile;
        this.project = srcMethod.getProject();
    }

    /**
     * 后处理方法
     */
    protected abstract void postProcess();

    /**
     * 运行后处理
     */
    public void postProcessInWriteAction() {
        // PSI changes need a write action, so this wraps postProcess in a single command on the
        // project rather than having it called directly.
        WriteCommandAction.runWriteCommandAction(project, this::postProcess);
    }

    /**
     * 添加psi元素
     *
     * @param baseElement  基础元素
     * @param addedElement 添加元素
     */
    public void addElement(PsiElement baseElement, PsiElement addedElement) {
        // Null arguments are ignored silently, so callers get no signal that nothing was added.
        if (baseElement == null || addedElement == null) {
            return;
        }
        baseElement.add(addedElement);
    }

    /**
     * 在锚点前添加psi元素
     *
     * @param baseElement  基础元素
     * @param addedElement 添加元素
     * @param anchor       锚点元素
     */
    public void addBefore(PsiElement baseElement, PsiElement addedElement, PsiElement anchor) {
        if (baseElement == null || addedElement == null || anchor == null) {
            return;
        }
        baseElement.addBefore(addedElement, anchor);
    }

    /**
     * 在锚点后添加psi元素
     *
     * @param baseElement  基础元素
     * @param addedElement 添加元素
     * @param anchor       锚点元素
     */
    public void addAfter(PsiElement baseElement, PsiElement addedElement, PsiElement anchor) {
        if (baseElement == null || addedElement == null || anchor == null) {
            return;
        }
        baseElement.addAfter(addedElement, anchor);
    }

    /**
     * 删除psi元素
     *
     * @param element 待删除元素
     */
    public void delete(PsiElement element) {
        if (element == null) {
            return;
        }
        element.delete();
    }

    /**
     * 替换psi元素
     *
     * @param baseElement 基础元素
     * @param newElement  新增元素
     */
    public void replace(PsiElement baseElement, PsiElement newElement) {
        if (baseElement == null || newElement == null) {
            return;
        }
        baseElement.replace(newElement);
    }

    /**
     * 找后续第n个非空白元素
     *
     * @param psiElement 元素
     * @param nodeNum    下游节点数
     * @param classType  下游节点类型
     * @return 后续第n个非空白元素
     */
    public <T> Optional<T> getDownstreamSiblingNode(PsiElement psiElement, int nodeNum, Class<? extends T> classType) {
        // Whitespace siblings are skipped, but comments count as steps. With nodeNum 2 from "a" in
        // "a b c" the result is c. If the siblings run out first, the last one reached is tested;
        // with nodeNum 0 or less, psiElement itself is tested. psiElement must not be null.
        PsiElement ele = psiElement;
        int tempNodeNum = nodeNum;
        while (tempNodeNum > 0) {
            if (ele.getNextSibling() == null) {
                break;
            }
            ele = ele.getNextSibling();
            if (ele instanceof PsiWhiteSpace) {
                continue;
            }
            tempNodeNum--;
        }
        // An element of the wrong type yields empty rather than a cast failure.
        if (classType.isInstance(ele)) {
            return Optional.of(classType.cast(ele));
        }
        return Optional.empty();
    }
}
