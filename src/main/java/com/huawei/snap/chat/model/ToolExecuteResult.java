/*
 * Holds a tool run's outcome as two mutable strings, a type and the result text, both null until
 * set.
 */
package com.huawei.snap.chat.model;

public class ToolExecuteResult {
    private String type;
    private String excResult;

    public String getType() {
        return type;
    }

    public String getExcResult() {
        return excResult;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setExcResult(String excResult) {
        this.excResult = excResult;
    }
}
