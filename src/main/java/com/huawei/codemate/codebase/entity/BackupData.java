/*
 * Mutable data holder whose Lombok-generated accessors, equality and toString cover thirteen
 * string fields, including a JSON payload kept as raw text.
 */
package com.huawei.codemate.codebase.entity;

import lombok.Data;

@Data
public class BackupData {
    private String sourceName;
    private String sourceType;
    private String knowledgeSet;
    private String knowledge;
    private String knowledgeVersion;
    private String autoCreateKns;
    private String autoCreateKn;
    private String operatorUUID;
    private String knsArea;
    private String secretLevel;
    private String pipelineTemplate;
    private String uniKeyField;
    private String jsonData;
}
