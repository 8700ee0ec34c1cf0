package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One SEARCH/REPLACE block of a diff: the text to find and the text to put instead.
 */
@Data
@AllArgsConstructor
public class ReplaceBlock {
    /**
     * The constructor takes search, then replace; swapping them reverses the edit.
     */
    private String search;

    private String replace;
}
