package com.huawei.utcore.java.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * BranchInfo
 *
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BranchInfo {
    /**
     * 函数类型的分支测试语句，例如：assertFalse(username != null && username.length() > 3);
     */
    private String sourceMethodBranchInstruct;

    /**
     * 所在测试方法的局部变量声明，例如：String username;
     */
    private String localVariableDeclaration;

    /**
     * 所在测试方法头之上的成员变量声明，例如：private String usernmae;
     */
    private String nonLocalVariableDeclaration;

    /**
     * 当前分支覆盖行的callee详情
     */
    private List<Map<String, Object>> callees;

    /**
     * callees所在的行号
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private int lineNumber;

    public BranchInfo() {
    }

    /**
     * set moduleTestMethodStr
     * 
     * @param moduleTestMethodStr moduleTestMethodStr
     */
    public void setSourceMethodBranchInstruct(String moduleTestMethodStr) {
        // The parameter name differs from the field, but the value is stored unchanged as the
        // branch assertion statement.
        this.sourceMethodBranchInstruct = moduleTestMethodStr;
    }

    /**
     * get moduleTestMethodStr
     * 
     * @return moduleTestMethodStr
     */
    public String getSourceMethodBranchInstruct() {
        return this.sourceMethodBranchInstruct;
    }

    /**
     * get localVariableDeclaration
     * 
     * @return localVariableDeclaration
     */
    public String getLocalVariableDeclaration() {
        return this.localVariableDeclaration;
    }

    /**
     * get nonLocalVariableDeclaration
     * 
     * @return nonLocalVariableDeclaration
     */
    public String getNonLocalVariableDeclaration() {
        return this.nonLocalVariableDeclaration;
    }

    /**
     * get callees
     * 
     * @return callees
     */
    public List<Map<String, Object>> getCallees() {
        return this.callees;
    }

    /**
     * get lineNumber
     * 
     * @return lineNumber
     */
    public int getLineNumber() {
        // Without JSON input lineNumber stays 0, because the field is an int and is skipped in
        // both serialization directions.
        return this.lineNumber;
    }

    /**
     * set localVariableDeclaration
     * 
     * @param variableDeclaration variableDeclaration
     */
    public void setLocalVariableDeclaration(String variableDeclaration) {
        this.localVariableDeclaration = variableDeclaration;
    }

    /**
     * set nonLocalVariableDeclaration
     * 
     * @param memberVariableDeclaration memberVariableDeclaration
     */
    public void setNonLocalVariableDeclaration(String memberVariableDeclaration) {
        this.nonLocalVariableDeclaration = memberVariableDeclaration;
    }

    /**
     * set callees
     * 
     * @param callees callees
     */
    public void setCallees(List<Map<String, Object>> callees) {
        // The list is stored by reference, so later changes by the caller show through this
        // object.
        this.callees = callees;
    }

    /**
     * set lineNumber
     * 
     * @param lineNumber lineNumber
     */
    @JsonIgnore
    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
