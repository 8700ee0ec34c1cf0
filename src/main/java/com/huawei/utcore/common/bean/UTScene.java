/*
 * Chooses the test-generation scene from the language, test framework, mock framework and settings
 * read from UTBotSettingsState. The checks run in a fixed order: branch coverage first, then C++
 * and Python, then the Java framework pairs. Java combinations that match no pair fall back to
 * DEFAULT.
 */
package com.huawei.utcore.common.bean;

import com.huawei.utcore.common.ui.setting.UTBotSettingsState;

import java.util.List;

public enum UTScene {
    JAVA_JUNIT4_JUNIT5_MOCKITO,
    JAVA_JUNIT4_POWERMOCK,
    JAVA_TESTNG_JMOCKIT,
    
    JAVA_BRANCH,
    JAVA_JUNIT4_POWERMOCK_STATIC_PRIVATE_RAG,
    JAVA_COMPILE,
    JAVA_RUNTIME,
    CPP_GTEST_V1,
    CPP_BRANCH,
    PYTHON_V1,
    DEFAULT;

    public static UTScene getScene(Language language, TestFrameworkEnum testFramework, MockFrameworkEnum mockFramework,
            List<String> staticList, List<String> privateList, boolean isMethod) {
        // Branch mode turns on only for method-level requests whose setting is exactly "enabled";
        // any other value leaves it off.
        boolean enableBranch = isMethod &&
                "enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage());
        
        // With branch mode on but a language other than Java or C++, control falls through to the
        // normal checks.
        if (enableBranch) {
            if (language == Language.JAVA) {
                return JAVA_BRANCH;
            } else if (language == Language.CPP) {
                return CPP_BRANCH;
            }
        }
        
        if (language == Language.CPP) {
            return CPP_GTEST_V1;
        } else if (language == Language.PYTHON) {
            return PYTHON_V1;
        }

        // TestNG or JMockit in either slot selects JAVA_TESTNG_JMOCKIT, e.g. JUnit5 paired with
        // JMockit.
        if (testFramework != TestFrameworkEnum.TESTNG && mockFramework != MockFrameworkEnum.JMOCKIT) {
            boolean enableRAG = "enabled".equals(UTBotSettingsState.getInstance().getUseRAG());
            enableRAG = enableRAG && testFramework == TestFrameworkEnum.JUNIT4;
            enableRAG = enableRAG && mockFramework == MockFrameworkEnum.POWERMOCK;
            // Because && short-circuits, the lists are read only when RAG is enabled with JUnit4
            // and PowerMock.
            enableRAG = enableRAG && (!staticList.isEmpty() || !privateList.isEmpty());
            if (enableRAG) {
                return JAVA_JUNIT4_POWERMOCK_STATIC_PRIVATE_RAG;
            } else if (testFramework == TestFrameworkEnum.JUNIT4 && mockFramework == MockFrameworkEnum.POWERMOCK) {
                return JAVA_JUNIT4_POWERMOCK;
            } else if (testFramework == TestFrameworkEnum.JUNIT4 || testFramework == TestFrameworkEnum.JUNIT5) {
                if (mockFramework == MockFrameworkEnum.MOCKITO) {
                    return JAVA_JUNIT4_JUNIT5_MOCKITO;
                }
            }
            // Example: JUnit5 with PowerMock matches no branch above and returns DEFAULT.
            return DEFAULT;
        } else {
            return JAVA_TESTNG_JMOCKIT;
        }
    }
}
