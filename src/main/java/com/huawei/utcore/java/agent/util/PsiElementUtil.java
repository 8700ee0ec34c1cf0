package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.util.PsiTreeUtil;

/**
 * PsiElement操作的工具类
 */
public class PsiElementUtil {
    /**
     * 将元素添加到指定元素之前，并在需要时为新添加的元素添加注释
     */
    public static void addBefore(PsiElement baseElement, PsiElement addElement,
        PsiElement anchor, Project project) {
        // A missing element, addition or anchor makes the call do nothing.
        if (baseElement == null || addElement == null || anchor == null) {
            return;
        }

        if (PostProcessUtil.isCommentFix()) {
            PsiElementFactory psiElementFactory = PsiElementFactory.getInstance(project);
            PsiComment comment = psiElementFactory.createCommentFromText("/*add*/", null);
            // The marker is added as the last child of addElement, so it travels with it into the
            // tree.
            addElement.add(comment);
        }
        baseElement.addBefore(addElement, anchor);
    }

    /**
     * 对元素进行删除操作，也可选为元素及其所对应的注释进行标记操作
     */
    public static void delete(PsiElement psiElement, Project project) {
        // Elements already removed or invalid are ignored.
        if (psiElement == null || !psiElement.isValid()) {
            return;
        }

        if (PostProcessUtil.isCommentFix()) {
            try {
                PsiTreeUtil.findChildrenOfType(psiElement, PsiComment.class).forEach(PsiElement::delete);
            } catch (Exception e) {
                LogUtil.error("psiElement delete fail ", e);
            }
            String text = String.format("/*%s*/", psiElement.getText());
            PsiElementFactory psiElementFactory = PsiElementFactory.getInstance(project);
            PsiComment comment = psiElementFactory.createCommentFromText(text, null);
            psiElement.replace(comment);
        } else {
            // 元素已失效（例如已随其他删除操作移除）时跳过
            if (psiElement.isValid()) {
                psiElement.delete();
            }
        }
    }
}
