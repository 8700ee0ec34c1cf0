/*
 * Maps assertion-style names to constants; lookup matches the stored value exactly and falls back
 * to JUNIT.
 */
package com.huawei.utcore.common.bean;

/**
 * 断言样式
 *
 */
public enum AssertionFrameworkEnum {
    JUNIT("JUnit"),
    ASSERTJ("AssertJ"),
    DISABLED("disabled");

    private String value;

    AssertionFrameworkEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Case-sensitive: "AssertJ" gives ASSERTJ, but "assertj", null or any unknown text gives
     * JUNIT.
     */
    public static AssertionFrameworkEnum getInstanceByValue(String value) {
        for (AssertionFrameworkEnum assertionFramework : AssertionFrameworkEnum.values()) {
            if (assertionFramework.getValue().equals(value)) {
                return assertionFramework;
            }
        }
        return AssertionFrameworkEnum.JUNIT;
    }
}
