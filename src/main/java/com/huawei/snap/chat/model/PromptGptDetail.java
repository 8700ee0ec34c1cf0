/*
 * Holds a fastjson-mapped payload with two nested parts: model information, whose model list
 * arrives as a single string, and task information, which holds a list of PromptGptTask entries
 * plus help text.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.util.List;

@Data
public class PromptGptDetail {

    @JSONField(name = "modelInfo")
    private ModelList modelInfo;

    @JSONField(name = "taskInfo")
    private TaskInfo taskInfo;

    @Data
    public static class ModelList {
        @JSONField(name = "modelList")
        private String modelList;
    }

    @Data
    public static class TaskInfo {
        @JSONField(name = "taskList")
        private List<PromptGptTask> taskList;

        @JSONField(name = "helpDescription")
        private String helpDescription;
    }
}
