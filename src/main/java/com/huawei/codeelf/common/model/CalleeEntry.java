/*
 * Holds descriptive strings for one called method: its name, owning class, namespace, modifiers,
 * return type and parameters. Lombok @Data generates the accessors, equality and toString.
 */
package com.huawei.codeelf.common.model;

import java.util.List;

import lombok.Data;

@Data
public class CalleeEntry {
    private String methodName;
    private String className;
    private String namespaceName;
    private String constructor;
    private List<String> modifiers;
    private String returnType;
    private String parameterList;
    private String returnTypeConstructor;
}
