/*
 * Template strategy that turns each method of the source class into several test methods, one for
 * each value combination from ValueGroup. For every combination it collects initializations in a
 * fixed order: static-mock classes first, then mocked fields, then every parameter. Along the way
 * it records the imports those need in the shared testFile. Each test method is then named from a
 * template built from the tested method name, numbered when names repeat, plus "when" and "should"
 * parts taken from the combination and the return type. Calls made inside each tested method also
 * add imports for their class-typed return values.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.MethodNameTemplate;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.bean.ValueGroup;
import com.huawei.utcore.java.codegen.template.bean.initiation.Initiation;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.codegen.template.model.SourceClass;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiMemberInfo;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.classMembers.MemberInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 基础策略
 */
public class BasicStrategy extends GenerationStrategy {
    public BasicStrategy(SourceClass sourceClass) {
        super(sourceClass);
    }

    /**
     * For each class method, builds its test methods first and then scans its recorded call
     * expressions. Each reference expression inside a call is resolved; method targets whose
     * return type is a class type are resolved to that class, and the class's qualified name is
     * added to the imports.
     */
    @Override
    public List<TestMethod> generateTestMethods(GenerateTestsModel model) {
        List<TestMethod> testMethods = new ArrayList<>();
        sourceClass.getClassMethods().forEach(classMethod -> {
            testMethods.addAll(generateTestMethods(classMethod, model));
            classMethod.getMethodCallExpressions().forEach(
                    psiMethodCallExpression -> PsiTreeUtil
                            .findChildrenOfType(psiMethodCallExpression, PsiReferenceExpression.class).stream()
                            .map(PsiReference::resolve)
                            .filter(PsiMethod.class::isInstance)
                            .map(psiElement -> ((PsiMethod) psiElement).getReturnType())
                            .filter(PsiClassType.class::isInstance)
                            .map(psiType -> ((PsiClassType) psiType).resolve())
                            .filter(Objects::nonNull)
                            .map(PsiClass::getQualifiedName)
                            .forEach(this::addImport));
        });
        return testMethods;
    }

    /**
     * ValueGroup decides how many test methods a source method gets, one per combination, and
     * isEnhancesData is passed on to shape those combinations.
     */
    private List<TestMethod> generateTestMethods(ClassMethod classMethod, GenerateTestsModel model) {
        List<TestMethod> testMethods = new ArrayList<>();
        boolean isEnhanceData = model.isEnhancesData();

        ValueGroup valueGroup = new ValueGroup(classMethod, isEnhanceData);
        List<ValueCombination> valueCombinations = valueGroup.generateValueCombinations();

        // 设置使用变量
        valueCombinations.forEach(valueCombination -> {
            // Registers the instance name (the class name with its first letter lowercased) and
            // every mock field name as used variable names on each combination.
            valueCombination.addVarName(CommonContentUtil.lowercaseFirstLetter(sourceClass.getName()));
            // 加上类使用的属性
            classMethod.getMockFields().forEach(psiField -> valueCombination.addVarName(psiField.getName()));
        });
        // Rebuilt on each call from all methods of the source class, so overload numbering is the
        // same no matter which method is being processed.
        Map<String, String> methodNameMap = getMethodNameMap();
        PsiMethod method = classMethod.getPsiMethod();
        // The tested method's return type is imported once per method, before any test method is
        // built.
        PsiTypeUtil.importTypes(method.getReturnType(), testFile.getImports());
        valueCombinations.forEach(valueCombination -> {
            TestMethod testMethod = generateTestMethod(valueCombination, classMethod, model);
            setTemplateReturnValue(testMethod, valueCombination, methodNameMap);
            testMethods.add(testMethod);
        });
        return testMethods;
    }

