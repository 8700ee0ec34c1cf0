/*
 * Produces the Mockito-specific parts of a test: static Mockito imports, a silent
 * MockitoJUnitRunner annotation, and try-with-resources blocks that limit mockStatic to the body
 * of each test method that mocks classes statically. beginStatic opens the try header with one
 * MockedStatic resource per class initiation. endStatic emits only the matching closing brace, and
 * both methods check hasMockedClass, so the two must wrap the same body.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.TestMethod;
import com.huawei.utcore.java.codegen.template.bean.initiation.Initiation;
import com.intellij.psi.PsiClass;

import java.util.List;

/**
 * Mock Framework
 */
public class MockitoFramework extends MockFramework {
    public MockitoFramework(GenerateTestsModel model, TestFile testFile) {
        super(model, testFile);
    }

    @Override
    public void importFramework() {
        addImport("static org.mockito.Mockito.mock");
        addImport("static org.mockito.Mockito.when");
        addImport("static org.mockito.Mockito.any");
        addImport("static org.mockito.Mockito.doThrow");
        addImport("static org.mockito.Mockito.RETURNS_DEEP_STUBS");
        addImport("static org.mockito.Mockito.mockStatic");
        addImport("org.mockito.InjectMocks");
        addImport("org.mockito.Answers");
        addImport("org.mockito.Mock");
        addImport("org.mockito.MockedStatic");
        addImport("org.mockito.Mockito");
        addImport("org.mockito.MockitoAnnotations");
    }

    @Override
    public String generateClassAnnotation() {
        String useH2Database = UTBotSettingsState.getInstance().getUseH2Database();
        // When H2 is enabled, Junit4Framework writes its own RunWith for SpringRunner. RunWith is
        // not repeatable, so returning an empty string here avoids a second RunWith annotation.
        if ("enabled".equals(useH2Database)) {
            return "";
        }
        // The Silent runner stops Mockito from failing tests over stubs that are never used.
        return "@RunWith(MockitoJUnitRunner.Silent.class)" + LINEBREAK;
    }

    @Override
    public String mockClass() {
        return "Mockito";
    }

    @Override
    public String beginStatic(TestMethod testMethod) {
        StringBuilder builder = new StringBuilder();
        if (testMethod.hasMockedClass()) {
            // For class initiations with variable names A and B, this produces "try
            // (MockedStatic<p.X> mockedStaticA = mockStatic(p.X.class, RETURNS_DEEP_STUBS);", a
            // line break, the same resource for B, and then ") {". There is no separator after the
            // last resource.
            builder.append("try (");
            List<Initiation> classInitiations = testMethod.getClassInitiations();
            classInitiations.forEach(initiation -> {
                // The cast relies on every class initiation wrapping a PsiClass; any other element
                // throws ClassCastException. Qualified names are used so the mocked class needs no
                // import.
                PsiClass psiClass = (PsiClass) initiation.getElement();
                builder.append("MockedStatic<").append(psiClass.getQualifiedName()).append("> mockedStatic")
                        .append(initiation.getVarName()).append(" = mockStatic(")
                        .append(psiClass.getQualifiedName()).append(".class, RETURNS_DEEP_STUBS)");
                if (!CommonUtil.isLast(initiation, classInitiations)) {
                    builder.append(";").append(LINEBREAK);
                }
            });
            builder.append(") {").append(LINEBREAK);
        }
        return builder.toString();
    }

    @Override
    public String endStatic(TestMethod testMethod) {
        StringBuilder builder = new StringBuilder();
        // The same hasMockedClass check as in beginStatic keeps the braces balanced.
        if (testMethod.hasMockedClass()) {
            builder.append("}");
        }
        return builder.toString();
    }
}
