/*
 * Creates a value by calling a public instance method of its class instead of mocking it. The
 * constructor names the variable, finds that method through PsiClassUtil, and builds one nested
 * initiation per method parameter, in declaration order. generateContent emits the nested setup
 * first and then the factory call. A null combination, an unresolvable class or a missing method
 * each produce no text.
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
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * 单例对象生成，通过公共实例方法生成
 */
public class SingletonInitiation extends Initiation {
    /**
     * Stays null when no public instance method is found, and generateContent emits nothing in
     * that case.
     */
    private PsiMethod instanceMethod;
    /**
     * Keyed by parameter in declaration order, so values() yields the arguments in call order.
     */
    private final Map<PsiParameter, Initiation> methodParamInitiationMap = new LinkedHashMap<>();

    /**
     * 构造单例对象实现
     *
     * @param realType         变量实际类型
     * @param psiElement       对应类、方法甚至语句等
     * @param testFile         测试文件，包含import导入等
     * @param classMethod      被测方法
     * @param valueCombination 看到的组合
     * @param psiClasses 已经生成的类集合
     */
    public SingletonInitiation(PsiType realType, PsiElement psiElement, TestFile testFile, ClassMethod classMethod,
                               ValueCombination valueCombination, List<PsiClass> psiClasses) {
        super(realType, psiElement, testFile, classMethod, valueCombination);
        // The type is imported even for a null value, before the early return.
        PsiTypeUtil.importTypes(realType, testFile.getImports());
        // Returning here skips the method lookup, so instanceMethod stays null.
        if (valueCombination.isNull()) {
            varName = "null";
            return;
        }
        // Parameters keep their own name. Expressions and absent elements are named from the raw
        // type's short name. Any other element starts from an empty name before the suffix is
        // applied.
        if (psiElement instanceof PsiParameter) {
            varName = ((PsiParameter) psiElement).getName();
        } else if (psiElement instanceof PsiExpression) {
            varName = PsiClassUtil.getClassVarName(PsiTypeUtil.getRawType(realType).getPresentableText());
        } else if (psiElement == null) {
            varName = PsiClassUtil.getClassVarName(PsiTypeUtil.getRawType(realType).getPresentableText());
        } else {
            varName = "";
        }
        setVarNameWithSuffix(valueCombination.varNames(), varName);
        // Each parameter's initiation is built depth first, and psiClasses is passed down with it.
        PsiTypeUtil.getOptionalPsiClass(realType).flatMap(PsiClassUtil::getPublicInstanceMethod)
                .ifPresent(publicFactoryMethod -> {
                    instanceMethod = publicFactoryMethod;
                    Stream.of(instanceMethod.getParameterList().getParameters())
                            .forEach(psiParameter -> {
                                // 递归生成Initiation，深度遍历初始化，顺序遍历
                                methodParamInitiationMap.put(psiParameter,
                                        generateInitiation(testFile, PsiTypeUtil.getPsiType(psiParameter),
                                                psiParameter, classMethod, valueCombination, psiClasses));
                            });
                });
    }

    public PsiMethod getInstanceMethod() {
        return instanceMethod;
    }

    public Map<PsiParameter, Initiation> getMethodParamInitiationMap() {
        return methodParamInitiationMap;
    }

    /**
     * 生成mockito或powerMock规则
     *
     * @param isStaticMock  是否静态mock
     * @param mockFramework mock框架
     * @return mock规则
     */
    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        // The same null pattern as the mock rules: a plain null, or a cast followed by spaces and
        // null.
        if (varName != null && varName.matches("(\\(.*\\) +)?(null)")) {
            return "";
        }
        // A type that resolves to no class yields an empty string even when a method was found.
        PsiClass psiClass = PsiTypeUtil.getPsiClass(realType);
        if (psiClass == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // 发现公共静态或者单例构造方法,暂存
        if (instanceMethod != null) {
            // Example: Config.getInstance(String name) gives the nested setup for name, then
            // "Config config = Config.getInstance(name);". The argument text comes from
            // ContentUtil.generateArgs over the same ordered list.
            List<Initiation> factoryInitiations = new ArrayList<>(methodParamInitiationMap.values());
            // 参数
            factoryInitiations.forEach(initiation -> {
                // mock 方法参数
                builder.append(initiation.generateContent(isStaticMock, mockFramework));
            });
            builder.append(realType.getPresentableText()).append(" ").append(varName).append(" = ")
                    .append(psiClass.getName()).append(".").append(instanceMethod.getName()).append("(")
                    .append(ContentUtil.generateArgs(factoryInitiations)).append(");").append(Constant.LINEBREAK);
        }
        return builder.toString();
    }
}
