/*
 * Wraps one test method's source. toString builds a prompt asking for a better name, with the code
 * placed between the instruction and the answer cue.
 */
package com.huawei.utcore.common.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@EqualsAndHashCode
public class UtNamePrompt {
    private String methodCode;

    @Override
    public String toString() {
        return "Please given a better name for the following test method:\n" + methodCode + "\nA better name is:";
    }

    public UtNamePrompt(String methodCode) {
        this.methodCode = methodCode;
    }
}
