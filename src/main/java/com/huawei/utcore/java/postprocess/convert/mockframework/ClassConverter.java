/*
 * Rewrites a PowerMock-based test class into Mockito form, but only when convertEnum is
 * POWERMOCK2MOCKITO. convert first removes the PowerMock and RunWith annotations from the class
 * and puts a Mockito annotation in front, chosen by the detected test framework. It then walks
 * every reference expression in the class, and each rewrite helper inspects it. Helpers record
 * (old, new) pairs and deletions in two shared lists, but insert their reflection setup statements
 * right away. The recorded replacements and deletions are applied only after the walk ends.
 * Whitebox and PowerMockito.field calls become getDeclaredMethod or getDeclaredField lookups with
 * setAccessible(true), and the enclosing method is passed to addExceptionToMethodSignature.
 */
package com.huawei.utcore.java.postprocess.convert.mockframework;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.agent.util.PsiMethodUtil;
import com.huawei.utcore.java.utils.FrameworkEnumParser;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 类注解转化
 */
public class ClassConverter extends MockFrameworkConverter {
    /**
     * convert keeps no state of its own; it reads the inherited convertEnum, testFile and factory
     * fields.
     */
    public ClassConverter(PsiClass testClass, MockFrameworkEnum mockFrameworkEnum) {
        super(testClass, mockFrameworkEnum);
    }

    /**
     * mockframework框架之间的转化
     */
    @Override
    void convert() {
        // Every step below runs only for the PowerMock-to-Mockito direction; any other convertEnum
        // leaves the class untouched.
        if (this.convertEnum == MockFrameworkConvertEnum.POWERMOCK2MOCKITO) {
            // 移除类上PowerMock的注解与RunWith，其余注解保留
            PsiAnnotation[] annotations = testClass.getAnnotations();
            // RunWith goes too: the new annotation replaces the JUnit 4 runner, and otherwise it names
            // PowerMockRunner, whose import ImportConverter removes.
            for (PsiAnnotation annotation : annotations) {
                String name = annotation.getQualifiedName();
                // Matching is by prefix, so any annotation whose qualified name starts with
                // org.powermock is removed; annotations whose qualified name is null are kept.
                if (name != null && (name.startsWith("org.powermock") || name.equals("org.junit.runner.RunWith"))) {
                    delete(annotation);
                }
            }

            // Without a modifier list there is nowhere to put the new annotation, so everything
            // below is skipped, the call rewrites included.
            PsiModifierList modifierList = testClass.getModifierList();
            if (modifierList == null) {
                return;
            }
            PsiAnnotation psiAnnotation = null;
            TestFrameworkEnum testFrameworkEnum = FrameworkEnumParser.parseTestFramework(this.testFile);
            // Only JUnit 5 and JUnit 4 get a replacement annotation; for any other test framework
            // the class gets no Mockito annotation.
            if (testFrameworkEnum == TestFrameworkEnum.JUNIT5) {
                // Lenient strictness stops Mockito from failing a test over stubs that are never
                // used; the MockitoSettings and Strictness imports are added by ImportConverter.
                psiAnnotation = this.factory.createAnnotationFromText("@MockitoSettings(strictness = Strictness.LENIENT)",
                        null);
            }
            if (testFrameworkEnum == TestFrameworkEnum.JUNIT4) {
                // The Silent runner likewise skips the unused-stub check. ImportConverter adds the
                // MockitoJUnitRunner import, and the RunWith import is added here because the
                // class may not have imported it.
                psiAnnotation = factory.createAnnotationFromText("@RunWith(MockitoJUnitRunner.Silent.class)", null);
                addImport("org.junit.runner.RunWith", false);
            }
            if (psiAnnotation != null) {
                PsiElement[] children = modifierList.getChildren();
                // Inserting before the first child puts the new annotation ahead of any remaining
                // annotations and keywords such as public; an empty modifier list simply receives
                // it.
                if (children.length > 0) {
                    addBefore(modifierList, psiAnnotation, children[0]);
                } else {
                    add(modifierList, psiAnnotation);
                }
            }

            // Call rewrites are recorded here and applied after the walk, so every helper still
            // sees the original elements while the walk runs.
            List<Pair<PsiElement, PsiElement>> replacements = new ArrayList<>();
            List<PsiElement> deleteElements = new ArrayList<>();
            // Each reference expression goes through all six helpers, and each one returns early
            // unless the expression is its own target. Order matters for powermockField, which
            // skips calls that an earlier helper already recorded.
            PsiTreeUtil.findChildrenOfType(testClass, PsiReferenceExpression.class).forEach(expression -> {
                {
                    powermockWhen(expression, replacements);
                    whiteboxInvoke(expression, replacements);
                    whiteboxSetField(expression, replacements);
                    powermockSpy(expression, replacements);
                    powermockField(expression, replacements, deleteElements);
                    powermockMock(expression, replacements);
                }
            });
            // Replacements are applied in the order they were recorded, then deletions; each left
            // element is swapped for its freshly parsed right element.
            replacements.forEach(replacement -> replacement.getLeft().replace(replacement.getRight()));
            deleteElements.forEach(PsiElement::delete);
            // The Field import is added for this conversion whether or not any field access was
            // rewritten; the Method import is added only inside whiteboxInvoke.
            addImport("java.lang.reflect.Field", false);
        }
    }

