/*
 * Names the phases a run can pass through, from START to END.
 */
package com.huawei.utcore.java.agent.bean;

/**
 * 当前流程的阶段
 */
public enum Stage {
    START,
    CONFIG,
    DESIGN,
    GENERATE,
    INCR_GENERATE,
    FIX,
    MUTATION,
    REVIEW,
    REPORT,
    END

}
