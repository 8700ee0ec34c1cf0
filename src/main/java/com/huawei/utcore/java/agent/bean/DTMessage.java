/*
 * Carries a method under test and its test file between JSON and Java. The JSONObject constructor
 * reads the fields, and getJSONDtMessage writes them back. Both skip blank text fields, so blank
 * values drop out in either direction. setWriteToFileContent overrides the Lombok setter: it
 * passes non-blank content through ContentUtil.replaceSymbol and stores blank input as an empty
 * string.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.java.agent.util.ContentUtil;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes a method under test together with its test file and test file contents.
 *
 */
@Data
public class DTMessage {
    private String innerClassName;

    private String methodName;

    private String paramTypes;

    private String filePath;

    private String testFilePath;

    private String oriTestFileContent;

    private String writeToFileContent;

    public DTMessage() {
    }

    /**
     * Leaves both content fields null.
     */
    public DTMessage(String filePath, String innerClassName, String methodName, String paramTypes, String testFilePath) {
        this.filePath = filePath;
        this.innerClassName = innerClassName;
        this.methodName = methodName;
        this.paramTypes = paramTypes;
        this.testFilePath = testFilePath;
    }

    /**
     * A blank or missing value leaves that field null, apart from two exceptions. innerClassName
     * falls back to "" when the key is absent or its value is null.
     * paramTypes is kept even when it is blank, because an empty parameter list is a meaningful
     * value.
     */
    public DTMessage(JSONObject dtMessage) {
        // Objects.toString also accepts non-string values, so a number 5 under this key becomes
        // "5" instead of failing.
        this.innerClassName = Objects.toString(dtMessage.get("innerClassName"), "");
        if (StringUtils.isNotBlank(dtMessage.getString("methodName"))) {
            this.methodName = dtMessage.getString("methodName");
        }
        if (dtMessage.getString("paramTypes") != null) {
            this.paramTypes = dtMessage.getString("paramTypes");
        }
        if (StringUtils.isNotBlank(dtMessage.getString("filePath"))) {
            this.filePath = dtMessage.getString("filePath");
        }
        if (StringUtils.isNotBlank(dtMessage.getString("testFilePath"))) {
            this.testFilePath = dtMessage.getString("testFilePath");
        }
        if (StringUtils.isNotBlank(dtMessage.getString("oriTestFileContent"))) {
            this.oriTestFileContent = dtMessage.getString("oriTestFileContent");
        }
        // The constructor stores this content exactly as read and does not apply
        // ContentUtil.replaceSymbol the way setWriteToFileContent does.
        if (StringUtils.isNotBlank(dtMessage.getString("writeToFileContent"))) {
            this.writeToFileContent = dtMessage.getString("writeToFileContent");
        }
    }

    public JSONObject getJSONDtMessage() {
        JSONObject jsonObject = new JSONObject();
        // innerClassName is put without a check, even when null or blank, unlike every other key.
        jsonObject.put("innerClassName", this.innerClassName);
        if (StringUtils.isNotBlank(this.methodName)) {
            jsonObject.put("methodName", this.methodName);
        }
        // Mirrors the constructor's paramTypes rule, so "" is written and read back as "", while
        // null omits the key.
        if (this.paramTypes != null) {
            jsonObject.put("paramTypes", this.paramTypes);
        }
        if (StringUtils.isNotBlank(this.filePath)) {
            jsonObject.put("filePath", this.filePath);
        }
        if (StringUtils.isNotBlank(this.testFilePath)) {
            jsonObject.put("testFilePath", this.testFilePath);
        }
        if (StringUtils.isNotBlank(this.oriTestFileContent)) {
            jsonObject.put("oriTestFileContent", this.oriTestFileContent);
        }
        if (StringUtils.isNotBlank(this.writeToFileContent)) {
            jsonObject.put("writeToFileContent", this.writeToFileContent);
        }
        return jsonObject;
    }

    /**
     * Blank input, including null, is stored as "" rather than null. getJSONDtMessage still omits
     * the key, but getWriteToFileContent then returns "".
     */
    public void setWriteToFileContent(String writeToFileContent) {
        if (StringUtils.isNotBlank(writeToFileContent)) {
            this.writeToFileContent = ContentUtil.replaceSymbol(writeToFileContent);
        } else {
            this.writeToFileContent = "";
        }
    }
}
