/*
 * Builds the declaration for a functional-interface value as a lambda that ignores its argument
 * and returns a default value. That default comes from the second type argument, and it is null
 * when the type does not carry exactly two type arguments.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;

import java.util.List;

public class FunctionInitiation extends CommonInterfaceInitiation {
    public FunctionInitiation(PsiType realType, PsiElement element, TestFile testFile, ClassMethod classMethod, ValueCombination valueCombination) {
        super(realType, element, testFile, classMethod, valueCombination);
    }

    @Override
    protected void createInitStatement() {
        List<PsiType> types = PsiTypeUtil.getGenTypes(realType);
        String ret = "null";
        // Exactly two type arguments, as in Function<String, Integer>, select index 1, the result
        // type; any other count leaves the lambda returning null.
        if (types.size() == 2) {
            ret = ConvertUtil.defaultStringValue(types.get(1));
        }
        // The raw type drops generics, so Function<String, Integer> is declared as plain Function.
        initStatement = PsiTypeUtil.getRawType(realType).getPresentableText() + " " + varName + " = input -> " + ret + ";";
    }

    @Override
    public String getInitStatement() {
        return initStatement;
    }
}
