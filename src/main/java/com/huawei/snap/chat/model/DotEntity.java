/*
 * Holds one record about a large-model request, going by its field comments: request and chat ids,
 * model input and output, plugin and model versions, user and department, repository and file
 * context, token counts, timings and adoption details. It has no behaviour of its own; Lombok
 * generates the constructors, accessors and builder. Most values are strings, including token
 * counts and times, so callers format and parse them.
 */
package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder goes through the all-args constructor, so any field not set on the builder stays
 * null, and adoptLineNumber stays 0 because it is a primitive int. The no-args constructor plus
 * setters lets an empty record be filled field by field. extended1 carries "0" for questions typed
 * into the Query input box and "1" for ones generated from the repair tab. extraParams is an
 * Object and can hold any value.
 */
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@Builder
public class DotEntity {

    /**
     * 每次请求唯一标识
     */
    private String id;

    /**
     * 大模型输入
     */
    private String input;

    /**
     * 大模型输出
     */
    private String output;

    /**
     * 内容类型
     */
    private String contentType;

    /**
     * 插件类型
     */
    private String platform;

    /**
     * 插件版本号
     */
    private String platformVersion;

    /**
     * 大模型版本
     */
    private String version;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 部门
     */
    private String department;

    /**
     * 知识库
     */
    private String dataset;

    /**
     * 模型参数输入
     */
    private String inputParameter;

    /**
     * 模型参数输出
     */
    private String outputParameter;

    /**
     * 会话id
     */
    private String chatId;

    /**
     * 是否普通问答.0为通过Query输入框进行的问答,1为维修tab页生成的问答
     */
    private String extended1;

    /**
     * 项目名称
     */
    private String extended2;

    /**
     * 是否采纳
     */
    private String extended3;

    /**
     * 扩展字段4
     */
    private String extended4;

    /**
     * 扩展字段5
     */
    private String extended5;

    /**
     * 事件类型
     */
    private String eventType;

    /**
     * input token
     */
    private String inputToken;

    /**
     * output token
     */
    private String outputToken;

    /**
     * 首次响应时长
     */
    private String firstElapsedTime;

    /**
     * 总共响应时长
     */
    private String sumElapsedTime;

    /**
     * 采纳代码行数
     */
    private int adoptLineNumber;

    /**
     * 采纳内容
     */
    private String adoptContents;

    /**
     * 项目名称
     */
    private String projectName;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 提示词
     */
    private String prompt;

    /**
     * 请求id
     */
    private String requestId;

    /**
     * 仓库分支
     */
    private String repositoryBranch;

    /**
     * 仓库地址
     */
    private String repositoryUrl;

    /**
     * 文件路径
     */
    private String modifiedFilePath;

    /**
     * 编程语言
     */
    private String language;

    /**
     * ide版本信息
     */
    private String ideInfo;

    /**
     * 响应结束时间
     */
    private String responseEndTime;

    /**
     * 响应开始时间
     */
    private String responseStartTime;

    /**
     * 扩展字段
     */
    private Object extraParams;
}
