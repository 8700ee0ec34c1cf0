/*
 * Holds a single function string, set once in the constructor and only readable afterwards.
 */
package com.huawei.snap.code.editor;

import org.jetbrains.annotations.NotNull;

public class RecordFunction {
    private String function;

    public RecordFunction(@NotNull String functionAccept) {
        function = functionAccept;
    }
    public String getFunction() {
        return function;
    }
}
