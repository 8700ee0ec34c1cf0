/*
 * Chooses and builds the object that produces test-setup code for one value, from its type and the
 * source element it came from. generateInitiation first swaps in a type recorded for a cast, then
 * climbs past local-variable and cast wrappers, then walks an ordered chain of checks in init to
 * pick a subclass, with a mock as the last resort. initBranch then rewrites variable names so that
 * the generated values meet an if-condition of the branch under test. The psiClasses list is
 * passed into nested creations so that a class seen again in the chain is forced to a mock.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.bean.branch.Branch;
import com.huawei.utcore.java.codegen.template.bean.branch.ExpressionValue;
import com.huawei.utcore.java.codegen.template.bean.branch.IfCondition;
import com.huawei.utcore.java.codegen.template.bean.branch.ParameterValue;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.huawei.utcore.java.utils.PsiUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCastExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Shared state of every generated initialisation; varName serves as the declared variable name,
 * but initBranch may overwrite it with a literal taken from a branch condition.
 */
public abstract class Initiation implements Cloneable {
    TestFile testFile;
    String varName;
    ClassMethod classMethod;
    /**
     * Initiation对应的测试方法参数，element在其他情点可能是类或成员变量等
     */
    PsiElement element;

    /**
     * PsiType类型，此处Initialization不管element的类型，只与type相关
     */
    PsiType realType;

    /**
     * Set in the constructor from the element's PSI kind; VARIABLE is never chosen there and can
     * only arrive through setType.
     */
    Type type;

    ValueCombination valueCombination;

    public Initiation(PsiType realType, PsiElement element, TestFile testFile, ClassMethod classMethod, ValueCombination valueCombination) {
        this.realType = realType;
        this.element = element;
        this.testFile = testFile;
        this.classMethod = classMethod;
        this.valueCombination = valueCombination;

        // Anything that is not a class, field or parameter, including a null element, is classed
        // as EXP.
        if (element instanceof PsiClass) {
            this.type = Type.CLASS;
        } else if (element instanceof PsiField) {
            this.type = Type.FIELD;
        } else if (element instanceof PsiParameter) {
            this.type = Type.PARAM;
        } else {
            this.type = Type.EXP;
        }
    }

    public static Initiation generateInitiation(TestFile testFile, PsiType psiType, PsiElement psiElement, ClassMethod classMethod,
                                                ValueCombination valueCombination) {
        // A fresh empty list means the recurrence check in init sees only classes met during this
        // creation.
        return generateInitiation(testFile, psiType, psiElement, classMethod, valueCombination, new ArrayList<>());
    }

    /**
     * 根据参数类型和元素生成Initiation，并处理分支条件
     */
    public static Initiation generateInitiation(TestFile testFile, PsiType psiType, PsiElement psiElement, ClassMethod classMethod, ValueCombination valueCombination,
                                                List<PsiClass> psiClasses) {
        // A cast type recorded for the original element takes precedence over the declared type.
        PsiType actualType = getActualType(psiType, classMethod, psiElement);
        PsiElement realElement = getRealElement(psiElement);


        Initiation initiation = init(testFile, actualType, realElement, classMethod, valueCombination, psiClasses);

        // Branch matching uses the original element, not the climbed one that init received.
        initBranch(psiElement, valueCombination.branch(), initiation);
        return initiation;
    }

    /**
     * Returns null for a null element, otherwise the outermost local-variable or cast wrapper
     * around it.
     */
    private static PsiElement getRealElement(PsiElement psiElement) {
        if (psiElement == null) {
            return psiElement;
        }
        PsiElement realElement = psiElement;
        PsiElement parent = psiElement.getParent();
        // For x in Foo y = (Foo) x, the parent of x is the cast, and the parent of the cast is the
        // local variable y, which is returned; the declaration statement above y stops the loop.
        while (parent instanceof PsiLocalVariable || parent instanceof PsiTypeCastExpression) {
            realElement = parent;
            parent = parent.getParent();
        }
        return realElement;
    }

