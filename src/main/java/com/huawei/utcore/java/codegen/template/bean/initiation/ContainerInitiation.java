/*
 * Builds the test-source lines that create a List, Set, Map or other container value and fill it
 * with one element or with key/value entries. The constructor imports the type and all nested type
 * arguments, fixes the variable name and classifies the container. It then derives the element
 * types; for maps it prefers the key and value types of a constant-argument get call on this same
 * variable in the method under test. setParameters and primitiveKey store one inner list per entry
 * in parameters. generateContent declares and instantiates the container and then writes each
 * entry's statements, followed by put or add.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.bean.branch.IfCondition;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.PsiWildcardType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 集合容器类初始化体
 *
 */
public class ContainerInitiation extends Initiation {
    /**
     * Stays null when realType is none of list, set or map; generateContent then takes the non-map
     * path.
     */
    private ContainerType containerType;

    /**
     * Each inner list is one entry: a single element for lists and sets, or key then value for
     * maps. Non-maps only ever get one entry, and getVarType reads only the first.
     */
    private final List<List<Initiation>> parameters = new ArrayList<>();

    /**
     * 构造函数
     *
     * @param realType         实际的类型
     * @param psiElement       对象初始化引用的Psi元素
     * @param testFile         测试文件
     * @param classMethod      测试方法Psi元素
     * @param valueCombination 值组合
     */
    public ContainerInitiation(PsiType realType, PsiElement psiElement, TestFile testFile, ClassMethod classMethod,
        ValueCombination valueCombination, List<PsiClass> psiClasses) {
        super(realType, psiElement, testFile, classMethod, valueCombination);
        PsiTypeUtil.importTypes(realType, testFile.getImports());
        // Imports recursively; for Map<String, List<Foo>> it passes String and List<Foo> to
        // importTypes, then Foo.
        this.addParamImport(realType);
        if (valueCombination.isNull()) {
            this.varName = ContentUtil.generateNullVarName(psiElement, realType, classMethod.isOverloaded());
            return;
        }
        // A parameter, local or field supplies its own name. Otherwise a name is derived from the
        // raw type only when the superclass left varName null.
        if (psiElement instanceof PsiVariable) {
            this.varName = ((PsiVariable)psiElement).getName();
        } else if (this.varName == null) {
            this.varName = PsiClassUtil.getClassVarName(PsiTypeUtil.getRawType(realType).getPresentableText());
        }
        setVarNameWithSuffix(valueCombination.varNames(), varName);
        if (PsiTypeUtil.isList(realType)) {
            this.containerType = ContainerType.LIST;
            addImport("java.util.ArrayList");
        } else if (PsiTypeUtil.isSet(realType)) {
            this.containerType = ContainerType.SET;
            addImport("java.util.HashSet");
        } else if (PsiTypeUtil.isMap(realType)) {
            this.containerType = ContainerType.MAP;
            addImport("java.util.HashMap");
        }
        // Non-class types, such as arrays, get no entries, and generateContent then returns an
        // empty string for them.
        if (!(realType instanceof PsiClassType)) {
            return;
        }
        List<Pair<PsiType, PsiElement>> paramTypes = extractParamTypes((PsiClassType)realType);
        setParameters(paramTypes, psiClasses);
    }

    private void setParameters(List<Pair<PsiType, PsiElement>> paramTypes, List<PsiClass> psiClasses) {
        // The single-argument case applies to every non-map container. If the element type still
        // resolves to a type variable, no entry is added, and generateContent falls back to the
        // raw type.
        if (paramTypes.size() == 1 && containerType != ContainerType.MAP) {
            PsiType psiType = paramTypes.get(0).getLeft();
            PsiType actualType = this.getActualType(psiType, classMethod, null);
            if (PsiTypeUtil.isGenericsType(actualType)) {
                return;
            }
            Initiation initiation =
                this.generateInitiation(testFile, actualType, null, classMethod, valueCombination, psiClasses);
            List<Initiation> initiations = new ArrayList<>();
            initiations.add(initiation);
            parameters.add(initiations);
        } else if (paramTypes.size() == 2 && containerType == ContainerType.MAP) {
            PsiType keyType = paramTypes.get(0).getLeft();
            PsiType actualKeyType = this.getActualType(keyType, classMethod, null);
            if (PsiTypeUtil.isGenericsType(actualKeyType)) {
                return;
            }
            PsiType valType = paramTypes.get(1).getLeft();
            Initiation keyInitiation =
                this.generateInitiation(testFile, actualKeyType, null, classMethod, valueCombination, psiClasses);
            // Primitive keys are taken from constant get arguments seen in branch conditions. Any
            // other key gives one entry with a generated key and value.
            if (keyInitiation instanceof PrimitiveInitiation) {
                primitiveKey(keyInitiation, valType, psiClasses);
            } else {
                // The right element is the get call when the types came from extractParamTypes'
                // call lookup, and null when they came from the declared type arguments.
                PsiType actualValType =
                    this.getActualType(valType, classMethod, paramTypes.get(1).getRight());
                if (PsiTypeUtil.isGenericsType(actualValType)) {
                    return;
                }
                Initiation valInitiation =
                    this.generateInitiation(testFile, actualValType, null, classMethod, valueCombination, psiClasses);
                List<Initiation> initiations = new ArrayList<>();
                initiations.add(keyInitiation);
                initiations.add(valInitiation);
                parameters.add(initiations);
            }
        }
    }

