package com.huawei.snap.codebasecore.model;

import lombok.Data;

/**
 * Kernel reply naming the file that lists the project's embedded (indexed) files.
 */
@Data
public class EmbeddedFileResponse {
    private String status;

    /**
     * path is the location of the file that lists the project's embedded files.
     */
    private String path;
}