    @NotNull
    private TestMethod generateTestMethod(ValueCombination valueCombination, ClassMethod classMethod,
                                          GenerateTestsModel model) {
        PsiMethod method = classMethod.getPsiMethod();
        //新建测试方法需要测试的方法 - 测试方法的使用值组合
        TestMethod testMethod = new TestMethod(method, valueCombination);
        testMethod.setClassMethod(classMethod);
        // Names are compared by PsiMemberInfo qualified name, so a static-call class counts as
        // mocked only when its qualified name matches a mock member.
        List<PsiMember> mockMembers = model.getMockMembers();
        List<String> mockMemberNames = mockMembers.stream().map(PsiMemberInfo::new).map(PsiMemberInfo::getQualifiedName)
                                                  .collect(Collectors.toList());
        // When static mocking is off, the whole static-call section is skipped, and neither static
        // imports nor mock-class initializations are produced.
        if (model.getStaticMock()) {
            classMethod.getStaticMethodCallMap().forEach((psiClass, psiExpressions) -> {
                // Classes whose static calls are not among the mock members are left unmocked.
                if (!mockMemberNames.contains(psiClass.getQualifiedName())) {
                    return;
                }
                psiExpressions.stream()
                        .filter(psiExpression -> psiExpression instanceof PsiMethodCallExpression)
                        .map(psiExpression -> (PsiMethodCallExpression) psiExpression)
                        .map(PsiCall::resolveMethod)
                        .filter(PsiMethodUtil::isStaticMethod)
                        .forEach(resolveMethod ->
                                addImport("static " + psiClass.getQualifiedName() + "." + resolveMethod.getName()));
                // 设置mock类的初始化
                Set<PsiClass> psiClassSet = new LinkedHashSet<>();
                psiClassSet.add(psiClass);
                // Expands the called class with its related classes; the called class stays first
                // because it was added before the others.
                PsiClassUtil.parseMockClasses(psiClass, psiClassSet);

                // 只mock用户选择的类
                if (!model.isMergeSa()) {
                    // Without merge mode, only classes the user selected as mock members stay, and
                    // that may include removing the called class itself.
                    psiClassSet.removeIf(e -> model.getSelectedMockMembers()
                            .stream().noneMatch(m -> m instanceof PsiClass && e.equals(m)));
                }

                // 按逆序导入mock类并生成其初始化
                List<PsiClass> psiClassList = new ArrayList<>(psiClassSet);
                // Reversed so that the related classes found by parseMockClasses get their imports
                // and initializations before the called class. For example, a set [A, B, C] is
                // processed as C, B, A.
                Collections.reverse(psiClassList);
                psiClassList.stream().map(clz -> {
                    addImport(clz.getQualifiedName());
                    return Initiation.generateInitiation(testFile, PsiTypeUtil.getPsiType(clz), clz, classMethod,
                            valueCombination);
                }).forEach(testMethod::addInitiation);

                // 导入类型
                addImport(psiClass);
            });
        }

        // mock field
        classMethod.getMockFields().forEach(psiField -> {
            // A field is initialized only when the exact PsiField is in the model's mock members;
            // its type is imported only in that case.
            if (mockMembers.contains(psiField)) {
                Initiation initiation =
                        Initiation.generateInitiation(testFile, PsiTypeUtil.getPsiType(psiField), psiField, classMethod,
                                valueCombination);
                testMethod.addInitiation(initiation);
                PsiTypeUtil.importTypes(psiField.getType(), testFile.getImports());
            }
        });

        // mock参数
        Stream.of(method.getParameterList().getParameters()).forEach(psiParameter -> {
            // 导入参数类型
            PsiTypeUtil.importTypes(psiParameter.getType(), testFile.getImports());
            // Every parameter receives an initialization, whether or not it is a mock member, and
            // these come after the static-mock and field initializations.
            Initiation initiation = Initiation.generateInitiation(testFile, PsiTypeUtil.getPsiType(psiParameter),
                    psiParameter, classMethod, valueCombination);
            testMethod.addInitiation(initiation);
        });
        return testMethod;
    }

    /**
     * Also imports each enclosing class up the nesting chain. For example, Outer.Mid.Inner imports
     * Inner, then Mid, then Outer.
     */
    private void addImport(PsiClass psiClass) {
        addImport(psiClass.getQualifiedName());
        for (PsiClass containingClass = psiClass.getContainingClass();
             containingClass != null;
             containingClass = containingClass.getContainingClass()) {
            addImport(containingClass.getQualifiedName());
        }
    }

