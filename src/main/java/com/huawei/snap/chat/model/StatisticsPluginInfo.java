/*
 * Mirrors the plugin part of the usage statistics JSON: a package with its English name and
 * feature switches, and a separate display switch. The nested classes follow the JSON nesting.
 */
package com.huawei.snap.chat.model;

import java.util.List;

import lombok.Data;

/**
 * 用户用量统计信息中与插件相关的部分：套餐信息及展示开关
 */
@Data
public class StatisticsPluginInfo {
    /**
     * 套餐信息
     */
    private PackageInfo packageInfo;

    /**
     * 展示开关
     */
    private Show show;

    /**
     * 套餐信息
     */
    @Data
    public static class PackageInfo {
        /**
         * 套餐英文名
         */
        private String packageNameEn;

        /**
         * 套餐特性
         */
        private List<Feature> features;
    }

    /**
     * 套餐特性：名称与是否启用
     */
    @Data
    public static class Feature {
        private String name;

        /**
         * A primitive field, so a feature whose JSON lacks this flag reads as disabled.
         */
        private boolean enable;
    }

    /**
     * 展示开关
     */
    @Data
    public static class Show {
        /**
         * 是否启用套餐
         */
        private boolean packageEnable;
    }
}
