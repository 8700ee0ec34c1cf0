/*
 * Lombok data holder carrying thinking text, a review list, outputs and an end flag.
 */
package com.huawei.utcore.java.agent.bean;

import lombok.Data;

import java.util.List;

@Data
public class CodeValue {
    private String thinking;

    private List<Review> reviews;

    private String outputs;

    private boolean isEnd;
}
