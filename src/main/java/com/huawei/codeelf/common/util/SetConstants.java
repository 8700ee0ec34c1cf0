/*
 * An application-level service holding mutable values shared by every caller of getInstance: three
 * strings, a path, an offset and a scenario-generation flag. Each field starts as an empty string,
 * zero or false, and each setter simply overwrites the stored value.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.application.ApplicationManager;

/**
 * 常量读取类
 */

public class SetConstants {
    private String editorMd = "";
    private String jquery = "";
    private String editorMin = "";
    private String path = "";
    private int nowOffset = 0;
    /**
     * Boxed but never null, because both the initializer and the primitive-typed setter supply a
     * value; the unboxing in the getter therefore does not fail.
     */
    private Boolean scenarioGeneration = false;

    /**
     * 获取实例
     *
     * @return {@link SetConstants}
     */
    public static SetConstants getInstance() {
        // Returns the application-level service instance, so any value set through it is seen by
        // every later caller of getInstance.
        return ApplicationManager.getApplication().getService(SetConstants.class);
    }

    public void setEditorMd(String editorMd) {
        this.editorMd = editorMd;
    }

    public String getEditorMd() {
        return this.editorMd;
    }

    public void setJquery(String jquery) {
        this.jquery = jquery;
    }

    public String getJquery() {
        return this.jquery;
    }

    public void setEditorMin(String editorMin) {
        this.editorMin = editorMin;
    }

    public String getEditorMin() {
        return this.editorMin;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public boolean getScenarioGeneration() {
        return this.scenarioGeneration;
    }

    public void setScenarioGeneration(boolean scenarioGeneration) {
        this.scenarioGeneration = scenarioGeneration;
    }

    public int getNowOffset() {
        return this.nowOffset;
    }

    public void setNowOffset(int nowOffset) {
        this.nowOffset = nowOffset;
    }

}
