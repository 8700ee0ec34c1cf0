package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * Lombok data class; both counts start at zero, so a ratio of killed to total must handle total
 * being zero.
 */
@Data
public class MutationCoverage {

    /**
     * The number of mutations killed by tests.
     */
    private int killed;

    /**
     * The total number of mutations.
     */
    private int total;
}