    /**
     * PowerMockito.when 转为 Mockito.when
     *
     * @param refExpression  当前表达式
     * @param replacePairs   替换对
     */
    private void powermockWhen(PsiReferenceExpression refExpression, List<Pair<PsiElement, PsiElement>> replacePairs) {
        // Both the qualified reference text PowerMockito.when and the simple name when must match.
        if (!isTargetExpression(refExpression, "PowerMockito.when", "when")) {
            return;
        }
        // The nearest enclosing call is the when(...) call itself, because refExpression is its
        // method expression.
        PsiMethodCallExpression expression = PsiTreeUtil.getParentOfType(refExpression,
                PsiMethodCallExpression.class);
        // Stubs whose first argument resolves to a static method are left unconverted.
        if (expression == null || isCallStaticMethod(expression)) {
            return;
        }
        String callText = expression.getText();
        // Whitespace is removed so the prefix check doesn't depend on formatting; the replacement
        // for the first form is built from this compacted text.
        callText = callText.replaceAll("\\s+", "");

        int expressionCount = expression.getArgumentList().getExpressionCount();
        if (callText.startsWith("PowerMockito.when(")) {
            // First form: a single method-call argument only gets a new qualifier, so
            // PowerMockito.when(a.foo(1)) becomes Mockito.when(a.foo(1)).
            if (expressionCount == 1
                    && expression.getArgumentList().getExpressions()[0]
                    instanceof PsiMethodCallExpression) {
                String newCallText = callText.replace("PowerMockito.when", "Mockito.when");
                PsiExpression newCall = factory.createExpressionFromText(newCallText, null);
                replacePairs.add(Pair.of(expression, newCall));
            }

            // Second form names the method by a string: PowerMockito.when(a, "foo", 1, 2) is
            // rebuilt as Mockito.when(a.foo(1, 2)), with the quotes stripped from the name.
            if (expressionCount > 1
                    && expression.getArgumentList().getExpressions()[0]
                    instanceof PsiReferenceExpression
                    && expression.getArgumentList().getExpressions()[1]
                    instanceof PsiLiteralExpression) {
                PsiExpression[] args = expression.getArgumentList().getExpressions();
                String mockObject = args[0].getText();
                String methodName = args[1].getText().replaceAll("\"", "");
                StringBuilder newCallBuilder = new StringBuilder();
                newCallBuilder.append("Mockito.when(")
                        .append(mockObject)
                        .append(".")
                        .append(methodName)
                        .append("(");
                // Arguments from index 2 on are joined with commas; with exactly two arguments the
                // result is Mockito.when(a.foo()).
                if (args.length > 2) {
                    for (int i = 2; i < args.length; i++) {
                        if (i > 2) {
                            newCallBuilder.append(", ");
                        }
                        newCallBuilder.append(args[i].getText());
                    }
                }
                newCallBuilder.append("))");
                PsiExpression newCall = factory.createExpressionFromText(newCallBuilder.toString(), null);
                replacePairs.add(Pair.of(expression, newCall));
            }
        }
    }

