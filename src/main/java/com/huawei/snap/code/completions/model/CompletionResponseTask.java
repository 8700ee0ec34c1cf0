package com.huawei.snap.code.completions.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * 补全返回结果
 */
@Data
public class CompletionResponseTask {
    /**
     * 调用id
     */
    @SerializedName("request_id")
    private String requestId;

    /**
     * 任务id
     */
    @SerializedName("task_id")
    private Integer taskId;

    /**
     * This field has no SerializedName, like snippet and generated_snippet, so its JSON key is the
     * field name itself.
     */
    private String language;

    /**
     * 补全代码段
     */
    private String snippet;

    /**
     * 补全生成代码
     */
    private String generated_snippet;

    /**
     * 补全的模型id
     */
    @SerializedName("model_id")
    private String modelId;

    /**
     * 异常信息
     */
    private String exception;

    /**
     * 补全任务结果
     */
    private String status;

    /**
     * 单任务耗时
     */
    @SerializedName("time_consuming")
    private float timeConsuming;

    /**
     * 补全总行数
     */
    private Integer line = 5;

    /**
     * 安全检查出重构问题个数
     */
    private float refactor = 1;

    /**
     * 安全检查出习惯问题个数
     */
    private float convention = 1;

    /**
     * 安全检查出警告个数
     */
    private float warning = 0;

    /**
     * 安全检查出错误问题个数
     */
    private float error = 0;

    /**
     * 安全检查出致命问题个数
     */
    private Integer fatal = 0;
}
