/*
 * Mouse clicks that can trigger a test code generation request; toString gives the lowercase
 * label, such as left_click, instead of the constant name.
 */
package com.huawei.utcore.common.log;

/**
 * 用户在自测编码助手的操作行为
 */
public enum UserActionType {

    /**
     * 鼠标点击左键触发生成测试代码请求
     */
    LEFT_CLICK("left_click"),

    /**
     * 鼠标点击右键触发生成测试代码请求
     */
    RIGHT_CLICK("right_click");

    private final String actionType;

    UserActionType(String actionType) {
        this.actionType = actionType;
    }

    @Override
    public String toString() {
        return actionType;
    }

}
