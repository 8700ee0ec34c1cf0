/*
 * Reports a queued task's state, including the queue length, its position in the queue and a
 * message, and keeps the button and link arrays as raw fastjson JSONArray values.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QueueStatusResponse {
    @JSONField(name = "task_id")
    private String taskId;
    @JSONField(name = "model")
    private String model;
    @JSONField(name = "status")
    private String status;
    @JSONField(name = "queue_length")
    private int queueLength;
    @JSONField(name = "queue_position")
    private int queuePosition;
    @JSONField(name = "message")
    private String message;
    @JSONField(name = "buttons")
    private JSONArray buttons;
    @JSONField(name = "links")
    private JSONArray links;
    /**
     * These three error fields have no JSONField name, so fastjson maps them under their own
     * property names.
     */
    private String errorCode;
    private String errorMsg;
    private JSONObject errorDetail;
}
