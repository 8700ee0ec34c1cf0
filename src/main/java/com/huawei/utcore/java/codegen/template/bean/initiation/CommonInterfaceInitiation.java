/*
 * Base for initiations of a few well-known JDK interface types, each mapped to its own subclass in
 * INIT_MAP. getInstance looks up the qualified name of the type's class and reflectively calls
 * that subclass's five-argument public constructor. Construction runs initVarName before
 * createInitStatement, so each subclass can use varName when building initStatement.
 * generateContent emits the content of every nested parameter initiation followed by that
 * statement, or nothing when the name stands for null.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Common interface initiation
 */
public abstract class CommonInterfaceInitiation extends Initiation {
    /**
     * Keys are fully qualified names; a type whose class matches none of them gets no instance
     * from getInstance.
     */
    private static final Map<String, Class<? extends CommonInterfaceInitiation>> INIT_MAP = Map.of(
        "java.lang.Runnable", RunnableInitiation.class,
        "java.util.Optional", OptionalInitiation.class,
        "java.lang.Comparable", ComparableInitiation.class,
        "java.util.function.Function", FunctionInitiation.class
    );
    protected String initStatement;
    protected List<Initiation> parameters;

    /**
     * createInitStatement runs from here before any subclass field initialisers, since the
     * superclass constructor finishes first; the parameters list is created before init so
     * createInitStatement can add to it.
     */
    public CommonInterfaceInitiation(PsiType psiType, PsiElement element, TestFile testFile,
                                     ClassMethod classMethod, ValueCombination valueCombination) {
        super(psiType, element, testFile, classMethod, valueCombination);
        this.parameters = new ArrayList<>();
        init();
    }

    /**
     * Get instance of initiation.
     *
     * @param type real type
     * @param psiElement PSI element
     * @param testFile test file to write
     * @param classMethod class method
     * @param valueCombination value combination
     * @return Optional<CommonInterfaceInitiation>
     */
    public static Optional<CommonInterfaceInitiation> getInstance(PsiType type, PsiElement psiElement,
                                                                  TestFile testFile,
                                                                  ClassMethod classMethod,
                                                                  ValueCombination valueCombination) {
        String qualifier = getQualifierName(type);
        if (qualifier == null) {
            return Optional.empty();
        }
        Class<? extends CommonInterfaceInitiation> initClass = INIT_MAP.get(qualifier);
        // isCommonClass repeats the lookup through the type's class, so both checks must agree
        // before any constructor is called.
        if (initClass == null || !isCommonClass(type)) {
            return Optional.empty();
        }
        // Every subclass must declare a public constructor with exactly these five parameter
        // types; a missing one, or any exception thrown while constructing, is logged and becomes
        // an empty Optional instead of propagating.
        try {
            Constructor<? extends CommonInterfaceInitiation> constructor =
                    initClass.getConstructor(PsiType.class, PsiElement.class, TestFile.class,
                            ClassMethod.class, ValueCombination.class);
            return Optional.of(constructor.newInstance(type, psiElement, testFile, classMethod, valueCombination));
        } catch (Exception e) {
            LogUtil.error("Get common interface initiation error", e);
            return Optional.empty();
        }
    }

    private void init() {
        initVarName();
        createInitStatement();
    }

    protected void initVarName() {
        PsiTypeUtil.importTypes(this.realType, this.testFile.getImports());
        // The type is imported before this check, so even a null variable leaves its imports; the
        // name is just null, with no suffix, and generateContent then emits nothing.
        if (this.valueCombination.isNull()) {
            varName = "null";
            return;
        }
        // Absent elements, expressions and local variables are named from the raw type, so
        // Optional<String> is named from Optional; parameters keep their declared name; anything
        // else starts from an empty name.
        if (this.element == null
                || this.element instanceof PsiExpression
                || this.element instanceof PsiLocalVariable) {
            this.varName =
                    PsiClassUtil.getClassVarName(PsiTypeUtil.getRawType(this.realType).getPresentableText());
        } else if (this.element instanceof PsiParameter) {
            this.varName = ((PsiParameter) this.element).getName();
        } else {
            this.varName = "";
        }
        setVarNameWithSuffix(this.valueCombination.varNames(), this.varName);
    }

    protected abstract void createInitStatement();

    public String getInitStatement() {
        return initStatement;
    }

    public List<Initiation> getParameters() {
        return parameters;
    }

    /**
     * Check if psiType is common class.
     *
     * @param psiType PSI type
     * @return true if common class
     */
    public static boolean isCommonClass(PsiType psiType) {
        // Resolves the type to its class and checks its qualified name against the map; a type
        // that does not resolve counts as not common.
        return PsiTypeUtil.getOptionalPsiClass(psiType)
            .map(psiClass -> INIT_MAP.containsKey(psiClass.getQualifiedName()))
            .orElse(false);
    }

    private static String getQualifierName(PsiType psiType) {
        return PsiTypeUtil.getOptionalPsiClass(psiType).map(PsiClass::getQualifiedName).orElse("");
    }

    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        // Matches null alone or a parenthesised cast followed by spaces and null.
        if (varName != null && varName.matches("(\\(.*\\) +)?(null)")) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Nested parameter declarations come first so the statement can refer to their variables;
        // initStatement is appended as the subclass built it, with no line break added here.
        for (Initiation initiation : parameters) {
            builder.append(initiation.generateContent(isStaticMock, mockFramework));
        }
        builder.append(initStatement);
        return builder.toString();
    }
}
