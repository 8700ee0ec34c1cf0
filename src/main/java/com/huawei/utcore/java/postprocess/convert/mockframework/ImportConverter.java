/*
 * Rewrites the test file's imports. For the PowerMock-to-Mockito conversion it deletes every
 * org.powermock import outside org.powermock.reflect and adds the core Mockito imports. Then, for
 * any conversion kind, it adds the Mockito JUnit support imports for the detected test framework.
 * These match the annotations ClassConverter puts on the class: MockitoSettings and Strictness for
 * JUnit 5, MockitoJUnitRunner for JUnit 4.
 */
package com.huawei.utcore.java.postprocess.convert.mockframework;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.FrameworkEnumParser;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiJavaCodeReferenceElement;

import java.util.stream.Stream;

/**
 * 导入注解转化
 */
public class ImportConverter extends MockFrameworkConverter {
    public ImportConverter(PsiClass testClass, MockFrameworkEnum mockFrameworkEnum) {
        super(testClass, mockFrameworkEnum);
    }

    /**
     * mockframework框架之间的转化
     */
    @Override
    void convert() {
        // A file without an import list gets no import changes at all, the framework imports below
        // included.
        PsiImportList importList = this.testFile.getImportList();
        if (importList == null) {
            return;
        }
        if (this.convertEnum == MockFrameworkConvertEnum.POWERMOCK2MOCKITO) {
            Stream.of(importList.getAllImportStatements()).forEach(imp -> {
                PsiJavaCodeReferenceElement importReference = imp.getImportReference();
                if (importReference != null && importReference.getQualifiedName() != null
                        && importReference.getQualifiedName().startsWith("org.powermock")
                        && !importReference.getQualifiedName().startsWith("org.powermock.reflect")) {
                    delete(imp);
                }
            });
            addImport("org.mockito.Mockito", true);
            addImport("org.mockito.InjectMocks", false);
            addImport("org.mockito.Answers", false);
            addImport("org.mockito.Mock", false);
            addImport("org.mockito.MockedStatic", false);
            addImport("org.mockito.Mockito", false);
            addImport("org.mockito.MockitoAnnotations", false);
        }
        // This part runs for every conversion kind, not just POWERMOCK2MOCKITO; other test
        // frameworks add nothing.
        TestFrameworkEnum testFrameworkEnum = FrameworkEnumParser.parseTestFramework(this.testFile);
        if (testFrameworkEnum == TestFrameworkEnum.JUNIT5) {
            addImport("org.mockito.junit.jupiter.MockitoSettings", false);
            addImport("org.mockito.quality.Strictness", false);
        }
        if (testFrameworkEnum == TestFrameworkEnum.JUNIT4) {
            addImport("org.mockito.junit.MockitoJUnitRunner", false);
        }
    }
}