    /**
     * True when the first argument is a call that resolves to a static method, as in
     * when(Util.now()). An empty argument list, a non-call argument or an unresolved call all give
     * false.
     */
    private boolean isCallStaticMethod(PsiMethodCallExpression expression) {
        PsiExpressionList argumentList = expression.getArgumentList();
        PsiExpression[] arguments = argumentList.getExpressions();
        if (arguments.length > 0) {
            PsiExpression innerExpression = arguments[0];
            if (innerExpression instanceof PsiMethodCallExpression) {
                PsiMethodCallExpression existsCall = (PsiMethodCallExpression) innerExpression;
                PsiMethod resolveMethod = existsCall.resolveMethod();
                if (resolveMethod != null && resolveMethod.hasModifierProperty(PsiModifier.STATIC)) {
                    return true;
                }
            }
        }
        return false;
    }

    // PowerMockito.mock(TestClass.class); -> Mockito.mock(TestClass.class);
    private void powermockMock(PsiReferenceExpression refExpression, List<Pair<PsiElement, PsiElement>> replacePairs) {
        // Only the qualified form PowerMockito.mock is matched.
        if (!isTargetExpression(refExpression, "PowerMockito.mock", "mock")) {
            return;
        }
        PsiMethodCallExpression expression = PsiTreeUtil.getParentOfType(refExpression,
                PsiMethodCallExpression.class);
        if (expression == null) {
            return;
        }

        String callText = expression.getText();
        // The arguments are kept as written, so PowerMockito.mock(A.class) becomes
        // Mockito.mock(A.class); String.replace changes every occurrence of the prefix in the
        // text.
        if (callText.startsWith("PowerMockito.mock(")) {
            String newCallText = callText.replace("PowerMockito.mock", "Mockito.mock");
            PsiExpression newCall = factory.createExpressionFromText(newCallText, null);
            replacePairs.add(Pair.of(expression, newCall));
        }
    }

    /**
     * Both the qualified text and the simple reference name must match; a null reference name
     * gives false.
     */
    private boolean isTargetExpression(PsiReferenceExpression expression, String qualifiedName,
                                       String referenceName) {
        String expressionReferenceName = expression.getReferenceName();
        return expression.getQualifiedName().equals(qualifiedName) && expressionReferenceName != null
                && expressionReferenceName.equals(referenceName);
    }

