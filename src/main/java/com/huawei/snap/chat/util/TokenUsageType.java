/*
 * Lists token-usage and package states, and each constant carries a string equal to its own name.
 */
package com.huawei.snap.chat.util;

public enum TokenUsageType {
    NORMAL("NORMAL"),
    TOKEN_80("TOKEN_80"),
    LAST_7_DAY("LAST_7_DAY"),
    PACKAGE_EXPIRED("PACKAGE_EXPIRED"),
    PACKAGE_EXPIRED_SELF("PACKAGE_EXPIRED_SELF"),
    PACKAGE_FREEZE("PACKAGE_FREEZE"),
    PACKAGE_UNSUBSCRIBE("PACKAGE_UNSUBSCRIBE"),
    PACKAGE_CANCEL("PACKAGE_CANCEL"),
    MODEL_TOKEN_LIMIT("MODEL_TOKEN_LIMIT"),
    ACCOUNT_INSUFFICIENT_BALANCE("ACCOUNT_INSUFFICIENT_BALANCE"),
    MODEL_NOT_ACTIVATED("MODEL_NOT_ACTIVATED"),
    MODEL_OFFLINE("MODEL_OFFLINE");

    private final String type;

    TokenUsageType(String type) {
        this.type = type;
    }

    /**
     * Returns the same text as name(); for example, TOKEN_80 gives "TOKEN_80".
     */
    public String getType() {
        return type;
    }
}