    /**
     * Adds one entry per method call that sits in an IfCondition of the current branch and is a
     * constant-argument get on this map. For "if (map.get("id") != null)" the key copy is renamed
     * to the source text "id", so the put uses that literal.
     */
    private void primitiveKey(Initiation keyInitiation, PsiType valType, List<PsiClass> psiClasses) {
        classMethod.getMethodCallExpressions().forEach(callExpression -> {
            // Without a branch no call-based entry is added, and the fallback below supplies a
            // single default entry.
            if (valueCombination.branch() == null) {
                return;
            }
            PsiType actualValType = this.getActualType(valType, classMethod, callExpression);
            if (PsiTypeUtil.isGenericsType(actualValType)) {
                return;
            }
            boolean isMatch =
                valueCombination.branch().getConditions().stream().filter(condition -> condition instanceof IfCondition)
                    .map(condition -> (IfCondition)condition).anyMatch(
                    ifCondition -> ifCondition.getValue().getPsiElement().equals(callExpression));
            if (!isMatch) {
                return;
            }
            Optional<PsiExpression> optional = extractMapGetArgExpression(callExpression);
            if (optional.isEmpty()) {
                return;
            }
            PsiExpression psiExpression = optional.get();
            String varName = psiExpression.getText();
            List<Initiation> initiations = new ArrayList<>();
            // Each entry clones keyInitiation, so renaming one key does not rename the shared key
            // initiation or the other entries.
            Initiation initiation = keyInitiation.clone();
            initiation.setVarName(varName);
            initiations.add(initiation);
            Initiation valInitiation =
                this.generateInitiation(testFile, actualValType, null, classMethod, valueCombination, psiClasses);
            initiations.add(valInitiation);
            parameters.add(initiations);
        });
        // Fallback when no call matched: one entry with the generated key. The value uses the
        // declared valType without resolution and is skipped if it is a type variable.
        if (parameters.isEmpty()) {
            if (PsiTypeUtil.isGenericsType(valType)) {
                return;
            }
            Initiation valInitiation =
                this.generateInitiation(testFile, valType, null, classMethod, valueCombination, psiClasses);
            List<Initiation> initiations = new ArrayList<>();
            initiations.add(keyInitiation);
            initiations.add(valInitiation);
            parameters.add(initiations);
        }
    }

    /**
     * findAny uses only one qualifying get call: the key type is its argument's type and the value
     * type is the call's own result type. For map.get("k") on Map<String, Foo> this gives String
     * and Foo, both paired with that call.
     */
    private List<Pair<PsiType, PsiElement>> extractParamTypes(PsiClassType realType) {
        PsiType[] psiTypes = realType.getParameters();
        List<Pair<PsiType, PsiElement>> paramTypes = new ArrayList<>();
        this.classMethod.getMethodCallExpressions().stream()
            .map(callExpression -> Pair.of(extractMapGetArgExpression(callExpression), callExpression))
            .filter(pair -> pair.getLeft().isPresent())
            .map(pair -> Pair.of(pair.getLeft().get(), pair.getRight()))
            .findAny()
            .ifPresent(pair -> {
                paramTypes.add(Pair.of(pair.getLeft().getType(), pair.getRight()));
                paramTypes.add(Pair.of(pair.getRight().getType(), pair.getRight()));
            });
        // Without such a call, the declared type arguments are used in order, with no element
        // attached.
        if (paramTypes.isEmpty() && psiTypes.length > 0) {
            Stream.of(psiTypes).forEach(psiType -> {
                paramTypes.add(Pair.of(psiType, null));
            });
        }
        return paramTypes;
    }

