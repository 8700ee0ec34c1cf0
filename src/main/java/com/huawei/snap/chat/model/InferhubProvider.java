package com.huawei.snap.chat.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 下发给 kernel 的模型提供方配置：名称、npm 包与模型表（模型 id -> 属性）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InferhubProvider {
    /**
     * 提供方名称
     */
    private String name;

    /**
     * 提供方 npm 包
     */
    private String npm;

    /**
     * 模型 id -> 模型属性
     */
    private Map<String, SubAgentProperty> models;
}
