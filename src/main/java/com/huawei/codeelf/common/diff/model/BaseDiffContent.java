/*
 * Mutable holder for a two-sided diff: an overall title plus a title and text for each side.
 * Lombok generates the accessors, equality over all five fields and toString.
 */
package com.huawei.codeelf.common.diff.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * base model of diff contents
 *
 */
@EqualsAndHashCode
@ToString
public class BaseDiffContent {
    @Getter
    @Setter
    private String title;
    @Getter
    @Setter
    private String leftContent;
    @Getter
    @Setter
    private String rightContent;
    @Getter
    @Setter
    private String leftTitle;
    @Getter
    @Setter
    private String rightTitle;

    /**
     * Arguments take both titles before both contents, unlike the field order, so swapped strings
     * still compile without warning.
     */
    public BaseDiffContent(String title, String leftTitle, String rightTitle, String leftContent, String rightContent) {
        this.title = title;
        this.leftContent = leftContent;
        this.rightContent = rightContent;
        this.leftTitle = leftTitle;
        this.rightTitle = rightTitle;
    }
}
