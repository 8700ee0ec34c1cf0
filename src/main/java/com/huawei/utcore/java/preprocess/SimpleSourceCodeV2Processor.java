/*
 * Builds a trimmed copy of the source file and stores its reformatted text in the context. The
 * copy keeps only the method under test, the methods of its class that it reaches, and the fields
 * those methods use. parse copies srcFile and finds the matching method in the copy by signature.
 * It then collects reachable methods with parseUsedMethods, and afterwards collects fields with
 * parseUsedFields over that finished set, because the field scan walks every collected method.
 * Only then is everything else deleted, and all edits are made on the copy, so the original file
 * is not changed.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class SimpleSourceCodeV2Processor extends PreProcessor {
    public SimpleSourceCodeV2Processor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
        this.isReadAction = false;
    }

    @Override
    public void parse() {
        // The copy is built inside a read action and handed out through this reference. It stays
        // null when the copy has no class or no matching method, which makes parse stop without
        // setting any text.
        AtomicReference<PsiFile> psiFileAtomicReference = new AtomicReference<>();
        AtomicBoolean isReturn = new AtomicBoolean(false);
        ReadAction.run(() -> {
            PsiElement copiedSrcFile = srcFile.copy();
            if (copiedSrcFile instanceof PsiFile) {
                PsiFile newPsiFile = (PsiFile) copiedSrcFile;

                // Only the first class found in the copy, in tree order, is trimmed; any other
                // top-level class of the file is left as it is.
                PsiClass newPsiClass = PsiTreeUtil.findChildOfAnyType(newPsiFile, PsiClass.class);
                if (newPsiClass == null) {
                    return;
                }
                // The method is looked up again by signature because sourceMethod belongs to the
                // original file, and deletions must be made against elements of the copy.
                Optional<PsiMethod> newSourceMethodOptional = findCorrespondingMethod(newPsiClass, sourceMethod);
                if (newSourceMethodOptional.isEmpty()) {
                    return;
                }
                PsiMethod newSourceMethod = newSourceMethodOptional.get();
                Set<PsiMethod> usedMethods = new HashSet<>();
                parseUsedMethods(newSourceMethod, usedMethods, newPsiClass);

                Set<PsiField> usedFields = new HashSet<>();
                usedMethods.forEach(method -> parseUsedFields(method, usedFields, newPsiClass));

                // usedMethods and usedFields only hold members whose containing class is
                // newPsiClass itself, so in inner classes every method and field is removed.
                deleteUnusedMethodsAndFields(newPsiClass, usedMethods, usedFields);
                psiFileAtomicReference.set(newPsiFile);
            }
        });
        if (isReturn.get()) {
            return;
        }

        PsiFile psiFile = psiFileAtomicReference.get();
        if (psiFile == null) {
            return;
        }
        // Reformatting runs outside the read action above, and the resulting text is then read
        // under a new read action.
        PostProcessUtil.reformat(psiFile);
        ReadAction.run(() -> contextInfo.setSimpleSourceCode(psiFile.getText()));
    }


    /***
     * 定位被测方法
     *
     * @param newPsiClass 新的PsiClass
     * @param sourceMethod 待测方法
     * @return 新PsiFile中的同一方法
     */
    private Optional<PsiMethod> findCorrespondingMethod(PsiClass newPsiClass, PsiMethod sourceMethod) {
        // Matching compares the signature strings from PreProcessUtil, and the first method whose
        // string equals the target wins. Methods of inner classes are never checked, since
        // getMethods lists only this class's own methods.
        String targetSignature = PreProcessUtil.getMethodSignature(sourceMethod);
        for (PsiMethod method : newPsiClass.getMethods()) {
            if (PreProcessUtil.getMethodSignature(method).equals(targetSignature)) {
                return Optional.of(method);
            }
        }
        return Optional.empty();
    }

    // Deletes unused methods and fields in the class and its inner classes
    private void deleteUnusedMethodsAndFields(PsiClass psiClass, Set<PsiMethod> usedMethods, Set<PsiField> usedFields) {
        // Both delete lists are built from the arrays before any deletion, so the filters see the
        // class as it was.
        List<PsiMethod> methodsToDelete = Arrays.stream(psiClass.getMethods())
                .filter(method -> !usedMethods.contains(method))
                .collect(Collectors.toList());
        List<PsiField> fieldsToDelete = Arrays.stream(psiClass.getFields())
                .filter(field -> !usedFields.contains(field))
                .collect(Collectors.toList());
        methodsToDelete.forEach(PsiElement::delete);
        fieldsToDelete.forEach(PsiElement::delete);

        // Recursively process inner classes
        for (PsiClass innerClass : psiClass.getInnerClasses()) {
            deleteUnusedMethodsAndFields(innerClass, usedMethods, usedFields);
        }
    }

    /***
     * 递归查找被测方法中使用其他方法的情况
     *
     * @param psiMethod 待分析方法
     * @param usedMethods 已记录方法
     * @param newPsiClass 新的PsiClass
     */
    private void parseUsedMethods(PsiMethod psiMethod, Set<PsiMethod> usedMethods, PsiClass newPsiClass) {
        // The start method is recorded first so that a call back to it from a callee does not
        // rescan it. The first pass covers method calls and new expressions, so a constructor of
        // the class reached through new is kept too. Calls that do not resolve, or that resolve
        // outside the copied class, are dropped.
        usedMethods.add(psiMethod);

        // 方法调用PsiMethodCallExpression
        // 构造器调用PsiNewExpression
        PsiTreeUtil.findChildrenOfAnyType(psiMethod, PsiMethodCallExpression.class, PsiNewExpression.class)
                .stream()
                .map(PsiCall::resolveMethod)
                .filter(Objects::nonNull)
                .filter(method -> newPsiClass.equals(method.getContainingClass()))
                .forEach(method -> {
                    // A method already seen is skipped, so recursive calls are scanned only once.
                    if (!usedMethods.contains(method)) {
                        usedMethods.add(method);
                        parseUsedMethods(method, usedMethods, newPsiClass);
                    }
                });

        // 特殊情况，函数引用PsiReferenceExpression
        PsiTreeUtil.findChildrenOfType(psiMethod, PsiReferenceExpression.class)
                .stream()
                .filter(ref -> ref.resolve() instanceof PsiMethod)
                .map(ref -> (PsiMethod) ref.resolve())
                .filter(Objects::nonNull)
                .filter(method -> newPsiClass.equals(method.getContainingClass()))
                .forEach(method -> {
                    // A plain call's method name is itself a reference expression that resolves to
                    // a method, so calls found above come up again here and the contains check
                    // skips them. This pass is what adds method references such as this::helper.
                    if (!usedMethods.contains(method)) {
                        usedMethods.add(method);
                        parseUsedMethods(method, usedMethods, newPsiClass);
                    }
                });
    }

    /**
     * Adds fields of newPsiClass that are referenced anywhere in the given method; field
     * initializers are not followed. For example, a method reading this.count and other.name,
     * where other is another class, keeps only count.
     */
    private void parseUsedFields(PsiMethod psiMethod, Set<PsiField> usedFields, PsiClass newPsiClass) {
        PsiTreeUtil.findChildrenOfType(psiMethod, PsiReferenceExpression.class)
                .stream()
                .map(PsiReference::resolve)
                .filter(psiElement -> psiElement instanceof PsiField)
                .map(psiElement -> (PsiField) psiElement)
                .filter(psiField -> newPsiClass.equals(psiField.getContainingClass()))
                .forEach(usedFields::add);
    }
}
