/*
 * Carries the component name order and the separator that toTemplateStr joins contents with; a
 * null separator is treated as empty.
 */
package com.huawei.codemate.codecore.preprocessing.prompt;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ConstructParameters {

    @Expose
    public List<String> sequence;

    @Expose
    public String separator;

    public ConstructParameters() {
    }

    public List<String> getSequence() {
        return sequence;
    }

    public String getSeparator() {
        return separator;
    }
}