    // Whitebox.invokeMethod(obj, "methodName", args...) -> 通过 getDeclaredMethod 获取方法，
    // setAccessible(true) 后以 invoke 反射调用
    private void whiteboxInvoke(PsiReferenceExpression expression,
                                List<Pair<PsiElement, PsiElement>> replacePairs) {
        // Expects the target object first and the method name second, followed by the call
        // arguments.
        if (!isTargetExpression(expression, "Whitebox.invokeMethod", "invokeMethod")) {
            return;
        }
        PsiMethodCallExpression callExpression = PsiTreeUtil.getParentOfType(expression,
                PsiMethodCallExpression.class);
        if (callExpression == null) {
            return;
        }
        PsiExpression[] expressions = callExpression.getArgumentList().getExpressions();
        PsiExpression firstExp = expressions[0];
        PsiType firstType = firstExp.getType();
        // The call is rewritten only when the first argument's static type is a class type that
        // resolves. That class supplies the class for getDeclaredMethod and the overload whose
        // return type decides the cast.
        if (firstType instanceof PsiClassType) {
            PsiClass firstClass = ((PsiClassType) firstType).resolve();
            if (firstClass == null) {
                return;
            }
            PsiExpression secondExp = expressions[1];
            // The name must be a string literal so its value is known now; a variable or constant
            // as the name leaves the call untouched.
            if (!(secondExp instanceof PsiLiteralExpression) || !PsiTypeUtil.isString(secondExp.getType())) {
                return;
            }

            // The parameter classes come from the overload that matches the argument types.
            List<String> getDeclaredArgs = parseDeclaredArgs(firstClass, (PsiLiteralExpression) secondExp);
            List<String> invokeArgs = parseArgs(expressions);
            String methodName = String.valueOf(((PsiLiteralExpression) secondExp).getValue());
            // The local variable is named after the method, for example "foo" gives fooMethod. A
            // suffix is added when that name is already taken in scope.
            String methodVarName = uniqueVarName(methodName + "Method", callExpression);
            // For Whitebox.invokeMethod(svc, "calc", 1, 2), with Svc.calc(int, int) found, this
            // builds Method calcMethod = Svc.class.getDeclaredMethod("calc", int.class,
            // int.class). If no overload matches, only the quoted name is passed.
            String text = String.format("Method %s = %s.class.getDeclaredMethod(%s);",
                    methodVarName, firstClass.getName(), String.join(", ", getDeclaredArgs));
            PsiStatement statementFromText1 = factory.createStatementFromText(text, null);
            text = String.format("%s.setAccessible(true);", methodVarName);
            PsiStatement statementFromText2 = factory.createStatementFromText(text, null);

            PsiStatement psiStatement = PsiTreeUtil.getParentOfType(callExpression,
                    PsiStatement.class);
            if (psiStatement == null) {
                return;
            }
            PsiElement parent = psiStatement.getParent();
            // Both setup statements are inserted at once, in this order, directly before the
            // statement that holds the call; the call replacement itself waits for the end of the
            // walk.
            parent.addBefore(statementFromText1, psiStatement);
            parent.addBefore(statementFromText2, psiStatement);

            // The argument types from the third argument on choose the overload.
            PsiType[] parameterTypes = getParamsTypes(expressions);
            Optional<PsiMethod> methodBySignature =
                    PsiMethodUtil.findMethodBySignature(firstClass, methodName, parameterTypes);
            // With no matching overload, the setup statements are already inserted, but the
            // Whitebox call stays as written and the enclosing method is not passed on.
            if (methodBySignature.isEmpty()) {
                return;
            }
            PsiMethod method = methodBySignature.get();
            PsiType returnType = method.getReturnType();
            // Method.invoke returns Object, so a non-void result is cast to the canonical return
            // type, for example (int) calcMethod.invoke(svc, 1, 2); for void, the invoke call is
            // left without a cast.
            if (returnType != null && !PsiTypeUtil.isVoid(returnType)) {
                String typeName = returnType.getCanonicalText();
                text = String.format("(%s) %s.invoke(%s)", typeName, methodVarName,
                        String.join(", ", invokeArgs));
            } else {
                text = String.format("%s.invoke(%s)", methodVarName, String.join(", ", invokeArgs));
            }
            PsiExpression expressionFromText = factory.createExpressionFromText(text, null);
            replacePairs.add(Pair.of(callExpression, expressionFromText));

            // getDeclaredMethod and invoke declare checked exceptions, so the method that contains
            // the statement is passed to addExceptionToMethodSignature.
            PsiMethod targetMethod = PsiTreeUtil.getParentOfType(callExpression.getParent(),
                    PsiMethod.class);
            if (targetMethod != null) {
                addExceptionToMethodSignature(targetMethod, "method");
            }
        }
        // This check also runs when nothing was rewritten here; the import is added whenever the
        // shared list holds any pair, including pairs from other helpers.
        if (!replacePairs.isEmpty()) {
            addImport("java.lang.reflect.Method", false);
        }
    }

    private PsiType[] getParamsTypes(PsiExpression[] expressions) {
        // Skips the object and name arguments, so invokeMethod(o, "f", x, y) yields the types of x
        // and y; arguments whose type is unknown are dropped, which can change the overload that
        // matches.
        return Arrays.stream(expressions).skip(2L).map(PsiExpression::getType)
                .filter(Objects::nonNull).toArray(PsiType[]::new);
    }

    /**
     * Builds the arguments for getDeclaredMethod: the quoted name first, then one Name.class per
     * parameter of the matched overload. Raw types are used, so a List<String> parameter gives
     * List.class.
     */
    private List<String> parseDeclaredArgs(PsiClass firstClass, PsiLiteralExpression secondExp) {
        List<String> getDeclaredArgs = new ArrayList<>();
        String methodName = String.valueOf(secondExp.getValue());
        getDeclaredArgs.add(secondExp.getText());
        // The literal's parent must be the Whitebox call's argument list; that list supplies the
        // arguments for overload matching.
        PsiExpression[] callArgs = ((PsiExpressionList) secondExp.getParent()).getExpressions();
        PsiMethodUtil.findMethodBySignature(firstClass, methodName, getParamsTypes(callArgs))
                .ifPresent(psiMethod -> {
                    for (PsiParameter parameter : psiMethod.getParameterList()
                            .getParameters()) {
                        PsiType parameterType = parameter.getType();
                        PsiType rawType = PsiTypeUtil.getRawType(parameterType);
                        getDeclaredArgs.add(rawType.getPresentableText() + ".class");
                    }
                });
        return getDeclaredArgs;
    }

