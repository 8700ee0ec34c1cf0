/*
 * Renders TestNG test classes by reusing JUnit5Framework's generation, with TestNG imports and
 * with BeforeMethod and AfterMethod as the setup and teardown annotations, which run around each
 * test method. The class annotation is always empty.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;

/**
 * 测试框架 TestNG Framework
 */
public class TestNGFramework extends JUnit5Framework{
    public TestNGFramework(MockFramework mockFramework, TestFile testFile, GenerateTestsModel model) {
        super(mockFramework, testFile, model);
    }

    @Override
    public void importFramework() {
        addImport("org.testng.annotations.AfterMethod");
        addImport("org.testng.annotations.BeforeMethod");
        addImport("org.testng.annotations.Test");
        addImport("org.springframework.test.util.ReflectionTestUtils");
    }

    @Override
    protected String setUpAnnotation() {
        return "@BeforeMethod";
    }

    @Override
    protected String tearDownAnnotation() {
        return "@AfterMethod";
    }

    @Override
    public String generateClassAnnotation() {
        // Unlike Junit4Framework, this does not consult the mock framework, so a TestNG class
        // never carries the mock framework's RunWith or PrepareForTest annotations.
        return "";
    }
}
