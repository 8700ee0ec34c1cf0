/*
 * Three ways a completion can be triggered; the constants carry no extra data.
 */
package com.huawei.snap.code.completions.model;

public enum CodeTriggerType {
    /**
     * 回车触发
     */
    ENTER,

    /**
     * 停顿触发
     */
    PAUSE,

    /**
     * 主动触发
     */
    PROACTIVE


}
