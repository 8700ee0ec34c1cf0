/*
 * Acts as the JMockit mock adapter, and its only contribution is the set of JMockit imports added
 * to the shared test file. The class annotation, the mock class name and the static-mock wrappers
 * are all empty strings. MockFramework.isJMockit recognises this adapter by its runtime type.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;

/**
 * Mock Framework
 */
public class JMockitFramework extends MockFramework{
    public JMockitFramework(GenerateTestsModel model, TestFile testFile) {
        super(model, testFile);
    }

    @Override
    public void importFramework() {
        addImport("mockit.Expectations");
        addImport("mockit.Injectable");
        addImport("mockit.Mocked");
        addImport("mockit.MockUp");
        addImport("mockit.Tested");
        addImport("mockit.Verifications");
    }

    @Override
    public String generateClassAnnotation() {
        // The empty result leaves the class header entirely to the test framework, which appends
        // this value after its own annotations.
        return "";
    }

    @Override
    public String mockClass() {
        return "";
    }

    @Override
    public String beginStatic(TestMethod testMethod) {
        return "";
    }

    @Override
    public String endStatic(TestMethod testMethod) {
        return "";
    }
}
