package com.huawei.utcore.cxx.utils;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiWhiteSpace;

import java.util.Optional;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PsiElement工具类
 */
public class PsiElementUtil {
    /**
     * build psi element.
     *
     * @param project  project
     * @param text     text
     * @param language language
     * @return {@link PsiElement}
     */
    @Nullable
    public static PsiElement createPsiElementFromText(
            @NotNull Project project,
            @NonNls String text,
            @NotNull Language language
    ) {
        // If the language has no associated file type, the extension falls back to "cpp".
        LanguageFileType languageFileType = language.getAssociatedFileType();
        String ext;
        if (languageFileType == null) {
            ext = "cpp";
        } else {
            ext = languageFileType.getDefaultExtension();
        }
        // The file is non-physical and created from the given text. Only its first child is
        // returned, so text containing several top-level elements loses all but the first.
        PsiFile dummyFile = PsiFileFactory.getInstance(project)
                .createFileFromText("dummy." + ext, language, text, false, true);
        if (dummyFile == null) {
            return null;
        }
        return dummyFile.getFirstChild();
    }

    /**
     * get Downstream sibling node
     *
     * @param nodeNum   nodeNum
     * @param classType nodeType
     * @param psiElement current Psi
     * @param <T> node Type
     * @return optional T
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> getDownstreamSiblingNode(PsiElement psiElement, int nodeNum, Class<? extends T> classType) {
        // Moves nodeNum non-whitespace siblings to the right, skipping PsiWhiteSpace. If the
        // siblings run out first, it stops at the last sibling reached and checks that one
        // instead. A nodeNum of zero or less checks psiElement itself. For example, with nodeNum 2
        // over the siblings "a", whitespace, "b", "c", it lands on "c".
        PsiElement ele = psiElement;
        while (nodeNum > 0) {
            if (ele.getNextSibling() == null) {
                break;
            }
            ele = ele.getNextSibling();
            if (!(ele instanceof PsiWhiteSpace)) {
                nodeNum--;
            }
        };
        if (classType.isInstance(ele)) {
            return Optional.of((T) ele);
        }
        return Optional.empty();
    }
    /**
     * get Upstream sibling node
     * @param nodeNum   nodeNum
     * @param classType nodeType
     * @param psiElement current Psi
     * @param <T> node Type
     * @return optional T
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> getUpstreamSiblingNode(PsiElement psiElement, int nodeNum, Class<? extends T> classType) {
        // Mirrors getDownstreamSiblingNode, moving toward previous siblings. On a short run it
        // stops at the first sibling and tests that one.
        PsiElement ele = psiElement;
        while (nodeNum > 0) {
            if (ele.getPrevSibling() == null) {
                break;
            }
            ele = ele.getPrevSibling();
            if (!(ele instanceof PsiWhiteSpace)) {
                nodeNum--;
            }
        };
        if (classType.isInstance(ele)) {
            return Optional.of((T) ele);
        }
        return Optional.empty();
    }

    /**
     * find Upstream sibling node
     * @param classType nodeType
     * @param psiElement current Psi
     * @param <T> node Type
     * @return optional T
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> findUpstreamSiblingNode(PsiElement psiElement, Class<? extends T> classType) {
        // Unlike the counted search, this checks every previous sibling, whitespace included, and
        // returns the nearest one of classType. It never tests psiElement itself. It returns empty
        // when no sibling matches, because isInstance(null) is false.
        PsiElement ele = psiElement;
        while (ele != null) {
            ele = ele.getPrevSibling();
            if (classType.isInstance(ele)) {
                return Optional.of((T) ele);
            }
        };
        return Optional.empty();
    }
}
