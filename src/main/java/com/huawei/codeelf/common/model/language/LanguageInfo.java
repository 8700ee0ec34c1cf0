/*
 * Records whether one language or capability is switched on for an IDE and plugin. The status is
 * stored as one of the LanguageStatusEnum strings, and the helper methods read and write it.
 */
package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class LanguageInfo {
    /**
     * 开启的语言标识
     */
    private String language;

    /**
     * 开启的ide
     */
    private String ide;

    /**
     * language 开启状态
     */
    @JSONField(name = "open_status")
    private String openStatus;

    /**
     * 插件名称
     */
    private String plugin;

    /**
     * Maps a checked state to "open" and an unchecked one to "closed"; this method never sets
     * "forbidden".
     */
    public void setStatusByCheckStatus(boolean isChecked) {
        if (isChecked) {
            this.openStatus = LanguageStatusEnum.OPEN.getStatus();
        } else {
            this.openStatus = LanguageStatusEnum.CLOSE.getStatus();
        }
    }

    /**
     * Returns true for every status except "forbidden", compared case-insensitively, so a null or
     * unknown status counts as enabled.
     */
    public boolean isEnabled() {
        return !(LanguageStatusEnum.DISABLE.getStatus().equalsIgnoreCase(this.openStatus)) ;
    }

    /**
     * Only "open", in any letter case, returns true; null, "closed" and unknown values return
     * false.
     */
    public boolean isOpen() {
        return LanguageStatusEnum.OPEN.getStatus().equalsIgnoreCase(this.openStatus) ;
    }

    /**
     * Builds a closed entry with empty ide and plugin strings.
     */
    public static LanguageInfo defaultLanguage(String language) {
        return LanguageInfo.builder()
                .language(language)
                .ide("")
                .openStatus(LanguageStatusEnum.CLOSE.getStatus())
                .plugin("")
                .build();
    }
}