    private String uniqueVarName(String baseName, PsiElement place) {
        // The code style manager returns baseName, or a variant with a numeric suffix if baseName
        // clashes with a name visible at place, so repeated rewrites in one method get distinct
        // variables.
        return JavaCodeStyleManager.getInstance(place.getProject())
                .suggestUniqueVariableName(baseName, place, true);
    }

    /**
     * Drops index 1, the quoted name, and keeps the rest in order. For invokeMethod(o, "f", 1) the
     * result is [o, 1], the receiver-then-arguments order that Method.invoke and Field.set take.
     */
    private List<String> parseArgs(PsiExpression[] expressions) {
        List<String> invokeArgs = new ArrayList<>();
        for (int i = 0; i < expressions.length; i++) {
            if (i == 1) {
                continue;
            }
            invokeArgs.add(expressions[i].getText());
        }
        return invokeArgs;
    }

    // Whitebox.setInternalState(target, "fieldName", value) -> 通过 getDeclaredField 反射设置字段值
    private void whiteboxSetField(PsiReferenceExpression expression,
                                  List<Pair<PsiElement, PsiElement>> replacePairs) {
        if (!isTargetExpression(expression, "Whitebox.setInternalState", "setInternalState")) {
            return;
        }
        PsiMethodCallExpression callExpression =
                PsiTreeUtil.getParentOfType(expression, PsiMethodCallExpression.class);
        if (callExpression == null) {
            return;
        }
        PsiExpressionList argumentList = callExpression.getArgumentList();
        PsiExpression[] expressions = argumentList.getExpressions();
        PsiExpression firstExp = expressions[0];
        // fieldName keeps its quotes for the generated getDeclaredField call; actualFieldName has
        // them stripped for looking the field up on the PSI class.
        String fieldName = expressions[1].getText();
        String actualFieldName = fieldName.replace("\"", "");

        // Class literals
        if (expressions.length > 2 && isClassLiteralExpression(firstExp, actualFieldName)) {
            String className = extractClassName(firstExp);
            PsiExpression valueExpression = expressions[2];
            if (className != null) {
                String targetObject = firstExp.getText();
                PsiStatement psiStatement = PsiTreeUtil.getParentOfType(callExpression,
                        PsiStatement.class);
                if (psiStatement == null) {
                    return;
                }
                // The name is checked at the enclosing statement, where the new declaration will
                // be inserted.
                String fieldVarName = uniqueVarName("field", psiStatement);
                String setCode = String.format("Field %s = %s.class.getDeclaredField(%s);",
                        fieldVarName, className, fieldName);
                PsiStatement statementFromText1 = factory.createStatementFromText(setCode, null);
                setCode = String.format("%s.setAccessible(true);", fieldVarName);
                PsiStatement statementFromText2 = factory.createStatementFromText(setCode, null);
                PsiElement parent = psiStatement.getParent();
                parent.addBefore(statementFromText1, psiStatement);
                parent.addBefore(statementFromText2, psiStatement);

                setCode = String.format("%s.set(%s, %s)", fieldVarName, targetObject, valueExpression.getText());
                PsiExpression expressionFromText = factory.createExpressionFromText(setCode, null);
                replacePairs.add(Pair.of(callExpression, expressionFromText));

                // getDeclaredField and Field.set declare checked exceptions, so the enclosing
                // method is passed on.
                PsiMethod targetMethod =
                        PsiTreeUtil.getParentOfType(callExpression.getParent(), PsiMethod.class);
                if (targetMethod != null) {
                    addExceptionToMethodSignature(targetMethod, "field");
                }
            }
        }

        // 处理对象实例
        if (isObjectLiteralExpression(firstExp, actualFieldName)) {
            PsiType firstType = firstExp.getType();
            if (!(firstType instanceof PsiClassType)) {
                return;
            }
            PsiClass firstClass = ((PsiClassType) firstType).resolve();
            if (firstClass == null) {
                return;
            }
            // parseArgs drops the quoted name, leaving target and value, for example [svc, v].
            List<String> list = parseArgs(expressions);
            PsiStatement psiStatement = PsiTreeUtil.getParentOfType(callExpression, PsiStatement.class);
            if (psiStatement == null) {
                return;
            }
            String fieldVarName = uniqueVarName("field", psiStatement);
            String text = String.format("Field %s = %s.class.getDeclaredField(%s);",
                    fieldVarName, firstClass.getName(), fieldName);
            psiStatement.getParent().addBefore(factory.createStatementFromText(text, null), psiStatement);
            text = String.format("%s.setAccessible(true);", fieldVarName);
            psiStatement.getParent().addBefore(factory.createStatementFromText(text, null), psiStatement);
            text = String.format("%s.set(%s)", fieldVarName, String.join(", ", list));
            PsiExpression expressionFromText = factory.createExpressionFromText(text, null);
            replacePairs.add(Pair.of(callExpression, expressionFromText));
            PsiMethod targetMethod =
                    PsiTreeUtil.getParentOfType(callExpression.getParent(), PsiMethod.class);
            if (targetMethod != null) {
                addExceptionToMethodSignature(targetMethod, "field");
            }
        }
    }

