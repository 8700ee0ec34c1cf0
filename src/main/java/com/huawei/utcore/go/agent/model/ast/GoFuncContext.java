/*
 * Holds what is known about one Go function, including the functions it calls, each described
 * again by this same type and nested recursively.
 */
package com.huawei.utcore.go.agent.model.ast;

import java.util.List;

import lombok.Data;

/**
 * targetFuncContext
 */
@Data
public class GoFuncContext {

    private String funcName; // 方法名
    private String funcContent; // 方法文件内容
    private String receiver; // 所属Receiver
    private List<GoConst> constDefinitions; // 所用的常量
    private List<GoStruct> structs; // 返回值类型
    private List<GoFuncContext> calledFunctionsAndMethods; // 依赖方法列表(递归)
}
