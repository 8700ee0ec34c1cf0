/*
 * Complements SetupConverter when converting PowerMock to Mockito. The tearDown method gets
 * Exception in its throws clause and a mockitoCloseable.close() statement, which closes what
 * setUp's openMocks assignment opened.
 */
package com.huawei.utcore.java.postprocess.convert.mockframework;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.PsiStatement;

import java.util.Optional;
import java.util.stream.Stream;

public class TearDownConverter extends MockFrameworkConverter {
    public TearDownConverter(PsiClass testClass, MockFrameworkEnum mockFrameworkEnum) {
        super(testClass, mockFrameworkEnum);
    }

    @Override
    void convert() {
        Optional<PsiMethod> tearDownOp = PsiMethodUtil.getTearDown(testClass);

        if (convertEnum == MockFrameworkConvertEnum.POWERMOCK2MOCKITO) {
            tearDownOp.ifPresent(tearDownMethod -> {
                // Added because close on the AutoCloseable returned by openMocks declares
                // Exception.
                addExceptionToMethodSignature(tearDownMethod);
                // 添加mockitoCloseable.close()语句
                PsiCodeBlock body = tearDownMethod.getBody();
                String text = "mockitoCloseable.close();";
                // The close statement is detected by exact text, so one already present is not
                // added twice.
                boolean hasClose = body != null
                    && Stream.of(body.getStatements())
                    .anyMatch(psiStatement -> text.equals(psiStatement.getText()));
                if (hasClose) {
                    return;
                }
                PsiStatement statementFromText = factory.createStatementFromText(text, null);
                add(body, statementFromText);
            });
        }
    }

    /**
     * 为tearDowns方法添加Exception修饰
     */
    private void addExceptionToMethodSignature(PsiMethod tearDownMethod) {
        PsiReferenceList throwsList = tearDownMethod.getThrowsList();
        PsiJavaCodeReferenceElement psiElement =
            factory.createReferenceFromText("Exception", null);
        add(throwsList, psiElement);
    }
}
