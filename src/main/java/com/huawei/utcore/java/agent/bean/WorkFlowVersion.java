/*
 * Lists the two workflow versions, V1 and V2.
 */
package com.huawei.utcore.java.agent.bean;

/**
 * 定义工作流版本
 */
public enum WorkFlowVersion {
    V1,

    V2
}
