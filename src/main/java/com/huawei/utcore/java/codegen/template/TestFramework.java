/*
 * Base class that turns a TestFile into Java test source for a particular test library.
 * generateFramework chooses JUnit 5, JUnit 4, Spring Boot or TestNG from the model, with JUnit 5
 * as the default. generateClass assembles the class from hooks that subclasses implement
 * (annotation, fields, common methods and test methods), while the base class provides the header,
 * package, import, signature and argument rendering. The mock framework supplies its
 * library-specific parts, and both frameworks write into the same TestFile, whose test class is
 * cached when the object is constructed.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestClass;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;
import com.huawei.utcore.java.codegen.template.bean.initiation.Initiation;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.huawei.utcore.java.utils.PsiUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 测试框架 Test Framework
 */
public abstract class TestFramework {
    static final String LINEBREAK = Constant.LINEBREAK;

    MockFramework mockFramework;

    TestFile testFile;

    TestClass testClass;

    GenerateTestsModel model;

    public TestFramework(MockFramework mockFramework, TestFile testFile, GenerateTestsModel model) {
        this.mockFramework = mockFramework;
        this.testFile = testFile;
        // The test class is captured once here, so a later replacement of the TestFile's class
        // would not be seen.
        this.testClass = testFile.getTestClass();
        this.model = model;
    }

    public static TestFramework generateFramework(GenerateTestsModel model, MockFramework mockFramework, TestFile testFile) {
        TestFrameworkEnum testFramework = model.getTestFramework();
        if (testFramework == TestFrameworkEnum.JUNIT5) {
            return new JUnit5Framework(mockFramework, testFile, model);
        } else if (testFramework == TestFrameworkEnum.JUNIT4) {
            return new Junit4Framework(mockFramework, testFile, model);
        } else if (testFramework == TestFrameworkEnum.BOOT_TEST) {
            return new SpringbootFramework(mockFramework, testFile, model);
        } else if (testFramework == TestFrameworkEnum.TESTNG) {
            return new TestNGFramework(mockFramework, testFile, model);
        }
        // A null or unrecognised enum value falls back to JUnit 5.
        return new JUnit5Framework(mockFramework, testFile, model);
    }

    public TestClass getTestClass() {
        return testClass;
    }

    public void addImport(String imp) {
        testFile.addImport(imp);
    }

    public abstract void importFramework();

    public String generateHeader() {
        StringBuilder builder = new StringBuilder();
        testFile.getHeaders().forEach(line -> builder.append(line).append(LINEBREAK));
        return builder.toString();
    }

    public String generatePackage() {
        String pkg = testFile.getPkg();
        // A blank package gives an empty string, although generateCode still appends a line break
        // after it.
        if (StringUtils.isBlank(pkg)) {
            return "";
        }
        return "package " + pkg + ";";
    }

    /**
     * For example, imports "java.util.List" and "static org.mockito.Mockito.when" become "import
     * java.util.List;", a line break, and then "import static org.mockito.Mockito.when;". No break
     * follows the last import.
     */
    public String generateImport() {
        List<String> imports = testFile.getImports().stream()
                .map(line -> "import " + line + ";")
                .collect(Collectors.toList());
        return String.join(LINEBREAK, imports);
    }

    /**
     * Parts are emitted in the order annotation, signature, fields, common methods, test methods.
     * With hasUT false the result is a skeleton that has fields and common methods but no tests.
     */
    public String generateClass(boolean hasUT) {
        StringBuilder builder = new StringBuilder();
        // class annotation
        builder.append(generateClassAnnotation());
        // class signature
        builder.append(generateClassSignature());
        builder.append(" {").append(LINEBREAK);
        // field
        builder.append(generateField());
        // generate common method
        builder.append(generateCommonMethod());
        if (hasUT) {
            // test method
            builder.append(generateTestMethod());
        }

        builder.append("}");
        return builder.toString();
    }

    /**
     * Comment lines are joined with line breaks, and there is no break after the last line.
     */
    public String generateClassComment() {
        StringBuilder builder = new StringBuilder();
        testClass.getComments().forEach(line -> {
            builder.append(line);
            if (!CommonUtil.isLast(line, testClass.getComments())) {
                builder.append(LINEBREAK);
            }
        });
        return builder.toString();
    }

    abstract String generateClassAnnotation();

    String generateClassSignature() {
        StringBuilder classSignature = new StringBuilder();
        // Test classes for every framework except JUnit 5 are declared public.
        if (model.getTestFramework() != TestFrameworkEnum.JUNIT5) {
            classSignature.append("public ");
        }
        classSignature.append("class ").append(testClass.getName());
        PsiClass sourceClass = testClass.getSourceClass();
        // The source class's type parameters are copied, so a source class Repo<T> gives a test
        // class with <T>.
        List<String> clzGenericNameList = Arrays.stream(sourceClass.getTypeParameters())
                .map(PsiElement::getText).collect(Collectors.toList());
        // Each mocked field for which PsiUtil finds a generic bound yields a "K extends V" entry,
        // with duplicates removed. For example, a pair (E, Entity) adds "E extends Entity", so a
        // source class without type parameters gives "class RepoTest<E extends Entity>".
        List<String> genericExtTypeList = testClass.getMockedFields().stream()
                .map(field -> PsiUtil.extractGenericFieldExtendCls(field, model.getSrcClass()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(pair -> pair.getKey().getCanonicalText() + " extends " + pair.getValue().getName())
                .distinct()
                .collect(Collectors.toList());
        clzGenericNameList.addAll(genericExtTypeList);
        if (!clzGenericNameList.isEmpty()) {
            // Entries are joined with "," and no space, and the brackets are left out entirely
            // when there are no entries.
            classSignature.append("<").append(String.join(",", clzGenericNameList)).append(">");
        }
        return classSignature.toString();
    }

    abstract String generateField();

    abstract String generateCommonMethod();

    public abstract String generateTestMethod();

    abstract String generateSignature(TestMethod testMethod);

    abstract String generateMethodBody(TestMethod testMethod);

    abstract String generateInitiations(TestMethod testMethod);

    abstract String generateExecution(TestMethod testMethod);

    abstract String generateAssertion(TestMethod testMethod);

    /**
     * Builds a comma-separated argument list for a call, adding a cast where an argument's type is
     * a class type parameter or a varargs type.
     */
    public String generateArgs(List<Initiation> initiations) {
        StringBuilder builder = new StringBuilder();
        initiations.forEach(initiation -> {
            String varName = initiation.getVarName();
            PsiType psiType = initiation.getRealType();
            PsiClass psiClass = initiation.getClassMethod().getPsiClass();
            if (PsiTypeUtil.isClzGenerics(psiClass, psiType) || psiType instanceof PsiEllipsisType) {
                // A varargs type is cast to its innermost component type; for example, a parameter
                // args of type String... is rendered as "(String)args".
                if (psiType instanceof PsiEllipsisType) {
                    psiType = psiType.getDeepComponentType();
                }
                // A class type parameter T on a variable named value is rendered as "(T)value".
                varName = "(" + psiType.getPresentableText() + ")" + initiation.getVarName();
            }
            builder.append(varName);
            if (!CommonUtil.isLast(initiation, initiations)) {
                builder.append(", ");
            }
        });
        return builder.toString();
    }
}
