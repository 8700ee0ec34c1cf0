/*
 * Holds the environment details carried in a user request as one object, so fastjson can map the
 * JSON keys named in each field's JSONField annotation onto typed fields. Values arrive either
 * through the public setters and the no-argument constructor, or through the nested builder, which
 * gathers values and passes them all at once to the all-arguments constructor. Every field starts
 * as null and nothing here checks or fills it. Equality, hashing and the text form all cover the
 * same eleven fields in declaration order, so two instances match only when every field matches.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.snap.chat.agent.codeagent.entity.enums.GitDetails;

import java.util.List;

/**
 * @Description: 用户请求中tag <environment_details>内容对象化
 */
public class EnvironmentDetails {

    /**
     * The JSON key matches the field name here and for the other fields, except gitDetails below;
     * renaming a field alone leaves the key unchanged.
     */
    @JSONField(name = "visibleFiles")
    private List<String> visibleFiles;

    @JSONField(name = "openFiles")
    private List<String> openFiles;

    @JSONField(name = "recentlyModifiedFiles")
    private List<String> recentlyModifiedFiles;

    /**
     * A single path string, while the listing of that directory is kept separately in
     * currentWorkingDirectoryFiles; nothing in this class checks that the two agree.
     */
    @JSONField(name = "currentWorkingDirectory")
    private String currentWorkingDirectory;

    @JSONField(name = "currentWorkingDirectoryFiles")
    private List<String> currentWorkingDirectoryFiles;

    @JSONField(name = "currentMode")
    private String currentMode;

    @JSONField(name = "updateTodoListContent")
    private String updateTodoListContent;

    @JSONField(name = "osVersion")
    private String osVersion;

    /**
     * The key is "platForm" with a capital F, spelled exactly as the field, so the JSON must use
     * that same spelling.
     */
    @JSONField(name = "platForm")
    private String platForm;

    @JSONField(name = "currentDate")
    private String currentDate;

    /**
     * The only field whose JSON key differs from its Java name: the data travels as "gitInfo" but
     * is read here as gitDetails, so renaming either side breaks the mapping.
     */
    @JSONField(name = "gitInfo")
    private List<GitDetails> gitDetails;


    /**
     * Each call returns a fresh builder with every value unset, so builders are never shared
     * between callers.
     */
    public static EnvironmentDetailsBuilder builder() {
        return new EnvironmentDetailsBuilder();
    }

    /**
     * Getters return the stored list itself, so changes a caller makes to it show up in this
     * object and in its equals and hashCode results.
     */
    public List<String> getVisibleFiles() {
        return this.visibleFiles;
    }

    public List<String> getOpenFiles() {
        return this.openFiles;
    }

    public List<String> getRecentlyModifiedFiles() {
        return this.recentlyModifiedFiles;
    }

    public String getCurrentWorkingDirectory() {
        return this.currentWorkingDirectory;
    }

    public List<String> getCurrentWorkingDirectoryFiles() {
        return this.currentWorkingDirectoryFiles;
    }

    public String getCurrentMode() {
        return this.currentMode;
    }

