/*
 * Holds one file-search entry: a file or folder with its paths, a modification stamp and two
 * scores that add up over time. fastjson writes only path, absolutePath and isFolder; name, the
 * stamp and both scores are left out of the output. Equality and hashing use only path and
 * isFolder, so entries with the same path and kind but different names or scores are treated as
 * one element in a hash set or map. Scores start at zero unless the seven-argument constructor
 * supplies them.
 */
package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Objects;

/**
 * File information.
 */
public class FileSearchInfo {
    /**
     * Marked non-serialized, so JSON built from this object carries no name.
     */
    @JSONField(serialize = false)
    private String name;
    @JSONField(name = "path")
    private String path;
    @JSONField(name = "absolutePath")
    private String absolutePath;
    /**
     * Indicates whether the current node is a folder.
     */
    @JSONField(name = "isFolder")
    private boolean isFolder;

    @JSONField(serialize = false)
    private long modificationStamp;

    @JSONField(serialize = false)
    private double scoreUsage = 0.0; // 用户行为分数

    @JSONField(serialize = false)
    private double scoreMatch = 0.0; // 匹配值分数


    public FileSearchInfo(String name, String path, String absolutePath, boolean isFolder, long modificationStamp) {
        this.name = name;
        this.path = path;
        this.absolutePath = absolutePath;
        this.isFolder = isFolder;
        this.modificationStamp = modificationStamp;
    }

    public FileSearchInfo(String name, String path, String absolutePath, boolean isFolder, long modificationStamp,
                          double scoreUsage, double scoreMatch) {
        this.name = name;
        this.path = path;
        this.absolutePath = absolutePath;
        this.isFolder = isFolder;
        this.modificationStamp = modificationStamp;
        this.scoreUsage = scoreUsage;
        this.scoreMatch = scoreMatch;
    }

    /**
     * Adds to the running usage score instead of replacing it; from 0.0, calls with 1.5 and then
     * 2.0 leave 3.5. Use setScoreUsage to reset it.
     */
    public void updateScoreUsage(double score) {
        this.scoreUsage += score;
    }

    /**
     * Adds to the match score in the same way as updateScoreUsage.
     */
    public void updateScoreMatch(double score) {
        this.scoreMatch += score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true; // 如果是同一个对象，返回true
        if (o == null || getClass() != o.getClass()) return false; // 检查对象是否为null或类不匹配
        // Name, absolute path, stamp and scores are ignored here, so changing a score never
        // changes equality.
        FileSearchInfo that = (FileSearchInfo) o; // 类型转换
        // 比较成员
        return isFolder == that.isFolder && Objects.equals(path, that.path);
    }

    /**
     * Uses exactly the fields compared in equals; changing path or isFolder after the entry is put
     * in a hash-based collection moves it to a different bucket.
     */
    @Override
    public int hashCode() {
        // 生成哈希码
        return Objects.hash(path, isFolder);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public long getModificationStamp() {
        return modificationStamp;
    }

    public double getScoreUsage() {
        return scoreUsage;
    }

    public double getScoreMatch() {
        return scoreMatch;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public void setModificationStamp(long modificationStamp) {
        this.modificationStamp = modificationStamp;
    }

    public void setScoreUsage(double scoreUsage) {
        this.scoreUsage = scoreUsage;
    }

    public void setScoreMatch(double scoreMatch) {
        this.scoreMatch = scoreMatch;
    }

    @Override
    public String toString() {
        // Includes the fields left out of JSON, so the log output shows more than the serialized
        // form.
        return "FileSearchInfo(name=" + this.getName() + ", path=" + this.getPath()
                + ", absolutePath=" + this.getAbsolutePath() + ", isFolder=" + this.isFolder()
                + ", modificationStamp=" + this.getModificationStamp() + ", scoreUsage=" + this.getScoreUsage()
                + ", scoreMatch=" + this.getScoreMatch() + ")";
    }
}
