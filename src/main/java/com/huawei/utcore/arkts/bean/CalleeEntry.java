/*
 * Holds the descriptive strings of one call target: method, class, namespace, constructor,
 * modifiers, return type, parameters and file. Lombok generates accessors, equality over all
 * fields and toString.
 */
package com.huawei.utcore.arkts.bean;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 方法调用实体类
 */
@Data
@EqualsAndHashCode
@ToString
public class CalleeEntry {

    private String methodName;
    private String className;
    private String namespaceName;
    private String constructor;
    private List<String> modifiers;
    private String returnType;
    private String parameterList;
    private String returnTypeConstructor;
    private String fileName;

}