    private String extractClassName(PsiExpression classExpression) {
        String text = classExpression.getText();
        // Strips a trailing .class, six characters, so Cfg.class gives Cfg; any other text is
        // returned unchanged.
        return text.endsWith(".class") ? text.substring(0, text.length() - 6) : text;
    }

    /**
     * True only for a class literal whose class resolves and has no final field with that name; a
     * field that isn't found counts as non-final.
     */
    private boolean isClassLiteralExpression(PsiExpression expression, String fieldName) {
        if (expression instanceof PsiClassObjectAccessExpression) {
            PsiClassObjectAccessExpression classObj = (PsiClassObjectAccessExpression) expression;
            PsiType type = classObj.getOperand().getType();
            if (type instanceof PsiClassType) {
                PsiClass resolve = ((PsiClassType) type).resolve();
                if (resolve == null) {
                    return false;
                }
                return !hasFinalField(resolve, fieldName);
            }
        }
        return false;
    }

    /**
     * True for a reference to any variable (local, parameter or field) whose type resolves to a
     * class without a final field of that name.
     */
    private boolean isObjectLiteralExpression(PsiExpression expression, String fieldName) {
        if (expression instanceof PsiReferenceExpression) {
            PsiReferenceExpression refExpr = (PsiReferenceExpression) expression;
            PsiElement resolved = refExpr.resolve();

            if (resolved instanceof PsiVariable) {
                PsiVariable variable = (PsiVariable) resolved;
                PsiType variableType = variable.getType();
                PsiClass psiClass = PsiUtil.resolveClassInType(variableType);
                if (psiClass != null) {
                    return !hasFinalField(psiClass, fieldName);
                }
            }
        }
        return false;
    }

    private boolean hasFinalField(PsiClass resolve, String fieldName) {
        // The second argument makes the search include superclasses, so an inherited final field
        // also blocks the rewrite.
        PsiField field = resolve.findFieldByName(fieldName, true);
        if (field != null) {
            return field.hasModifierProperty(PsiModifier.FINAL);
        }
        return false;
    }

    // PowerMockito.spy(TestClass.class); -> Mockito.spy(TestClass.class);
    private void powermockSpy(PsiReferenceExpression refExpression,
                              List<Pair<PsiElement, PsiElement>> replacePairs) {
        // Only the qualified form PowerMockito.spy is matched.
        if (!isTargetExpression(refExpression, "PowerMockito.spy", "spy")) {
            return;
        }
        // getParentOfType skips refExpression itself, so the nearest enclosing expression is
        // normally the spy(...) call.
        PsiExpression expression = PsiTreeUtil.getParentOfType(refExpression,
                PsiExpression.class);
        if (expression == null) {
            return;
        }
        String powerMockito = "PowerMockito.spy";
        String callText = expression.getText();
        if (callText.startsWith(powerMockito + "(")) {
            // Arguments are kept as written: PowerMockito.spy(obj) becomes Mockito.spy(obj).
            String newCallText = callText.replace(powerMockito, "Mockito.spy");
            PsiExpression newCall = factory.createExpressionFromText(newCallText, null);
            replacePairs.add(Pair.of(expression, newCall));
        }
    }

