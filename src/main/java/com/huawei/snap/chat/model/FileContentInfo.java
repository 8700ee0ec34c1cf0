/*
 * Carries one file's text together with where it sits: project name, root path, absolute path and
 * path relative to that root. Objects come either from the no-argument constructor plus setters or
 * from the nested builder, which hands all five values to the all-arguments constructor. Equality,
 * hashing and the text form all use the same five fields.
 */
package com.huawei.snap.chat.model;

/**
 * @Description: 文件内容拆分信息
 */
public class FileContentInfo {
    /**
     * The five fields start as null, and nothing here checks that relativePath actually lies under
     * rootPath or matches absolutePath.
     */
    private String projectName;
    private String rootPath;
    private String absolutePath;
    private String relativePath;
    /**
     * Holds the whole file text, so large files make these objects, and their hashing and
     * comparison, as large as the file.
     */
    private String content;

    public static FileContentInfoBuilder builder() {
        return new FileContentInfoBuilder();
    }

    public String getProjectName() {
        return this.projectName;
    }

    public String getRootPath() {
        return this.rootPath;
    }

    public String getAbsolutePath() {
        return this.absolutePath;
    }

    public String getRelativePath() {
        return this.relativePath;
    }

    public String getContent() {
        return this.content;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Two objects are equal only when all five fields match, with null equal only to null; since
     * content is compared too, the same path holding different text is not equal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FileContentInfo)) return false;
        final FileContentInfo other = (FileContentInfo) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$projectName = this.getProjectName();
        final Object other$projectName = other.getProjectName();
        if (this$projectName == null ? other$projectName != null : !this$projectName.equals(other$projectName))
            return false;
        final Object this$rootPath = this.getRootPath();
        final Object other$rootPath = other.getRootPath();
        if (this$rootPath == null ? other$rootPath != null : !this$rootPath.equals(other$rootPath)) return false;
        final Object this$absolutePath = this.getAbsolutePath();
        final Object other$absolutePath = other.getAbsolutePath();
        if (this$absolutePath == null ? other$absolutePath != null : !this$absolutePath.equals(other$absolutePath))
            return false;
        final Object this$relativePath = this.getRelativePath();
        final Object other$relativePath = other.getRelativePath();
        if (this$relativePath == null ? other$relativePath != null : !this$relativePath.equals(other$relativePath))
            return false;
        final Object this$content = this.getContent();
        final Object other$content = other.getContent();
        if (this$content == null ? other$content != null : !this$content.equals(other$content)) return false;
        return true;
    }

    /**
     * Lets a subclass refuse equality so that equals stays symmetric across the type hierarchy.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof FileContentInfo;
    }

    /**
     * With every field null the steps go 1, 102, 6061, 357642, 21100921 and end at 1244954382,
     * each step being result * 59 + 43.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $projectName = this.getProjectName();
        result = result * PRIME + ($projectName == null ? 43 : $projectName.hashCode());
        final Object $rootPath = this.getRootPath();
        result = result * PRIME + ($rootPath == null ? 43 : $rootPath.hashCode());
        final Object $absolutePath = this.getAbsolutePath();
        result = result * PRIME + ($absolutePath == null ? 43 : $absolutePath.hashCode());
        final Object $relativePath = this.getRelativePath();
        result = result * PRIME + ($relativePath == null ? 43 : $relativePath.hashCode());
        final Object $content = this.getContent();
        result = result * PRIME + ($content == null ? 43 : $content.hashCode());
        return result;
    }

    /**
     * The output includes the full content text, so printing or logging an object writes the whole
     * file.
     */
    public String toString() {
        return "FileContentInfo(projectName=" + this.getProjectName() + ", rootPath=" + this.getRootPath() + ", absolutePath=" + this.getAbsolutePath() + ", relativePath=" + this.getRelativePath() + ", content=" + this.getContent() + ")";
    }

    public FileContentInfo() {
    }

    /**
     * Arguments follow the field order, which build below depends on.
     */
    public FileContentInfo(final String projectName, final String rootPath, final String absolutePath, final String relativePath, final String content) {
        this.projectName = projectName;
        this.rootPath = rootPath;
        this.absolutePath = absolutePath;
        this.relativePath = relativePath;
        this.content = content;
    }

    /**
     * Each setter-style method stores its value and returns the same builder; unset values stay
     * null after build.
     */
    public static class FileContentInfoBuilder {
        private String projectName;
        private String rootPath;
        private String absolutePath;
        private String relativePath;
        private String content;

        FileContentInfoBuilder() {
        }

        public FileContentInfoBuilder projectName(final String projectName) {
            this.projectName = projectName;
            return this;
        }

        public FileContentInfoBuilder rootPath(final String rootPath) {
            this.rootPath = rootPath;
            return this;
        }

        public FileContentInfoBuilder absolutePath(final String absolutePath) {
            this.absolutePath = absolutePath;
            return this;
        }

        public FileContentInfoBuilder relativePath(final String relativePath) {
            this.relativePath = relativePath;
            return this;
        }

        public FileContentInfoBuilder content(final String content) {
            this.content = content;
            return this;
        }

        /**
         * Creates a new object from the current values; the builder can be reused or changed
         * afterwards without affecting it.
         */
        public FileContentInfo build() {
            return new FileContentInfo(this.projectName, this.rootPath, this.absolutePath, this.relativePath, this.content);
        }

        public String toString() {
            return "FileContentInfo.FileContentInfoBuilder(projectName=" + this.projectName + ", rootPath=" + this.rootPath + ", absolutePath=" + this.absolutePath + ", relativePath=" + this.relativePath + ", content=" + this.content + ")";
        }
    }
}
