/*
 * Static helpers that turn C/C++ symbols and PSI elements from the IntelliJ C/C++ language model
 * into source text. retrieveSingletonDef keeps only public static functions whose return type is
 * named after the given class, and returns their definition text or signature.
 * findClassElementForMethod and getCorrespondedCls are used in sequence: the first finds the
 * namespace qualifier before a method definition's name, and the second resolves that qualifier to
 * its struct. fromSymbolToCode takes the context of a symbol's definition and cleans it through
 * getTextWithoutCommon, which drops comments and expands macros. It then uses getWholeText to
 * extend that text with following siblings until it ends in a semicolon.
 */
package com.huawei.utcore.cxx.datacollect;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.impl.OCCppNamespaceQualifierImpl;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * 文件结构解析基类
 */
public class BaseRetriever {
    /**
     * 单例类：只解析返回本类类型的公有静态函数
     *
     * @param symbol 待解析的符号
     * @param className 类名
     * @param project 工程
     * @return 函数定义文本，取不到时为签名，不符合条件时为空串
     */
    public static String retrieveSingletonDef(OCSymbol symbol, String className, Project project) {
        // Symbols that are not functions cannot be accessors, so they yield the empty string
        // rather than null.
        if (!(symbol instanceof OCFunctionSymbol)) {
            return "";
        }
        OCFunctionSymbol functionSymbol = (OCFunctionSymbol) symbol;
        boolean isPublicMethod = functionSymbol.getVisibility() == OCVisibility.PUBLIC;
        boolean isStaticFunc = functionSymbol.isStatic();
        // Matching uses case-sensitive equality between className and the name of the return
        // type's terminal type.
        boolean isClassReturnType = className.equals(functionSymbol.getReturnType().getTerminalType().getName());
        if (isStaticFunc && isPublicMethod && isClassReturnType) {
            OCFunctionDeclaration declaration = functionSymbol.locateFunctionDefinition(project);
            // A missing or blank definition falls back to the symbol's signature, so a qualifying
            // function never yields an empty result.
            String declarationText = (declaration == null) ? "" : declaration.getText();
            if (StringUtils.isBlank(declarationText)) {
                return symbol.getSignature(project);
            }
            return declarationText;
        }
        return "";
    }

    /**
     * 拿到函数定义左侧的class Element
     *
     * @param method 函数定义
     * @return 命名空间限定元素
     */
    public static Optional<OCElement> findClassElementForMethod(OCFunctionDefinition method) {
        // requireNonNull throws NullPointerException for a definition without a name identifier
        // instead of returning empty.
        PsiElement nameIdentifier = Objects.requireNonNull(method.getNameIdentifier());
        if (nameIdentifier.getPrevSibling() == null) {
            return Optional.empty();
        }
        // Looks two siblings back from the name, passing over the element directly before it, to
        // reach a qualifier.
        PsiElement element = nameIdentifier.getPrevSibling().getPrevSibling();
        if (element == null) {
            // When nothing sits two siblings back, the parent's first child is tried instead.
            element = nameIdentifier.getParent().getFirstChild();
            if (element == null) {
                return Optional.empty();
            }
        }
        // Any other element type yields empty, so a definition without a namespace qualifier gives
        // no class element.
        if (element instanceof OCCppNamespaceQualifierImpl) {
            return Optional.of((OCCppNamespaceQualifierImpl) element);
        }
        return Optional.empty();
    }

    /**
     * 由函数定义左侧的Class Element解析出对应的Struct
     *
     * @param ocElement 类元素
     * @return 对应的Struct
     */
    public static Optional<OCStruct> getCorrespondedCls(OCElement ocElement) {
        PsiReference psiReference = ocElement.getReference();
        if (psiReference == null) {
            return Optional.empty();
        }
        // resolve may return null or a target that is not a struct, and both cases give empty.
        PsiElement resolvedElement = psiReference.resolve();
        if (resolvedElement instanceof OCStruct) {
            return Optional.of((OCStruct) resolvedElement);
        }
        return Optional.empty();
    }


    /**
     * Fallback order is cleaned context text completed to a semicolon, then the raw context text,
     * then the signature, then an empty string.
     */
    public static String fromSymbolToCode(OCSymbol symbol, Project project) {
        PsiElement element = symbol.locateDefinition(project);
        if (element != null) {
            PsiElement context = element.getContext();
            String text = getTextWithoutCommon(context);
            if (StringUtils.isNotEmpty(text)) {
                return getWholeText(text, context);
            }
            // Reached when the cleaned text is empty, for example a context made only of macros
            // with blank replacements.
            if (context != null && StringUtils.isNotBlank(context.getText())) {
                return context.getText();
            }
            String signature = symbol.getSignature(project);
            if (StringUtils.isNotBlank(signature)) {
                return signature;
            }
        }
        return "";
    }

    /**
     * For example, "int a" followed by a sibling ";" gives "int a;", while text already ending in
     * ";" is returned unchanged.
     */
    private static String getWholeText(String text, PsiElement context) {
        StringBuilder wholeText = new StringBuilder(text);
        PsiElement nextContext = context;
        // 向后拼接兄弟节点，直到文本以分号结尾
        while (!wholeText.toString().endsWith(";")) {
            nextContext = nextContext.getNextSibling();
            if (nextContext == null) {
                break;
            }
            wholeText.append(nextContext.getText());
        }
        return wholeText.toString();
    }

    /**
     * Rebuilds the children's text without comments, recursing into declarations and substituting
     * each macro call by its replacement text; null input gives "".
     */
    public static String getTextWithoutCommon(PsiElement psiElement) {
        if (psiElement == null) {
            return "";
        }
        PsiElement element = psiElement.getFirstChild();
        StringBuilder stringBuilder = new StringBuilder();
        while (element != null) {
            if (element instanceof PsiComment && element.getNextSibling() != null) {
                // Skips the comment together with its following sibling, usually the whitespace
                // after it.
                element = element.getNextSibling().getNextSibling();
                continue;
            }
            if (element instanceof OCDeclaration) {
                // Recursing means comments nested inside declarations are dropped as well.
                stringBuilder.append(getTextWithoutCommon(element));
            } else if (element instanceof OCMacroCall) {
                OCMacroCall ocMacroCall = (OCMacroCall) element;
                // For example, the replacement "int x;" becomes "int x;" followed by a line
                // separator and a tab.
                String replacementText = ocMacroCall.getReplacementText();
                if (StringUtils.isBlank(replacementText)) {
                    // Macros with a blank replacement contribute nothing to the output.
                    element = element.getNextSibling();
                    continue;
                }
                // 展开宏，按冒号、分号换行缩进，访问修饰符不缩进
                stringBuilder.append(replacementText.replace(":", ":" + System.lineSeparator() + "\t")
                        .replace(";", ";" + System.lineSeparator() + "\t")
                        .replace("\tprotected", "protected")
                        .replace("\tprivate", "private"));
                // 跳过宏调用直到下一个空白
                while (element != null && !(element instanceof PsiWhiteSpace)) {
                    // Stops at whitespace, or when the siblings run out before any whitespace
                    // appears.
                    element = element.getNextSibling();
                }
                // No whitespace followed the macro, so no siblings remain and the loop ends.
                if (element == null) {
                    break;
                }
            } else {
                stringBuilder.append(element.getText());
            }
            // After a macro, this also steps past the whitespace that was found, so that
            // whitespace is not copied.
            element = element.getNextSibling();
        }
        return stringBuilder.toString();
    }
}
