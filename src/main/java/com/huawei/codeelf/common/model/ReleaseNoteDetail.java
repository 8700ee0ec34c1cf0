package com.huawei.codeelf.common.model;

import lombok.Data;

/**
 * Release note of a plug-in version, and whether the chat should show it.
 */
@Data
public class ReleaseNoteDetail {
    private String version;

    private String description;

    /**
     * Lombok's getter is isNeedShowNote, and the field is false until set.
     */
    private boolean needShowNote;
}
