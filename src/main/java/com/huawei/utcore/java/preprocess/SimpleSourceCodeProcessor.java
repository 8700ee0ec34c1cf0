/*
 * Builds a reduced copy of the source class that holds only what the method under test reaches,
 * and stores its reformatted text on ContextInfo. parse gathers the methods reachable from the
 * source method, the class fields they use, the initializer blocks and the nested classes they
 * need. It writes them into a class with the original package, imports, annotations and name,
 * parses that into a PSI file, reformats it and reads the text back. The private helpers only fill
 * the sets passed to them and expect a non-null srcClass.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.huawei.utcore.java.utils.PsiFileUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassInitializer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * 简化代码解析类
 */
public class SimpleSourceCodeProcessor extends PreProcessor {
    /**
     * PreProcessor 构造方法
     *
     * @param contextInfo
     * @param srcMethod
     * @param testFrameworkEnum
     * @param mockFrameworkEnum
     */
    public SimpleSourceCodeProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
        // parse opens its own ReadAction blocks and calls PostProcessUtil.reformat between them,
        // outside any read action.
        isReadAction = false;
    }

    /**
     * 解析方法
     */
    @Override
    public void parse() {
        // Lambdas can't assign local variables, so the generated file and the early-exit signal
        // leave the read action through these holders.
        AtomicReference<PsiFile> psiFileRef = new AtomicReference<>();
        AtomicBoolean isReturn = new AtomicBoolean(false);
        ReadAction.run(() -> {
            String pkg = StringUtils.EMPTY;
            String packageInfo = srcFile.getPackageName();
            if (StringUtils.isNotBlank(packageInfo)) {
                pkg = "package " + packageInfo + ";";
            }
            PsiImportList importList = srcFile.getImportList();
            // A file without an import list sets isReturn, so parse returns without generating
            // anything and simpleSourceCode stays unset.
            if (importList == null) {
                isReturn.set(true);
                return;
            }
            String importStr = Stream.of(importList.getAllImportStatements())
                .map(PsiElement::getText)
                .distinct()
                .collect(Collectors.joining(Constant.LINEBREAK));
            // The text is laid out as the package line, a line break, the imports, a line break,
            // each class annotation followed by a line break, and then the class header with the
            // original class name.
            StringBuilder text = new StringBuilder(pkg).append(Constant.LINEBREAK).append(importStr).append(Constant.LINEBREAK).append(getAnnotation())
                .append("public class ")
                .append(srcClass.getName())
                .append("{");
            Set<PsiMethod> methods = new HashSet<>();
            parseUsedMethods(sourceMethod, methods);

            Set<PsiField> fields = new HashSet<>();
            methods.forEach(method -> parseUsedFields(method, fields));

            // Fields come from a set, so a field used by several methods is written once. HashSet
            // iteration also means members are not emitted in source order.
            fields.stream().map(PsiElement::getText).filter(Objects::nonNull).forEach(text::append);

            // findChildrenOfType searches all descendants, so initializer blocks anywhere under
            // srcClass, including those in nested classes, are appended here whether or not they
            // are used.
            PsiTreeUtil.findChildrenOfType(srcClass, PsiClassInitializer.class).forEach(initializer -> {
                text.append(initializer.getText());
            });

            Set<PsiClass> innerClasses = new HashSet<>();
            methods.forEach(method -> parseUsedInnerClasses(method, innerClasses));

            // Methods of srcClass are copied one by one. A reached method declared in a nested
            // class pulls in its whole containing class instead.
            methods.forEach(method -> {
                PsiClass containingClass = method.getContainingClass();
                if (Objects.equals(containingClass, srcClass)) {
                    text.append(method.getText());
                } else if (containingClass != null) {
                    innerClasses.add(containingClass);
                }
            });

            innerClasses.forEach(innerClass -> text.append(innerClass.getText()));

            text.append("}");
            PsiFile generatedFile = PsiFileUtil.createPsiJavaFile(project, "", text.toString());
            psiFileRef.set(generatedFile);
        });
        if (isReturn.get()) {
            return;
        }
        PsiFile psiFile = psiFileRef.get();
        // Reformatting runs on the generated file after the read action has ended, and the text is
        // then read back under a new one.
        PostProcessUtil.reformat(psiFile);
        ReadAction.run(() -> contextInfo.setSimpleSourceCode(psiFile.getText()));
    }

    /**
     * Adds the classes instantiated with new inside the method whose PSI parent is srcClass,
     * meaning classes declared directly inside it. Deeper nesting and outside classes are skipped.
     */
    private void parseUsedInnerClasses(PsiMethod psiMethod, Set<PsiClass> usedClasses) {
        PsiTreeUtil.findChildrenOfAnyType(psiMethod, PsiNewExpression.class)
                .stream()
                .map(PsiNewExpression::getClassReference)
                .filter(Objects::nonNull)
                .map(PsiReference::resolve)
                .filter(psiElement -> psiElement instanceof PsiClass)
                .map(psiElement -> ((PsiClass) psiElement))
                .filter(psiClass -> srcClass.equals(psiClass.getParent()))
                .forEach(usedClasses::add);
    }

    /**
     * Returns the text of each annotation on srcClass followed by a line break. It returns an
     * empty string when there is no modifier list or no annotation.
     */
    private String getAnnotation() {
        PsiModifierList modifierList = srcClass.getModifierList();

        if (modifierList == null) {
            return "";
        }
        PsiAnnotation[] annotations = modifierList.getAnnotations();
        if (annotations.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (PsiAnnotation annotation : annotations) {
            stringBuilder.append(annotation.getText()).append(Constant.LINEBREAK);
        }
        return stringBuilder.toString();
    }

    /**
     * Depth-first closure over the call graph, limited to srcClass and the classes declared
     * directly in it. The method is added before its body is scanned, so cycles end. Example: if
     * a() calls b() and b() calls a(), a is already in the set when b is scanned, and the walk
     * stops.
     */
    private void parseUsedMethods(PsiMethod psiMethod, Set<PsiMethod> usedMethods) {
        usedMethods.add(psiMethod);
        // Covers plain calls and constructor calls made with new. A new expression that resolves
        // to no constructor gives null and is dropped.
        PsiTreeUtil.findChildrenOfAnyType(psiMethod, PsiMethodCallExpression.class, PsiNewExpression.class).stream()
                .map(PsiCall::resolveMethod)
                .filter(Objects::nonNull)
                .filter(method -> {
                    PsiClass containingClass = method.getContainingClass();
                    if (containingClass == null) {
                        return false;
                    }
                    if (srcClass.equals(containingClass)) {
                        return true;
                    }
                    if (srcClass.equals(containingClass.getParent())) {
                        return true;
                    }
                    return false;
                })
                .filter(method -> !usedMethods.contains(method))
                .forEach(method -> {
                    usedMethods.add(method);
                    parseUsedMethods(method, usedMethods);
                });

        // A second pass over reference expressions, which also reaches method references such as
        // this::helper. In this pass only methods declared in srcClass itself qualify.
        PsiTreeUtil.findChildrenOfType(psiMethod, PsiReferenceExpression.class).stream()
                .filter(ref -> ref.resolve() instanceof PsiMethod)
                .map(ref -> ((PsiMethod) ref.resolve()))
                .filter(Objects::nonNull)
                .filter(method -> srcClass.equals(method.getContainingClass()))
                .forEach(method -> {
                    if (!usedMethods.contains(method)) {
                        usedMethods.add(method);
                        parseUsedMethods(method, usedMethods);
                    }
                });
    }

    /**
     * Collects the fields referenced in the method that are declared in srcClass itself, static or
     * not. Fields of nested classes or superclasses are skipped.
     */
    private void parseUsedFields(PsiMethod psiMethod, Set<PsiField> usedFields) {
        PsiTreeUtil.findChildrenOfType(psiMethod, PsiReferenceExpression.class).stream()
                .map(PsiReference::resolve)
                .filter(psiElement -> psiElement instanceof PsiField)
                .map(psiElement -> (PsiField) psiElement)
                .filter(psiField -> srcClass.equals(psiField.getContainingClass()))
                .forEach(usedFields::add);
    }

}
