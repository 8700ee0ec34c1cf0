package com.huawei.extension.model;

import java.util.List;
import java.util.Objects;

/**
 * An extension jar as the update service describes it, and where it lies once downloaded.
 */
public class JarInfo {
    private String jarId;

    private String jarName;

    private String jarVersion;

    private String downloadUrl;

    /**
     * Languages the jar serves ("java", "cpp", ...).
     */
    private List<String> lanType;

    /**
     * Task types the jar serves (the types of ExtensionTask).
     */
    private List<String> taskType;

    /**
     * Path of the downloaded jar, set once it is on disk.
     */
    private String localPath;

    public String getJarId() {
        return jarId;
    }

    public void setJarId(String jarId) {
        this.jarId = jarId;
    }

    public String getJarName() {
        return jarName;
    }

    public void setJarName(String jarName) {
        this.jarName = jarName;
    }

    public String getJarVersion() {
        return jarVersion;
    }

    public void setJarVersion(String jarVersion) {
        this.jarVersion = jarVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public List<String> getLanType() {
        return lanType;
    }

    public void setLanType(List<String> lanType) {
        this.lanType = lanType;
    }

    public List<String> getTaskType() {
        return taskType;
    }

    public void setTaskType(List<String> taskType) {
        this.taskType = taskType;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * File name of the jar on disk: id and version, so a new version is a new file.
     *
     * @return file name, null when id or version is missing
     */
    public String getJarFileName() {
        // Without an id or a version no stable name exists, so the caller gets null rather than a
        // name built from "null".
        if (jarId == null || jarVersion == null) {
            return null;
        }
        // For example, id "fmt" and version "1.2" give "fmt-1.2.jar". A new version therefore
        // never overwrites the file of an old one.
        return jarId + "-" + jarVersion + ".jar";
    }

    /**
     * Two infos are the same jar when id, name and version match (the local path is not part of it).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false here.
        if (!(obj instanceof JarInfo)) {
            return false;
        }
        JarInfo other = (JarInfo) obj;
        // The local path and the language and task lists are left out, so an info from the update
        // service equals the same jar once it is downloaded.
        return Objects.equals(jarId, other.jarId) && Objects.equals(jarName, other.jarName)
            && Objects.equals(jarVersion, other.jarVersion);
    }

    /**
     * Hashes exactly the fields equals compares; keep the two in step. Changing those fields while
     * the info sits in a hash set or map makes it unfindable.
     */
    @Override
    public int hashCode() {
        return Objects.hash(jarId, jarName, jarVersion);
    }
}
