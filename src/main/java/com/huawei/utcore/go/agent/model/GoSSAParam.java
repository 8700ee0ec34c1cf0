package com.huawei.utcore.go.agent.model;

import lombok.Data;

/**
 * go ut生成参数
 *
 */
@Data
public class GoSSAParam {

    /**
     * 待生成用例的函数或方法所在的文件路径
     */
    private String filePath;

    /**
     * 待生成用例的函数或方法的名字
     */
    private String funcName;

    /**
     * 待生成用例的方法的接收者。若为空则等价于函数
     */
    private String receiver;

    /**
     * 待生成用例采用的mock框架，支持gomock 和 gomonkey
     */
    private String mockFramework;
}
