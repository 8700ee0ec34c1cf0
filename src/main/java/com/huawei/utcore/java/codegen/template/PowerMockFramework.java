/*
 * Produces the PowerMock output: a class annotation that lists the classes PowerMock must prepare,
 * and a plain mockStatic call at the start of each test method for every class that method mocks
 * statically. generateClassAnnotation collects the source class, each mocked class, and the final
 * class resolved for each mocked field, and imports all of them. It then writes the runner
 * annotation, PrepareForTest and PowerMockIgnore. No cleanup code is needed, so endStatic returns
 * an empty string.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;
import com.huawei.utcore.java.codegen.template.bean.initiation.Initiation;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mock Framework
 */
public class PowerMockFramework extends MockFramework{
    public PowerMockFramework(GenerateTestsModel model, TestFile testFile) {
        super(model, testFile);
    }

    @Override
    public void importFramework() {
        addImport("org.mockito.InjectMocks");
        addImport("org.mockito.Answers");
        addImport("org.mockito.Mock");
        addImport("org.mockito.Mockito");
        addImport("org.mockito.MockitoAnnotations");
        addImport("org.junit.runner.RunWith");
        addImport("org.mockito.Matchers");
        addImport("org.powermock.api.mockito.PowerMockito");
        addImport("org.powermock.core.classloader.annotations.PowerMockIgnore");
        addImport("org.powermock.core.classloader.annotations.PrepareForTest");
        addImport("org.powermock.modules.junit4.PowerMockRunner");
        addImport("static org.mockito.Mockito.mock");
        addImport("static org.mockito.Mockito.when");
        addImport("static org.mockito.Mockito.RETURNS_DEEP_STUBS");
        addImport("static org.powermock.api.mockito.PowerMockito.mockStatic");
        addImport("static org.powermock.api.mockito.PowerMockito.doThrow");
    }

    @Override
    public String generateClassAnnotation() {
        // The HashSet keeps each class once, even when the source class is also mocked. Because
        // its iteration order is unspecified, the order of the PrepareForTest entries can differ
        // between runs.
        Set<PsiClass> prepareClasses = new HashSet<>();
        prepareClasses.add(model.getSrcClass());

        model.getMockMembers().forEach(psiMember -> {
            if (psiMember instanceof PsiClass) {
                prepareClasses.add((PsiClass) psiMember);
            } else if (psiMember instanceof PsiField) {
                PsiClassUtil.getPsiClass(psiMember)
                        .filter(psiClass -> psiClass.hasModifierProperty("final"))
                        .ifPresent(prepareClasses::add);
            }
        });

        // The annotation below uses simple names, so each collected class goes through
        // PsiTypeUtil.importTypes with the file's import collection before the names are written.
        prepareClasses.forEach(psiClass -> PsiTypeUtil.importTypes(PsiTypeUtil.getPsiType(psiClass), testFile.getImports()));

        StringBuilder builder = new StringBuilder();
        String useH2Database = UTBotSettingsState.getInstance().getUseH2Database();
        // This checks for "disabled", while the Mockito and JUnit 4 adapters check for "enabled".
        // As a result, a null or unexpected setting leaves out the PowerMockRunner here.
        if ("disabled".equals(useH2Database)) {
            builder.append("@RunWith(PowerMockRunner.class)").append(LINEBREAK);
        }
        // For example, source class Foo and a mocked final class Bar give "@PrepareForTest(value =
        // {Foo.class, Bar.class})", with the two names in either order.
        String prepareClassNames = prepareClasses.stream()
                .map(psiClass -> psiClass.getName() + ".class")
                .collect(Collectors.joining(", "));
        builder.append("@PrepareForTest(value = {").append(prepareClassNames).append("})").append(LINEBREAK);
        // PowerMockIgnore makes PowerMock's class loader defer these packages to the system class
        // loader.
        builder.append("@PowerMockIgnore({\"javax.management.*\", \"javax.net.ssl.*\", \"jdk.internal.reflect.*\"})")
                .append(LINEBREAK);
        return builder.toString();
    }

    @Override
    public String mockClass() {
        return "PowerMockito";
    }

    @Override
    public String beginStatic(TestMethod testMethod) {
        StringBuilder builder = new StringBuilder();
        if (testMethod.hasMockedClass()) {
            List<Initiation> classInitiations = testMethod.getClassInitiations();
            classInitiations.forEach(initiation -> {
                PsiClass psiClass = (PsiClass) initiation.getElement();
                // This emits one "mockStatic(Name.class);" line per class initiation, using the
                // simple name. There is no closing counterpart, unlike Mockito's try block.
                builder.append("mockStatic(").append(psiClass.getName()).append(".class);").append(LINEBREAK);
            });
        }
        return builder.toString();
    }

    @Override
    public String endStatic(TestMethod testMethod) {
        return "";
    }
}
