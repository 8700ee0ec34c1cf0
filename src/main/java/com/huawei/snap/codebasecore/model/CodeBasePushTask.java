package com.huawei.snap.codebasecore.model;

import java.util.Queue;

import lombok.Data;

/**
 * State of the project's codebase index task as the kernel reports it; published to the settings
 * page and the chat on every status poll.
 */
@Data
public class CodeBasePushTask {
    /**
     * branch the index is built on; status polling waits until it is set
     */
    private String branch = "";

    /**
     * INDEXING, RUNNING, FINISHED, INDEXED, FAILED, ERROR, PAUSED, LIMIT ...
     */
    private String indexStatus = "";

    /**
     * Numeric fields start at 0, and string fields at "". fileList has no default, so it is null
     * until set.
     */
    private int progress;

    private int fileTotal;

    private int indexedFilesNums;

    /**
     * the last files indexed (at most 10)
     */
    private Queue<String> fileList;

    private String lastUpdateDate = "";

    private String startParseTime = "";

    private String taskLog = "";

    private boolean localIndexAutoUpdate;

    private boolean overLimit;

    private boolean codeHubAuth;

    private String codeHubAuthUrl = "";

    /**
     * Automatic indexing is skipped while the user has paused the task or the project is over the
     * file limit.
     */
    public boolean skipAutoCodebasePushTask() {
        // Only PAUSED and LIMIT skip automatic indexing; FAILED and ERROR still allow it.
        return "PAUSED".equals(indexStatus) || "LIMIT".equals(indexStatus);
    }
}
