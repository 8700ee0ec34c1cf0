/*
 * Holds the details of one method call as strings plus a parameter-type list; Lombok generates
 * accessors and an all-args constructor that takes the fields in declaration order.
 */
package com.huawei.utcore.java.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MethodCallInfo {

    private String fullMethodName;
    private String methodPath;
    private List<String> parameterTypes;
    private String methodName;
    private String qualifierText;

}
