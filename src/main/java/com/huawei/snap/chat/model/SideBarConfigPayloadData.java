/*
 * Holds one event payload for reporting sidebar configuration, with Lombok @Data generating its
 * accessors, equals, hashCode and toString. Several fields start with fixed defaults, and the
 * nested ChangeValue pairs a configuration key with a value.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.TsBotServiceUtil;

import lombok.Data;

/**
 * Event payload for reporting sidebar configuration.
 */
@Data
public class SideBarConfigPayloadData {
    private String eid;
    private String e = "pv";
    private String tv = "cf-gts-1.0.0";
    /**
     * The field initializer runs once per new instance, so each payload keeps the value returned
     * at construction time.
     */
    private String aid = TsBotServiceUtil.getSettingPayloadDataAid();
    private String p = "desktop";
    private String tz;
    private String lang;
    private String osn;
    private String osv;
    private String man;
    private String mav;
    private String md;
    private String pli = "codemate";
    private String pln = "CodeMate";
    private String plv;
    /**
     * Primitive long, so it reads 0 rather than null until set.
     */
    private long dtm;
    private JSONObject co;
    private String sid;
    private long stm;
    private String enterpriseId = "11111111111111111111111111111111";

    @Data
    public static class ChangeValue {
        private String configKey;
        /**
         * Typed as Object so a value of any type can be stored.
         */
        private Object configValue;
    }
}
