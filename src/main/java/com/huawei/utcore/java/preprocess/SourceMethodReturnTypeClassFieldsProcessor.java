/*
 * Stores in the context the declaration of each field of the return type's class, after passing
 * its text through UnicodeUtil.handleSensitive.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.UnicodeUtil;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.text.StringEscapeUtils;

public class SourceMethodReturnTypeClassFieldsProcessor extends PreProcessor {
    public SourceMethodReturnTypeClassFieldsProcessor(ContextInfo contextInfo,
                                                      PsiMethod srcMethod,
                                                      TestFrameworkEnum testFramework,
                                                      MockFrameworkEnum mockFramework) {
        super(contextInfo, srcMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        List<String> list = new ArrayList<>();
        // Each declaration is unescaped first, so handleSensitive sees real characters rather than
        // escape sequences, and is then escaped again with Java rules. escapeJava also escapes
        // double quotes and non-ASCII characters, so a declaration text such as String s = "a";
        // comes out as String s = \"a\";. When no class is found for the return type, the stored
        // list is empty.
        PsiTypeUtil.getOptionalPsiClass(this.sourceMethod.getReturnType()).ifPresent(
                psiClass -> Stream.of(psiClass.getFields())
                        .map(PreProcessUtil::getFieldDeclaration)
                        .map(field -> StringEscapeUtils.escapeJava(UnicodeUtil.handleSensitive(StringEscapeUtils.unescapeJava(field))))
                        .forEach(list::add)
        );
        this.contextInfo.setSourceMethodReturnTypeClassFields(list);
    }
}
