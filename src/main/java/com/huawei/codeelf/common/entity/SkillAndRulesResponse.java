package com.huawei.codeelf.common.entity;

import java.util.List;

import lombok.Data;

/**
 * The service's answer listing skills and rules of the user's organisation.
 */
@Data
public class SkillAndRulesResponse {
    private ResponseData data;

    /**
     * The listed items.
     */
    @Data
    public static class ResponseData {
        /**
         * Null when the answer has no list.
         */
        private List<SkillRuleInfo> list;

        private int total;
    }

    /**
     * One skill or rule.
     */
    @Data
    public static class SkillRuleInfo {
        private String id;

        private String name;

        private String description;

        private String content;

        /**
         * Boxed, so it stays null when the answer leaves it out.
         */
        private Integer usingScope;
    }
}
