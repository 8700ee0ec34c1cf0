package com.huawei.codemate.codecore.preprocessing.xl;

import java.util.Optional;

/**
 * 跨文件上下文提取类型
 *
 */
public enum XlContextType {
    /**
     * Each constant carries the lowercase string it is looked up by. from returns the constant
     * whose string matches exactly, or an empty Optional for unknown or null input.
     */
    CONTEXTINDEPENDENCY("contextindependency"),
    CONTEXTINOTHERWINDOW("contextinotherwindow"),
    CONTEXTINOPENED("contextinopened"),
    CONTEXTINEDITED("contextinedited"),
    CONTEXTINGITHISTORY("contextingithistory");

    public String value;

    XlContextType(String value) {
        this.value = value;
    }

    public static Optional<XlContextType> from(String value) {
        for (XlContextType e : values()) {
            if (e.value.equals(value)) {
                return Optional.of(e);
            }
        }
        return Optional.empty();
    }
}
