package com.huawei.utcore.common.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * equals and hashCode also compare the UTResult fields, through callSuper.
 */
@ToString
@EqualsAndHashCode(callSuper = true)
public class UTFailure extends UTResult {
    /**
     * Only the getter is generated; the hand-written setter keeps the chaining type.
     */
    @Getter
    private Exception exception;

    /**
     * Returns UTFailure rather than UTResult, so this setter can end a chain.
     */
    public UTFailure setException(Exception exception) {
        this.exception = exception;
        return this;
    }
}
