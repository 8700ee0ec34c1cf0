package com.huawei.codemate.codecore.preprocessing.intention;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

/**
 * Collects the PSI element at the caret, its neighbours and its enclosing native, method and class
 * elements.
 */
public class JavaIntentionRecognizer extends IntentionRecognizer {

    @Override
    public <T extends PsiElement, E extends PsiElement, G extends PsiElement>
    TaskCharacteristics analyzeTaskCharacteristics(String triggerType, Project project, PsiFile psiFile, int offset,
                                                   Class<T> nativeType, Class<E> methodType, Class<G> classType) {
        // Find the element at the offset of the triggered location
        PsiElement currentElement = psiFile.findElementAt(offset);
        // Neighbour fields stay null when no element is found at the offset, e.g. past the end of
        // the file.
        PsiElement nextElement = null;
        PsiElement prevElement = null;
        PsiElement parentElement = null;
        PsiElement greatParentElement = null;
        // Collect the neighbours of the current element
        if (currentElement != null) {
            // Previous sibling
            prevElement = currentElement.getPrevSibling();
            // Next sibling
            nextElement = currentElement.getNextSibling();
            // Parent element
            parentElement = currentElement.getParent();
        }
        // The stored great parent is the parent's previous sibling, not the grandparent.
        if (parentElement != null) {
            // Previous sibling of the parent
            greatParentElement = parentElement.getPrevSibling();
        }
        // Find the parent element of the NativeType
        PsiElement parentNative = PsiTreeUtil.getParentOfType(currentElement, nativeType);
        // Find the parent element of the MethodType
        PsiElement parentMethod = PsiTreeUtil.getParentOfType(currentElement, methodType);
        // Find the parent element of the ClassType
        PsiElement parentClass = PsiTreeUtil.getParentOfType(currentElement, classType);
        // Enclosing-type lookups search from the element itself and yield null when it is null or
        // no such ancestor exists.
        return new TaskCharacteristics(triggerType, offset, currentElement, prevElement,
                nextElement, parentElement, greatParentElement,
                parentNative, parentMethod, parentClass);
    }
}
