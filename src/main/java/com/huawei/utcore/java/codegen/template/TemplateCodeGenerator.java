/*
 * Runs template-based test generation. init builds the strategy, the TestFile, the mock framework
 * and the test framework in a fixed order, and the generate methods render text from those
 * objects. init must run first, because every other method uses the fields it sets, which include
 * generationResult. generateCode returns the full file text, and generateImports returns only the
 * import lines. generateIncrementalCode hands freshly generated code to
 * IncrementalJavaCodeGenerator, which merges it with an existing test file.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.common.log.GenerationResult;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.GitUtils;
import com.huawei.utcore.java.codegen.CodeGenerator;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.incremental.AbstractIncrementCodeGenerator;
import com.huawei.utcore.java.codegen.template.incremental.IncrementalJavaCodeGenerator;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 用例生成服务
 *
 */
public class TemplateCodeGenerator extends CodeGenerator {

    @Override
    public void init(GenerateTestsModel model) {
        generationStrategy = GenerationStrategy.generateStrategy(model);
        // The TestFile must exist before either framework is built, because both frameworks write
        // imports into it. The mock framework comes before the test framework because the test
        // framework holds it and calls into it.
        TestFile testFile = generationStrategy.generateTestFile(model);
        mockFramework = MockFramework.generateFramework(model, testFile);
        mockFramework.importFramework();
        testFramework = TestFramework.generateFramework(model, mockFramework, testFile);
        testFramework.importFramework();
        String fileName = model.getPsiFile().getName();
        // The file name and the remote URL found by GitUtils are recorded in a GenerationResult,
        // which generateCode later updates with the number of cases.
        String gitUrl = GitUtils.findRemoteUrl(model.getPsiFile());
        generationResult = new GenerationResult(fileName, gitUrl);
    }

    @Override
    public String generateCode(boolean hasUT) {
        StringBuilder builder = new StringBuilder();
        // The class is rendered before the header and the import block because class generation
        // adds imports, such as PowerMock's prepared types or JUnit 4's SpringBootTest imports.
        // Rendering it later would leave those imports out of the output.
        String classStr = testFramework.generateClass(hasUT);
        if (hasUT) {
            builder.append(testFramework.generateHeader());
        }
        builder.append(testFramework.generatePackage()).append(Constant.LINEBREAK);
        builder.append(testFramework.generateImport()).append(Constant.LINEBREAK);
        builder.append(classStr);
        // This counts every test method on the test class, even when hasUT is false and no method
        // bodies were rendered.
        generationResult.setSucceedCases(testFramework.getTestClass().getTestMethods().size());
        // Windows line endings are converted to "\n", so the output is the same on every platform.
        return builder.toString().replace("\r\n", "\n");
    }

    @Override
    public List<String> generateImports() {
        // The class text is discarded; it is rendered only so that its import side effects are in
        // place before the import block is built.
        testFramework.generateClass(true);
        return Stream.of(testFramework.generateImport().split(Constant.LINEBREAK)).collect(Collectors.toList());
    }

    @Override
    public String generateIncrementalCode(Project project, File originalTestFile) {
        // Generation reads PSI, so both steps run inside IntelliJ read actions. The merge step is
        // left outside.
        String incrementalCode = ReadAction.compute(() -> generateCode(true));
        incrementCodeGenerator = ReadAction.compute(() -> new IncrementalJavaCodeGenerator(project, originalTestFile, incrementalCode, testFramework, mockFramework));
        return incrementCodeGenerator.generateIncrementalCode().replace("\r\n", "\n");
    }
}
