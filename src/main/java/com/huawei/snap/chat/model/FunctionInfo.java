package com.huawei.snap.chat.model;

import lombok.Data;

import java.util.List;

/**
 * 函数信息
 */
@Data
public class FunctionInfo {
    /**
     * 唯一id
     */
    private String uid;

    /**
     * 签名
     */
    private String signature;

    /**
     * 内容
     */
    private String content;

    /**
     * 文件路径（相对工程）
     */
    private String filePath;

    /**
     * 类名
     */
    private String className;

    /**
     * 父类
     */
    private String extendedFrom;

    /**
     * 实现
     */
    private List<String> implementedBy;

    /**
     * 注解
     */
    private List<String> annotations;

    /**
     * 异常
     */
    private List<String> exceptions;

    /**
     * 返回类型
     */
    private String returnType;

    /**
     * 注释
     */
    private String comment;
}
