package com.huawei.codeelf.common.util;

/**
 * Constants of code generation (completion).
 */
public final class CodeGenerationConstants {
    /**
     * Longest wait, in milliseconds, after typing before a completion is asked for.
     */
    public static final int DEBOUNCE_MAX = 2000;

    private CodeGenerationConstants() {
    }
}
