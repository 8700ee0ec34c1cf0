/*
 * Carries the result of deleting a queued task, namely its task id, its model and a boolean status
 * flag, each read from a snake_case JSON key.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QueueDeleteResponse {
    @JSONField(name = "task_id")
    private String taskId;
    @JSONField(name = "model")
    private String model;
    @JSONField(name = "status")
    private boolean status;
}
