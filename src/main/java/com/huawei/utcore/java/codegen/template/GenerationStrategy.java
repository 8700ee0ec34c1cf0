/*
 * Picks how test methods are produced and builds the TestFile that the later mock and test
 * framework stages write into. The static factory maps the model's strategy enum to BasicStrategy
 * or EmptyStrategy. generateTestFile converts the model into a TestFile, attaches the source
 * class, adds the test methods the subclass creates, and imports the class under test. The
 * testFile field is set only by generateTestFile, so getTestFile and addImport depend on that call
 * having run first.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.java.codegen.GenerateStrategyEnum;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;
import com.huawei.utcore.java.codegen.template.model.SourceClass;
import com.huawei.utcore.java.utils.ConvertUtil;

import java.util.List;

/**
 *
 * Class for GenerationStrategy
 *
 */
public abstract class GenerationStrategy {
    TestFile testFile;

    SourceClass sourceClass;

    public GenerationStrategy(SourceClass sourceClass) {
        this.sourceClass = sourceClass;
    }

    public static GenerationStrategy generateStrategy(GenerateTestsModel model) {
        GenerateStrategyEnum generateStrategy = model.getGenerateStrategy();
        SourceClass sClass = model.getSourceClass();
        // A null strategy or any value other than TEMPLATE_EMPTY_METHOD falls through to
        // BasicStrategy.
        if (generateStrategy == GenerateStrategyEnum.TEMPLATE_BASIC) {
            return new BasicStrategy(sClass);
        } else if (generateStrategy == GenerateStrategyEnum.TEMPLATE_EMPTY_METHOD) {
            return new EmptyStrategy(sClass);
        }
        return new BasicStrategy(sClass);
    }

    abstract List<TestMethod> generateTestMethods(GenerateTestsModel model);

    public TestFile generateTestFile(GenerateTestsModel model) {
        // Each call replaces the previously held TestFile, so imports added through addImport
        // before a second call are not carried over.
        testFile = ConvertUtil.generateTestFile(model);
        testFile.setSourceClass(sourceClass);
        testFile.getTestClass().addTestMethods(generateTestMethods(model));
        testFile.addImport(model.getSrcClass().getQualifiedName());
        return testFile;
    }

    public TestFile getTestFile() {
        return testFile;
    }

    public void addImport(String imp) {
        testFile.addImport(imp);
    }
}
