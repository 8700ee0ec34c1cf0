/*
 * One server entry as fastjson reads it from both the query page and each rank list; every
 * JSONField fixes the JSON key its field takes. Numeric values use boxed types, so a key missing
 * from the reply leaves null rather than 0.
 */
package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * One server of a marketplace list
 */
@Data
public class MktServerData {
    @JSONField(name = "id")
    private String id;

    @JSONField(name = "manifestId")
    private String manifestId;

    @JSONField(name = "publisherId")
    private String publisherId;

    @JSONField(name = "publisher")
    private String publisher;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "aliasName")
    private String aliasName;

    @JSONField(name = "description")
    private String description;

    /**
     * The annotation, not the field name, fixes the key read: description_en.
     */
    @JSONField(name = "description_en")
    private String descriptionEn;

    @JSONField(name = "iconUrl")
    private String iconUrl;

    @JSONField(name = "tagList")
    private List<MktServerTag> tagList;

    @JSONField(name = "version")
    private String version;

    @JSONField(name = "versionAttr")
    private String versionAttr;

    @JSONField(name = "downloadNum")
    private Integer downloadNum;

    @JSONField(name = "usefulRating")
    private Double usefulRating;

    /**
     * Held as an Integer, not a boolean, so callers compare the number themselves.
     */
    @JSONField(name = "isOfficial")
    private Integer isOfficial;

    @JSONField(name = "url")
    private String url;

    /**
     * the server's "mcpServers" configuration as JSON text
     */
    @JSONField(name = "serverconfig")
    private String serverconfig;
}
