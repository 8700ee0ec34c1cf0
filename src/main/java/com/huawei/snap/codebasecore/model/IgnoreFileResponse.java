package com.huawei.snap.codebasecore.model;

import lombok.Data;

/**
 * Kernel reply to creating the project's index ignore file.
 */
@Data
public class IgnoreFileResponse {
    private String status;

    /**
     * filePath is where the ignore file was created; status is the kernel's reply status.
     */
    private String filePath;
}
