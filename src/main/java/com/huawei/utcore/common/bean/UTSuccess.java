/*
 * Extends the result with generated test code. setTestCode returns this for chaining, and equality
 * includes the parent's fields.
 */
package com.huawei.utcore.common.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class UTSuccess extends UTResult {
    @Getter
    private String testCode;

    public UTSuccess setTestCode(String testCode) {
        this.testCode = testCode;
        return this;
    }

}