    /**
     * Returns the single constant argument of a one-argument call named get, but only when the
     * caller is this initiation's element. A parameter of the same name also counts when it
     * belongs to a method that the method under test calls with this element as an argument.
     */
    private Optional<PsiExpression> extractMapGetArgExpression(PsiMethodCallExpression callExpression) {
        Optional<PsiElement> optional = PsiExpressionUtil.getCaller(callExpression);
        if (optional.isEmpty()) {
            return Optional.empty();
        }
        PsiMethod psiMethod = callExpression.resolveMethod();
        if (psiMethod == null || !"get".equals(psiMethod.getName())) {
            return Optional.empty();
        }
        PsiExpression[] argExpressions = callExpression.getArgumentList().getExpressions();
        if (argExpressions.length != 1) {
            return Optional.empty();
        }
        PsiExpression argExp = argExpressions[0];
        // A non-constant argument, such as map.get(key) with a variable key, is rejected because
        // it cannot supply a literal key.
        if (PsiExpressionUtil.isConstant(argExp).isEmpty()) {
            return Optional.empty();
        }
        PsiElement psiElement = optional.get();
        // Covers the helper case: the method under test calls helper(config) and the helper's
        // parameter config calls config.get("k"). The name match alone is not enough; the call
        // passing the element is checked below.
        if (!psiElement.equals(element)) {
            if (!(psiElement instanceof PsiParameter) || !(element instanceof PsiVariable)) {
                return Optional.empty();
            }
            if (!((PsiParameter)psiElement).getName().equals(((PsiVariable)element).getName())) {
                return Optional.empty();
            }
            PsiMethod callee = PsiTreeUtil.getParentOfType(psiElement, PsiMethod.class);
            if (callee == null) {
                return Optional.empty();
            }
            // Requires some call in the method under test that resolves to the enclosing method
            // and passes an argument resolving to this element.
            boolean isCalleeArg =
                this.classMethod.getMethodCallExpressions().stream().filter(expression -> callee.equals(
                    expression.resolveMethod())).anyMatch(expression -> Stream.of(
                    expression.getArgumentList().getExpressions()).filter(
                    argExpression -> argExpression instanceof PsiReferenceExpression).map(
                    argExpression -> ((PsiReferenceExpression)argExpression).resolve())
                    .filter(Objects::nonNull).anyMatch(argResolve -> argResolve.equals(element)));
            if (!isCalleeArg) {
                return Optional.empty();
            }
        }
        return Optional.of(argExp);
    }

