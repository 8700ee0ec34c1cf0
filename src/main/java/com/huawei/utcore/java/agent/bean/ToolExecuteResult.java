/*
 * Mutable holder that pairs a tool's type with its execution result text, using Lombok getters and
 * setters.
 */
package com.huawei.utcore.java.agent.bean;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ToolExecuteResult {
    private String type;
    private String excResult;
}
