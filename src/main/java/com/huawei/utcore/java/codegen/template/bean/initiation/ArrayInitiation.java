/*
 * Builds the declaration of an empty array variable for generated test code. The constructor
 * imports the type and settles the variable name, and generateContent later turns that name and
 * the real type into one line such as int[] intArray = new int[0]; or returns nothing when the
 * name stands for null.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;

/**
 * Array Initiation
 */
public class ArrayInitiation extends Initiation {
    /**
     * Constructor.
     *
     * @param type real type
     * @param element PsiElement
     * @param testFile test file
     * @param classMethod class method
     * @param valueCombination value combination
     */
    public ArrayInitiation(PsiType type, PsiElement element, TestFile testFile,
        ClassMethod classMethod, ValueCombination valueCombination) {
        super(type, element, testFile, classMethod, valueCombination);
        PsiTypeUtil.importTypes(type, testFile.getImports());
        // A null combination takes its name from generateNullVarName and skips the suffix step; if
        // that name is null or a cast followed by null, generateContent emits no line.
        if (valueCombination.isNull()) {
            varName = ContentUtil.generateNullVarName(element, type, classMethod.isOverloaded());
            return;
        }

        if (element instanceof PsiParameter) {
            varName = ((PsiParameter) element).getName();
        } else {
            // Non-parameter elements start from the innermost element type, so a String[][] is
            // named from String, and the Array suffix is added.
            PsiType deepComponentType = type.getDeepComponentType();

            varName = PsiClassUtil.getClassVarName(deepComponentType.getPresentableText());
            if (type instanceof PsiArrayType) {
                varName = varName + "Array";
            }
        }

        setVarNameWithSuffix(valueCombination.varNames(), varName);
    }

    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        // Matches a plain null or a parenthesised cast, spaces and null, such as (int[]) null;
        // such a variable needs no declaration.
        if (varName != null && varName.matches("(\\(.*\\) +)?(null)")) {
            return "";
        }

        PsiType componentType = this.realType.getDeepComponentType();
        String typeText;
        // Class element types use the short class name plus one [] per dimension, so a
        // two-dimensional String array gives String[][]; primitive arrays keep the canonical text,
        // e.g. int[].
        if (componentType instanceof PsiClassType) {
            typeText = ConvertUtil.getShortClass(componentType) + "[]".repeat(Math.max(0, realType.getArrayDimensions()));
        } else {
            typeText = this.realType.getCanonicalText();
        }

        // array format, e.g. int[] intArray = new int[0];
        String valueText = typeText.replace("[]", "[0]");
        // Because every [] was turned into [0], a two-dimensional String array yields String[][] x
        // = new String[0][0]; that is, zero length in every dimension, followed by the line break.
        return typeText + " " + varName + " = new " + valueText + ";" + Constant.LINEBREAK;
    }
}