    private void addParamImport(PsiType psiType) {
        if (!(psiType instanceof PsiClassType)) {
            return;
        }
        List<PsiType> paramTypes = Arrays.asList(((PsiClassType)psiType).getParameters());
        paramTypes.forEach(paramType -> {
            PsiTypeUtil.importTypes(paramType, testFile.getImports());
            this.addParamImport(paramType);
        });
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public List<List<Initiation>> getParameters() {
        return parameters;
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
        // Null-valued names such as "null" or "(Map) null" produce no statement.
        if (varName != null && varName.matches("(\\(.*\\) +)?(null)")) {
            return "";
        }
        if (!(realType instanceof PsiClassType)) {
            return "";
        }
        PsiType rawType = PsiTypeUtil.getRawType(realType);
        // With no entries realType is replaced by its raw type on this instance, so both
        // declaration and diamond drop type arguments, giving for example "List list = new
        // ArrayList();".
        realType = parameters.isEmpty() ? rawType : realType;
        StringBuilder builder = new StringBuilder();
        builder.append(getVarType()).append(" ").append(this.varName)
            .append(" = ");
        String longClass = ConvertUtil.getLongClass(realType);
        String brace = ((PsiClassType)realType).hasParameters() ? "<>" : "";
        PsiClass psiClass = PsiTypesUtil.getPsiClass(rawType);
        // Only the exact interfaces java.util.Map, List and Set get HashMap, ArrayList and
        // HashSet. Other classes get a deep-stub mock when isMockableClass allows it, or else
        // their no-argument constructor.
        if (this.containerType == ContainerType.MAP) {
            if (longClass.equals("java.util.Map")) {
                builder.append("new HashMap").append(brace).append("();").append(Constant.LINEBREAK);
            } else if (PsiClassUtil.isMockableClass(psiClass)) {
                builder.append("mock(").append(rawType.getPresentableText()).append(".class, Answers.RETURNS_DEEP_STUBS);").append(
                    Constant.LINEBREAK);
            } else {
                builder.append("new ").append(rawType.getPresentableText()).append(brace).append("();")
                    .append(Constant.LINEBREAK);
            }
            // Only two-element entries are written: key statements, then value statements, then
            // "name.put(key, value);" with their variable names.
            parameters.stream()
                .filter(CollectionUtils::isNotEmpty)
                .filter(initiations -> initiations.size() == 2)
                .forEach(initiations -> {
                    Initiation keyInit = initiations.get(0);
                    Initiation valInit = initiations.get(1);
                    builder.append(keyInit.generateContent(isStaticMock, mockFramework));
                    builder.append(valInit.generateContent(isStaticMock, mockFramework));
                    builder.append(this.varName)
                        .append(".put(")
                        .append(keyInit.getVarName()).append(", ").append(valInit.getVarName())
                        .append(");")
                        .append(Constant.LINEBREAK);
                });
        } else {
            if (longClass.equals("java.util.List")) {
                builder.append("new ArrayList").append(brace).append("();").append(Constant.LINEBREAK);
            } else if (longClass.equals("java.util.Set")) {
                builder.append("new HashSet").append(brace).append("();").append(Constant.LINEBREAK);
            } else if (PsiClassUtil.isMockableClass(psiClass)) {
                builder.append("mock(").append(rawType.getPresentableText()).append(".class, Answers.RETURNS_DEEP_STUBS);").append(
                    Constant.LINEBREAK);
            } else {
                builder.append("new ").append(rawType.getPresentableText()).append(brace).append("();")
                    .append(Constant.LINEBREAK);
            }
            // Non-maps hold at most one entry, so a single element is created and added.
            if (CollectionUtils.isNotEmpty(parameters)) {
                Initiation initiation = parameters.get(0).get(0);
                builder.append(initiation.generateContent(isStaticMock, mockFramework));
                builder.append(this.varName)
                    .append(".add(")
                    .append(initiation.getVarName())
                    .append(");")
                    .append(Constant.LINEBREAK);
            }
        }
        return builder.toString();
    }

    /**
     * Returns realType's simple text, adjusted per type argument or collapsed to the raw type by
     * the checks below.
     */
    private String getVarType() {
        String type = realType.getPresentableText();
        if (!(realType instanceof PsiClassType)) {
            return type;
        }
        PsiClassType classType = (PsiClassType)realType;
        if (!this.parameters.isEmpty() && classType.hasParameters()) {
            // The i-th initiation of the first entry pairs with the i-th type argument: the key
            // with argument 0 and the value with argument 1. A type-variable argument is passed to
            // ContentUtil.genericToObject with the entry's real type text, and a wildcard argument
            // to ContentUtil.wildcardToClass.
            for (int i = 0; i < this.parameters.get(0).size(); i++) {
                Initiation initiation = this.parameters.get(0).get(i);
                PsiType paramType = classType.getParameters()[i];
                if (PsiTypeUtil.isGenericsType(paramType)) {
                    String genericText = paramType.getPresentableText();
                    String realTypeText = initiation.getRealType().getPresentableText();
                    type = ContentUtil.genericToObject(type, genericText, realTypeText);
                }
                if (paramType instanceof PsiWildcardType) {
                    type = ContentUtil.wildcardToClass(type);
                }
            }
        }
        // Falls back to the raw type when there are no entries or no type arguments. A map with
        // fewer than two entries also falls back, so a map with one entry is declared as raw Map.
        if (this.parameters.isEmpty() || !classType.hasParameters()
            || (containerType == ContainerType.MAP && this.parameters.size() < 2)) {
            type = PsiTypeUtil.getRawType(classType).getPresentableText();
        }
        return type;
    }

    /**
     * 容器类型
     *
     */
    public enum ContainerType {
        /**
         * 列表
         */
        LIST,

        /**
         * set集合
         */
        SET,

        /**
         * map集合
         */
        MAP
    }
}
