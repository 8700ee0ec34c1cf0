/*
 * Mutable code-file record with Lombok accessors and hand-written equality on id and uri only.
 */
package com.huawei.codemate.codebase.entity;

import lombok.Data;

@Data
public class CodeFileInfo {
    private String id;
    private String content;
    private String filename;
    private String uri;
    /**
     * Defaults to codebase until a setter replaces it.
     */
    private String from = "codebase";
    private String projectName;
    private String operation;

    /**
     * Ignores content and other fields; this object's id and uri must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CodeFileInfo)) return false;
        CodeFileInfo that = (CodeFileInfo) o;
        if (!getId().equals(that.getId())) return false;
        return getUri().equals(that.getUri());
    }

    @Override
    public int hashCode() {
        int result = getId().hashCode();
        result = 31 * result + getUri().hashCode();
        return result;
    }
}
