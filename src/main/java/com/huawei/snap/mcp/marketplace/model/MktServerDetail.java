/*
 * Full record of one server that fastjson reads from the detail reply, with keys fixed by each
 * JSONField. Start data comes both as flat command, args and env fields and as the nested config,
 * which MktServerConfig splits by launcher.
 */
package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Detail of one marketplace server, with how to start it
 */
@Data
public class MktServerDetail {
    @JSONField(name = "id")
    private String id;

    @JSONField(name = "manifestId")
    private String manifestId;

    @JSONField(name = "publisherId")
    private String publisherId;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "aliasName")
    private String aliasName;

    @JSONField(name = "description")
    private String description;

    /**
     * Filled from the description_en key named in the annotation.
     */
    @JSONField(name = "description_en")
    private String descriptionEn;

    @JSONField(name = "iconUrl")
    private String iconUrl;

    @JSONField(name = "command")
    private String command;

    @JSONField(name = "args")
    private List<String> args;

    @JSONField(name = "env")
    private Map<String, String> env;

    @JSONField(name = "config")
    private MktServerConfig config;
}
