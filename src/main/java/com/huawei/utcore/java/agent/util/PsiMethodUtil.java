/*
 * Static helpers that read IntelliJ PSI methods and turn them into signature strings, JSON
 * descriptions of related types, and lists of test targets. They also produce an inlined copy of a
 * method. Most PSI reads go through ReadAction.compute or run so they hold read access. Inlining
 * copies the method's file into an in-memory LightVirtualFile, finds the matching class and method
 * in that copy, and runs InlineMethodProcessor on it through invokeAndWait, for up to three
 * rounds, so the edits land in the copy. Structure expansion stops after three field levels or
 * when the serialized array passes 6000 characters. The class has no fields; results are built in
 * locals or in the arrays, sets and maps that callers pass in.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.MethodCallCircleSearcher;
import com.huawei.utcore.java.agent.bean.MethodCallInfo;
import com.huawei.utcore.java.agent.constant.Constant;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJvmModifiersOwner;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiQualifiedNamedElement;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.impl.source.PsiMethodImpl;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.util.PsiFormatUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.inline.InlineMethodProcessor;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.testFramework.LightVirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * PsiMethod工具类
 *
 */
public class PsiMethodUtil {
    /**
     * 获取方法的全限定签名：类全名#方法名(参数类型列表)，基本类型转为包装类型
     *
     * @param psiMethod PsiMethod
     * @return 方法签名
     */
    public static String getContactMethodSignature(PsiMethod psiMethod) {
        // Builds "Owner#name(types)" from the owning class's qualified name, the method name and
        // each parameter's canonical type text, with primitives boxed. For example, `void run(int
        // n, String s)` in pkg.Foo gives "pkg.Foo#run(java.lang.Integer,java.lang.String)".
        PsiClass containingClass = ReadAction.compute(psiMethod::getContainingClass);
        if (containingClass != null) {
            String qualifiedName = ReadAction.compute(containingClass::getQualifiedName);
            String methodName = ReadAction.compute(psiMethod::getName);
            List<String> parameterPathList = new ArrayList<>();
            PsiParameter[] parameters = ReadAction.compute(() -> psiMethod.getParameterList().getParameters());
            for (PsiParameter parameter : parameters) {
                String path = ReadAction.compute(() -> parameter.getType().getCanonicalText());
                // Only a bare primitive name is boxed, so "int[]" and generic texts such as
                // "java.util.List<java.lang.Integer>" pass through unchanged.
                parameterPathList.add(getBoxedType(path));
            }
            String parameterPathListStr = String.join(",", parameterPathList);
            return qualifiedName + "#" + methodName + "(" + parameterPathListStr + ")";
        }
        // A method with no containing class yields an empty string rather than a partial
        // signature.
        return "";
    }

    /**
     * Exact text match on the eight primitive keywords; anything else, including "void" and array
     * types, is returned as given.
     */
    private static String getBoxedType(String typeName) {
        if ("int".equals(typeName)) {
            return "java.lang.Integer";
        } else if ("boolean".equals(typeName)) {
            return "java.lang.Boolean";
        } else if ("char".equals(typeName)) {
            return "java.lang.Character";
        } else if ("byte".equals(typeName)) {
            return "java.lang.Byte";
        } else if ("short".equals(typeName)) {
            return "java.lang.Short";
        } else if ("long".equals(typeName)) {
            return "java.lang.Long";
        } else if ("float".equals(typeName)) {
            return "java.lang.Float";
        } else if ("double".equals(typeName)) {
            return "java.lang.Double";
        } else {
            return typeName;
        }
    }

    /**
     * Builds the list of values a test should check. The first entry describes the return value.
     * Then come parameters reassigned by top-level statements, then fields of the owning class
     * that are assigned directly or through its setters. Each entry is a four-key map of strings.
     */
    public static List<Map<String, String>> parseTestTargets(PsiMethod psiMethod) {
        List<Map<String, String>> testTargets = new ArrayList<>();
        PsiType returnType = ReadAction.compute(psiMethod::getReturnType);
        // A null return type, as for a constructor, becomes an empty class name, while void
        // methods keep "void" as their text.
        String returnTypeName = returnType == null ? "" : ReadAction.compute(returnType::getCanonicalText);
        boolean isPrimitive = com.huawei.utcore.java.utils.PsiTypeUtil.isPrimitiveType(returnType);
        // The return entry is added even for void methods, so the list never starts empty. Map.of
        // builds an immutable map with no fixed key order, so readers must look values up by key.
        testTargets.add(Map.of(
                "type", "return",
                "variable_name", "",
                "class_full_name", returnTypeName,
                "is_primitive", String.valueOf(isPrimitive)
        ));
        // Parameters count only when a top-level statement such as `count = count + 1;` assigns
        // them directly.
        List<PsiParameter> parameterList = getReassignedParameters(psiMethod);
        for (PsiParameter parameter : parameterList) {
            isPrimitive = com.huawei.utcore.java.utils.PsiTypeUtil.isPrimitiveType(
                    ReadAction.compute(parameter::getType));
            testTargets.add(Map.of(
                    "type", "param",
                    "variable_name", parameter.getName(),
                    "class_full_name", ReadAction.compute(() -> ReadAction.compute(parameter::getType).getCanonicalText()),
                    "is_primitive", String.valueOf(isPrimitive)
            ));
        }
        // A field can appear twice here if the method both assigns it and calls its setter, since
        // no de-duplication is done.
        List<PsiField> modifiedFieldsInMethod = getModifiedFieldsInMethod(psiMethod);
        for (PsiField field : modifiedFieldsInMethod) {
            isPrimitive = com.huawei.utcore.java.utils.PsiTypeUtil.isPrimitiveType(ReadAction.compute(field::getType));
            testTargets.add(Map.of(
                    "type", "field",
                    "variable_name", field.getName(),
                    "class_full_name", ReadAction.compute(() -> ReadAction.compute(field::getType).getCanonicalText()),
                    "is_primitive", String.valueOf(isPrimitive)
            ));
        }
        return testTargets;
    }

    /**
     * Scans only the body's direct statements, so assignments nested inside if, loop or try blocks
     * are not seen. A method without a body gives an empty list.
     */
    private static List<PsiParameter> getReassignedParameters(PsiMethod psiMethod) {
        List<PsiParameter> reassignedParameters = new ArrayList<>();
        PsiCodeBlock body = psiMethod.getBody();
        if (body == null) {
            return reassignedParameters;
        }
        PsiStatement[] statements = ReadAction.compute(body::getStatements);
        for (PsiStatement statement : statements) {
            if (statement instanceof PsiExpressionStatement) {
                Optional<PsiElement> resolved = parseAssignedVariable(statement);
                resolved.ifPresent(resolvedValue -> {
                    if (resolvedValue instanceof PsiParameter) {
                        PsiParameter parameter = (PsiParameter) resolvedValue;
                        // Keeps only parameters from this method's own parameter list.
                        if (isParameterOfMethod(parameter, psiMethod)) {
                            reassignedParameters.add(parameter);
                        }
                    }
                });
            }
        }
        return reassignedParameters;
    }

