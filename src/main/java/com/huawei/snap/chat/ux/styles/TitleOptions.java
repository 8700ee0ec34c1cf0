/*
 * Holds a title and a subtitle and renders them as quoted prompt text or as title: and subtitle:
 * entries. There is no isAvailable override, so the base class always renders, and two empty
 * strings give empty output.
 */
package com.huawei.snap.chat.ux.styles;

import org.apache.commons.lang3.StringUtils;

/**
 * title配置项
 *
 */
public class TitleOptions extends StyleFactory {
    public static final String TITLE_TYPE = ".Title";
    public static final String SUBTITLE_TYPE = ".SubTitle";
    /**
     * 标题
     */
    private String title;

    /**
     * 副标题
     */
    private String subTitle;

    @Override
    protected String getPrompt() {
        StringBuilder stringBuilder = new StringBuilder();
        // Each part is added only when non-empty, with no separator between them: title A and
        // subtitle B give 主标题是"A"副标题是"B".
        if (StringUtils.isNotEmpty(this.title)) {
            stringBuilder.append("主标题是\"").append(this.title).append("\"");
        }
        if (StringUtils.isNotEmpty(this.subTitle)) {
            stringBuilder.append("副标题是\"").append(this.subTitle).append("\"");
        }
        return stringBuilder.toString();
    }

    /**
     * 获取设备代码
     *
     * @return 设备代码
     */
    @Override
    protected String getCode() {
        StringBuilder stringBuilder = new StringBuilder();
        // 出码用双引号包起来
        if (StringUtils.isNotEmpty(this.title)) {
            stringBuilder.append("title:\"").append(this.title).append("\"");
        }
        if (StringUtils.isNotEmpty(this.subTitle)) {
            // The subtitle entry always carries a leading comma, so a subtitle alone yields
            // ,subtitle:"B".
            stringBuilder.append(",subtitle:\"").append(this.subTitle).append("\"");
        }
        return stringBuilder.toString();
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubTitle() {
        return this.subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
