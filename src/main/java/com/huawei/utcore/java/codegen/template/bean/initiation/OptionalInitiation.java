/*
 * Builds an Optional value as a single declaration string. The generic argument of the real type,
 * when there is exactly one, is filled by a nested initiation, and that initiation is recorded in
 * parameters so its own setup can be produced.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;

import java.util.List;

public class OptionalInitiation extends CommonInterfaceInitiation {
    public OptionalInitiation(PsiType realType, PsiElement element, TestFile testFile, ClassMethod classMethod, ValueCombination valueCombination) {
        super(realType, element, testFile, classMethod, valueCombination);
    }

    @Override
    protected void createInitStatement() {
        List<PsiType> types = PsiTypeUtil.getGenTypes(realType);
        // 最多一个
        String parameter = "null";
        // With exactly one generic argument, for example Optional<String>, a nested initiation
        // supplies the inner name and the result is "Optional<String> opt = Optional.of(str);".
        // With zero or several arguments the inner text stays "null" and nothing is added to
        // parameters.
        if (types.size() == 1) {
            PsiType paramType = types.get(0);
            Initiation initiation = generateInitiation(testFile, paramType, null, classMethod, valueCombination);
            parameter = initiation.getVarName();
            parameters.add(initiation);
        }
        // 设置初始化定义语句
        initStatement = realType.getPresentableText() + " " + varName + " = " + "Optional.of(" + parameter + ");";
    }

    @Override
    public String getInitStatement() {
        return initStatement;
    }
}