    /**
     * Compares by equals against each declared parameter; a method with no parameters always gives
     * false.
     */
    private static boolean isParameterOfMethod(PsiParameter parameter, PsiMethod psiMethod) {
        PsiParameterList parameterList = ReadAction.compute(psiMethod::getParameterList);
        PsiParameter[] parameters = ReadAction.compute(parameterList::getParameters);
        for (PsiParameter methodParameter : parameters) {
            if (methodParameter.equals(parameter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects fields of the owning class that the method changes. A field counts when a top-level
     * assignment such as `this.total = 0;` resolves to it, or when a top-level call resolves to a
     * setter of the same class, as in `setTotal(0);`, which maps to the field total.
     */
    private static List<PsiField> getModifiedFieldsInMethod(PsiMethod psiMethod) {
        List<PsiField> modifiedFields = new ArrayList<>();
        PsiClass containingClass = ReadAction.compute(psiMethod::getContainingClass);
        PsiCodeBlock body = ReadAction.compute(psiMethod::getBody);
        if (containingClass == null || body == null) {
            return modifiedFields;
        }
        PsiStatement[] statements = ReadAction.compute(body::getStatements);
        for (PsiStatement statement : statements) {
            if (statement instanceof PsiExpressionStatement) {
                Optional<PsiElement> resolved = parseAssignedVariable(statement);
                // The statement's expression is read here so the same statement can also be
                // checked as a setter call below.
                PsiExpression expression = ((PsiExpressionStatement) statement).getExpression();
                resolved.ifPresent(resolvedValue -> {
                    if (resolvedValue instanceof PsiField) {
                        PsiField assignedField = (PsiField) resolvedValue;
                        // Fields declared in other classes are ignored, even when they are reached
                        // through a qualifier.
                        if (Objects.equals(assignedField.getContainingClass(), containingClass)) {
                            modifiedFields.add(assignedField);
                        }
                    }
                });
                // Only a call that is itself the whole statement is considered, so setter calls
                // used inside larger expressions are not picked up.
                if (expression instanceof PsiMethodCallExpression) {
                    PsiMethodCallExpression methodCall = (PsiMethodCallExpression) expression;
                    PsiReferenceExpression methodExpression = methodCall.getMethodExpression();
                    PsiElement resolve = ReadAction.compute(methodExpression::resolve);
                    if (resolve instanceof PsiMethod) {
                        PsiMethod calledMethod = (PsiMethod) resolve;
                        if (isSetterMethod(calledMethod, containingClass)) {
                            PsiField field = getFieldForSetterMethod(calledMethod, containingClass);
                            if (field != null) {
                                modifiedFields.add(field);
                            }
                        }
                    }
                }
            }
        }
        return modifiedFields;
    }

    /**
     * Returns the element that an assignment's left side resolves to. This covers plain and
     * compound assignments whose target is a reference, such as `x = 1` or `this.x += 1`. Array
     * element targets, non-assignment statements and unresolved names give an empty Optional.
     */
    private static Optional<PsiElement> parseAssignedVariable(PsiStatement statement) {
        if (statement instanceof PsiExpressionStatement) {
            PsiExpression expression = ((PsiExpressionStatement) statement).getExpression();
            if (expression instanceof PsiAssignmentExpression) {
                PsiAssignmentExpression assignment = (PsiAssignmentExpression) expression;
                PsiExpression leftSide = assignment.getLExpression();
                if (leftSide instanceof PsiReferenceExpression) {
                    PsiElement resolve = ReadAction.compute(((PsiReferenceExpression) leftSide)::resolve);
                    return Optional.ofNullable(resolve);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A setter here is a public, void, single-parameter method whose name starts with "set" and
     * whose containing class is the very instance given (compared with ==).
     */
    private static boolean isSetterMethod(PsiMethod method, PsiClass psiClass) {
        return ReadAction.compute(method::getContainingClass) == psiClass
                && method.getName().startsWith("set")
                && method.getParameterList().getParametersCount() == 1
                && method.hasModifierProperty("public")
                && com.huawei.utcore.java.utils.PsiTypeUtil.isVoid(method.getReturnType());
    }

    /**
     * Derives the field name from the setter name and looks it up among the class's own fields.
     * For example, "setTotal" gives "Total", then "total". A bare "set" gives an empty name and
     * returns null, as does a name with no matching field.
     */
    private static PsiField getFieldForSetterMethod(PsiMethod method, PsiClass psiClass) {
        String methodName = method.getName();
        String fieldName = methodName.substring(3);
        if (fieldName.isEmpty()) {
            return null;
        }
        // Only the first character is lowered with the root locale, so "setURL" looks for a field
        // named "uRL".
        fieldName = fieldName.substring(0, 1).toLowerCase(Locale.ROOT) + fieldName.substring(1);
        for (PsiField field : psiClass.getFields()) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * 解析源类的构造器
     *
     * @param psiMethod 被测方法
     * @return 源类构造器
     */
    public static String parseSourceClassConstructor(PsiMethod psiMethod) {
        // Returns the signatures of the owning class's constructors as produced by
        // getMethodSignature, or an empty string when there is no class or no constructor.
        PsiClass psiClass = ReadAction.compute(psiMethod::getContainingClass);
        if (psiClass == null) {
            return "";
        }
        List<String> constructorList = ReadAction.compute(() ->
                Stream.of(psiClass.getConstructors())
                        .map(PsiMethodUtil::getMethodSignature)
                        .collect(Collectors.toList()));
        if (CollectionUtils.isEmpty(constructorList)) {
            return "";
        }
        // List.toString gives the bracketed, comma-separated form, for example "[public Foo();,
        // public Foo(int a);]".
        return constructorList.toString();
    }

    /**
     * 获取方法签名文本，去除方法体及方法前的注释
     *
     * @param psiMethod 当前方法
     * @return 方法签名文本
     */
    public static String getMethodSignature(PsiMethod psiMethod) {
        // Returns a method's declaration text without its body or leading comments. When there is
        // a body, the text before it is kept and ";" is appended. Non-abstract class methods with
        // no body get a synthesized "public" declaration. Any other method keeps its full text
        // minus leading comments.
        final String methodText = ReadAction.compute(psiMethod::getText);
        if (methodText == null) {
            return "";
        }
        PsiCodeBlock body = ReadAction.compute(psiMethod::getBody);
        PsiClass psiClass = ReadAction.compute(psiMethod::getContainingClass);
        String sourceMethodText = methodText;
        if (body != null) {
            // 方法体文本
            String text = ReadAction.compute(body::getText);
            // 获取方法签名部分
            int index = methodText.indexOf(text);
            // If the body text cannot be found inside the method text, no signature is returned at
            // all.
            if (index < 0) {
                return "";
            }
            // For example, "public int add(int a, int b) { return a + b; }" becomes "public int
            // add(int a, int b)", then "public int add(int a, int b);".
            String signaType = methodText.substring(0, index).trim();
            sourceMethodText = signaType + ";";
        } else if (psiClass != null && (!ReadAction.compute(psiClass::isInterface))
                && (!ReadAction.compute(() -> psiMethod.hasModifierProperty(PsiModifier.ABSTRACT)))
                && (!ReadAction.compute(() -> psiMethod.hasModifierProperty(PsiModifier.DEFAULT)))) {
            // 非接口、非抽象且无方法体的方法，按参数类型拼接签名
            PsiParameter[] parameters = ReadAction.compute(() -> psiMethod.getParameterList().getParameters());
            JSONArray parameterList = new JSONArray();
            for (PsiParameter parameter : parameters) {
                parameterList.add(ReadAction.compute(() -> parameter.getType().getCanonicalText()));
            }
            // This branch returns immediately with a synthesized declaration. It always says
            // "public" and uses canonical parameter types, so the comment stripping below does not
            // apply to it.
            String methodName = "(" + AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
            return "public " + ReadAction.compute(() -> psiMethod.getReturnTypeElement().getType().getCanonicalText())
                    + " " + ReadAction.compute(psiMethod::getName) + methodName + ";";
        }
        // 去除方法doc文本
        PsiElement element = ReadAction.compute(psiMethod::getFirstChild);
        while (element instanceof PsiComment) {
            // 去除注释内容
            final PsiComment comment = (PsiComment) element;
            String commentText = ReadAction.compute(comment::getText);
            int index = sourceMethodText.indexOf(commentText);
            sourceMethodText = sourceMethodText.substring(index + commentText.length());
            sourceMethodText = sourceMethodText.trim();
            // The loop moves two siblings at a time and continues while the element reached is
            // still a comment.
            element = element.getNextSibling().getNextSibling();
        }
        return sourceMethodText;
    }

    /**
     * 解析方法中的所有内部方法
     *
     * @param psiMethod psiMethod
     * @return 方法中被调用的所有方法列表
     */
    public static List<MethodCallInfo> extractMethodReferences(
            PsiMethod psiMethod) {
        // Lists the qualified calls in the method body, such as `repo.find(id)`, as MethodCallInfo
        // records. Each holds the owner-qualified name, the owner class name, boxed argument
        // types, the method name and the qualifier text. A method without a body gives an empty
        // list.
        List<MethodCallInfo> methodReferences = new ArrayList<>();
        PsiCodeBlock methodBody = psiMethod.getBody();
        if (methodBody == null) {
            return methodReferences;
        }
        PsiMethodCallExpression[] methodCallExpressions = ReadAction.compute(() ->
                PsiTreeUtil.collectElementsOfType(methodBody, PsiMethodCallExpression.class)
                        .toArray(new PsiMethodCallExpression[0]));
        for (PsiMethodCallExpression methodCall : methodCallExpressions) {
            PsiExpression qualifierExpression = methodCall.getMethodExpression().getQualifierExpression();
            // Unqualified calls such as `helper()` have no qualifier expression and are skipped,
            // as are calls whose qualifier type cannot be computed.
            if (qualifierExpression != null) {
                String qualifierText = ReadAction.compute(qualifierExpression::getText);
                String methodName = methodCall.getMethodExpression().getReferenceName(); //方法名
                PsiType qualifierType = ReadAction.compute(qualifierExpression::getType);
                if (qualifierType != null) {
                    String qualifierClassName = ReadAction.compute(qualifierType::getCanonicalText); //实例类
                    List<String> parameterTypes = new ArrayList<>();
                    PsiExpression[] arguments = ReadAction.compute(() -> methodCall.getArgumentList().getExpressions());
                    for (PsiExpression argument : arguments) {
                        PsiType argumentType = ReadAction.compute(argument::getType);
                        // An argument whose type cannot be computed is left out, so the recorded
                        // type list can be shorter than the argument list.
                        if (argumentType != null) {
                            String boxedType = getBoxedType(ReadAction.compute(argumentType::getCanonicalText));
                            parameterTypes.add(boxedType); //参数类型
                        }
                    }
                    if (qualifierText != null && methodName != null) {
                        // The class comes from PsiExpressionUtil rather than from the qualifier
                        // type; when it returns null the call is not recorded.
                        PsiClass psiClass = PsiExpressionUtil.extractServiceClassFromMethod(methodCall);
                        if (psiClass != null) {
                            String className = ReadAction.compute(psiClass::getQualifiedName);
                            // For example, a call `userService.find(1)` resolved to class
                            // pkg.UserService is recorded as "pkg.UserService.find" with parameter
                            // types ["java.lang.Integer"].
                            String fullMethodName = className + "." + methodName;
                            MethodCallInfo methodCallInfo = new MethodCallInfo(fullMethodName, className,
                                    parameterTypes, methodName, qualifierText);
                            methodReferences.add(methodCallInfo);
                        }
                    }
                }
            }
        }
        return methodReferences;
    }

    /**
     * 获取方法的返回值类型列表
     *
     * @param psiMethod 方法对象
     * @return 方法的返回类类型列表
     */
    public static List<PsiClassType> getReturnClassTypes(PsiMethod psiMethod) {
        // Returns the class types reachable from the declared return type, as gathered by
        // PsiTypeUtil.collectClassTypes.
        PsiTypeElement returnTypeElement = ReadAction.compute(psiMethod::getReturnTypeElement);
        // ObjectUtils.isEmpty is true for a null element here, which happens for constructors.
        if (ObjectUtils.isEmpty(returnTypeElement)) {
            return Collections.emptyList();
        }
        PsiType type = ReadAction.compute(returnTypeElement::getType);
        // Primitive, array and void return types are not class types and yield an empty list.
        if (!(type instanceof PsiClassType)) {
            return Collections.emptyList();
        }
        List<PsiClassType> classTypes = new ArrayList<>();
        // A fresh visited set and depth 0 are passed for each call, so repeated calls do not share
        // traversal state.
        ReadAction.run(() -> PsiTypeUtil.collectClassTypes(type, classTypes, new HashSet<>(), 0));
        return classTypes;
    }

    /**
     * 解析被测方法的参数及参数字段信息
     *
     * @param psiMethod PsiMethod
     * @return 参数及参数字段信息
     */
    public static JSONObject parseParametersFieldsList(@NotNull PsiMethod psiMethod) {
        // Builds a JSON object with paramStruct (field text for each class type reachable from
        // class-typed parameters) and returnStruct (the same for the return type). innerCalls and
        // receiverStruct are always empty here.
        LogUtil.info("Enter parseParametersFieldsList {}", ReadAction.compute(psiMethod::getName));
        // Collecting into a HashSet removes class types reached from more than one parameter, but
        // the later array order follows the set's iteration order, not parameter order.
        Set<PsiClassType> allClassTypes = new HashSet<>();
        List<PsiClassType> parameterFieldClassTypes = getParameterFieldClassTypes(psiMethod);
        parameterFieldClassTypes.forEach(type -> {
            List<PsiClassType> classTypes = new ArrayList<>();
            ReadAction.run(() -> PsiTypeUtil.collectClassTypes(type, classTypes, new HashSet<>(), 0));
            ReadAction.compute(() -> allClassTypes.addAll(classTypes));
        });
        JSONArray paramStructArray = new JSONArray();
        LogUtil.info("paramStructArray {}", ReadAction.compute(allClassTypes::toString));
        List<PsiClassType> psiClassTypes = new ArrayList<>(allClassTypes);
        // 遍历 psiClassTypes 替换 paramStructArray 中的元素, 元素去重
        for (int i = 0; i < psiClassTypes.size(); i++) {
            JSONObject paType = PsiTypeUtil.getClassFieldText(psiClassTypes.get(i));
            paramStructArray.set(i, paType);
        }
        // 获取被测方法的返回值类型字段
        List<PsiClassType> returnClassTypes = new ArrayList<>(PsiMethodUtil.getReturnClassTypes(psiMethod));
        // 解析返回类型的属性字段
        JSONArray returnStructArray = new JSONArray();
        LogUtil.info("returnStructArray {}", ReadAction.compute(returnClassTypes::toString));
        for (int i = 0; i < returnClassTypes.size(); i++) {
            JSONObject reType = PsiTypeUtil.getClassFieldText(returnClassTypes.get(i));
            returnStructArray.set(i, reType);
        }
        // A LinkedHashMap keeps the four keys in insertion order when the object is serialized.
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
        jsonObject.put("innerCalls", new JSONArray());
        jsonObject.put("paramStruct", paramStructArray);
        jsonObject.put("returnStruct", returnStructArray);
        jsonObject.put("receiverStruct", new JSONArray());

        // Since innerCalls and receiverStruct are always empty, an empty object is returned
        // exactly when neither parameters nor return type yield any class type.
        if (jsonObject.getJSONArray("innerCalls").isEmpty() &&
                jsonObject.getJSONArray("paramStruct").isEmpty() &&
                jsonObject.getJSONArray("returnStruct").isEmpty() &&
                jsonObject.getJSONArray("receiverStruct").isEmpty()) {
            return new JSONObject();
        }
        return jsonObject;
    }

    /**
     * 移除重复的json对象
     *
     * @param originalArray 原始数组
     * @return 去重后的数组
     */
    public static JSONArray removeDuplicateJsonObjects(JSONArray originalArray) {
        // Keeps the first occurrence of each element and drops later ones that are equal by
        // equals, preserving order. For example, [A, B, A] becomes [A, B].
        List<Object> uniqueObjects = originalArray.stream()
                .distinct()
                .collect(Collectors.toList());
        JSONArray uniqueArray = new JSONArray();
        uniqueArray.addAll(uniqueObjects);
        return uniqueArray;
    }

    /**
     * Builds the same four-key JSON as parseParametersFieldsList, by another route. Top-level
     * class types skip JDK and unresolved types. Their field types are then expanded up to three
     * levels deep within a 6000-character budget per array, and duplicates are removed afterwards.
     */
    public static JSONObject parseParametersFieldsListV1(@NotNull PsiMethod psiMethod) {
        LogUtil.info("Enter parseParametersFieldsListV1 {}", ReadAction.compute(psiMethod::getName));
        // 解析被测方法的参数字段信息
        LogUtil.info("get paramStructArray");
        JSONArray paramStructArray = new JSONArray();
        List<PsiType> psiTypes = ReadAction.compute(() -> Arrays.stream(psiMethod.getParameterList().getParameters())
                .map(PsiParameter::getType)
                .collect(Collectors.toList()));
        List<PsiClassType> parameterFieldClassTypes = new ArrayList<>();
        for (PsiType psiType : psiTypes) {
            // Every parameter type is passed in, including primitives and arrays; whatever class
            // types collectClassTypes finds are appended to one shared list.
            PsiTypeUtil.collectClassTypes(psiType, parameterFieldClassTypes);
        }
        // The top-level types are described first; processFieldsRecursively then appends
        // descriptions of their field types level by level.
        getFirstInfo(paramStructArray, parameterFieldClassTypes);
        processFieldsRecursively(parameterFieldClassTypes, 0, paramStructArray);
        // De-duplication runs after expansion because the same field type can be reached from
        // several classes or levels.
        paramStructArray = removeDuplicateJsonObjects(paramStructArray);
        LogUtil.info("paramStructArray {}", ReadAction.compute(parameterFieldClassTypes::toString));
        // 获取被测方法的返回值类型字段
        LogUtil.info("get returnStructArray");
        JSONArray returnStructArray = new JSONArray();
        PsiTypeElement returnTypeElement = ReadAction.compute(psiMethod::getReturnTypeElement);
        // The return-type section is skipped when the method has no return type element, as for
        // constructors, leaving returnStruct empty.
        if (ObjectUtils.isNotEmpty(returnTypeElement)) {
            List<PsiClassType> returnClassType = new ArrayList<>();
            PsiType type = ReadAction.compute(returnTypeElement::getType);
            PsiTypeUtil.collectClassTypes(type, returnClassType);
            getFirstInfo(returnStructArray, returnClassType);
            processFieldsRecursively(returnClassType, 0, returnStructArray);
            returnStructArray = removeDuplicateJsonObjects(returnStructArray);
            LogUtil.info("returnStructArray {}", ReadAction.compute(returnClassType::toString));
        }
        LogUtil.info("build struct");
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
        jsonObject.put("innerCalls", new JSONArray());
        jsonObject.put("paramStruct", paramStructArray);
        jsonObject.put("returnStruct", returnStructArray);
        jsonObject.put("receiverStruct", new JSONArray());

        if (jsonObject.getJSONArray("innerCalls").isEmpty() &&
                jsonObject.getJSONArray("paramStruct").isEmpty() &&
                jsonObject.getJSONArray("returnStruct").isEmpty() &&
                jsonObject.getJSONArray("receiverStruct").isEmpty()) {
            return new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Appends the field text of each type to the given array, skipping JDK types and types that do
     * not resolve to a class.
     */
    private static void getFirstInfo(JSONArray paramStructArray, List<PsiClassType> parameterFieldClassTypes) {
        LogUtil.info("enter getFirstInfo");
        for (PsiClassType type : parameterFieldClassTypes) {
            if (PsiTypeUtil.isJdkType(type)) {
                continue;
            }
            PsiClass resolve = ReadAction.compute(type::resolve);
            if (resolve == null) {
                continue;
            }
            JSONObject reType = PsiTypeUtil.getClassFieldText(type);
            paramStructArray.add(reType);
        }
    }

    /**
     * Expands one level of field types per call. It gathers the types of all fields declared in
     * the classes of currentTypes, appends their descriptions, then recurses on those field types.
     * Callers pass depth 0, so at most three levels (depths 0, 1 and 2) are added.
     */
    private static void processFieldsRecursively(List<PsiClassType> currentTypes, int depth,
                                                 JSONArray paramStructArray) {
        LogUtil.info("enter processFieldsRecursively");
        if (depth >= 3) {
            return;
        }
        List<PsiClassType> nextTypes = new ArrayList<>();
        for (PsiClassType type : currentTypes) {
            PsiClass resolve = ReadAction.compute(type::resolve);
            if (resolve != null) {
                // getFields returns only fields declared in the class itself, so inherited fields
                // do not contribute to the next level.
                for (PsiField field : ReadAction.compute(resolve::getFields)) {
                    PsiType fieldType = ReadAction.compute(field::getType);
                    PsiTypeUtil.collectClassTypes(fieldType, nextTypes);
                }
            }
        }
        List<JSONObject> jsonObjects = processClassFieldText(nextTypes);
        // check字符超过6000，jsonObjects不添加
        int startIndex = paramStructArray.size();
        paramStructArray.addAll(jsonObjects);
        if (paramStructArray.toJSONString().length() > 6000) {
            // Only the entries appended at this level, from startIndex onward, are removed;
            // earlier levels stay.
            ListIterator<Object> iterator = paramStructArray.listIterator(startIndex);
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove(); // 从startIndex位置开始删除后续元素
            }
            return;
        }
        // Recursion continues with this level's field types as the next frontier.
        processFieldsRecursively(nextTypes, depth + 1, paramStructArray);
    }

    /**
     * Same filter as getFirstInfo, but it returns a new list instead of appending, so
     * processFieldsRecursively can size-check a level before keeping it.
     */
    private static List<JSONObject> processClassFieldText(List<PsiClassType> parameterFieldClassTypes) {
        List<JSONObject> paramStructList = new ArrayList<>();
        for (PsiClassType type : parameterFieldClassTypes) {
            if (PsiTypeUtil.isJdkType(type)) {
                continue;
            }
            PsiClass resolve = ReadAction.compute(type::resolve);
            if (resolve == null) {
                continue;
            }
            JSONObject reType = PsiTypeUtil.getClassFieldText(type);
            paramStructList.add(reType);
        }
        return paramStructList;
    }

    /**
     * 获取被测方法的参数字段列表
     *
     * @param psiMethod psiMethod
     * @return 被测方法的参数字段列表
     */
    public static List<PsiClassType> getParameterFieldClassTypes(@NotNull PsiMethod psiMethod) {
        // Only parameters whose type is a class type are kept, so primitives and arrays are
        // skipped; generic arguments are not unpacked here.
        return ReadAction.compute(() -> Arrays.stream(psiMethod.getParameterList().getParameters())
                .filter(parameter -> parameter.getType() instanceof PsiClassType)
                .map(parameter -> (PsiClassType)parameter.getType())
                .collect(Collectors.toList()));
    }

    /**
     * 获取PsiMethod
     *
     * @param filePath       文件路径
     * @param innerClassName 内部类名
     * @param methodName     方法名
     * @param paramTypes     参数类型
     * @param project        project
     * @return PsiMethod
     */
    public static Optional<PsiMethod> getMethodByParams(String filePath, String innerClassName, String methodName,
                                                        List<String> paramTypes, Project project) {
        // An empty file path or method name, or a null type list, gives an empty result before any
        // PSI lookup.
        if ("".equals(filePath) || "".equals(methodName) || paramTypes == null) {
            return Optional.empty();
        }
        PsiClass psiClass = PsiClassUtil.getPsiClassByFilePath(filePath, project);
        List<PsiMethod> methods = new ArrayList<>();
        // 若innerClassName不为空，取innerClassName对应的内部类
        if (StringUtils.isNotBlank(innerClassName)) {
            PsiClass[] psiClasses = ReadAction.compute(psiClass::getInnerClasses);
            PsiClass innerClass = null;
            for (PsiClass pc : psiClasses) {
                if (innerClassName.equals(pc.getName())) {
                    innerClass = pc;
                    break;
                }
            }
            methods = PsiClassUtil.collectPublicMethods(innerClass);
        } else {
            methods = PsiClassUtil.collectPublicMethods(psiClass);
        }
        // Only public methods collected by PsiClassUtil are candidates; the first one whose name
        // and parameter types match is returned.
        for (final PsiMethod method : methods) {
            if (!methodName.equals(ReadAction.compute(method::getName))) {
                continue;
            }
            PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
            // A type list holding a single empty string stands for "no parameters", so [""]
            // matches a method with zero parameters.
            if (paramTypes.size() == 1 && "".equals(paramTypes.get(0)) && parameters.length == 0) {
                return Optional.of(method);
            } else if (parameters.length == paramTypes.size()) {
                boolean isMatch = true;
                int i = 0;
                for (PsiParameter parameter : parameters) {
                    String actualType = ReadAction.compute(() -> parameter.getType().getPresentableText());
                    if (!actualType.equals(paramTypes.get(i))) {
                        isMatch = false;
                        break;
                    }
                    i++;
                }
                if (isMatch) {
                    return Optional.of(method);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 获取类中所有方法签名
     *
     * @param methods    类方法列表
     * @param jsonObject 保存方法签名及参数列表
     */
    public static void getMethodSignature(List<PsiMethod> methods, JSONObject jsonObject) {
        // Adds one entry per ordinary method to jsonObject. The key is "name(params)" built from
        // presentable parameter types, and the value is the parameter type array. Methods that are
        // not PsiMethodImpl instances, and those isNotMethod flags, are skipped.
        for (PsiMethod method : methods) {
            if (!(method instanceof PsiMethodImpl)) {
                continue;
            }
            boolean isNormalMethod = isNotMethod(method);
            if (isNormalMethod) {
                continue;
            }
            JSONArray parameterList = getMethodParameters(method);
            String parameterListString = AgentPreProcessSubUtil.getParameterListString(parameterList);
            String methodName = ReadAction.compute(method::getName) + "(" + parameterListString + ")";
            // Two methods that produce the same key replace each other, so only the last one is
            // kept.
            jsonObject.put(methodName, parameterList);
        }
    }

    /**
     * Returns the presentable text of each parameter type in declaration order, e.g. ["String",
     * "int[]"].
     */
    public static JSONArray getMethodParameters(PsiMethod psiMethod) {
        PsiParameter[] parameters = ReadAction.compute(() -> psiMethod.getParameterList().getParameters());
        JSONArray parameterList = new JSONArray();
        for (PsiParameter parameter : parameters) {
            parameterList.add(ReadAction.compute(() -> parameter.getType().getPresentableText()));
        }
        return parameterList;
    }

    /**
     * 获取内部类中方法签名
     *
     * @param psiClass   内部类
     * @param methods    内部类方法列表
     * @param jsonObject 保存方法签名及参数列表
     */
    public static void getInnerMethodSignature(PsiClass psiClass, List<PsiMethod> methods, JSONObject jsonObject) {
        // Like the list version of getMethodSignature, but each key is prefixed with the inner
        // class's simple name and "#". There is no PsiMethodImpl filter here.
        for (PsiMethod method : methods) {
            boolean isNormalMethod = isNotMethod(method);
            if (isNormalMethod) {
                continue;
            }
            PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
            JSONArray parameterList = new JSONArray();
            for (PsiParameter parameter : parameters) {
                parameterList.add(ReadAction.compute(() -> parameter.getType().getPresentableText()));
            }
            // For example, method run(String) in inner class Worker gives a key like "Worker#run("
            // + formatted list + ")".
            String methodName = ReadAction.compute(((PsiQualifiedNamedElement) psiClass)::getName) + "#"
                    + ReadAction.compute(method::getName) + "("
                    + AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
            jsonObject.put(methodName, parameterList);
        }
    }

    /**
     * 内联调被测方法中的内部方法
     *
     * @param psiMethod 原始被测方法
     * @return 进行内联之后的被测方法
     */
    public static PsiMethod getSourceMethodTextWithInline(PsiMethod psiMethod) {
        // Any Throwable from the circle search or from inlining is logged, and the original method
        // is returned unchanged.
        try {
            Set<PsiMethod> notInlinedMethod = getNotInlineMethod(psiMethod);
            return inlineMethod(psiMethod, notInlinedMethod);
        } catch (Throwable ex) {
            LogUtil.error("getSourceMethodTextWithInline error...", ex);
            return psiMethod;
        }
    }

    /**
     * 获取不需要内联的内部方法
     *
     * @param testedMethod 被测方法
     * @return 不进行内联的内部方法
     */
    public static Set<PsiMethod> getNotInlineMethod(PsiMethod testedMethod) {
        // Collects the tested method's calls to other methods of the same class into a map, keyed
        // by caller. A MethodCallCircleSearcher then fills the set of methods to leave un-inlined.
        Set<PsiMethod> notInlinedMethod = new HashSet<>();
        Map<PsiMethod, Set<PsiMethod>> methodCalledMap = new HashMap<>();
        // Both arguments are the tested method, so every edge recorded here has the tested method
        // as its caller.
        searchContent(testedMethod, testedMethod, methodCalledMap);
        MethodCallCircleSearcher methodCallCircleSearcher =
                new MethodCallCircleSearcher(testedMethod, methodCalledMap,
                notInlinedMethod);
        // The searcher writes into notInlinedMethod, which it received in its constructor; tarjan
        // runs under read access because it walks PSI.
        ApplicationUtil.runReadAction(() -> methodCallCircleSearcher.tarjan(testedMethod));
        return notInlinedMethod;
    }

    /**
     * 对内部方法进行内联
     *
     * @param method 原始被测方法
     * @param notInlinedMethod 不内联的方法
     * @return 内联后的被测方法
     */
    public static PsiMethod inlineMethod(PsiMethod method, Set<PsiMethod> notInlinedMethod) {
        // Returns a method from an in-memory copy of the file with same-class calls inlined, up to
        // three rounds. It returns the original method when the file, class, copy or method cannot
        // be found, or the copy is read-only.
        List<Pair<PsiMethodCallExpression, PsiMethod>> methodCallList = new ArrayList<>();
        // 用数组在lambda中回传结果
        final Project[] tempProjects = new Project[1];
        final PsiMethod[] tempMethods = new PsiMethod[1];
        final boolean[] canInlined = new boolean[1];
        tempMethods[0] = method;
        canInlined[0] = true;
        ApplicationUtil.runReadAction(() -> {
            PsiFile originalFile = method.getContainingFile();
            PsiClass containingClass = method.getContainingClass();
            if (originalFile == null || containingClass == null || containingClass.getName() == null) {
                canInlined[0] = false;
                return;
            }
            Project project = originalFile.getProject();
            tempProjects[0] = project;
            // 创建临时文件
            String tempFileName = "ParseOtherCallClassAndMethodsTempFile.java"; // 合法的文件名
            // The copy is built from the original file's text and type, so InlineMethodProcessor
            // edits this copy and not the project's file.
            LightVirtualFile tempFile = new LightVirtualFile(tempFileName, originalFile.getFileType(),
                    originalFile.getText());
            PsiFile tempPsiFile = PsiManager.getInstance(project).findFile(tempFile);
            if (!(tempPsiFile instanceof PsiJavaFile)) {
                canInlined[0] = false;
                return;
            }
            PsiJavaFile javaFile = (PsiJavaFile) tempPsiFile;
            // 取被测方法所属类
            PsiClass tempClass = null;
            // The tested method's class is searched by simple name in each top-level class of the
            // copy, nested classes included.
            PsiClass[] classes = javaFile.getClasses();
            for (PsiClass psiClass : classes) {
                tempClass = findClassByName(psiClass, containingClass.getName());
                if (tempClass != null) {
                    break;
                }
            }
            if (tempClass == null) {
                canInlined[0] = false;
                return;
            }
            // 取被测方法
            PsiMethod tempMethod = findMethodBySignature(tempClass, method);
            if (tempMethod == null) {
                canInlined[0] = false;
                return;
            }
            tempMethods[0] = tempMethod;
            // If the copied element cannot be written, inlining is abandoned and the original
            // method is returned below.
            if (!CommonRefactoringUtil.checkReadOnlyStatus(tempProjects[0], tempMethods[0])) {
                canInlined[0] = false;
            }
        });
        // 无法内联时返回原方法
        if (!canInlined[0]) {
            return method;
        }
        // 对内部方法递归内联
        int inlineCount = 0;
        // 被测方法内联层数
        final int maxInlineCount = 3;
        // The loop runs while the copied method still calls other methods of its class and fewer
        // than three rounds have run. Callees inlined in the previous round are passed as
        // exclusions and compared by text, so a round that changed nothing stops the loop.
        while (!ReadAction.compute(() -> getClassCalledMethods(tempMethods[0], methodCallList)).isEmpty()
                && inlineCount < maxInlineCount) {
            inlineCount++;
            // The list is cleared only after the loop condition has read it, so each round starts
            // from fresh call sites.
            methodCallList.clear();
            ApplicationUtil.runReadAction(() -> {
                Collection<PsiMethodCallExpression> methodCalls =
                        PsiTreeUtil.findChildrenOfType(tempMethods[0], PsiMethodCallExpression.class);
                for (PsiMethodCallExpression methodCallExpression : methodCalls) {
                    PsiMethod methodToInline = methodCallExpression.resolveMethod();
                    if (methodToInline == null) {
                        continue;
                    }
                    // The original class is used to map each callee back to its original-file
                    // method, because notInlinedMethod holds methods from the original PSI.
                    PsiClass containingClass = method.getContainingClass();
                    if (containingClass == null) {
                        break;
                    }
                    PsiMethod methodBySignature = findMethodBySignature(containingClass, methodToInline);
                    // Calls to other classes' methods, and calls whose original counterpart was
                    // marked not to inline, are skipped.
                    if (!Objects.equals(methodToInline.getContainingClass(), tempMethods[0].getContainingClass())
                            || notInlinedMethod.contains(methodBySignature)) {
                        continue;
                    }
                    methodCallList.add(Pair.of(methodCallExpression, methodToInline));
                }
            });
            // Inlining modifies PSI, so it runs on the event dispatch thread through
            // invokeAndWait, after the read action has gathered the call sites.
            ApplicationUtil.invokeAndWait(() -> {
                for (Pair<PsiMethodCallExpression, PsiMethod> methodCall : methodCallList) {
                    PsiMethodCallExpression methodCallExpression = methodCall.getLeft();
                    PsiMethod methodToInline = methodCall.getRight();
                    // A callee that calls itself is not inlined, since inlining it would leave a
                    // call to itself in the body each round.
                    if (isRecursive(methodToInline)) {
                        // 防止递归查找内联方法导致死循环
                        continue;
                    }
                    try {
                        InlineMethodProcessor processor =
                                new InlineMethodProcessor(tempProjects[0], methodToInline,
                                        methodCallExpression.getMethodExpression().getReference(),
                                        null, true, false,
                                        false, false);
                        processor.run();
                    } catch (Exception e) {
                        LogUtil.error("InlineMethodProcessor:", e);
                    }
                }
            });
        }
        // After the loop, this is the method in the copy, with whatever inlining succeeded.
        return tempMethods[0];
    }

    /**
     * 判断方法是否存在递归调用
     *
     * @param method 被测方法
     * @return true-存在递归调用， false-不存在递归调用
     */
    private static boolean isRecursive(PsiMethod method) {
        // Walks the whole method, including nested expressions, and reports whether any call
        // resolves to the method itself.
        final boolean[] isRecursive = {false};
        method.accept(new JavaRecursiveElementVisitor() {
            @Override
            public void visitMethodCallExpression(PsiMethodCallExpression expression) {
                super.visitMethodCallExpression(expression);
                PsiMethod calledMethod = expression.resolveMethod();
                if (method.equals(calledMethod)) {
                    isRecursive[0] = true;
                }
            }
        });
        return isRecursive[0];
    }

    /**
     * 获取当前类中调用的其它方法
     *
     * @param psiMethod 当前方法
     * @param methodCallList 排除方法列表
     * @return 当前类中调用的其它方法
     */
    public static List<String> getClassCalledMethods(PsiMethod psiMethod,
                                                     List<Pair<PsiMethodCallExpression, PsiMethod>> methodCallList) {
        // Returns the text of methods of psiMethod's own class that it calls, excluding itself and
        // any method whose text equals the text of a method in methodCallList. One entry is added
        // per call site, so a method called twice appears twice.
        Set<String> methods = methodCallList.stream()
                .map(Pair::getRight)
                .map(PsiElement::getText)
                .collect(Collectors.toSet());
        List<PsiMethod> calleesMethods = PsiTreeUtil.findChildrenOfType(psiMethod, PsiMethodCallExpression.class)
                .stream()
                .map(PsiCall::resolveMethod)
                .filter(Objects::nonNull)
                .filter(method -> !methods.contains(method.getText()))
                .collect(Collectors.toList());
        // Callees without a containing class, in other classes, or equal to psiMethod itself are
        // dropped.
        return calleesMethods.stream()
                .filter(method -> method.getContainingClass() != null)
                .filter(method -> method.getContainingClass().equals(psiMethod.getContainingClass())
                        && !method.equals(psiMethod))
                .map(PsiElement::getText)
                .collect(Collectors.toList());
    }

    /**
     * Finds the first method in psiClass with the same name, parameter count and, position by
     * position, the same type toString text as methodToMatch; null if none.
     */
    private static PsiMethod findMethodBySignature(PsiClass psiClass, PsiMethod methodToMatch) {
        for (PsiMethod method : psiClass.getMethods()) {
            // 比较方法名称和参数列表是否相同
            if (method.getName().equals(methodToMatch.getName())
                    && method.getParameterList().getParametersCount()
                    == methodToMatch.getParameterList().getParametersCount()) {
                // 比较参数类型是否相同
                boolean parametersMatch = true;
                for (int i = 0; i < method.getParameterList().getParametersCount(); i++) {
                    // Types are compared by toString text, which lets methods from different PSI
                    // trees, such as the file copy and the original, match each other.
                    String parameterType1 = method.getParameterList().getParameters()[i].getType().toString();
                    String parameterType2 = methodToMatch.getParameterList().getParameters()[i].getType().toString();
                    if (!parameterType1.equals(parameterType2)) {
                        parametersMatch = false;
                        break;
                    }
                }
                if (parametersMatch) {
                    return method;
                }
            }
        }
        return null; // 没有找到匹配的方法
    }

    /**
     * 匹配方法
     *
     * @param psiClass        PsiClass
     * @param methodName      方法名
     * @param parameterTypes  参数类型
     * @return 指定方法
     */
    public static Optional<PsiMethod> findMethodBySignature(PsiClass psiClass, String methodName,
                                                            PsiType[] parameterTypes) {
        // findMethodsByName with false looks only at methods declared in this class, not inherited
        // ones; the first one passing isSignatureMatch is returned.
        PsiMethod[] methods = psiClass.findMethodsByName(methodName, false);
        for (PsiMethod method : methods) {
            if (isSignatureMatch(method, parameterTypes)) {
                return Optional.of(method);
            }
        }
        return Optional.empty();
    }

    /**
     * A method matches if methodSignature equals any of five renderings. These are: presentable
     * types; presentable types with names; canonical types; canonical types with names; or the
     * name followed by the raw parameter list text, with four-space runs removed and newlines
     * turned into spaces, e.g. "find(String id)".
     */
    public static PsiMethod findMethodBySignature(PsiClass psiClass, String methodSignature) {
        for (final PsiMethod method : ReadAction.compute(psiClass::getMethods)) {
            String methodSignatureV1 = getMethodSignatureV1(method);
            String methodSignatureWithParamNames = getMethodSignatureWithParamNames(method);
            String methodSignatureWithFullType = getMethodSignatureWithFullType(method);
            String methodSignatureWithFullTypeAndParamNames = getMethodSignatureWithFullTypeAndParamNames(method);
            String methodSignatureOrigin = getMethodSignatureOrigin(method);
            if (methodSignatureV1.equals(methodSignature)
                    || methodSignatureWithParamNames.equals(methodSignature)
                    || methodSignatureWithFullType.equals(methodSignature)
                    || methodSignatureWithFullTypeAndParamNames.equals(methodSignature)
                    || methodSignatureOrigin.equals(methodSignature)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Parameter counts must be equal. Each position is then checked by the kind of the expected
     * type.
     */
    private static boolean isSignatureMatch(PsiMethod method, PsiType[] parameterTypes) {
        PsiParameter[] parameters = method.getParameterList().getParameters();
        // The method and the given parameterTypes must have the same number of parameters.
        if (parameters.length != parameterTypes.length) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            PsiType parameterType = parameters[i].getType();
            PsiType expectedType = parameterTypes[i];

            // A varargs expected type is matched through its component type; the parameter must
            // accept a given class type.
            if (expectedType instanceof PsiEllipsisType) {
                // For a varargs expected type, its component type must accept the declared
                // parameter type; for example, Object... accepts a declared String.
                PsiType componentType = ((PsiEllipsisType) expectedType).getComponentType();
                if (!componentType.isAssignableFrom(parameterType)) {
                    return false;
                }
            } else if (expectedType instanceof PsiClassType) {
                // For a class type, the declared parameter must accept the expected type; for
                // example, a declared Collection accepts an expected ArrayList.
                if (!parameterType.isAssignableFrom(expectedType)) {
                    return false;
                }
            } else if ((expectedType instanceof PsiPrimitiveType) && !parameterType.equals(expectedType)) {
                // Primitives must be equal; any other kind of expected type passes this position
                // without a check.
                return false;
            }
        }
        return true;
    }

    /**
     * Depth-first search by simple name. A class is checked before its inner classes, and the
     * first match wins.
     */
    private static PsiClass findClassByName(PsiClass clazz, String className) {
        if (className.equals(clazz.getName())) {
            return clazz;
        }
        for (PsiClass psiClass : clazz.getInnerClasses()) {
            PsiClass result = findClassByName(psiClass, className);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * 查找被调用方法
     *
     * @param searchedElement 查找的元素
     * @param element         被查找的元素
     * @param methodCalledMap 保存结果
     */
    private static void searchContent(PsiElement searchedElement, PsiElement element,
                                      Map<PsiMethod, Set<PsiMethod>> methodCalledMap) {
        // Records, for each call that resolves to a method of the same class that isDiffMethods
        // sets apart from element, an edge from element to that method. The edge set for a caller
        // is created on first use.
        searchedElement.accept(new JavaRecursiveElementVisitor() {
            @Override
            public void visitMethodCallExpression(PsiMethodCallExpression expression) {
                final PsiMethod method = ReadAction.compute(expression::resolveMethod);
                if (method != null && element instanceof PsiMethod) {
                    PsiMethod searchedMethod = (PsiMethod) element;
                    // Classes are compared by identity, and isDiffMethods excludes the caller
                    // itself, so a self-call adds no edge.
                    if (ReadAction.compute(searchedMethod::getContainingClass)
                            == ReadAction.compute(method::getContainingClass)
                            && PsiMethodUtil.isDiffMethods(searchedMethod, method)) {
                        Set<PsiMethod> methodCalledSet;
                        // 构建调用链路
                        if (!methodCalledMap.containsKey(searchedMethod)) {
                            methodCalledSet = new HashSet<>();
                            methodCalledMap.put(searchedMethod, methodCalledSet);
                        } else {
                            methodCalledSet = methodCalledMap.get(searchedMethod);
                        }
                        methodCalledSet.add(method);
                    }
                }
                // The super call comes after recording so nested calls inside this call's
                // qualifier and arguments are visited as well.
                super.visitMethodCallExpression(expression);
            }
        });
    }

    /**
     * 辅助工具类--根据所属类、方法名称、参数类型、返回类型及是否静态判断是否为不同方法
     * 参数字段名不参与比较
     *
     * @param method1 方法1
     * @param method2 方法2
     * @return boolean
     */
    public static boolean isDiffMethods(PsiMethod method1, PsiMethod method2) {
        // Methods differ if any of these differ: containing class (by identity), name, parameter
        // count, the parameter type at each position, return type, or static modifier. Parameter
        // names are ignored.
        if (ReadAction.compute(method1::getContainingClass) != ReadAction.compute(method2::getContainingClass)) {
            return true;
        }
        if (!ReadAction.compute(method1::getName).equals(ReadAction.compute(method2::getName))) {
            return true;
        }
        PsiParameterList parameters1 = ReadAction.compute(method1::getParameterList);
        PsiParameterList parameters2 = ReadAction.compute(method2::getParameterList);
        if (ReadAction.compute(parameters1::getParametersCount) != ReadAction.compute(parameters2::getParametersCount)) {
            return true;
        }
        for (int i = 0; i < ReadAction.compute(parameters1::getParametersCount); i++) {
            PsiParameter param1 = ReadAction.compute(parameters1::getParameters)[i];
            PsiParameter param2 = ReadAction.compute(parameters2::getParameters)[i];
            if (!ReadAction.compute(param1::getType).equals(ReadAction.compute(param2::getType))) {
                return true;
            }
        }
        if (!Objects.equals(ReadAction.compute(method1::getReturnType), ReadAction.compute(method2::getReturnType))) {
            return true;
        }
        // With all else equal, a static and an instance method still count as different.
        return ReadAction.compute(() -> method1.hasModifierProperty("static"))
                != ReadAction.compute(() -> method2.hasModifierProperty("static"));
    }

    /**
     * 获取被测方法内联后内部方法调用列表
     *
     * @param inlineMethod 被测方法
     * @param project      project
     * @return 内部方法调用json列表
     */
    public static JSONArray parseInlineCalleesMethodList(PsiMethod inlineMethod, Project project) {
        // Resolves every call in the inlined method, then builds class skeletons for callees in
        // other classes. It appends field descriptions of their parameter and return types, then
        // descriptions of referenced enums and constant holders. Any exception yields an empty
        // array.
        LogUtil.info("enter parseInlineCalleesMethodList");
        try {
            // 获取被测方法内全部方法调用
            List<PsiMethod> calleesMethods = parseCalleesMethods(inlineMethod);
            // 解析除当前类中的内部方法调用
            JSONArray callClassArray = parseOtherCallClassAndMethods(inlineMethod, calleesMethods);
            // 解析内部方法调用中参数及返回参数中的类
            parseParamClassSet(calleesMethods, callClassArray, project);
            // 解析被测方法中调用的枚举类
            return parseEnumsClassSet(inlineMethod, callClassArray, project);
        } catch (Exception e) {
            // The error is logged and the method falls through to return an empty array,
            // discarding any partial result.
            LogUtil.error("parseInlineCalleesMethodList error", e);
        }
        return new JSONArray();
    }

    /**
     * 解析被测方法内全部方法调用
     *
     * @param inlinePsiMethod 内联后的被测方法
     * @return 被测方法内全部方法调用
     */
    public static List<PsiMethod> parseCalleesMethods(PsiMethod inlinePsiMethod) {
        // One entry per call site whose target resolves; calls that fail to resolve are dropped
        // and repeated calls stay as duplicates.
        return ReadAction.compute(() -> PsiTreeUtil
                .findChildrenOfType(inlinePsiMethod, PsiMethodCallExpression.class)
                .stream()
                .map(PsiCall::resolveMethod)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    /**
     * 解析被测方法调用的其它方法
     *
     * @param psiMethod   原始被测方法
     * @param calleesMethods 被测方法调用列表
     * @return 被测方法调用其它类中的方法
     */
    public static JSONArray parseOtherCallClassAndMethods(PsiMethod psiMethod, List<PsiMethod> calleesMethods) {
        // Groups callees by class, keeping those with a class that isDiffMethods sets apart from
        // psiMethod. A callee must also live in the file named like the temp copy from
        // inlineMethod, or in a project class. Each group becomes one JSON entry with packageName
        // and structInfo, the text skeleton of the class listing those callees' signatures.
        if (calleesMethods.isEmpty()) {
            return new JSONArray();
        }
        // 抽取出psiClass及对应的方法列表
        Map<PsiClass, List<PsiMethod>> psiClassMethodMap = calleesMethods.stream()
                .filter(method -> ReadAction.compute(method::getContainingClass) != null)
                .filter(method -> isDiffMethods(method, psiMethod)
                        && ("ParseOtherCallClassAndMethodsTempFile.java".equals(
                        ReadAction.compute(() -> method.getContainingFile().getName()))
                        || PsiClassUtil.isProjectClass(ReadAction.compute(method::getContainingClass))))
                .collect(Collectors.groupingBy(method -> ReadAction.compute(method::getContainingClass)));
        if (psiClassMethodMap.isEmpty()) {
            return new JSONArray();
        }
        JSONArray callClassArray = new JSONArray();
        for (Map.Entry<PsiClass, List<PsiMethod>> entry : psiClassMethodMap.entrySet()) {
            PsiClass psiClass = entry.getKey();
            PsiFile psiFile = ReadAction.compute(psiClass::getContainingFile);
            // A class outside a Java file gets an empty package name, which still produces a
            // "package " line.
            String packageName = "";
            if (psiFile instanceof PsiJavaFile) {
                PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
                packageName = ReadAction.compute(psiJavaFile::getPackageName);
            }
            String classModifier = PsiClassUtil.getModifierList(psiClass);
            String classType = PsiClassUtil.getClassType(psiClass);
            String className = ReadAction.compute(((PsiQualifiedNamedElement) psiClass)::getName);
            // Each callee becomes a signature via getMethodSignature; repeated call sites collapse
            // into one line through distinct.
            List<String> methodList = entry.getValue().stream()
                    .map(PsiMethodUtil::getMethodSignature)
                    .distinct()
                    .collect(Collectors.toList());
            String format = "";
            // The skeleton looks like "package pkg", a blank line, "public class Foo {", one
            // indented line per signature, then "}".
            format = format + "package " + packageName + System.lineSeparator() + System.lineSeparator();
            String methodStr = methodList.stream()
                    .map(s -> "    " + s + System.lineSeparator())
                    .collect(Collectors.joining());
            // Interfaces and enums get no constructor lines; classes get one of the two forms
            // below.
            if (!ReadAction.compute(psiClass::isInterface) && !ReadAction.compute(psiClass::isEnum)) {
                if (ReadAction.compute(() -> psiClass.getConstructors().length == 0)
                        && StringUtils.isNotBlank(classModifier) && !classModifier.contains("@Builder")) {
                    // With no declared constructors and a non-blank modifier list without
                    // "@Builder", a no-argument "public Name()" line is appended.
                    methodStr = methodStr + "public " +
                            ReadAction.compute(((PsiQualifiedNamedElement) psiClass)::getName) +
                            "()" + System.lineSeparator();
                } else {
                    // Otherwise the full text of each method named like the class, which is to say
                    // the constructors, is appended indented; with no constructors this adds
                    // nothing.
                    methodStr = methodStr + ReadAction.compute(() -> Arrays.stream(
                                    ReadAction.compute(psiClass::getMethods))
                            .filter(method -> Objects.equals(method.getName(), className))
                            .map(s -> "    " + ReadAction.compute(s::getText)
                                    + System.lineSeparator())
                            .collect(Collectors.joining()));
                }
            }
            format = format + classModifier + " " + classType + " " + className + " {" + System.lineSeparator()
                    + methodStr + "}";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("packageName", packageName);
            jsonObject.put("structInfo", format);
            callClassArray.add(jsonObject);
        }
        return callClassArray;
    }

    /**
     * 解析被测方法调用的枚举类或静态类
     *
     * @param psiMethod      原始被测方法
     * @param callClassArray 被测方法调用类
     * @param project        project
     * @return 被测方法调用的类
     */
    public static JSONArray parseEnumsClassSet(PsiMethod psiMethod, JSONArray callClassArray,
                                               Project project) {
        // Appends to callClassArray a description of each enum, constant-holding interface or
        // class found by extractConstantsFromMethod, skipping JDK and simple types. Enums use enum
        // field text; interfaces and classes use the class field text of a type created for them.
        Set<PsiClass> constantClasses = extractConstantsFromMethod(psiMethod);
        for (PsiClass constantClass : constantClasses) {
            if (isJdkOrSimpleType(constantClass, project)) {
                continue;
            }
            JSONObject jsonObject;
            if (ReadAction.compute(constantClass::isEnum)) {
                jsonObject = PsiTypeUtil.getEnumClassFieldText(constantClass);
            } else if (ReadAction.compute(constantClass::isInterface)) {
                PsiClassType psiClassType = ReadAction.compute(() -> JavaPsiFacade.getElementFactory(project)
                        .createType(constantClass));
                jsonObject = PsiTypeUtil.getClassFieldText(psiClassType);
            } else {
                PsiClassType psiClassType = ReadAction.compute(() -> JavaPsiFacade.getElementFactory(project)
                        .createType(constantClass));
                jsonObject = PsiTypeUtil.getClassFieldText(psiClassType);
            }
            // 超过2000字符就不取此类的内容
            if (jsonObject.toJSONString().length() < 2000) {
                // A description whose JSON is 2000 characters or longer is left out; shorter ones
                // are appended.
                callClassArray.add(jsonObject);
            }
        }
        return callClassArray;
    }

    /**
     * 解析被测方法调用的方法中的参数类
     *
     * @param calleesMethods 被测方法调用中除当前类的其它方法
     * @param callClassArray 被测方法调用的类
     * @param project        project
     */
    public static void parseParamClassSet(List<PsiMethod> calleesMethods, JSONArray callClassArray,
                                          Project project) {
        // Collects class types from callees' return and parameter types, appends their
        // descriptions, then expands their fields. The 6000-character cap counts everything
        // already in callClassArray.
        List<PsiClassType> parameterFieldClasses = extractRelatedClasses(calleesMethods, project);
        // 解析参数类字段信息
        getFirstInfo(callClassArray, parameterFieldClasses);
        processFieldsRecursively(parameterFieldClasses, 0, callClassArray);
    }

    /**
     * Creates a class type for the class so the PsiTypeUtil type checks can be reused.
     */
    private static boolean isJdkOrSimpleType(PsiClass psiClass, Project project) {
        PsiClassType psiClassType = ReadAction.compute(() -> JavaPsiFacade.getElementFactory(project).createType(psiClass));
        return PsiTypeUtil.isJdkType(psiClassType) || PsiTypeUtil.isSimpleType(psiClassType);
    }

    /**
     * 提取PsiClass中方法调用的常量字段的类
     *
     * @param psiMethod 方法
     * @return 常量类的PsiClass
     */
    public static Set<PsiClass> extractConstantsFromMethod(PsiMethod psiMethod) {
        // Returns the classes whose fields the method references. Enums count on any field use.
        // Interfaces count only if they declare no methods. Other classes count only for static
        // final fields, and only when they are not the method's own class by qualified name.
        Set<PsiClass> constantsClasses = new HashSet<>();
        ReadAction.run(() -> psiMethod.accept(new JavaRecursiveElementWalkingVisitor() {
            @Override
            public void visitReferenceExpression(PsiReferenceExpression expression) {
                super.visitReferenceExpression(expression);

                PsiElement target = expression.resolve();
                if (target instanceof PsiField) {
                    PsiField field = (PsiField) target;
                    // 检查是否是常量：final + static
                    PsiClass containingClass = field.getContainingClass();
                    if (containingClass == null) {
                        return;
                    }
                    // Any field reference into an enum, constants included, adds the enum.
                    if (ReadAction.compute(containingClass::isEnum)) {
                        constantsClasses.add(containingClass);
                    } else if (ReadAction.compute(containingClass::isInterface)) {
                        // An interface is added only if it declares no methods, i.e. it only holds
                        // constants.
                        if (ReadAction.compute(containingClass::getMethods).length == 0) {
                            constantsClasses.add(containingClass);
                        }
                    } else {
                        // For ordinary classes, only static final fields qualify, and the method's
                        // own class is excluded by qualified name.
                        if (field.hasModifierProperty(PsiModifier.FINAL)
                                && field.hasModifierProperty(PsiModifier.STATIC)) {
                            PsiClass psiClass = psiMethod.getContainingClass();
                            if (ObjectUtils.isNotEmpty(psiClass)
                                    && !Objects.equals(containingClass.getQualifiedName(), psiClass.getQualifiedName())) {
                                constantsClasses.add(containingClass);
                            }
                        }
                    }
                }
            }
        }));
        return constantsClasses;
    }

    /**
     * 用户添加配置时获取被测方法
     *
     * @param project project
     * @return PsiMethod
     */
    public static PsiMethod getMethodByDTAgentPersistentState(Project project) {
        // Reads the saved file path, inner class name, method name and parameter types from the
        // project state, and looks the method up with getMethodByParams.
        LogUtil.info("enter getMethodByDTAgentPersistentState");
        String filePath = DTAgentPersistentState.getInstance(project).getFilePath();
        String innerClassName = DTAgentPersistentState.collectInnerClassName(project);
        String methodName = DTAgentPersistentState.collectMethodName(project);
        String paramType = DTAgentPersistentState.collectParamTypes(project);
        // The stored parameter string is split into a list by ContentUtil before matching.
        List<String> paramTypes = ContentUtil.getParamTypes(paramType);
        Optional<PsiMethod> method = PsiMethodUtil.getMethodByParams(filePath, innerClassName, methodName,
                paramTypes, project);
        if (method.isPresent()) {
            return method.get();
        }
        LogUtil.error("getMethodByDTAgentPersistentState method is null");
        return method.get();
    }

    /**
     * 判断是否为toString
     *
     * @param psiMethod psiMethod
     * @return 判断是否为toString
     */
    public static boolean isToString(PsiMethod psiMethod) {
        // True only for a public, non-constructor, parameterless method named toString whose
        // return type PsiTypeUtil treats as String.
        if (psiMethod == null) {
            return false;
        }
        // 1. 方法名为 toString
        if (!"toString".equals(ReadAction.compute(psiMethod::getName))) {
            return false;
        }
        // 2. 无参数
        if (ReadAction.compute(psiMethod::hasParameters)) {
            return false;
        }
        // 3. 非构造方法
        if (ReadAction.compute(psiMethod::isConstructor)) {
            return false;
        }
        // 4. 返回类型为 String
        if (ReadAction.compute(psiMethod::getReturnType) == null
                || !com.huawei.utcore.java.utils.PsiTypeUtil.isString(ReadAction.compute(psiMethod::getReturnType))) {
            return false;
        }
        // 5. 修饰符为 public
        return ReadAction.compute(() -> psiMethod.hasModifierProperty(PsiModifier.PUBLIC));
    }

    /**
     * 判断是否为canEqual
     *
     * @param psiMethod psiMethod
     * @return 判断是否为canEqual
     */
    public static boolean isCanEqual(PsiMethod psiMethod) {
        // True only for a protected, non-constructor method named canEqual taking exactly one
        // parameter whose type text is java.lang.Object and returning a type PsiTypeUtil treats as
        // boolean.
        if (psiMethod == null) {
            return false;
        }
        // 1. 方法名为 canEqual
        if (!"canEqual".equals(ReadAction.compute(psiMethod::getName))) {
            return false;
        }
        // 2. 只有一个参数，且类型为 Object
        PsiParameter[] parameters = ReadAction.compute(() -> psiMethod.getParameterList().getParameters());
        // The parameter type is compared by its text with java.lang.Object.
        if (parameters.length != 1
                || !ReadAction.compute(() -> parameters[0].getType().equalsToText("java.lang.Object"))) {
            return false;
        }
        // 3. 非构造方法
        if (ReadAction.compute(psiMethod::isConstructor)) {
            return false;
        }
        // 4. 返回类型为 boolean
        if (ReadAction.compute(psiMethod::getReturnType) == null
                || !com.huawei.utcore.java.utils.PsiTypeUtil.isBoolean(ReadAction.compute(psiMethod::getReturnType))) {
            return false;
        }
        // 5. 修饰符为 protected
        return ReadAction.compute(() -> psiMethod.hasModifierProperty(PsiModifier.PROTECTED));
    }

    /**
     * 判断是否为非有效的Setter方法
     *
     * @param psiMethod psiMethod
     * @return 判断是否为非有效的Setter方法
     */
    public static boolean isOnlySetter(PsiMethod psiMethod) {
        // A trivial setter is a non-constructor "set..." method with one parameter and a body of
        // at most one statement. Its class must also declare a field named after the suffix.
        // Abstract and bodiless methods return false.
        if (psiMethod == null) {
            return false;
        }

        // 1. 非构造方法
        if (ReadAction.compute(psiMethod::isConstructor)) {
            return false;
        }

        // 2. 方法名以 set 开头
        String methodName = ReadAction.compute(psiMethod::getName);
        if (!methodName.startsWith("set")) {
            return false;
        }

        // 3. 只有一个参数
        if (ReadAction.compute(() -> psiMethod.getParameterList().getParametersCount()) != 1) {
            return false;
        }

        // 4. 方法体为空，或者没有本质内容，或者很少（没有其他有效代码）
        PsiCodeBlock body = ReadAction.compute(psiMethod::getBody);
        // Statement count is the only check on content, so a body with one statement of any kind
        // passes.
        if (body != null && ReadAction.compute(body::getStatementCount) <= 1) {
            // 获取类中所有字段
            PsiClass containingClass = ReadAction.compute(psiMethod::getContainingClass);
            if (containingClass == null) {
                return false;
            }
            String fieldName = methodName.substring(3);  // 去掉 "set" 前缀
            if (fieldName.isEmpty()) {
                return false;
            }
            // Only the first character is lowered, e.g. "setName" looks for "name" and "setX" for
            // "x"; the search passes false, so inherited fields are not included.
            fieldName = Character.toLowerCase(fieldName.charAt(0)) + (fieldName.length() > 1 ? fieldName.substring(1) : "");
            String finalFieldName = fieldName;
            PsiField field = ReadAction.compute(() ->
                    containingClass.findFieldByName(finalFieldName, false)
            );
            return field != null;
        }
        return false;
    }

    /**
     * 判断是否为非有效的Getter方法
     *
     * @param psiMethod psiMethod
     * @return 判断是否为非有效的Getter方法
     */
    public static boolean isOnlyGetter(PsiMethod psiMethod) {
        // Same test as isOnlySetter with the "get" prefix and no parameters; "is..." accessors do
        // not match.
        if (psiMethod == null) {
            return false;
        }

        // 1. 非构造方法
        if (ReadAction.compute(psiMethod::isConstructor)) {
            return false;
        }

        // 2. 方法名以 get 开头
        String methodName = ReadAction.compute(psiMethod::getName);
        if (!methodName.startsWith("get")) {
            return false;
        }

        // 3. 无参数
        if (ReadAction.compute(psiMethod::hasParameters)) {
            return false;
        }

        // 4. 方法体为空，或者没有本质内容，或者很少（没有其他有效代码）
        PsiCodeBlock body = ReadAction.compute(psiMethod::getBody);
        if (body != null && ReadAction.compute(body::getStatementCount) <= 1) {
            // 获取类中所有字段
            PsiClass containingClass = ReadAction.compute(psiMethod::getContainingClass);
            if (containingClass == null) {
                return false;
            }
            // For example, "getName" checks for a field "name"; a bare "get" returns false.
            String fieldName = methodName.substring(3);  // 去掉 "get" 前缀
            if (fieldName.isEmpty()) {
                return false;
            }
            fieldName = Character.toLowerCase(fieldName.charAt(0))
                    + (fieldName.length() > 1 ? fieldName.substring(1) : "");
            String finalFieldName = fieldName;
            PsiField field = ReadAction.compute(() -> containingClass.findFieldByName(finalFieldName, false));
            return field != null;
        }
        return false;
    }

    /**
     * 过滤出需要DT Mock的静态方法
     * 过滤掉私有静态方法，仅保留以配置前缀开头的静态方法
     *
     * @param psiMethod 方法
     * @return 静态业务方法
     */
    public static List<String> filterStaticMockMethod(PsiMethod psiMethod) {
        // Returns "Owner.method" for each distinct non-private static method called in psiMethod,
        // kept only if it starts with one of the prefixes in Constant.DT_STATIC_PREFIX_CONFIG.
        DTLogUtils.printTimeLog("enter filterStaticMockMethod");
        // 查找被调用方法
        List<PsiMethod> calleesMethods = ReadAction.compute(() -> PsiTreeUtil
                .findChildrenOfType(psiMethod, PsiMethodCallExpression.class)
                .stream()
                .map(PsiCall::resolveMethod)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
        DTLogUtils.printTimeLog("enter parseStaticCalls");
        // 过滤掉私有静态方法
        List<String> staticCalls = parseStaticCalls(calleesMethods);
        DTLogUtils.printTimeLog("exit parseStaticCalls");
        // 只保留以配置前缀开头的静态方法
        List<String> dtStaticPrefixConfig = Constant.DT_STATIC_PREFIX_CONFIG;
        // A call such as "pkg.util.Dates.format" is kept if any configured prefix, e.g.
        // "pkg.util", is a leading substring of it.
        return staticCalls.stream()
                .filter(staticCall -> dtStaticPrefixConfig.stream()
                        .anyMatch(staticCall::startsWith))
                .collect(Collectors.toList());
    }

    /**
     * Keeps static, non-private callees that have a containing class and maps each to
     * "QualifiedOwner.name"; overloads share one string, so distinct collapses them.
     */
    private static List<String> parseStaticCalls(List<PsiMethod> calleesMethods) {
        return calleesMethods.stream()
                .filter(method -> ReadAction.compute(() -> method.hasModifierProperty(PsiModifier.STATIC)))
                .filter(method -> ReadAction.compute(() -> method.getContainingClass() != null))
                .filter(method -> ReadAction.compute(() -> !method.hasModifierProperty(PsiModifier.PRIVATE)))
                .map(method -> ReadAction.compute(() -> method.getContainingClass().getQualifiedName()) + "." +
                        ReadAction.compute(method::getName))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 修改方法前的JavaDOC
     *
     * @param testMethod testMethod
     * @param project    当前工程信息
     */
    public static void modifierJavaDoc(PsiMethod testMethod, Project project) {
        // Moves a doc comment found inside the method's modifier list so it becomes the method's
        // first child. Without one, nothing changes.
        PsiDocComment psiDocComment = PsiTreeUtil.findChildOfType(testMethod.getModifierList(), PsiDocComment.class);
        if (psiDocComment == null) {
            return;
        }
        // 将 docComment 移动到方法之前
        PsiElementUtil.addBefore(testMethod,
                ReadAction.compute(psiDocComment::copy),
                ReadAction.compute(testMethod::getFirstChild), project);
        // The copy is taken and inserted before the original is deleted, so the inserted node does
        // not depend on the removed one.
        PsiElementUtil.delete(psiDocComment, project);
    }

    /**
     * 修改方法BODY的JavaDOC
     *
     * @param testMethod testMethod
     * @param project    当前工程信息
     */
    public static void bodyJavaDoc(PsiMethod testMethod, Project project) {
        // Same as modifierJavaDoc, but takes the first doc comment found anywhere in the body and
        // moves it before the method's first child.
        PsiDocComment psiDocComment = PsiTreeUtil.findChildOfType(testMethod.getBody(), PsiDocComment.class);
        if (psiDocComment == null) {
            return;
        }
        // 将 docComment 移动到方法之前
        PsiElementUtil.addBefore(testMethod,
                ReadAction.compute(psiDocComment::copy),
                ReadAction.compute(testMethod::getFirstChild), project);
        PsiElementUtil.delete(psiDocComment, project);
    }

    /**
     * 比较方法是否相同
     *
     * @param method1 psiMethod
     * @param method2 psiMethod
     * @return boolean
     */
    public static boolean isSameMethods(PsiMethod method1, PsiMethod method2) {
        // Methods are the same when their names, parameter types in order and return types match.
        // Their classes must also be identical, unless either method is static, which skips the
        // class check. Unlike isDiffMethods, the static modifier itself is not compared.
        return ReadAction.compute(() -> {
            // 1. 检查类是否相同 (除了静态方法)
            if (!method1.hasModifierProperty(PsiModifier.STATIC)
                    && !method2.hasModifierProperty(PsiModifier.STATIC)
                    && method1.getContainingClass() != method2.getContainingClass()) {
                return false;
            }

            // 2. 检查方法名是否相同
            if (!method1.getName().equals(method2.getName())) {
                return false;
            }

            // 3. 检查参数数量和类型是否相同
            PsiParameterList parameters1 = method1.getParameterList();
            PsiParameterList parameters2 = method2.getParameterList();
            if (parameters1.getParametersCount() != parameters2.getParametersCount()) {
                return false;
            }

            for (int i = 0; i < parameters1.getParametersCount(); i++) {
                PsiParameter param1 = parameters1.getParameters()[i];
                PsiParameter param2 = parameters2.getParameters()[i];

                if (!param1.getType().equals(param2.getType())) {
                    return false;
                }
            }

            // 4. 检查返回类型是否相同
            if (!Objects.equals(method1.getReturnType(), method2.getReturnType())) {
                return false;
            }
            return true; // 所有检查都通过，方法相同
        });
    }

    /**
     * 判断方法是否为当前用户IDE工程中的方法
     *
     * @param psiMethod        psiMethod
     * @param currentProject 当前工程信息
     * @return boolean
     */
    public static boolean isMethodInCurrentProject(PsiMethod psiMethod, Project currentProject) {
        // True only when the method belongs to currentProject, is physical, and its file has a
        // virtual file under the project's source content. In-memory copies such as the
        // LightVirtualFile made by inlineMethod fail the physical check.
        if (psiMethod == null) {
            return false;
        }
        // 1. 比较 project 是否与当前 project 相同
        Project project = psiMethod.getManager().getProject();
        if (!project.equals(currentProject)) {
            return false;
        }
        // 2. 检查方法是否在当前工程的源代码中
        // 方法是否在物理文件中
        if (!ReadAction.compute(psiMethod::isPhysical)) {
            return false;
        }
        // 获取方法的文件
        PsiFile file = ReadAction.compute(psiMethod::getContainingFile);
        if (file == null) {
            return false;
        }
        // 检查文件是否属于当前工程
        VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile == null) {
            return false;
        }

        // 确保文件在工程的源代码中
        ProjectRootManager fileIndex = ProjectRootManager.getInstance(currentProject);
        // isInSourceContent covers both production and test source roots of the project.
        return fileIndex.getFileIndex().isInSourceContent(virtualFile);
    }

    /**
     * 判断方法是否不是普通方法
     *
     * @param method 方法
     * @return true-不是普通方法，false-普通方法
     */
    public static boolean isNotMethod(PsiMethod method) {
        // True for constructors, abstract methods, accessors and object methods recognized by the
        // other PsiMethodUtil, and toString and canEqual as defined above. It is also true for
        // trivial setters and getters. All checks are evaluated; none short-circuits.
        boolean isConstructor = ReadAction.compute(method::isConstructor);
        boolean isSetter = ReadAction.compute(() -> com.huawei.utcore.java.utils.PsiMethodUtil.isSetter(method));
        boolean isGetter = ReadAction.compute(() -> com.huawei.utcore.java.utils.PsiMethodUtil.isGetter(method));
        boolean isEquals = ReadAction.compute(() -> com.huawei.utcore.java.utils.PsiMethodUtil.isEquals(method));
        boolean isHashCode = ReadAction.compute(() -> com.huawei.utcore.java.utils.PsiMethodUtil.isHashCode(method));
        boolean isToString = PsiMethodUtil.isToString(method);
        boolean isCanEqual = PsiMethodUtil.isCanEqual(method);
        boolean isAbstract = ReadAction.compute(() -> method.hasModifierProperty(PsiModifier.ABSTRACT));
        boolean isOnlySetter = PsiMethodUtil.isOnlySetter(method);
        boolean isOnlyGetter = PsiMethodUtil.isOnlyGetter(method);
        return isConstructor || isSetter || isGetter || isEquals || isHashCode || isToString
                || isCanEqual || isOnlySetter || isOnlyGetter || isAbstract;
    }

    /**
     * 判断方法是否为公共方法
     *
     * @param method 方法
     * @return 判断方法是否为公共方法
     */
    public static boolean isPublic(PsiMethod method) {
        // Checks the modifier list for public; package-private methods in interfaces are not
        // inferred here.
        return ReadAction.compute(() -> method.getModifierList().hasModifierProperty("public"));
    }

    /**
     * 判断方法是否为受保护方法
     *
     * @param method 方法
     * @return 判断方法是否为受保护方法
     */
    public static boolean isProtected(PsiMethod method) {
        return ReadAction.compute(() -> method.getModifierList().hasModifierProperty("protected"));
    }

    /**
     * Renders "name(" + formatted presentable parameter types + ")"; this is the first of the five
     * forms tried by the string findMethodBySignature.
     */
    public static String getMethodSignatureV1(PsiMethod method) {
        // 获取方法的所有参数类型文本
        PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
        JSONArray parameterList = new JSONArray();
        for (PsiParameter parameter : parameters) {
            parameterList.add(ReadAction.compute(() -> parameter.getType().getPresentableText()));
        }
        // 返回方法名和参数类型列表
        return ReadAction.compute(method::getName) +
                "(" + AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
    }

    /**
     * 获取方法的签名，包括类型和参数名
     *
     * @param method PsiMethod对象
     * @return 方法的签名字符串
     */
    public static String getMethodSignatureWithParamNames(PsiMethod method) {
        // 获取方法的所有参数
        PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
        // Each element is "Type name", e.g. "String id", before the list is formatted.
        JSONArray parameterList = new JSONArray();
        // 遍历参数，获取类型和参数名
        for (PsiParameter parameter : parameters) {
            String parameterType = ReadAction.compute(() -> parameter.getType().getPresentableText());
            String parameterName = ReadAction.compute(parameter::getName);
            // 格式：类型 参数名
            String parameterSignature = parameterType + " " + parameterName;
            parameterList.add(parameterSignature);
        }
        // 返回方法名和参数类型列表
        return ReadAction.compute(method::getName) +
                "(" + AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
    }

    /**
     * 获取包含全路径类型的方法签名
     *
     * @param method PsiMethod对象
     * @return 方法的签名字符串
     */
    public static String getMethodSignatureWithFullType(PsiMethod method) {
        // 获取方法的所有参数
        PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
        // Uses canonical text so types carry their package, e.g. "java.lang.String" instead of
        // "String".
        JSONArray parameterList = new JSONArray();
        // 遍历参数，获取全路径类型
        for (PsiParameter parameter : parameters) {
            String parameterType = ReadAction.compute(() -> {
                // 获取参数的类型
                PsiType psiType = parameter.getType();
                // 输出参数的类型的文本（返回完整的类型名称，包括包路径）
                return psiType.getCanonicalText();
            });
            parameterList.add(parameterType);
        }
        // 返回方法名和参数类型列表
        return ReadAction.compute(method::getName) +
                "(" + AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
    }

    /**
     * 获取完整路径类型方法名，带参数名称
     *
     * @param method PsiMethod对象
     * @return 方法签名
     */
    public static String getMethodSignatureWithFullTypeAndParamNames(PsiMethod method) {
        // 获取方法的所有参数
        PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
        // Each element is "CanonicalType name", e.g. "java.lang.String id".
        JSONArray parameterList = new JSONArray();

        // 遍历参数，获取类型和参数名
        for (PsiParameter parameter : parameters) {
            String parameterType = ReadAction.compute(() -> {
                // 获取参数的类型
                PsiType psiType = parameter.getType();
                // 输出参数的类型的文本（返回完整的类型名称，包括包路径）
                return psiType.getCanonicalText();
            });
            String parameterName = ReadAction.compute(parameter::getName);
            // 格式：类型 参数名
            String parameterSignature = parameterType + " " + parameterName;
            parameterList.add(parameterSignature);
        }
        // 返回方法名和参数类型列表
        return ReadAction.compute(method::getName) +
                "(" + AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
    }

    /**
     * 获取原始方法签名
     *
     * @param method PsiMethod对象
     * @return 方法签名
     */
    public static String getMethodSignatureOrigin(PsiMethod method) {
        // 返回方法名和参数列表文本
        return ReadAction.compute(method::getName) +
                ReadAction.compute(() -> method.getParameterList().getText().replace("    ", "").replace("\n", " "));
    }

    /**
     * 提取方法中相关类的类型，包括返回值类型和参数类型
     *
     * @param methods 方法列表
     * @param project 当前用户工程信息
     * @return 方法中相关类的类型集合
     */
    public static List<PsiClassType> extractRelatedClasses(List<PsiMethod> methods, Project project) {
        // Collects class types from each method's return type and parameter types into one list;
        // types shared by several methods are not de-duplicated here.
        List<PsiClassType> classTypes = new ArrayList<>();
        for (PsiMethod method : methods) {
            PsiType returnType = ReadAction.compute(method::getReturnType);
            if (returnType != null) {
                PsiTypeUtil.collectClassTypes(returnType, classTypes);
            }
            PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
            for (PsiParameter parameter : parameters) {
                PsiType paramType = ReadAction.compute(parameter::getType);
                if (paramType != null) {
                    PsiTypeUtil.collectClassTypes(paramType, classTypes);
                }
            }
        }
        return classTypes;
    }

    /**
     * 判断是否为通用接口
     *
     * @param method 方法
     * @return 是否为通用接口
     */
    public static boolean hasCommonAnnotation(PsiMethod method) {
        // True if any annotation's simple name is in Constant.COMMON_ANNOTATION. An annotation
        // whose qualified name is null ends the scan with false, so later annotations are not
        // checked.
        List<String> methodsToKeep = Constant.COMMON_ANNOTATION;
        PsiAnnotation[] annotations =
                ReadAction.compute(((PsiJvmModifiersOwner) method)::getAnnotations);
        for (PsiAnnotation annotation : annotations) {
            String qualifiedName = ReadAction.compute(annotation::getQualifiedName);
            if (qualifiedName == null) {
                return false;
            }
            // The part after the last dot is kept, e.g. "org.pkg.GetMapping" gives "GetMapping"; a
            // name with no dot is kept whole.
            qualifiedName = qualifiedName.substring(qualifiedName.lastIndexOf(".") + 1);
            if (StringUtils.isNotEmpty(qualifiedName) && methodsToKeep.contains(qualifiedName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取完整的方法签名
     *
     * @param method 方法对象
     * @return 方法签名
     */
    public static String getFullMethodSignature(PsiMethod method) {
        // Returns "package#Class#formatted method", with the method shown by name, parameters and
        // type via PsiFormatUtil; null gives an empty string.
        if (method == null) {
            return "";
        }

        // 获取包名
        PsiClass containingClass = ReadAction.compute(method::getContainingClass);
        String packageName = containingClass != null
                ? ReadAction.compute(containingClass::getQualifiedName) : "";
        int indexMax = 2;
        // The qualified class name is cut at its last dot, e.g. "pkg.sub.Foo" gives "pkg.sub"; a
        // name with no dot, or no class, leaves it empty.
        if (packageName != null && packageName.contains(".")) {
            // 只保留到最后一层包名（去除类名部分）
            packageName = packageName.substring(0, packageName.lastIndexOf('.'));
        } else {
            packageName = "";
        }

        // 获取类名
        String className = containingClass != null
                ? ReadAction.compute(((PsiQualifiedNamedElement) containingClass)::getName)
                : "";

        // 获取方法名及参数
        int options;
        options = PsiFormatUtil.SHOW_NAME
                | PsiFormatUtil.SHOW_PARAMETERS
                | PsiFormatUtil.SHOW_TYPE;
        String methodSignature = ReadAction.compute(() ->
                PsiFormatUtil.formatMethod(method, PsiSubstitutor.EMPTY, options, indexMax));

        String code = packageName.isEmpty() ? "<default>" : packageName;
        // An empty package is written as "<default>", so a class Foo in the default package gives
        // "<default>#Foo#" followed by the formatted method.
        return String.format("%s#%s#%s", code, className, methodSignature);
    }
}
