/*
 * Adds a private AutoCloseable mockitoCloseable field to the test class during the
 * PowerMock-to-Mockito conversion. It does so only if no existing field has exactly that text, so
 * running it again does not add a second copy.
 */
package com.huawei.utcore.java.postprocess.convert.mockframework;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;

import java.util.stream.Stream;

/**
 * 成员属性注解转化
 */
public class FieldConverter extends MockFrameworkConverter {
    public FieldConverter(PsiClass testClass, MockFrameworkEnum mockFrameworkEnum) {
        super(testClass, mockFrameworkEnum);
    }

    /**
     * mockframework框架之间的转化
     */
    @Override
    void convert() {
        if (this.convertEnum == MockFrameworkConvertEnum.POWERMOCK2MOCKITO) {
            String field = "private AutoCloseable mockitoCloseable;";
            // Matching is by exact source text, spacing and modifiers included.
            boolean hasInit =
                    Stream.of(testClass.getFields()).anyMatch(psiField -> field.equals(psiField.getText()));
            if (hasInit) {
                return;
            }
            PsiField fieldFromText = this.factory.createFieldFromText(field, null);
            add(testClass, fieldFromText);
        }
    }
}
