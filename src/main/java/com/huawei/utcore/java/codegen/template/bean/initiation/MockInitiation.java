/*
 * Builds the Mockito or PowerMock setup text for one mocked value. The constructor sorts the
 * element into a kind (class, field, parameter, expression, local variable, or none), picks a
 * variable name, and then collects the calls made on that element in the method under test. Each
 * collected call is paired with a nested Initiation for its return value. generateContent then
 * emits its text in a fixed order: a deep-stub mock declaration, an executor stub, and then one
 * when/thenReturn, thenThrow or doThrow rule per collected call, each preceded by the nested
 * initiation's own content. The three collections are filled during construction and are only read
 * afterwards.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.PowerMockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.PsiClassReferenceType;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class MockInitiation extends Initiation {
    /**
     * Calls to stub, kept in discovery order and paired with the initiation that supplies each
     * return value. A call that PsiExpressionUtil.isSameMethodCall finds equivalent to an existing
     * key is not added, so a call repeated in the method yields one rule.
     */
    Map<PsiExpression, Initiation> mockedExpressionMap = new LinkedHashMap<>();
    /**
     * Void calls on a field element, exposed through getVerifiedExpressions. They are filled only
     * in the field branch of setExpression.
     */
    Set<PsiExpression> verifiedExpressions = new LinkedHashSet<>();
    /**
     * Holds at most one entry: the field element itself, and only when its type is one of the two
     * executor types. Each entry makes mockExecutor emit one doAnswer rule.
     */
    Set<PsiElement> executorExpressions = new LinkedHashSet<>();

    /**
     * 构造Mock对象
     *
     * @param realType         变量实际类型
     * @param element          对应类、方法甚至语句等
     * @param testFile         测试文件，包含import导入等
     * @param classMethod      被测方法
     * @param valueCombination 看到的组合
     */
    public MockInitiation(PsiType realType, PsiElement element, TestFile testFile, ClassMethod classMethod,
                          ValueCombination valueCombination) {
        super(realType, element, testFile, classMethod, valueCombination);
        // Each branch sets the kind and the name. For a null combination, the parameter,
        // expression and null-element branches return early with a null-style name, so
        // setExpression is skipped and no calls are collected.
        if (element instanceof PsiClass) {
            type = Type.CLASS;
            setVarNameWithSuffix(valueCombination.varNames(), ((PsiClass) element).getName());
        } else if (element instanceof PsiField) {
            // Nothing in this branch assigns a variable name, and no suffix is applied.
            type = Type.FIELD;
        } else if (element instanceof PsiParameter) {
            type = Type.PARAM;
            if (valueCombination.isNull()) {
                varName = ContentUtil.generateNullVarName(element, realType, classMethod.isOverloaded());
                return;
            }
            setVarNameWithSuffix(valueCombination.varNames(), ((PsiParameter) element).getName());
        } else if (element instanceof PsiExpression) {
            type = Type.EXP;
            if (valueCombination.isNull()) {
                varName = ContentUtil.generateNullVarName(element, realType, classMethod.isOverloaded());
                return;
            }
            setVarNameWithSuffix(valueCombination.varNames(), ContentUtil.getVarNameByType(realType));
        } else if (element instanceof PsiLocalVariable) {
            type = Type.VARIABLE;
            setVarNameWithSuffix(valueCombination.varNames(), ((PsiLocalVariable) element).getName());
        } else if (element == null) { // 目前只发现方法的返回值类型可能为null
            type = Type.PARAM;
            if (valueCombination.isNull()) {
                varName = ContentUtil.generateNullVarName(element, realType, classMethod.isOverloaded());
                return;
            }
            setVarNameWithSuffix(valueCombination.varNames(), ContentUtil.getVarNameByType(realType));
        }
        // Reached by class, field and local-variable elements in every case, and by the other
        // kinds only when the combination is not null.
        setExpression(realType, element, classMethod, valueCombination);
    }

    private void setExpression(PsiType realType, PsiElement element, ClassMethod classMethod,
                               ValueCombination valueCombination) {
        // 类（静态mock使用），字段（注入mock使用），参数（注入mock使用），局部变量使用
        if (element instanceof PsiClass || element instanceof PsiField || element instanceof PsiParameter
                || element instanceof PsiLocalVariable) {
            // The stream is lazy, so each call is checked against the map as it stands after
            // earlier puts. If foo() appears twice, the first is stored and the second fails
            // noneMatch. generateInitiation may build further nested initiations for the return
            // type.
            getMockExpressions().stream()
                    .filter(psiExpression -> mockedExpressionMap.keySet().stream()
                            .noneMatch(exp -> PsiExpressionUtil.isSameMethodCall(exp, psiExpression)))
                    .filter(PsiMethodUtil::isMockableMethod) // 不可mock的方法，如：内部类实例化
                    .forEach(psiExpression -> {
                        Initiation initiation = generateInitiation(testFile, PsiTypeUtil.getPsiType(psiExpression),
                                psiExpression, classMethod, valueCombination);
                        mockedExpressionMap.put(psiExpression, initiation);
                    });
        }
        // Expression elements collect no calls. Only class, field, parameter and local-variable
        // elements do.
        if (element instanceof PsiField) {
            verifiedExpressions.addAll(getVerifyExpressions());
            String canonicalText = realType.getCanonicalText();
            // This is an exact match on the fully qualified name, so a subtype or any other
            // executor type is not stubbed.
            if ("java.util.concurrent.Executor".equals(canonicalText)
                    || "org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor".equals(canonicalText)) {
                executorExpressions.add(element);
            }
        }
    }

    /**
     * The calls on this element that have a non-void type, plus the void calls that
     * isIgnoredVoidExpression keeps.
     */
    private List<PsiExpression> getMockExpressions() {
        Set<PsiMethodCallExpression> allPsiExpressions = classMethod.getMethodCallExpressions();
        return PsiExpressionUtil.getExpressions(allPsiExpressions, element).stream()
                .filter(psiExpression -> !isIgnoredVoidExpression(psiExpression))
                .collect(Collectors.toList());
    }

    private List<PsiExpression> getVerifyExpressions() {
        Set<PsiMethodCallExpression> allPsiExpressions = classMethod.getMethodCallExpressions();
        return PsiExpressionUtil.getExpressions(allPsiExpressions, element).stream()
                .filter(this::isVoidExpression)
                .collect(Collectors.toList());
    }

    /**
     * Example: with no throw type, a void clear() call is dropped. With a throw type whose left
     * side equals this expression, that void call is kept so a doThrow rule can be generated,
     * while other void calls are still dropped. A call whose type is null is kept.
     */
    private boolean isIgnoredVoidExpression(PsiExpression psiExpression) {
        if (psiExpression.getType() == null) {
            return false;
        }
        String shortClass = psiExpression.getType().getPresentableText();
        // 没声明异常，则全部忽略void的方法
        if (valueCombination.throwType() == null && shortClass.equals("void")) {
            return true;
        } else {
            return valueCombination.throwType() != null && shortClass.equals("void")
                    && !valueCombination.throwType().getLeft().equals(psiExpression);
        }
    }

    /**
     * A call with no resolvable type counts as non-void.
     */
    private boolean isVoidExpression(PsiExpression psiExpression) {
        if (psiExpression.getType() == null) {
            return false;
        }
        String shortClass = psiExpression.getType().getPresentableText();
        return shortClass.equals("void");
    }

    public Map<PsiExpression, Initiation> getMockedExpressionMap() {
        return mockedExpressionMap;
    }

    public Set<PsiExpression> getVerifiedExpressions() {
        return verifiedExpressions;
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
        // The whole name must be null or a parenthesised cast, spaces, then null, for example
        // "(Foo) null". Such a value has no mock object, so no rules are produced.
        if (varName != null && varName.matches("(\\(.*\\) +)?(null)")) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The declaration is emitted first so that the later when(...) rules can refer to the
        // variable.
        mockClass(builder);
        mockExecutor(mockFramework, builder);
        mockedExpressionMap.forEach((psiExpression, initiation) -> {
            // The nested content goes before the rule so that the return-value variable is
            // declared before thenReturn uses it.
            builder.append(initiation.generateContent(isStaticMock, mockFramework));
            String thenMethod;
            // Returning from the lambda only skips the normal rule for this entry. The remaining
            // entries are still processed.
            if (type == Type.CLASS && isStaticMock) {
                mockStatic(mockFramework, builder, psiExpression, initiation);
                return;
            } else {
                thenMethod = "thenReturn";
                if (initiation instanceof ThrowableInitiation) {
                    // A throwing initiation gives doThrow when ConvertUtil.getLongClass of its
                    // element is blank, and thenThrow otherwise.
                    thenMethod = StringUtils.isBlank(ConvertUtil.getLongClass(initiation.getElement()))
                            ? "doThrow" : "thenThrow";
                }
                String whenExp = mockFramework.generateWhenExp(psiExpression, varName);
                if (thenMethod.equals("doThrow")) {
                    // Example: whenExp "service.run(any())" gives name "service". The rule becomes
                    // "doThrow(X.class).when(service).run(any());", or "doThrow(mock(X.class))..."
                    // under PowerMock.
                    String name = whenExp.split("\\.")[0];
                    String exception = initiation.getVarName();
                    if (mockFramework instanceof PowerMockFramework) {
                        exception = "mock(" + exception + ")";
                    }
                    builder.append(thenMethod)
                            .append("(").append(exception).append(").when(")
                            .append(whenExp.replaceFirst(name, name + ")"))
                            .append(";").append(Constant.LINEBREAK);
                } else {
                    String varName = initiation.getVarName();
                    varName = listWithGeneric(psiExpression, varName);
                    builder.append("when(").append(whenExp)
                            .append(").").append(thenMethod).append("(")
                            .append(varName).append(")");
                    // nextExists判断有可能mock太宽泛,不用全mock,太深可能无必要mock得太细
                    if (PsiExpressionUtil.isNext(psiExpression)) {
                        builder.append(".thenReturn(false)");
                    }
                    builder.append(";").append(Constant.LINEBREAK);
                }
            }
        });
        return builder.toString();
    }

    /**
     * Under PowerMock this uses the plain when/thenReturn form with the List wrapping. Otherwise
     * it emits only for a class element, through a variable named "mockedStatic" plus varName, for
     * example "mockedStaticUtils.when(() -> ...).thenReturn(v);". That variable is not declared in
     * this class.
     */
    private void mockStatic(MockFramework mockFramework, StringBuilder builder, PsiExpression psiExpression,
                            Initiation initiation) {
        if (mockFramework instanceof PowerMockFramework) {
            String varName = initiation.getVarName();
            varName = listWithGeneric(psiExpression, varName);
            builder.append("when(").append(mockFramework.generateWhenExp(psiExpression, varName)).append(")")
                    .append(".thenReturn(").append(varName).append(");").append(Constant.LINEBREAK);
        } else if (element instanceof PsiClass) {
            builder.append("mockedStatic").append(varName).append(".when(() -> ")
                    .append(mockFramework.generateWhenExp(psiExpression, varName));
            builder.append(").thenReturn(").append(initiation.getVarName()).append(");")
                    .append(Constant.LINEBREAK);
        }
    }

    /**
     * Adds the doAnswer import for the chosen framework and the any matcher import. It then stubs
     * execute so the submitted Runnable runs at once on the calling thread, which means work
     * handed to the executor happens inside the test.
     */
    private void mockExecutor(MockFramework mockFramework, StringBuilder builder) {
        executorExpressions.forEach(executor -> {
            if (mockFramework instanceof PowerMockFramework) {
                addImport("static org.powermock.api.mockito.PowerMockito.doAnswer");
            } else {
                addImport("static org.mockito.Mockito.doAnswer");
            }
            addImport("static org.mockito.ArgumentMatchers.any");
            if (element instanceof PsiField) {
                String exe = ((PsiField) element).getName();
                builder.append("doAnswer(invocation -> {").append(Constant.LINEBREAK)
                        .append("((Runnable) invocation.getArguments()[0]).run();").append(Constant.LINEBREAK)
                        .append("return null;").append(Constant.LINEBREAK)
                        .append("}).when(").append(exe).append(").execute(any(Runnable.class));")
                        .append(Constant.LINEBREAK);
            }
        });
    }

    @Nullable
    private String listWithGeneric(PsiExpression psiExpression, String varName) {
        // Returns the name unchanged for null, for the literal "null", for non-call expressions
        // and for unresolved methods. Example: a call to <T> List<T> find() matches
        // java.util.List<T>. If PsiTypeUtil.isClzGenerics does not tie T to the containing class,
        // value v becomes "new ArrayList<>(v)" and the ArrayList and Collections imports are
        // added.
        if (varName == null || varName.equals("null")) {
            return varName;
        }
        if (!(psiExpression instanceof PsiMethodCallExpression)) {
            return varName;
        }
        PsiMethod resolveMethod = ((PsiMethodCallExpression) psiExpression).resolveMethod();
        if (resolveMethod != null) {
            PsiType returnType = resolveMethod.getReturnType();
            if (returnType == null) {
                return varName;
            }
            String canonicalText = returnType.getCanonicalText();
            PsiClass containingClass = resolveMethod.getContainingClass();
            if (returnType instanceof PsiClassReferenceType
                    && ((PsiClassReferenceType) returnType).getParameters().length == 1) {
                PsiType parameter = ((PsiClassReferenceType) returnType).getParameters()[0];
                if (!PsiTypeUtil.isClzGenerics(containingClass, parameter)
                        && canonicalText.matches("java.util.List<[A-Z]>")) {
                    // newList包装
                    varName = "new ArrayList<>(" + varName + ")";
                    addImport("java.util.ArrayList");
                    addImport("java.util.Collections");
                }
            }
        }
        return varName;
    }

    private void mockClass(StringBuilder builder) {
        // Only parameter, expression and variable kinds get a local mock. Example: type Foo and
        // name foo give "Foo foo = mock(Foo.class, Answers.RETURNS_DEEP_STUBS);", so unstubbed
        // chained calls return mocks instead of null.
        if (type == Type.PARAM || type == Type.EXP || type == Type.VARIABLE) {
            String shortClass = ConvertUtil.getShortClass(realType);
            PsiTypeUtil.importTypes(realType, testFile.getImports());
            builder.append(shortClass).append(" ").append(varName).append(" = mock(").append(shortClass)
                    .append(".class, Answers.RETURNS_DEEP_STUBS);").append(Constant.LINEBREAK);
        }
    }

}