    @NotNull
    private static Initiation init(TestFile testFile, PsiType actualType, PsiElement psiElement,
                                   ClassMethod classMethod, ValueCombination valueCombination, List<PsiClass> psiClasses) {
        // Primitive types give no class here, and the checks below must tolerate a null psiClass.
        PsiClass psiClass = PsiTypeUtil.getPsiClass(actualType);

        // 处理连锁调用
        boolean isForceMock = psiClasses.contains(psiClass) && PsiTypeUtil.isMockable(actualType);
        // Added after the contains check, so a class forces a mock only when it appears again
        // during nested creation with this same list, which is passed to container, builder,
        // constructor and singleton initiations.
        psiClasses.add(psiClass);

        // Private types yield a null value before any other rule, including the class and mock
        // checks.
        if (PsiUtil.isPrivate(psiClass)) {
            return new NullInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
        }

        if (PsiClassUtil.isClass(psiClass)) {
            return new ClassInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
        }

        // Class and field elements are mocked at this point, so the throwable, interface, array
        // and later rules never apply to them.
        if (isForceMock || (psiElement instanceof PsiClass) || (psiElement instanceof PsiField)) {
            return new MockInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
        }

        // Only the element named on the left of throwType gets a throwing initiation, compared by
        // equals against the climbed element.
        if (valueCombination.throwType() != null && valueCombination.throwType().getLeft().equals(psiElement)) {
            return new ThrowableInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
        }

        // 处理接口初始化
        Optional<CommonInterfaceInitiation> commonInterfaceInitiation = CommonInterfaceInitiation.getInstance(actualType, psiElement, testFile, classMethod, valueCombination);
        if (commonInterfaceInitiation.isPresent()) {
            return commonInterfaceInitiation.get();
        }

        // Arrays: a private deep component type gives null, varargs are mocked, and other arrays
        // are built element by element.
        if (PsiTypeUtil.isArray(actualType)) {
            PsiClass deepPsiClass = PsiTypeUtil.getPsiClass(actualType.getDeepComponentType());
            if (PsiUtil.isPrivate(deepPsiClass)) {
                return new NullInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
            }
            if (actualType instanceof PsiEllipsisType) {
                return new MockInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
            } else {
                return new ArrayInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
            }
        } else if (PsiTypeUtil.isSimpleType(actualType)) {
            return new PrimitiveInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
        } else if (isContainer(actualType)) {
            return new ContainerInitiation(actualType, psiElement, testFile, classMethod, valueCombination, psiClasses);
        } else if (PsiTypeUtil.isBuilder(actualType)) {
            return new BuilderInitiation(actualType, psiElement, testFile, classMethod, valueCombination, psiClasses);
        } else if (PsiTypeUtil.isUseConstructor(actualType, testFile.getTestClass().getSourceClass())) {
            return new ConstructorInitiation(actualType, psiElement, testFile, classMethod, valueCombination, psiClasses);
        } else if (PsiClassUtil.isSingleton(psiClass)) {
            return new SingletonInitiation(actualType, psiElement, testFile, classMethod, valueCombination, psiClasses);
        } else if (PsiTypeUtil.isEnum(actualType)) {
            return new EnumInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
        }
        return new MockInitiation(actualType, psiElement, testFile, classMethod, valueCombination);
    }

    private static boolean isContainer(PsiType actualType) {
        PsiClass psiClass = PsiTypeUtil.getPsiClass(actualType);
        if (psiClass == null) {
            return false;
        }
        String qualifiedName = psiClass.getQualifiedName();
        // Known collection or map names count even when the class is abstract or an interface.
        if (ConvertUtil.isCollection(qualifiedName) || ConvertUtil.isMap(qualifiedName)) {
            return true;
        }
        // Other container types count only when they are concrete classes.
        return PsiTypeUtil.isContainer(actualType)
                && !psiClass.hasModifierProperty(PsiModifier.ABSTRACT)
                && !ReadAction.compute(psiClass::isInterface);
    }

    /**
     * 处理Branch
     */
    private static void initBranch(PsiElement psiElement, Branch branch, Initiation initiation) {
        // Without a branch, generated names and values stay as init produced them.
        if (branch == null) {
            return;
        }
        // Takes the first IfCondition whose value is a call already mocked on this class or field
        // and whose return type is simple or enum, and gives that call's initiation the
        // condition's value as its varName; later matches are ignored.
        if ((psiElement instanceof PsiClass || psiElement instanceof PsiField) && initiation instanceof MockInitiation) {
            // 对于Mock掉的表达式，比如OneBean.first()等，需要查找OneBean.first()和变量名一致的Initialization
            MockInitiation mockInitiation = (MockInitiation) initiation;
            Map<PsiExpression, Initiation> map = mockInitiation.getMockedExpressionMap();
            branch.getConditions().stream().filter(condition -> condition instanceof IfCondition).map(condition -> ((IfCondition) condition).getValue())
                    .filter(value -> value instanceof ExpressionValue)
                    .map(value -> (ExpressionValue) value)
                    .filter(expressionValue -> map.containsKey(expressionValue.getPsiMethodCallExpression()))
                    .filter(expressionValue -> {
                        PsiType psiType = expressionValue.getPsiMethodCallExpression().getType();
                        return PsiTypeUtil.isSimpleType(psiType) || PsiTypeUtil.isEnum(psiType);
                    })
                    .findFirst()
                    .ifPresent(expressionValue -> {
                        PsiMethodCallExpression methodCallExpression = expressionValue.getPsiMethodCallExpression();
                        map.get(methodCallExpression).setVarName(expressionValue.getValue());
                    });
        } else if (psiElement instanceof PsiParameter) {
            // For a simple or enum parameter, only the first ParameterValue that refers to this
            // same parameter is applied.
            if (initiation instanceof PrimitiveInitiation || initiation instanceof EnumInitiation) {
                branch.getConditions().stream().filter(condition -> condition instanceof IfCondition).map(condition -> ((IfCondition) condition).getValue())
                        .filter(value -> value instanceof ParameterValue)
                        .map(value -> (ParameterValue) value)
                        .filter(parameterValue -> psiElement.equals(parameterValue.getPsiParameter()))
                        .findFirst()
                        .ifPresent(parameterValue -> initiation.setVarName(castParamValue(initiation, parameterValue.getValue())));
            } else if (isMapParam(initiation)) {
                // 对于Map参数，需要从ifCondition中找到要修改的key，所以单独处理
                branch.getConditions().stream().filter(condition -> condition instanceof IfCondition)
                        .map(condition -> ((IfCondition) condition).getValue())
                        .filter(value -> value instanceof ExpressionValue)
                        .map(value -> (ExpressionValue) value)
                        .filter(value -> PsiExpressionUtil.getCaller(value.getPsiMethodCallExpression()).filter(psiElement::equals).isPresent())
                        .forEach(value -> resetVarName(initiation, value));
            }
        }
    }

