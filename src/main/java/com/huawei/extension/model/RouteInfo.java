package com.huawei.extension.model;

/**
 * Routing of a request to a model.
 */
public class RouteInfo {
    /**
     * Null until set; nothing here checks the id against any list of models.
     */
    private String modelId;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }
}
