/*
 * Emits a declaration of a Class variable for generated tests, named clz before any suffix, whose
 * value is the .class literal of the single type argument, or Object.class when that argument
 * cannot be used.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.PsiClassReferenceType;

/**
 * Class Initiation
 */
public class ClassInitiation extends Initiation {
    /**
     * Constructor.
     *
     * @param type real type
     * @param element PsiElement
     * @param testFile test file
     * @param classMethod class method
     * @param valueCombination value combination
     */
    public ClassInitiation(
        PsiType type, PsiElement element, TestFile testFile,
        ClassMethod classMethod, ValueCombination valueCombination) {
        super(type, element, testFile, classMethod, valueCombination);
        // The name depends neither on the element nor on a null combination; only
        // setVarNameWithSuffix can alter it.
        varName = "clz";
        setVarNameWithSuffix(valueCombination.varNames(), varName);
    }

    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        String typeStr = ConvertUtil.getShortClass(this.realType);

        final StringBuilder builder = new StringBuilder();
        String clzName = "Object";
        // get arg of javaClass
        if (realType instanceof PsiClassReferenceType) {
            PsiClassReferenceType clazzType = (PsiClassReferenceType) realType;
            PsiType[] parameters = clazzType.getParameters();

            // isGenericsType check for javaClass<T extends String>
            if (clazzType.getParameterCount() == 1
                && parameters[0] instanceof PsiClassReferenceType
                && !PsiTypeUtil.isGenericsType(parameters[0])) {
                // getName gives the reference name without its own type arguments, e.g. List for
                // Class<List<String>>.
                clzName = ((PsiClassReferenceType) parameters[0]).getName();
            }
        }
        builder.append(typeStr).append(" ").append(varName).append(" = ").append(clzName)
            .append(".class;").append(Constant.LINEBREAK);
        return builder.toString();
    }
}
