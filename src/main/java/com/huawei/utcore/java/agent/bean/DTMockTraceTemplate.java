/*
 * Holds three string lists, a mock trace and matching parameter and return values, each starting
 * empty.
 */
package com.huawei.utcore.java.agent.bean;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class DTMockTraceTemplate {
    private List<String> mockTrace = new ArrayList<>();
    private List<String> paramValue = new ArrayList<>();
    private List<String> returnValue = new ArrayList<>();
}
