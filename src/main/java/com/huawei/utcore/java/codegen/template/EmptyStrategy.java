/*
 * Produces one bare test method for each source-class method, with no value combination,
 * initializations, imports or name template, so each test is tied only to its method.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;
import com.huawei.utcore.java.codegen.template.model.SourceClass;

import java.util.ArrayList;
import java.util.List;

/**
 * 空策略
 */
public class EmptyStrategy extends GenerationStrategy {
    public EmptyStrategy(SourceClass sourceClass) {
        super(sourceClass);
    }

    @Override
    List<TestMethod> generateTestMethods(GenerateTestsModel model) {
        List<TestMethod> testMethods = new ArrayList<>();
        sourceClass.getClassMethods().forEach(e -> {
            // The null combination marks a test method built without generated values.
            TestMethod testMethod = new TestMethod(e.getPsiMethod(), null);
            testMethod.setClassMethod(e);
            testMethods.add(testMethod);
        });
        return testMethods;
    }
}
