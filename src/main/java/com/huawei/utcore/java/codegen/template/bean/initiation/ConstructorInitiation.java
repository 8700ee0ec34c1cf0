/*
 * Builds the test-source lines that create one object by calling a constructor and then its
 * setters. The constructor resolves the variable name and takes the constructor from
 * PsiTypeUtil.getMinConstructor. It then builds a nested Initiation for each constructor
 * parameter, and for each setter parameter from PsiTypeUtil.needSetParams, and keeps them in
 * insertion-ordered maps. generateContent writes those nested initiations first, then the "new"
 * statement, then one setter call per setter parameter. For a null value combination only the null
 * variable name is set and both maps stay empty.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.PowerMockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * 对象初始化体
 *
 */
public class ConstructorInitiation extends Initiation {
    /**
     * 类构造函数Psi元素
     */
    PsiMethod constructor;

    /**
     * 类构造函数参数Psi元素和类初始化体映射表，有构造函数的类时使用
     */
    Map<PsiParameter, Initiation> constructorParamInitiationMap = new LinkedHashMap<>();

    /**
     * setter方法参数Psi元素和类初始化体映射表
     */
    Map<PsiParameter, Initiation> setterParamInitiationMap = new LinkedHashMap<>();

    /**
     * 方法对象初始化的构造函数
     *
     * @param realType         实际的类型
     * @param psiElement       对象初始化引用的Psi元素
     * @param testFile         测试文件
     * @param classMethod      被测方法类
     * @param valueCombination 案例组合
     */
    public ConstructorInitiation(PsiType realType, PsiElement psiElement, TestFile testFile, ClassMethod classMethod,
        ValueCombination valueCombination, List<PsiClass> psiClasses) {
        super(realType, psiElement, testFile, classMethod, valueCombination);
        // The type is imported before the null check, so it is imported even when the generated
        // value is null.
        PsiTypeUtil.importTypes(realType, testFile.getImports());
        // For a null combination generateContent later returns an empty string, because the null
        // name matches its null pattern.
        if (valueCombination.isNull()) {
            this.varName = ContentUtil.generateNullVarName(psiElement, realType, classMethod.isOverloaded());
            return;
        }
        this.varName = "";
        // isMockField is true only when a method parameter shares its name with a field of the
        // class under test, inherited fields included; setVarNameWithSuffix is then skipped and
        // the name stays exactly the parameter name.
        boolean isMockField = false;
        if (psiElement instanceof PsiParameter) {
            this.varName = ((PsiParameter)psiElement).getName();
            isMockField =
                Stream.of(classMethod.getPsiClass().getAllFields()).anyMatch(field -> field.getName().equals(varName));
        } else if (psiElement instanceof PsiLocalVariable) {
            this.varName = ((PsiLocalVariable)psiElement).getName();
        } else if (psiElement instanceof PsiExpression) {
            // Expressions and a missing element both take a name derived from the raw type's
            // simple text, so List<String> and List<Integer> give the same base name.
            this.varName = PsiClassUtil.getClassVarName(PsiTypeUtil.getRawType(realType).getPresentableText());
        } else if (psiElement == null) {
            this.varName = PsiClassUtil.getClassVarName(PsiTypeUtil.getRawType(realType).getPresentableText());
        }
        if (!isMockField) {
            // The names already recorded in the value combination are passed in, so this name is
            // set against them.
            setVarNameWithSuffix(valueCombination.varNames(), varName);
        }
        // When no constructor is found, constructor stays null and generateContent writes "new
        // X()" with no arguments.
        PsiTypeUtil.getMinConstructor(realType).ifPresent(constructor -> {
            this.constructor = constructor;
            Stream.of(this.constructor.getParameterList().getParameters()).forEach(psiParameter -> {
                Initiation initiation =
                    generateInitiation(testFile, PsiTypeUtil.getPsiType(psiParameter), psiParameter, classMethod,
                        valueCombination, psiClasses);
                // The LinkedHashMap keeps declaration order, and generateContent relies on it for
                // the argument order of the constructor call.
                constructorParamInitiationMap.put(psiParameter, initiation);
            });
        });
        PsiTypeUtil.needSetParams(realType, classMethod).forEach(psiParameter ->
            PsiTypeUtil.getOptionalPsiClass(realType).ifPresent(psiClass -> {
                // A setter parameter whose type text names the class being built, for example
                // setNext(Node) on a Node, is skipped, so no nested initiation of the same class
                // is created.
                boolean isRecursion =
                    PsiTreeUtil.findChildrenOfType(psiParameter, PsiTypeElement.class).stream().map(
                        psiTypeElement -> PsiTypeUtil.getPsiClass(psiTypeElement.getType())).anyMatch(
                        psiClass::equals);
                PsiType paramType = PsiTypeUtil.getPsiType(psiParameter);
                // Also skips container parameters whose type arguments resolve to this class, for
                // example setChildren(List<Node>) on a Node.
                isRecursion = isRecursion || this.isContainerRecursion(realType, paramType);
                if (isRecursion) {
                    return;
                }
                // A setter parameter typed by a type variable takes the first type argument of
                // realType, so for Box<String> with setValue(T) a String value is generated; only
                // argument 0 is ever used.
                if (PsiTypeUtil.isGenericsType(paramType) && realType instanceof PsiClassType
                    && ((PsiClassType)realType).getParameters().length > 0
                    && ((PsiClassType)realType).getParameters()[0] != null) {
                    paramType = ((PsiClassType)realType).getParameters()[0];
                }
                Initiation initiation =
                    generateInitiation(this.testFile, paramType, psiParameter, classMethod,
                        valueCombination, psiClasses);
                setterParamInitiationMap.put(psiParameter, initiation);
            }));
    }

