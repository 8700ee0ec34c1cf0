/*
 * Renders JUnit 4 test classes by reusing JUnit5Framework's generation and overriding only the
 * imports, the setup and teardown annotations, and the class annotation. generateClassAnnotation
 * reads the H2 setting on every call. When that setting is "enabled", it adds the Spring imports
 * and prepends a SpringBootTest block that points the datasource at an in-memory H2 database in
 * MySQL mode, followed by a SpringRunner runner. In both cases the mock framework's own class
 * annotation is appended last.
 */
package com.huawei.utcore.java.codegen.template;

import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestFile;

/**
 * 测试框架 Junit4 Framework
 */
public class Junit4Framework extends JUnit5Framework{
    public Junit4Framework(MockFramework mockFramework, TestFile testFile, GenerateTestsModel model) {
        super(mockFramework, testFile, model);
    }

    @Override
    public void importFramework() {
        addImport("org.junit.After");
        addImport("org.junit.Assert");
        addImport("org.junit.Before");
        addImport("org.junit.Test");
        addImport("org.junit.runner.RunWith");
        // MockitoJUnitRunner is imported whichever mock framework was chosen, because
        // MockitoFramework's class annotation refers to it.
        addImport("org.mockito.junit.MockitoJUnitRunner");
        addImport("org.springframework.test.util.ReflectionTestUtils");
    }

    @Override
    protected String setUpAnnotation() {
        return "@Before";
    }

    @Override
    protected String tearDownAnnotation() {
        return "@After";
    }

    @Override
    public String generateClassAnnotation() {
        String useH2Database = UTBotSettingsState.getInstance().getUseH2Database();
        // Only the exact string "enabled" turns this on; null or any other value skips the Spring
        // block. With Mockito the mock annotation is empty in this case, so the class carries a
        // single RunWith.
        if ("enabled".equals(useH2Database)) {
            addImport("org.springframework.boot.test.context.SpringBootTest");
            addImport("org.springframework.test.context.junit4.SpringRunner");
            String annotation = "@SpringBootTest(properties = {" + LINEBREAK
                    + "        \"spring.datasource.url=jdbc:h2:mem:testdb;MODE=MYSQL;\"," + LINEBREAK
                    + "        \"spring.datasource.driverClassName=org.h2.Driver\"" + LINEBREAK
                    + "})" + LINEBREAK
                    + "@RunWith(SpringRunner.class)" + LINEBREAK;
            return annotation + mockFramework.generateClassAnnotation();
        }
        return mockFramework.generateClassAnnotation();
    }
}
