package com.huawei.codeelf.common.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One stage of an answer shown in the chat (a step and the steps under it).
 */
@Data
@NoArgsConstructor
public class Stage {
    private String value;

    /**
     * Null for a stage built from a value alone.
     */
    private List<Stage> stages;

    public Stage(String value) {
        this.value = value;
    }
}