    /**
     * 判断对象类型的字段是否是容器类型，是否循环引用
     *
     * @param parent parent
     * @param child  child
     * @return 是否循环引用
     */
    private boolean isContainerRecursion(PsiType parent, PsiType child) {
        // Arrays, non-class types and non-container types return false without further checks.
        if (!PsiTypeUtil.isContainer(child) || !(child instanceof PsiClassType)) {
            return false;
        }
        PsiClassType classType = (PsiClassType)child;
        PsiClass parentClass = PsiTypeUtil.getPsiClass(parent);
        // Type arguments that resolve to no class are dropped before being compared with the
        // parent class.
        return Stream.of(classType.getParameters()).map(PsiTypesUtil::getPsiClass).filter(Objects::nonNull)
            .anyMatch(paramClass -> paramClass.equals(parentClass));
    }

    public PsiMethod getConstructor() {
        return constructor;
    }

    public void setConstructor(PsiMethod constructor) {
        this.constructor = constructor;
    }

    public Map<PsiParameter, Initiation> getConstructorParamInitiationMap() {
        return constructorParamInitiationMap;
    }

    public Map<PsiParameter, Initiation> getSetterParamInitiationMap() {
        return setterParamInitiationMap;
    }

    /**
     * 生成实体内容
     *
     * @param isStaticMock  是否静态mock
     * @param mockFramework mockFramework
     * @return 生成的内容
     */
    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        // Names such as "null" or "(Foo) null" produce no statement, because the value is written
        // inline wherever the name is used.
        if (varName != null && varName.matches("(\\(.*\\) +)?(null)")) {
            return "";
        }
        PsiClass psiClass = PsiTypeUtil.getPsiClass(realType);
        // A type that resolves to no class produces no code.
        if (psiClass == null) {
            return "";
        }
        if (PsiTypeUtil.hasGenericType(realType)) {
            // This overwrites the field, so later reads of realType on this instance also see the
            // raw type.
            realType = PsiTypeUtil.getRawType(realType);
        }
        List<Initiation> constructorInitiations = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        if (constructor != null) {
            // Argument statements are emitted before the declaration, so their variables exist
            // when the constructor call uses them.
            constructorInitiations.addAll(this.constructorParamInitiationMap.values());
            constructorInitiations.forEach(initiation -> builder.append(initiation.generateContent(isStaticMock,
                mockFramework)));
        }
        String type;
        String className = psiClass.getQualifiedName();
        // A type-variable type is declared and instantiated as Object. PowerMock gets the raw
        // canonical text and other frameworks get the full canonical text.
        if (PsiTypeUtil.isGenericsType(realType)) {
            type = "Object";
        } else if (mockFramework instanceof PowerMockFramework) {
            type = PsiTypeUtil.getRawType(realType).getCanonicalText();
        } else {
            type = realType.getCanonicalText();
        }
        if (PsiTypeUtil.isGenericsType(realType)) {
            className = "Object";
        }
        // Emits one line of the form "type name = new qualified.ClassName(args);", with args built
        // by ContentUtil.generateArgs from the constructor initiations in parameter order.
        builder.append(type).append(" ").append(this.varName)
            .append(" = ")
            .append("new ").append(className).append("(")
            .append(ContentUtil.generateArgs(constructorInitiations)).append(");").append(Constant.LINEBREAK);
        this.setterParamInitiationMap.forEach((setterParam, setterParamInitiation) -> {
            // Only parameters declared by a method get a call, and that declaring method supplies
            // the setter name. The value's own statements come first, then "name.setter(arg);".
            if (setterParam.getDeclarationScope() instanceof PsiMethod) {
                builder.append(setterParamInitiation.generateContent(isStaticMock, mockFramework));
                PsiMethod setter = (PsiMethod)setterParam.getDeclarationScope();
                String args =
                    ContentUtil.generateArgs(Collections.singletonList(setterParamInitiation));
                builder.append(this.varName).append(".").append(setter.getName())
                    .append("(").append(args).append(");")
                    .append(Constant.LINEBREAK);
            }
        });
        return builder.toString();
    }
}
