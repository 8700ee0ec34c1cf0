/*
 * Maps each test-file language to the file-name suffix that getValue returns, so JAVA gives
 * ".java".
 */
package com.huawei.utcore.java.codegen;

/**
 * 测试文件的语言后缀
 */
public enum LanguageSuffixEnum {
    /**
     * Java源文件
     */
    JAVA(".java");

    private final String value;

    LanguageSuffixEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
