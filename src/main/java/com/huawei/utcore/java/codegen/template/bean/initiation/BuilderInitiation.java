/*
 * Generates test code that creates an object through its static builder. The constructor picks the
 * variable name and builds one nested Initiation for each parameter that PsiTypeUtil.needSetParams
 * reports. generateContent first emits those nested declarations, then a single statement chaining
 * builder(), one call named after each parameter, and build(). The map keeps insertion order, so
 * the chained calls follow the order needSetParams supplied, and each nested declaration comes
 * before the statement that uses it.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Initiation with builder method
 */
public class BuilderInitiation extends Initiation {
    // initiation of setter method in builder
    Map<PsiParameter, Initiation> setterParamInitiationMap = new LinkedHashMap<>();

    /**
     * methodInvolvedClasses is only passed on to generateInitiation for each builder parameter; a
     * null combination returns before any parameter initiation is made, so the map stays empty.
     */
    public BuilderInitiation(final PsiType type, final PsiElement psiElement,
        final TestFile testFile, final ClassMethod classMethod,
        final ValueCombination valueCombination, final List<PsiClass> methodInvolvedClasses) {
        super(type, psiElement, testFile, classMethod, valueCombination);
        PsiTypeUtil.importTypes(type, testFile.getImports());
        if (valueCombination.isNull()) {
            varName = ContentUtil.generateNullVarName(psiElement, type, classMethod.isOverloaded());
            return;
        }

        if (psiElement instanceof PsiParameter) {
            varName = ((PsiParameter) psiElement).getName();
        } else if (psiElement == null || psiElement instanceof PsiExpression || psiElement instanceof PsiLocalVariable) {
            varName = PsiClassUtil.getClassVarName(PsiTypeUtil.getRawType(type).getPresentableText());
        } else {
            varName = "";
        }

        setVarNameWithSuffix(valueCombination.varNames(), varName);
        // generate initiation of setter parameters
        PsiTypeUtil
            .needSetParams(type, classMethod)
            .forEach(
                param -> {
                    // Each parameter gets its own initiation from its PSI type, built with the
                    // same test file, method, value combination and class list as this one.
                    final Initiation paramInitiation =
                        generateInitiation(
                            this.testFile,
                            PsiTypeUtil.getPsiType(param),
                            param,
                            classMethod,
                            valueCombination,
                            methodInvolvedClasses);
                    setterParamInitiationMap.put(param, paramInitiation);
                });
    }

    public Map<PsiParameter, Initiation> getSetterParamInitiationMap() {
        return setterParamInitiationMap;
    }

    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        if (varName != null && varName.matches("(\\(.*\\) +)?(null)")) {
            return "";
        }

        // Without a resolvable class there is no builder to call, so nothing is emitted, not even
        // the nested parameter declarations.
        final PsiClass psiClass = PsiTypeUtil.getPsiClass(realType);
        if (psiClass == null) {
            return "";
        }

        // Type arguments are stripped first, so Box<String> is declared as raw Box; a type that
        // isGenericsType reports is written as Object both as the declared type and as the builder
        // receiver.
        if (PsiTypeUtil.hasGenericType(realType)) {
            realType = PsiTypeUtil.getRawType(realType);
        }

        final boolean isGenerics = PsiTypeUtil.isGenericsType(realType);
        final String typeText = isGenerics ? "Object" : realType.getPresentableText();
        final String psiClassName = isGenerics ? "Object" : psiClass.getName();

        final StringBuilder builder = new StringBuilder();
        setterParamInitiationMap
            .values()
            .forEach(paramInitiation -> builder.append(paramInitiation.generateContent(isStaticMock, mockFramework)));
        builder.append(typeText).append(" ").append(varName);
        builder.append(" = ").append(psiClassName).append(".builder()");

        setterParamInitiationMap.forEach(
            (param, paramInitiation) -> {
                // Each argument comes from generateArgs on the single nested initiation; if that
                // returns name for a parameter called name, the chain reads
                // Person.builder().name(name).build();
                String arg = ContentUtil.generateArgs(Collections.singletonList(paramInitiation));
                builder.append(".").append(param.getName()).append("(").append(arg).append(")");
            });
        builder.append(".build();").append(Constant.LINEBREAK);
        return builder.toString();
    }
}
