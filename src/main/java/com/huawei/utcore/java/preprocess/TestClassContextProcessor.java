/*
 * Stores in the context the text of the test file with its package statement removed and its last
 * character cut off.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackageStatement;

public class TestClassContextProcessor extends PreProcessor {
    public TestClassContextProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
        // parse takes its own read action to read the package statement and a write command to
        // delete it.
        this.isReadAction = false;
    }

    @Override
    public void parse() {
        PsiPackageStatement packageStatement = ReadAction.compute(saTestFile::getPackageStatement);
        if (packageStatement != null) {
            // The package statement is deleted from saTestFile itself before the text is read, so
            // it is absent from the stored text.
            WriteCommandAction.runWriteCommandAction(project, packageStatement::delete);
        }

        String testClassContext = saTestFile.getText();
        testClassContext = testClassContext.trim();
        // After trimming, the final character is dropped. For text ending in the class's closing
        // brace, "class FooTest {\n}" becomes "class FooTest {\n", which leaves the class body
        // open.
        testClassContext = testClassContext.substring(0, testClassContext.length() - 1);

        this.contextInfo.setTestClassContext(testClassContext);
    }
}
