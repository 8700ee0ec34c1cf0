/*
 * Fixed set of widgets, each with an id string, a Chinese display name and an English title, read
 * through plain getters.
 */
package com.huawei.snap.chat.model;

public enum WidgetIdEnum {
    GENERATE_FOR_IDEA("GenerateForIdea", "代码生成(API检索增强)", "API RAG"),
    TECHNICAL_FOR_IDEA("TechnicalForIdea", "场景化问答", "Scenario Q&A"),
    THREAT_FUNCTION("ThreatFunction", "危险函数识别", "Danger Func Detect"),
    GENERATE_DT("GenerateDTForIdea", "DT(条件分支覆盖)", "DT"),
    ;

    /**
     * Set only by the constructor and without setters, so each constant keeps its declared values.
     */
    private String id;
    private String name;
    private String title;

    WidgetIdEnum(String id, String name, String title) {
        this.id = id;
        this.name = name;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
