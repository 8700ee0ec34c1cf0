/*
 * Holds one mock framework name paired with one test framework name; both are set through the
 * constructor and can be replaced later through the setters.
 */
package com.huawei.utcore.java.agent.bean;

/**
 * 单个mock框架和单个测试框架
 *
 */
public class SingleFrameworkInfo {
    private String mockFramework;
    private String testFramework;

    public String getMockFramework() {
        return mockFramework;
    }

    public String getTestFramework() {
        return testFramework;
    }

    public void setMockFramework(String mockFramework) {
        this.mockFramework = mockFramework;
    }

    public void setTestFramework(String testFramework) {
        this.testFramework = testFramework;
    }

    /**
     * Neither argument is checked, so null is stored as given.
     */
    public SingleFrameworkInfo(String mockFramework, String testFramework) {
        this.mockFramework = mockFramework;
        this.testFramework = testFramework;
    }
}
