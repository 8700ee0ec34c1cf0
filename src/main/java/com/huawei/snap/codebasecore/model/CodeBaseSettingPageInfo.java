/*
 * Carries the state of one code repository for a settings page as a plain data holder: Lombok's
 * @Data generates accessors, equals, hashCode and toString, and each @JSONField fixes the fastjson
 * key to the field's own name.
 */
package com.huawei.snap.codebasecore.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.util.List;

/**
 * CodeBaseSettingPageInfo 实体类
 *
 */
@Data
public class CodeBaseSettingPageInfo {
    @JSONField(name = "repositoryName")
    private String repositoryName;

    @JSONField(name = "matchStatus")
    private String matchStatus;

    @JSONField(name = "indexStatus")
    private String indexStatus;

    @JSONField(name = "branchList")
    private List<String> branchList;

    @JSONField(name = "currentBranch")
    private String currentBranch;

    @JSONField(name = "parseTime")
    private String parseTime;

    @JSONField(name = "remoteUrl")
    private String remoteUrl;

    @JSONField(name = "updateTime")
    private String updateTime;

    @JSONField(name = "repoId")
    private String repoId;

    /**
     * Starts as true, so when a payload omits this key it stays true, unlike the other boolean
     * fields, which default to false.
     */
    @JSONField(name = "supportIncrement")
    private boolean supportIncrement=true;

    @JSONField(name = "remoteUrlValidateStatus")
    private String remoteUrlValidateStatus;

    @JSONField(name = "codebaseSearchCache")
    private boolean codebaseSearchCache;

    @JSONField(name = "taskLog")
    private String taskLog;
    @JSONField(name = "gitUrl")
    private String gitUrl;

    @JSONField(name = "indexCodeMate")
    private boolean indexCodeMate;

    @JSONField(name = "indexCodeAgent")
    private boolean indexCodeAgent;


    @JSONField(name = "codeBaseState")
    private boolean codeBaseState;

    /**
     * The explicit key keeps the JSON name as isIndexNew, even though Lombok names this boolean's
     * accessors isIndexNew and setIndexNew.
     */
    @JSONField(name = "isIndexNew")
    private boolean isIndexNew;

    @JSONField(name = "progress")
    private boolean progress;

    @JSONField(name = "fileList")
    private List<String> fileList;

    @JSONField(name = "codeHubAuth")
    private boolean codeHubAuth;


}