    /**
     * 获取方法名时，如果遇到同名方法，需要在测试方法名后添加编号，这里返回被测方法名与测试方法名map
     *
     * @return map
     */
    private Map<String, String> getMethodNameMap() {
        // Maps each method's display name to a test-name base. The first method with a given
        // simple name keeps that name, and each later one gets a counter. For example, foo(int),
        // foo(String) and foo(long) become foo, foo1 and foo2.
        Map<String, Integer> catcheMap = new HashMap<>();
        Map<String, String> methodNameMap = new HashMap<>();

        // 记录每一个类的方法名，方便查表
        for (ClassMethod method : sourceClass.getClassMethods()) {
            String methodName = method.getPsiMethod().getName();
            String displayName = new MemberInfo(method.getPsiMethod()).getDisplayName();
            // The stored count is the number of repeats seen so far, so the new suffix is one more
            // than that count.
            if (catcheMap.containsKey(methodName)) {
                methodNameMap.put(displayName, methodName + (catcheMap.get(methodName) + 1));
                catcheMap.put(methodName, catcheMap.get(methodName) + 1);
            } else {
                catcheMap.put(methodName, 0);
                methodNameMap.put(displayName, methodName);
            }
        }
        return methodNameMap;
    }

    /**
     * Looks up the numbered base name by display name and falls back to the plain method name if
     * it is missing. The "when" and "should" parts are then filled in on one template.
     */
    private void setTemplateReturnValue(TestMethod testMethod, ValueCombination valueCombination,
                                        Map<String, String> methodNameMap) {
        String methodName = testMethod.getMethod().getName();

        // 遇到方法重名时，缓存的获取实际方法名
        String displayName = new MemberInfo(testMethod.getMethod()).getDisplayName();
        if (methodNameMap.containsKey(displayName)) {
            methodName = methodNameMap.get(displayName);
        }

        MethodNameTemplate methodNameTemplate = new MethodNameTemplate(methodName);

        setWhenDescription(valueCombination, methodNameTemplate);

        setShouldDescription(testMethod, valueCombination, methodNameTemplate);
        testMethod.setMethodNameTemplate(methodNameTemplate);
    }

    private void setWhenDescription(ValueCombination valueCombination, MethodNameTemplate methodNameTemplate) {
        // A combination with a throw type is named after that type's presentable text in snake
        // case, or throw_exception when that text is blank. Otherwise the name is objects_is_null
        // when the combination reports null, or condition in every other case.
        if (valueCombination.throwType() != null) {
            String throwExceptionName =
                    valueCombination.throwType().getRight().getPresentableText().replace("\\.", "_");
            if (StringUtils.isBlank(throwExceptionName)) {
                methodNameTemplate.setWhenDescription("throw_exception");
            } else {
                methodNameTemplate.setWhenDescription("throw" + CommonContentUtil.camel2Snake(throwExceptionName));
            }
        } else {
            if (valueCombination.isNull()) {
                methodNameTemplate.setWhenDescription("objects_is_null");
            } else {
                methodNameTemplate.setWhenDescription("condition");
            }
        }
    }

    private void setShouldDescription(TestMethod testMethod, ValueCombination valueCombination,
                                      MethodNameTemplate methodNameTemplate) {
        // An asserted NullPointerException is named not_throw_exception, and any other asserted
        // type becomes "throws" plus its short name in snake case. With no assertion, the name is
        // taken from the return type.
        PsiType assertThrowType = valueCombination.assertThrowType();
        if (assertThrowType != null) {
            if ("java.lang.NullPointerException".equals(assertThrowType.getCanonicalText())) {
                methodNameTemplate.setShouldDescription("not_throw_exception");
            } else {
                methodNameTemplate
                        .setShouldDescription("throws" + CommonContentUtil.camel2Snake(assertThrowType.getPresentableText()));
            }
            testMethod.setMethodNameTemplate(methodNameTemplate);
        } else {
            PsiType returnType = testMethod.getMethod().getReturnType();
            // A null or void return type leaves the should part unset.
            if (returnType != null && !PsiTypeUtil.isVoid(returnType)) {
                setDefaultReturn(methodNameTemplate, returnType);
            }
        }
    }

    private void setDefaultReturn(MethodNameTemplate methodNameTemplate, PsiType returnType) {
        // When the default value text is "true", the name is return_true. Otherwise simple types
        // get equal_result, and all other types get return_not_null.
        String returnValue = ConvertUtil.defaultValue(returnType);
        if (returnValue.equals("true")) {
            methodNameTemplate.setShouldDescription("return_true");
        } else if (PsiTypeUtil.isSimpleType(returnType)) {
            methodNameTemplate.setShouldDescription("equal_result");
        } else {
            methodNameTemplate.setShouldDescription("return_not_null");
        }
    }
}
