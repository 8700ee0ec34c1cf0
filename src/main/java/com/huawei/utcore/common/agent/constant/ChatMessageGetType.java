package com.huawei.utcore.common.agent.constant;

/**
 * Message types the unit-test agents send to the chat page.
 */
public enum ChatMessageGetType {
    RETURN_PUBLIC_METHOD_LIST("returnPublicMethodList"),

    RETURN_COMPILE_DT_RESULT("returnCompileDtResult");

    private final String type;

    ChatMessageGetType(String type) {
        this.type = type;
    }

    /**
     * Returns the wire text, such as returnPublicMethodList, not the constant name.
     */
    public String getType() {
        return type;
    }
}
