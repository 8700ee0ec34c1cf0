/*
 * On/off setting parsed by from, which returns the first constant whose value equals the given
 * string; unmatched text, different casing or null returns Optional.empty().
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

/**
 * 行间代码生成
 *
 */
public enum ChooseModelFunction {
    on("on"),
    off("off");

    public String value;

    ChooseModelFunction(String value) {
        this.value = value;
    }

    public static Optional<ChooseModelFunction> from(String value) {
        for (ChooseModelFunction choosemodelfunction : values()) {
            if (choosemodelfunction.value.equals(value)) {
                return Optional.of(choosemodelfunction);
            }
        }
        return Optional.empty();
    }
}
