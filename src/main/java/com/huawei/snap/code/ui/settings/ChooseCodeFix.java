/*
 * On/off flag; from turns stored text such as "off" into Optional.of(off), while any other text,
 * null included, gives an empty Optional.
 */
package com.huawei.snap.code.ui.settings;

import java.util.Optional;

public enum ChooseCodeFix {
    on("on"),
    off("off");

    public String value;

    ChooseCodeFix(String value) {
        this.value = value;
    }

    public static Optional<ChooseCodeFix> from(String value) {
        for (ChooseCodeFix chooseCodeFix : values()) {
            if (chooseCodeFix.value.equals(value)) {
                return Optional.of(chooseCodeFix);
            }
        }
        return Optional.empty();
    }
}
