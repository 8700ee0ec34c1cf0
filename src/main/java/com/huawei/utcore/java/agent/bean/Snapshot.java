/*
 * Records one state of a generated test file: its source text plus the number of compile errors
 * and execution errors counted for it.
 */
package com.huawei.utcore.java.agent.bean;

import lombok.Data;

/**
 * Because the accessors are written out, Lombok does not generate them and adds only equals,
 * hashCode and toString.
 */
@Data
public class Snapshot {
    String testFileContent;
    int compileErrorNum;
    int executeErrorNum;

    public String getTestFileContent() {
        return testFileContent;
    }

    public int getCompileErrorNum() {
        return compileErrorNum;
    }

    public int getExecuteErrorNum() {
        return executeErrorNum;
    }

    public void setTestFileContent(String testFileContent) {
        this.testFileContent = testFileContent;
    }

    public void setCompileErrorNum(int compileErrorNum) {
        this.compileErrorNum = compileErrorNum;
    }

    public void setExecuteErrorNum(int executeErrorNum) {
        this.executeErrorNum = executeErrorNum;
    }
}
