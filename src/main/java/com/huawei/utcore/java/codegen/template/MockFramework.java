/*
 * Base class for the mock-library adapters, which contribute imports, a class annotation and
 * static-mocking wrappers to the shared TestFile. generateFramework chooses Mockito, PowerMock or
 * JMockit from the model, with Mockito as the default. The caller then runs importFramework, and
 * the test framework calls the remaining hooks while it renders the class. Every adapter writes
 * its imports into the same TestFile that the generation strategy built.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.intellij.psi.PsiExpression;

/**
 * Mock Framework
 */
public abstract class MockFramework {
    public static final String LINEBREAK = Constant.LINEBREAK;
    final GenerateTestsModel model;

    final TestFile testFile;

    /**
     * This flag is derived from the runtime type in the constructor, so it is true only for
     * MockitoFramework instances and false for PowerMock and JMockit.
     */
    final boolean hasHigherMockito;

    public MockFramework(GenerateTestsModel model, TestFile testFile) {
        this.model = model;
        this.testFile = testFile;
        hasHigherMockito = this instanceof MockitoFramework;
    }

    public static MockFramework generateFramework(GenerateTestsModel model, TestFile testFile) {
        MockFrameworkEnum mockFramework = model.getMockFramework();
        if (mockFramework == MockFrameworkEnum.MOCKITO) {
            return new MockitoFramework(model, testFile);
        } else if (mockFramework == MockFrameworkEnum.POWERMOCK) {
            return new PowerMockFramework(model, testFile);
        } else if (mockFramework == MockFrameworkEnum.JMOCKIT) {
            return new JMockitFramework(model, testFile);
        }
        // A null or unrecognised enum value falls back to Mockito.
        return new MockitoFramework(model, testFile);
    }

    public TestFile getTestFile() {
        return testFile;
    }

    public boolean hasHigherMockito() {
        return hasHigherMockito;
    }

    public void addImport(String imp) {
        testFile.addImport(imp);
    }

    public abstract void importFramework();

    public abstract String generateClassAnnotation();

    public String generateWhenExp(PsiExpression psiExpression, String varName) {
        // Builds the argument text for a when stub through ContentUtil, passing the expression,
        // the variable name and the test file's import collection.
        return ContentUtil.constructParameterInWhenMethod(psiExpression, testFile.getImports(), varName);
    }

    /**
     * Returns the class name that generated code uses for mocking calls: "Mockito" or
     * "PowerMockito", or an empty string for JMockit.
     */
    public abstract String mockClass();

    /**
     * The text this returns must be closed by endStatic's text for the same method; for example,
     * Mockito opens a try block here that endStatic later closes with a brace.
     */
    public abstract String beginStatic(TestMethod testMethod);

    public abstract String endStatic(TestMethod testMethod);

    public boolean isJMockit() {
        return this instanceof JMockitFramework;
    }
}
