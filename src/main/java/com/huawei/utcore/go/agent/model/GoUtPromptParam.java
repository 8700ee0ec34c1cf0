package com.huawei.utcore.go.agent.model;

import lombok.Data;

import java.util.List;

/**
 * prompt参数
 */
@Data
public class GoUtPromptParam {
    /**
     * 项目名
     */
    private String codeRep;
    /**
     * 分支名
     */
    private String branch;
    /**
     * 包路径
     */
    private String packagePath;
    /**
     * 文件路径
     */
    private String filePath;
    /**
     * 文件imports信息
     */
    private String imports;
    /**
     * 方法名
     */
    private String funcName;
    /**
     * 方法内容
     */
    private String funcContent;
    /**
     * 被测函数使用的依赖
     */
    private String dependency;
    /**
     * 打桩框架
     */
    private String mockFramework;
    /**
     * 提示词列表
     */
    private List<String> promptList;
    /**
     * 方法接收者定义
     */
    private String receiver;
    /**
     * rag检索信息
     */
    private String ragInfo;
    /**
     * 测试需求
     */
    private List<String> testDemand;
    /**
     * 静态分析语法错误
     */
    private String ssaError;
    /**
     * 分类
     */
    private String category;
    /**
     * key name
     */
    private List<String> keyNameList;
    /**
     * key args
     */
    private List<String> keyArgsList;
    /**
     * comments chinese
     */
    private List<String> commentsChineseList;
    /**
     * 依赖内容
     */
    private String conveyMockMethodDependency;
    /**
     * mock函数模版内容
     */
    private String conveyMockMethodTemplate;
    /**
     * 插件版本
     */
    private String pluginVersion;
    /**
     * 会话id
     */
    private String sessionId;
}
