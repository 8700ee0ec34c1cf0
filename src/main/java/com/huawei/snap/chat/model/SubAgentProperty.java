package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 子 agent 模型属性
 */
@Data
public class SubAgentProperty {
    /**
     * 模型id
     */
    private String id;

    /**
     * 是否推理
     */
    private Boolean reasoning;

    /**
     * 上下文限制
     */
    private Property limit;

    /**
     * 模型的 token 限制
     */
    @Data
    public static class Property {
        /**
         * 上下文窗口
         */
        private Integer context;

        /**
         * 最大输出
         */
        private Integer output;

        /**
         * 最大输入
         */
        private Integer input;
    }
}