    /**
     * 对于container类型的参数, 如Map参数，按ExpressionValue的key重设对应的value
     */
    private static void resetVarName(Initiation initiation, ExpressionValue value) {
        // Each parameter entry is a list with the key initiation at index 0 and the value
        // initiation at index 1; only entries whose key varName equals the condition's key get the
        // new value.
        if (initiation instanceof ContainerInitiation) {
            ContainerInitiation containerInitiation = (ContainerInitiation) initiation;
            containerInitiation.getParameters().forEach(list -> {
                Initiation key = list.get(0);
                if (!key.getVarName().equals(value.getKey())) {
                    return;
                }
                key.setVarName(value.getKey());
                Initiation val = list.get(1);
                val.setVarName(castParamValue(initiation, value.getValue()));
            });
        } else {
            initiation.setVarName(castParamValue(initiation, value.getValue()));
        }
    }

    private static boolean isMapParam(Initiation initiation) {
        if (initiation instanceof ContainerInitiation) {
            ContainerInitiation containerInitiation = (ContainerInitiation) initiation;
            if (containerInitiation.getContainerType() == ContainerInitiation.ContainerType.MAP) {
                return true;
            }
        }
        return false;
    }

    private static String castParamValue(Initiation initiation, String value) {
        // An enum keeps its current varName and ignores the condition value.
        if (initiation instanceof EnumInitiation) {
            return initiation.getVarName();
        }
        PsiType psiType = initiation.getRealType();
        String canonicalText = psiType.getCanonicalText();
        String result = value;
        boolean isShortOrByte = PsiTypeUtil.isShort(psiType) || PsiTypeUtil.isByte(psiType);
        String castType = "(" + canonicalText + ")";
        // A short parameter with value "5" becomes "(short)5", while "(short)5" already starts
        // with the cast and is left as is; other types pass through unchanged.
        if (initiation instanceof PrimitiveInitiation && isShortOrByte && !value.startsWith(castType)) {
            result = castType + value;
        }
        return result;
    }

    /**
     * Looks up the element in the method's recorded casts and falls back to the declared type when
     * there is no entry.
     */
    public static PsiType getActualType(PsiType psiType, ClassMethod classMethod, PsiElement psiElement) {
        Map<PsiElement, PsiType> typeCasts = classMethod.getTypeCasts();
        if (typeCasts.containsKey(psiElement)) {
            return typeCasts.get(psiElement);
        }
        return psiType;
    }

    public TestFile getTestFile() {
        return testFile;
    }

    public void addImport(String imp) {
        this.testFile.addImport(imp);
    }

    public ClassMethod getClassMethod() {
        return classMethod;
    }

    public void setClassMethod(ClassMethod classMethod) {
        this.classMethod = classMethod;
    }

    public PsiElement getElement() {
        return element;
    }

    public void setElement(PsiElement element) {
        this.element = element;
    }

    public PsiType getRealType() {
        return realType;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public ValueCombination getValueCombination() {
        return valueCombination;
    }

    public void setVarNameWithSuffix(Set<String> varNames, String newName) {
        this.varName = CommonContentUtil.getUniqueName(varNames, newName);
    }

    /**
     * 生成初始化代码
     */
    public abstract String generateContent(boolean isHavePrivateParam, MockFramework mockFramework);

    public enum Type {
        PARAM,
        CLASS,
        FIELD,
        EXP,
        VARIABLE
    }

    /**
     * Object.clone gives a shallow copy, so the copy shares testFile, element, classMethod and
     * valueCombination with the source.
     */
    @Override
    public Initiation clone() {
        try {
            Object clone = super.clone();
            if (clone instanceof Initiation) {
                return (Initiation) clone;
            } else {
                return this;
            }
        } catch (CloneNotSupportedException e) {
            // On failure the same instance is returned, so the caller gets a shared object rather
            // than a copy.
            LogUtil.error("Initiation clone error", e);
            return this;
        }
    }
}
