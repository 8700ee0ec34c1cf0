/*
 * Models a directory-tree node for JSON with nested children; nodePath is left out of
 * serialization and joined with label by getFilePath.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.io.File;

/**
 * 目录树的节点文件
 */
@Data
public class TreeNodeFile {
    /**
     * 子节点
     */
    @JSONField(name = "children")
    private TreeNodeFile[] children;
    /**
     * 节点名
     */
    @JSONField(name = "label")
    private String label;
    /**
     * 节点类型，DIR-目录，FILE-文件
     */
    @JSONField(name = "nodeType")
    private NodeType nodeType;
    /**
     * 当前节点路径
     */
    @JSONField(serialize = false)
    private String nodePath;

    /**
     * Joins the two parts with the platform separator, so path "src" and label "a.txt" give
     * "src/a.txt" on Unix.
     */
    public String getFilePath(){
        return nodePath + File.separator + label;
    }

    public enum NodeType{
        FILE, DIR
    }
}
