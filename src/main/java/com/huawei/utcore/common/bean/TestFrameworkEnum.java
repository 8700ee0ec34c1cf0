/*
 * Lists the supported unit-test frameworks, each tied to a language and a display value.
 * getInstanceByValue maps a value string back to a constant, and isSpringBoot and isJUnit classify
 * a constant.
 */
package com.huawei.utcore.common.bean;

/**
 * 单测框架的语言和取值
 */
public enum TestFrameworkEnum {
    /**
     * java的单测框架
     */
    JUNIT4(Language.JAVA, "JUnit4"),
    JUNIT5(Language.JAVA, "JUnit5"),
    TESTNG(Language.JAVA, "TestNG"),
    BOOT_TEST(Language.JAVA, "Spring-boot-starter-test(based on JUnit5)"),

    /**
     * python的单测框架
     */
    PYTEST(Language.PYTHON, "pytest"),
    UNITTEST(Language.PYTHON, "unittest"),
    PYTEST_REQUESTS(Language.PYTHON, "pytest-requests"),

    /**
     * 未知的框架
     */
    UNDEFINED(Language.UNDEFINED, "undefined");

    private final Language language;
    private final String value;

    TestFrameworkEnum(Language language, String value) {
        this.language = language;
        this.value = value;
    }

    public Language getLanguage() {
        return language;
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据框架名获取TestFrameworkEnum
     *
     * @param value 框架名
     * @return TestFrameworkEnum
     */
    public static TestFrameworkEnum getInstanceByValue(String value) {
        // The match on the display value is exact and case-sensitive. Unknown or null input falls
        // through to JUNIT5 rather than UNDEFINED, so "junit5" or "Pytest" returns JUNIT5.
        for (TestFrameworkEnum testFrameworkEnum : TestFrameworkEnum.values()) {
            if (testFrameworkEnum.getValue().equals(value)) {
                return testFrameworkEnum;
            }
        }
        return TestFrameworkEnum.JUNIT5;
    }

    /**
     * 判断框架是否是springBoot
     *
     * @return boolean SpringBoot则返回true，其余情况均返回false
     */
    public boolean isSpringBoot() {
        return this == BOOT_TEST;
    }

    /**
     * 判断框架是否是Junit
     *
     * @return boolean Junit4，Junit5则返回true，其余情况均返回false
     */
    public boolean isJUnit() {
        // BOOT_TEST yields false here even though its value says it is based on JUnit5, and TESTNG
        // also yields false.
        return this == JUNIT4 || this == JUNIT5;
    }
}