    // PowerMockito.field(A.class, "x").set(a, 2); -> 按照对象处理
    // PowerMockito.field(A.class, "x").setAccessible, 删除掉
    private void powermockField(PsiReferenceExpression refExpression,
                                List<Pair<PsiElement, PsiElement>> replacePairs,
                                List<PsiElement> deleteElements) {
        // 新添加的无需新增转换
        List<PsiElement> collect = replacePairs.stream().map(Pair::getLeft).collect(Collectors.toList());
        // The same set call is reached from several reference expressions inside it, such as its
        // method expression and its argument references. A call that is already recorded is
        // skipped, so its setup statements are not inserted twice.
        PsiMethodCallExpression expression =
                PsiTreeUtil.getParentOfType(refExpression, PsiMethodCallExpression.class);
        if (collect.contains(expression)) {
            return;
        }
        if (expression == null) {
            return;
        }
        String callText = expression.getText();
        String referenceName = expression.getMethodExpression().getReferenceName();
        if (referenceName == null) {
            return;
        }
        // Only a call whose text starts with PowerMockito.field and whose own method is set or
        // setAccessible passes; that is the call chained on field(...), not the field(...) call
        // itself.
        if (!(callText.startsWith("PowerMockito.field") && (referenceName.equals("set")
                || referenceName.equals("setAccessible")))) {
            return;
        }
        // 从 PowerMockito.field(A.class, "x") 获取类和字段信息
        PsiElement qualifier = expression.getMethodExpression().getQualifier();

        // The chained call's qualifier must be the field(...) call, which gives the class and the
        // field name.
        if (!(qualifier instanceof PsiMethodCallExpression)) {
            return;
        }
        PsiMethodCallExpression fieldCall = (PsiMethodCallExpression) qualifier;
        PsiExpression[] fieldArgs = fieldCall.getArgumentList().getExpressions();
        if (fieldArgs.length < 2) {
            return;
        }
        // Both texts are used verbatim. className keeps its .class suffix, so the format below
        // adds none, unlike the Whitebox branches; fieldName keeps its quotes.
        String className = fieldArgs[0].getText();
        String fieldName = fieldArgs[1].getText();

        // 处理 .set 方法
        if (referenceName.equals("set")) {
            PsiExpression[] setArgs = expression.getArgumentList().getExpressions();
            String targetObject = setArgs[0].getText();
            String value = setArgs[1].getText();

            PsiStatement psiStatement =
                    PsiTreeUtil.getParentOfType(expression, PsiStatement.class);
            if (psiStatement == null) {
                return;
            }
            String fieldVarName = uniqueVarName("field", psiStatement);
            // PowerMockito.field(A.class, "x").set(a, 2) gives Field field =
            // A.class.getDeclaredField("x"); field.setAccessible(true); and the call becomes
            // field.set(a, 2).
            String setCode = String.format("Field %s = %s.getDeclaredField(%s);", fieldVarName,
                    className, fieldName);
            PsiStatement statementFromText1 = factory.createStatementFromText(setCode, null);
            setCode = String.format("%s.setAccessible(true);", fieldVarName);
            PsiStatement statementFromText2 = factory.createStatementFromText(setCode, null);
            PsiElement parent = psiStatement.getParent();
            parent.addBefore(statementFromText1, psiStatement);
            parent.addBefore(statementFromText2, psiStatement);

            setCode = String.format("%s.set(%s, %s)", fieldVarName, targetObject, value);
            PsiExpression expressionFromText = factory.createExpressionFromText(setCode, null);
            replacePairs.add(Pair.of(expression, expressionFromText));

            PsiMethod targetMethod =
                    PsiTreeUtil.getParentOfType(expression.getParent(), PsiMethod.class);
            if (targetMethod != null) {
                addExceptionToMethodSignature(targetMethod, "field");
            }
        } else {
            // A chained setAccessible call is dropped, because converted set calls already get
            // their own setAccessible(true). Deletion waits until all replacements are applied.
            deleteElements.add(expression);
        }
    }
}
