/*
 * Maps each extension task mode constant to the string type that getType returns.
 */
package com.huawei.codemate.localcore.extension;

public enum ExtensionTaskMode {
    DEV_MODE("dev-mode")
    ;

    private final String type;

    ExtensionTaskMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
