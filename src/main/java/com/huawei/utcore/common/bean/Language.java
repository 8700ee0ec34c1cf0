/*
 * Normalizes language names to constants, each with a canonical value plus accepted aliases;
 * parsing never returns null and uses UNDEFINED for anything unrecognized.
 */
package com.huawei.utcore.common.bean;

import java.util.List;

/**
 * 语言枚举
 *
 */
public enum Language {

    ARKTS("arkts", List.of("arkts")),
    C("c", List.of("c")),
    /**
     * Three aliases, so "cxx" and "c++" parse to CPP as well as "cpp".
     */
    CPP("cpp", List.of("cpp", "cxx", "c++")),
    GO("go", List.of("go")),
    JAVA("java", List.of("java")),
    JAVASCRIPT("javascript", List.of("javascript")),
    KOTLIN("kotlin", List.of("kotlin")),
    PYTHON("python", List.of("python")),
    TYPESCRIPT("typescript", List.of("typescript")),
    UNDEFINED("undefined", List.of("undefined", "unknown"));

    private final String value;

    private final List<String> values;

    Language(String value, List<String> values) {
        this.value = value;
        this.values = values;
    }

    public String getValue() {
        return value;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Matches case-insensitively against every alias: "C++" gives CPP and "Unknown" gives
     * UNDEFINED; null, empty or unlisted names such as "rust" also give UNDEFINED.
     */
    public static Language parse(String inputValue) {
        if (inputValue == null) {
            return Language.UNDEFINED;
        }
        for(Language language : Language.values()) {
            for (String value : language.getValues()) {
                if (value.equalsIgnoreCase(inputValue)) {
                    return language;
                }
            }
        }
        return Language.UNDEFINED;
    }
}
