/*
 * Fixed set of reason codes, each carrying its lowercase string form. fromValue maps a string back
 * by exact, case-sensitive match and throws IllegalArgumentException for any other value, null
 * included.
 */
package com.huawei.codeelf.common.otlp.service;

public enum HitReasonsType {
    NO_ROOT("no_root"),
    ZERO_SIZE("zero_size"),
    HIDDEN("hidden"),
    EMPTY_CONTENT("empty_content");

    private final String value;

    HitReasonsType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static HitReasonsType fromValue(String value) {
        for (HitReasonsType type : HitReasonsType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown HitReasonsType value: " + value);
    }
}
