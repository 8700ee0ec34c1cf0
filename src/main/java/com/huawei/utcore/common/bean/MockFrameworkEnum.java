/*
 * Lists mock frameworks, each bound to the Language it serves, with lookup by exact display value.
 */
package com.huawei.utcore.common.bean;

/**
 * Mock框架
 *
 */
public enum MockFrameworkEnum {
    MOCKITO(Language.JAVA, "Mockito"),
    POWERMOCK(Language.JAVA, "PowerMock"),
    JMOCKIT(Language.JAVA, "JMockit"),
    GO_MOCK(Language.GO, "gomock"),
    GO_MONKEY(Language.GO, "gomonkey"),
    /**
     * Go also has an explicit "none" choice, distinct from UNDEFINED.
     */
    GO_NO_MOCK(Language.GO, "none"),
    UNDEFINED(Language.UNDEFINED, "undefined");

    private final Language language;

    private final String value;

    MockFrameworkEnum(Language language, String value) {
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
     * Exact, case-sensitive match: "gomock" gives GO_MOCK, but "GoMock", null or unknown text
     * gives MOCKITO, a Java framework, whatever the language.
     */
    public static MockFrameworkEnum getInstanceByValue(String value) {
        for (MockFrameworkEnum mockFramework : MockFrameworkEnum.values()) {
            if (mockFramework.getValue().equals(value)) {
                return mockFramework;
            }
        }
        return MockFrameworkEnum.MOCKITO;
    }
}
