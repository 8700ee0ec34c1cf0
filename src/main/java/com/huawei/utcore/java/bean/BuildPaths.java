/*
 * Holds a project's build directory, its classpath both as one string and as a list, and plugin
 * jar paths; Lombok @Getter exposes each field.
 */
package com.huawei.utcore.java.bean;

import lombok.Getter;

import java.util.List;

/**
 * 项目编译路径信息类
*/
@Getter
public class BuildPaths {
    /**
     * 编译目录: target / build
     */
    private String buildDir;

    /**
     * 项目classpath
     */
    private String classpath;

    /**
     * 项目classpath列表
     */
    private List<String> classpathList;

    /**
     * 插件包jars路径
     */
    private List<String> pluginJarsPath;

    /**
     * The list arguments are stored by reference as passed, and the last parameter fills the
     * pluginJarsPath field.
     */
    public BuildPaths(String buildDir, String classpath, List<String> classpathList, List<String> pluginJarsPathList) {
        this.buildDir = buildDir;
        this.classpath = classpath;
        this.classpathList = classpathList;
        this.pluginJarsPath = pluginJarsPathList;
    }
}
