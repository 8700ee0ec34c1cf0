/*
 * A data class for credit package details, with Lombok generating accessors, equals, hashCode and
 * toString, and fastjson mapping it to and from JSON. Three nested CreditCategoryDetail objects
 * hold usage per credit category.
 */
package com.huawei.snap.chat.components;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;

import lombok.Data;

/**
 * CreditPackageInfo
 */
@Data
public class CreditPackageInfo {
    private BigDecimal usedCredits;
    private BigDecimal remainingCredits;
    private double totalCredits;
    private double percentage;
    /**
     * For a boolean field named isEnterprise, Lombok generates isEnterprise() and
     * setEnterprise(...), from which fastjson would infer the key enterprise. The annotation keeps
     * the JSON key as isEnterprise, and the three flags below work the same way.
     */
    @JSONField(name = "isEnterprise")
    private boolean isEnterprise;
    @JSONField(name = "isTokenPackage")
    private boolean isTokenPackage;
    @JSONField(name = "isCreditPackage")
    private boolean isCreditPackage;
    @JSONField(name = "isLuxury")
    private boolean isLuxury;
    private String resetDate;
    private String packageStatus;
    private String packageUrl;
    private String packageNameCn;
    private String packageNameEn;
    private String specCode;

    // 三种额度类型：基础额度、按需额度、免费额度
    private CreditCategoryDetail basicPackageCredit;
    private CreditCategoryDetail ondemandPackageCredit;
    private CreditCategoryDetail freePackageCredit;

    /**
     * Also a Lombok data class, so each category object serializes with the keys used, total,
     * percentage and expiringAmount.
     */
    @Data
    public static class CreditCategoryDetail {
        private double used;
        private double total;
        private double percentage;
        private double expiringAmount;
    }
}
