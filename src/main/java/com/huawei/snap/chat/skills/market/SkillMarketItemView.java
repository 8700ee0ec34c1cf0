/*
 * Builds the entry for the side skill-market list sent to the front end, by copying a remote
 * skill's fields and adding its install state in this Chat session. fromRemote is the only factory
 * here. It turns the status enum into its ordinal and passes the install source through
 * installSourceTypeForStatus, so an entry marked not installed never carries a source. Jackson
 * writes most fields under snake_case names.
 */
package com.huawei.snap.chat.skills.market;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;

/**
 * 侧边技能市场列表项，供前端「安装、已安装、待更新」展示。
 *
 * <p>与上游返回的 {@link SkillCenterRemoteSkill} 字段对齐，并增加：</p>
 * <ul>
 *   <li>{@code status}：{@link SkillMarketInstallStatus#ordinal()}；</li>
 *   <li>{@code sourceType}：仅已安装（USER/PROJECT）时带出；未安装或无法确定安装源时为 null。</li>
 * </ul>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkillMarketItemView {

    @JsonProperty("skill_id")
    private String skillId;

    @JsonProperty("skill_name")
    private String skillName;

    @JsonProperty("license")
    private String license;

    @JsonProperty("name_en")
    private String nameEn;

    @JsonProperty("name_zh")
    private String nameZh;

    @JsonProperty("description_en")
    private String descriptionEn;

    @JsonProperty("description_zh")
    private String descriptionZh;

    private String version;
    private Integer source;

    @JsonProperty("source_url")
    private String sourceUrl;
    private List<String> labels;

    @JsonProperty("created_time")
    private String createdTime;

    @JsonProperty("updated_time")
    private String updatedTime;

    @JsonProperty("created_by")
    private String createdBy;

    @JsonProperty("updated_by")
    private String updatedBy;

    @JsonProperty("help_zh")
    private String helpZh;

    @JsonProperty("help_en")
    private String helpEn;

    /**
     * Holds the ordinal of SkillMarketInstallStatus, so NOT_INSTALLED is 0, INSTALLED is 1 and
     * PENDING_UPDATE is 2; reordering the enum constants changes the numbers the front end
     * receives.
     */
    private int status;

    /**
     * Only this field is dropped from the JSON when null; other null fields are still written out
     * as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("sourceType")
    private SkillMarketInstallSourceType sourceType;

    public static SkillMarketItemView fromRemote(
            SkillCenterRemoteSkill remote,
            SkillMarketInstallStatus installStatus,
            SkillMarketInstallSourceType installSourceType) {
        // A null remote still yields an entry with the status, the derived source and an empty
        // label list, while every other field stays null.
        if (remote == null) {
            return SkillMarketItemView.builder()
                    .status(installStatus.ordinal())
                    .sourceType(installSourceTypeForStatus(installStatus, installSourceType))
                    .labels(Collections.emptyList())
                    .build();
        }
        // On this path a missing id becomes an empty string and any other id is turned into text
        // with String.valueOf, so skill_id is never null here.
        String idStr = remote.getSkillId() == null ? "" : String.valueOf(remote.getSkillId());
        // Null labels become an empty list so the front end always gets an array; a non-null list
        // is passed on as the same object.
        List<String> lbs = remote.getLabels() != null ? remote.getLabels() : Collections.emptyList();
        return SkillMarketItemView.builder()
                .skillId(idStr)
                .nameEn(remote.getNameEn())
                .nameZh(remote.getNameZh())
                .descriptionEn(remote.getDescriptionEn())
                .descriptionZh(remote.getDescriptionZh())
                .version(remote.getVersion())
                .source(remote.getSource())
                .sourceUrl(remote.getSourceUrl())
                .labels(lbs)
                .createdTime(remote.getCreatedTime())
                .updatedTime(remote.getUpdatedTime())
                .createdBy(remote.getCreatedBy())
                .updatedBy(remote.getUpdatedBy())
                .helpZh(remote.getHelpZh())
                .helpEn(remote.getHelpEn())
                .status(installStatus.ordinal())
                .sourceType(installSourceTypeForStatus(installStatus, installSourceType))
                .license(remote.getLicense())
                .skillName(remote.getSkillName())
                .build();
    }

    /**
     * 未安装时强制 {@code sourceType} 为 null，避免与 status=NOT_INSTALLED 矛盾（仅 INSTALLED/PENDING_UPDATE 带出安装来源）。
     */
    private static SkillMarketInstallSourceType installSourceTypeForStatus(
            SkillMarketInstallStatus installStatus,
            SkillMarketInstallSourceType resolved) {
        // Example: NOT_INSTALLED with a resolved USER gives null, INSTALLED with PROJECT gives
        // PROJECT, and a null resolved source stays null for any status.
        if (installStatus == SkillMarketInstallStatus.NOT_INSTALLED) {
            return null;
        }
        return resolved;
    }
}