    public String getUpdateTodoListContent() {
        return this.updateTodoListContent;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getPlatForm() {
        return this.platForm;
    }

    public String getCurrentDate() {
        return this.currentDate;
    }

    public List<GitDetails> getGitDetails() {
        return this.gitDetails;
    }

    /**
     * Setters store the given reference as is, null included, with no copy or check.
     */
    public void setVisibleFiles(List<String> visibleFiles) {
        this.visibleFiles = visibleFiles;
    }

    public void setOpenFiles(List<String> openFiles) {
        this.openFiles = openFiles;
    }

    public void setRecentlyModifiedFiles(List<String> recentlyModifiedFiles) {
        this.recentlyModifiedFiles = recentlyModifiedFiles;
    }

    public void setCurrentWorkingDirectory(String currentWorkingDirectory) {
        this.currentWorkingDirectory = currentWorkingDirectory;
    }

    public void setCurrentWorkingDirectoryFiles(List<String> currentWorkingDirectoryFiles) {
        this.currentWorkingDirectoryFiles = currentWorkingDirectoryFiles;
    }

    public void setCurrentMode(String currentMode) {
        this.currentMode = currentMode;
    }

    public void setUpdateTodoListContent(String updateTodoListContent) {
        this.updateTodoListContent = updateTodoListContent;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPlatForm(String platForm) {
        this.platForm = platForm;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public void setGitDetails(List<GitDetails> gitDetails) {
        this.gitDetails = gitDetails;
    }

    /**
     * Two instances are equal only when all eleven fields match pairwise, where two nulls count as
     * equal and lists compare element by element in order.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EnvironmentDetails)) return false;
        final EnvironmentDetails other = (EnvironmentDetails) o;
        // Asks the other object whether it accepts this one, so a subclass that narrows canEqual
        // keeps the comparison symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$visibleFiles = this.getVisibleFiles();
        final Object other$visibleFiles = other.getVisibleFiles();
        // A null here equals only a null there; a null list and an empty list are not equal.
        if (this$visibleFiles == null ? other$visibleFiles != null : !this$visibleFiles.equals(other$visibleFiles))
            return false;
        final Object this$openFiles = this.getOpenFiles();
        final Object other$openFiles = other.getOpenFiles();
        if (this$openFiles == null ? other$openFiles != null : !this$openFiles.equals(other$openFiles))
            return false;
        final Object this$recentlyModifiedFiles = this.getRecentlyModifiedFiles();
        final Object other$recentlyModifiedFiles = other.getRecentlyModifiedFiles();
        if (this$recentlyModifiedFiles == null ? other$recentlyModifiedFiles != null : !this$recentlyModifiedFiles.equals(other$recentlyModifiedFiles))
            return false;
        final Object this$currentWorkingDirectory = this.getCurrentWorkingDirectory();
        final Object other$currentWorkingDirectory = other.getCurrentWorkingDirectory();
        if (this$currentWorkingDirectory == null ? other$currentWorkingDirectory != null : !this$currentWorkingDirectory.equals(other$currentWorkingDirectory))
            return false;
        final Object this$currentWorkingDirectoryFiles = this.getCurrentWorkingDirectoryFiles();
        final Object other$currentWorkingDirectoryFiles = other.getCurrentWorkingDirectoryFiles();
        if (this$currentWorkingDirectoryFiles == null ? other$currentWorkingDirectoryFiles != null : !this$currentWorkingDirectoryFiles.equals(other$currentWorkingDirectoryFiles))
            return false;
        final Object this$currentMode = this.getCurrentMode();
        final Object other$currentMode = other.getCurrentMode();
        if (this$currentMode == null ? other$currentMode != null : !this$currentMode.equals(other$currentMode))
            return false;
        final Object this$updateTodoListContent = this.getUpdateTodoListContent();
        final Object other$updateTodoListContent = other.getUpdateTodoListContent();
        if (this$updateTodoListContent == null ? other$updateTodoListContent != null : !this$updateTodoListContent.equals(other$updateTodoListContent))
            return false;
        final Object this$osVersion = this.getOsVersion();
        final Object other$osVersion = other.getOsVersion();
        if (this$osVersion == null ? other$osVersion != null : !this$osVersion.equals(other$osVersion)) return false;
        final Object this$platForm = this.getPlatForm();
        final Object other$platForm = other.getPlatForm();
        if (this$platForm == null ? other$platForm != null : !this$platForm.equals(other$platForm)) return false;
        final Object this$currentDate = this.getCurrentDate();
        final Object other$currentDate = other.getCurrentDate();
        if (this$currentDate == null ? other$currentDate != null : !this$currentDate.equals(other$currentDate))
            return false;
        final Object this$gitDetails = this.getGitDetails();
        final Object other$gitDetails = other.getGitDetails();
        if (this$gitDetails == null ? other$gitDetails != null : !this$gitDetails.equals(other$gitDetails))
            return false;
        return true;
    }

    /**
     * Overriding this in a subclass lets that subclass refuse equality with plain
     * EnvironmentDetails instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof EnvironmentDetails;
    }

    /**
     * Folds the same eleven fields as equals, so equal objects always hash alike; the running
     * value may overflow int, which only wraps around.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $visibleFiles = this.getVisibleFiles();
        // A null field adds 43 in place of a hash code, e.g. with visibleFiles null the result
        // after this step is 1 * 59 + 43 = 102.
        result = result * PRIME + ($visibleFiles == null ? 43 : $visibleFiles.hashCode());
        final Object $openFiles = this.getOpenFiles();
        result = result * PRIME + ($openFiles == null ? 43 : $openFiles.hashCode());
        final Object $recentlyModifiedFiles = this.getRecentlyModifiedFiles();
        result = result * PRIME + ($recentlyModifiedFiles == null ? 43 : $recentlyModifiedFiles.hashCode());
        final Object $currentWorkingDirectory = this.getCurrentWorkingDirectory();
        result = result * PRIME + ($currentWorkingDirectory == null ? 43 : $currentWorkingDirectory.hashCode());
        final Object $currentWorkingDirectoryFiles = this.getCurrentWorkingDirectoryFiles();
        result = result * PRIME + ($currentWorkingDirectoryFiles == null ? 43 : $currentWorkingDirectoryFiles.hashCode());
        final Object $currentMode = this.getCurrentMode();
        result = result * PRIME + ($currentMode == null ? 43 : $currentMode.hashCode());
        final Object $updateTodoListContent = this.getUpdateTodoListContent();
        result = result * PRIME + ($updateTodoListContent == null ? 43 : $updateTodoListContent.hashCode());
        final Object $osVersion = this.getOsVersion();
        result = result * PRIME + ($osVersion == null ? 43 : $osVersion.hashCode());
        final Object $platForm = this.getPlatForm();
        result = result * PRIME + ($platForm == null ? 43 : $platForm.hashCode());
        final Object $currentDate = this.getCurrentDate();
        result = result * PRIME + ($currentDate == null ? 43 : $currentDate.hashCode());
        final Object $gitDetails = this.getGitDetails();
        result = result * PRIME + ($gitDetails == null ? 43 : $gitDetails.hashCode());
        return result;
    }

    /**
     * Prints every field through its getter, lists in their own text form and nulls as "null".
     */
    public String toString() {
        return "EnvironmentDetails(visibleFiles=" + this.getVisibleFiles() + ", openFiles=" + this.getOpenFiles() + ", recentlyModifiedFiles=" + this.getRecentlyModifiedFiles() + ", currentWorkingDirectory=" + this.getCurrentWorkingDirectory() + ", currentWorkingDirectoryFiles=" + this.getCurrentWorkingDirectoryFiles() + ", currentMode=" + this.getCurrentMode() + ", updateTodoListContent=" + this.getUpdateTodoListContent() + ", osVersion=" + this.getOsVersion() + ", platForm=" + this.getPlatForm() + ", currentDate=" + this.getCurrentDate() + ", gitDetails=" + this.getGitDetails() + ")";
    }

    /**
     * Leaves every field null, so an object built this way can be filled afterwards through the
     * setters, as deserialization can.
     */
    public EnvironmentDetails() {
    }

    /**
     * Arguments follow the field declaration order; the builder's build call depends on this exact
     * order, so adding or moving a field means changing both.
     */
    public EnvironmentDetails(final List<String> visibleFiles, final List<String> openFiles, final List<String> recentlyModifiedFiles, final String currentWorkingDirectory, final List<String> currentWorkingDirectoryFiles, final String currentMode, final String updateTodoListContent, final String osVersion, final String platForm, final String currentDate, final List<GitDetails> gitDetails) {
        this.visibleFiles = visibleFiles;
        this.openFiles = openFiles;
        this.recentlyModifiedFiles = recentlyModifiedFiles;
        this.currentWorkingDirectory = currentWorkingDirectory;
        this.currentWorkingDirectoryFiles = currentWorkingDirectoryFiles;
        this.currentMode = currentMode;
        this.updateTodoListContent = updateTodoListContent;
        this.osVersion = osVersion;
        this.platForm = platForm;
        this.currentDate = currentDate;
        this.gitDetails = gitDetails;
    }

    /**
     * Collects values through chained calls, each storing its argument and returning the same
     * builder, until build creates the object.
     */
    public static class EnvironmentDetailsBuilder {
        private List<String> visibleFiles;
        private List<String> openFiles;
        private List<String> recentlyModifiedFiles;
        private String currentWorkingDirectory;
        private List<String> currentWorkingDirectoryFiles;
        private String currentMode;
        private String updateTodoListContent;
        private String osVersion;
        private String platForm;
        private String currentDate;
        private List<GitDetails> gitDetails;

        /**
         * Package-private, so code outside this package gets a builder only through
         * EnvironmentDetails.builder().
         */
        EnvironmentDetailsBuilder() {
        }

        public EnvironmentDetailsBuilder visibleFiles(final List<String> visibleFiles) {
            this.visibleFiles = visibleFiles;
            return this;
        }

        public EnvironmentDetailsBuilder openFiles(final List<String> openFiles) {
            this.openFiles = openFiles;
            return this;
        }

        public EnvironmentDetailsBuilder recentlyModifiedFiles(final List<String> recentlyModifiedFiles) {
            this.recentlyModifiedFiles = recentlyModifiedFiles;
            return this;
        }

        public EnvironmentDetailsBuilder currentWorkingDirectory(final String currentWorkingDirectory) {
            this.currentWorkingDirectory = currentWorkingDirectory;
            return this;
        }

        public EnvironmentDetailsBuilder currentWorkingDirectoryFiles(final List<String> currentWorkingDirectoryFiles) {
            this.currentWorkingDirectoryFiles = currentWorkingDirectoryFiles;
            return this;
        }

        public EnvironmentDetailsBuilder currentMode(final String currentMode) {
            this.currentMode = currentMode;
            return this;
        }

        public EnvironmentDetailsBuilder updateTodoListContent(final String updateTodoListContent) {
            this.updateTodoListContent = updateTodoListContent;
            return this;
        }

        public EnvironmentDetailsBuilder osVersion(final String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public EnvironmentDetailsBuilder platForm(final String platForm) {
            this.platForm = platForm;
            return this;
        }

        public EnvironmentDetailsBuilder currentDate(final String currentDate) {
            this.currentDate = currentDate;
            return this;
        }

        public EnvironmentDetailsBuilder gitDetails(final List<GitDetails> gitDetails) {
            this.gitDetails = gitDetails;
            return this;
        }

        /**
         * Values never set stay null; calling build again creates another object that shares the
         * same list references.
         */
        public EnvironmentDetails build() {
            return new EnvironmentDetails(this.visibleFiles, this.openFiles, this.recentlyModifiedFiles, this.currentWorkingDirectory, this.currentWorkingDirectoryFiles, this.currentMode, this.updateTodoListContent, this.osVersion, this.platForm, this.currentDate, this.gitDetails);
        }

        /**
         * Shows the builder's pending values, which is useful when inspecting a half-filled
         * builder.
         */
        public String toString() {
            return "EnvironmentDetails.EnvironmentDetailsBuilder(visibleFiles=" + this.visibleFiles + ", openFiles=" + this.openFiles + ", recentlyModifiedFiles=" + this.recentlyModifiedFiles + ", currentWorkingDirectory=" + this.currentWorkingDirectory + ", currentWorkingDirectoryFiles=" + this.currentWorkingDirectoryFiles + ", currentMode=" + this.currentMode + ", updateTodoListContent=" + this.updateTodoListContent + ", osVersion=" + this.osVersion + ", platForm=" + this.platForm + ", currentDate=" + this.currentDate + ", gitDetails=" + this.gitDetails + ")";
        }
    }
}
