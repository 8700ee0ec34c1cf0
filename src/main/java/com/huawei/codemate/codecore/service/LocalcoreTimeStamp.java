/*
 * Stores six raw long timestamps as start and end pairs for three phases: local core, local code
 * search and extension. Each field is written and read only through its own setter and getter,
 * with no check that an end time follows its start time.
 */
package com.huawei.codemate.codecore.service;

public class LocalcoreTimeStamp {
    /**
     * All six fields start at 0, so a getter called before its setter returns 0.
     */
    private long localCoreStartTime;
    private long localCoreEndTime;
    private long localCodeSearchStartTime;
    private long localCodeSearchEndTime;
    private long extensionStartTime;
    private long extensionEndTime;

    public void setLocalCoreStartTime(long localCoreStartTime) {
        this.localCoreStartTime = localCoreStartTime;
    }

    public void setLocalCoreEndTime(long localCoreEndTime) {
        this.localCoreEndTime = localCoreEndTime;
    }

    public void setLocalCodeSearchStartTime(long localCodeSearchStartTime) {
        this.localCodeSearchStartTime = localCodeSearchStartTime;
    }

    public void setLocalCodeSearchEndTime(long localCodeSearchEndTime) {
        this.localCodeSearchEndTime = localCodeSearchEndTime;
    }

    public void setExtensionStartTime(long extensionStartTime) {
        this.extensionStartTime = extensionStartTime;
    }

    public void setExtensionEndTime(long extensionEndTime) {
        this.extensionEndTime = extensionEndTime;
    }

    /**
     * Getters return the stored value unchanged; no duration is derived in this class.
     */
    public long getLocalCoreStartTime() {
        return localCoreStartTime;
    }


    public long getLocalCoreEndTime() {
        return localCoreEndTime;
    }

    public long getLocalCodeSearchStartTime() {
        return localCodeSearchStartTime;
    }

    public long getLocalCodeSearchEndTime() {
        return localCodeSearchEndTime;
    }

    public long getExtensionStartTime() {
        return extensionStartTime;
    }

    public long getExtensionEndTime() {
        return extensionEndTime;
    }

}
