/*
 * Describes the class that owns the source method for the context: its full text, the fields the
 * method refers to, its constructors grouped by access, and its possible singleton accessors.
 * parse does nothing when no owning class was found. The constructor grouping must run before the
 * singleton check, because a class counts as singleton-like only when it has no public constructor
 * but at least one protected or private one.
 */
package com.huawei.utcore.cxx.preprocess;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.impl.OCFunctionDeclarationImpl;
import com.jetbrains.cidr.lang.psi.impl.OCParameterDeclarationImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

// 当前方法所在的类信息解析
public class ClassProcessor extends CppPreProcessor {
    public ClassProcessor(CppContextInfo contextInfo, OCFunctionDefinition functionDefinition) {
        super(contextInfo, functionDefinition);
    }

    @Override
    public void parse() {
        if (ocStruct == null) {
            return;
        }
        contextInfo.setSourceMethodClass(ocStruct.getText());
        List<String> clzFields = new ArrayList<>();
        try {
            // Texts of the elements that the method's references resolve to; a field is kept below
            // when its declaration text contains one of these texts.
            List<String> funcRefResTextList = PsiTreeUtil.findChildrenOfType(sourceMethod, OCReferenceElement.class)
                    .stream()
                    .map(PsiReference::resolve)
                    .filter(Objects::nonNull)
                    .map(PsiElement::getText)
                    .collect(Collectors.toList());
            //获取类中被当前方法引用的成员变量
            clzFields = PsiTreeUtil.findChildrenOfType(ocStruct, OCDeclaration.class)
                    .stream()
                    // 过滤函数参数和函数声明
                    .filter(ocDeclaration -> !(ocDeclaration instanceof OCParameterDeclarationImpl) && !(ocDeclaration instanceof OCFunctionDeclarationImpl))
                    .map(PsiElement::getText)
                    .filter(Objects::nonNull)
                    .filter(text -> funcRefResTextList.stream().anyMatch(text::contains))
                    .map(text -> text.contains( " = ") ? text.split(" = ")[0] + ";" : text)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            // On failure the field list stays empty, since the assignment only happens after the
            // whole stream finishes.
            LogUtil.error("parse class field error", e);
        }
        contextInfo.setSourceClassFields(clzFields);
        // The map itself is fixed, but each value is a mutable list that setClzConstructors
        // appends to.
        Map<String, List<String>> classTypeConstructors = Map.of("public", new ArrayList<>(), "protected", new ArrayList<>(), "private", new ArrayList<>());
        setClzConstructors(classTypeConstructors);
        // Example: only a private constructor gives true; a class with no declared constructors
        // has all three lists empty and gives false.
        boolean isSingleCons = classTypeConstructors.get("public").isEmpty()
                && (!classTypeConstructors.get("protected").isEmpty() || !classTypeConstructors.get("private").isEmpty());
        setClzSingletons(isSingleCons);
    }

    private void setClzConstructors(Map<String, List<String>> classTypeConstructors) {
        ocStruct.getConstructors().forEach(constructor -> {
            OCSymbolWithQualifiedName symbol = (OCSymbolWithQualifiedName) constructor.getSymbol();
            // Constructors without a symbol or visibility are left out of every list.
            if (symbol == null || symbol.getVisibility() == null) {
                return;
            }
            // 构造函数的 声明部分/声明语句
            String constructorText = constructor.getHeaderRange() != null ? constructor.getHeaderRange().getText() : constructor.getText();
            // 构造函数的 访问修饰符, name().toLowerCase(Locale.ROOT)
            String visibility = symbol.getVisibility().name().toLowerCase(Locale.ROOT);
            // Guards the lookup, since the fixed map has only these three keys.
            if (Arrays.asList("public", "protected", "private").contains(visibility)) {
                //    获取指定修饰符下的具体构造函数 字符串 列表
                classTypeConstructors.get(visibility).add(constructorText);
            }
        });
        contextInfo.setSourceClassTypeConstructorsMap(classTypeConstructors);
    }

    private void setClzSingletons(boolean isSingleCons) {
        List<String> singletonMethods = new ArrayList<>();
        ocStruct.getMembers().forEach(member -> {
            if (!(member instanceof OCFunctionDefinition)) {
                return;
            }
            OCFunctionDefinition functionDefinition = (OCFunctionDefinition) member;
            // 返回类型 与 clz同名
            boolean isSameClzName = functionDefinition.getReturnType().getName().replaceAll("[*&]", "").trim().equals(ocStruct.getName()); // 返回类型的名字
            boolean isSingleFunc = false;
            OCFunctionSymbol symbol = functionDefinition.getSymbol();
            if (symbol != null && symbol.getVisibility() != null) { // 访问权限修饰符
                String visibility = symbol.getVisibility().name().toLowerCase(Locale.ROOT);
                isSingleFunc = symbol.isStatic() && "public".equalsIgnoreCase(visibility);
            }
            // Only member function definitions written in the class body are checked, and with
            // isSingleCons false the list is stored empty.
            if (isSingleCons && isSameClzName && isSingleFunc) {
                String functionDefinitionDeclaratorText = functionDefinition.getDeclarator() != null ? functionDefinition.getDeclarator().getText() : functionDefinition.getText();
                singletonMethods.add(functionDefinitionDeclaratorText);
            }
        });
        contextInfo.setSourceClassSingletonMethods(singletonMethods);
    }
}
