/*
 * Carries a user's reaction to a code-review result. Fastjson maps each field to a snake_case JSON
 * key such as request_id, and Lombok generates the accessors.
 */
package com.huawei.snap.chat.model.review;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

import lombok.Data;

/**
 * 代码检视用户操作反馈
 *
 */
@Data
public class ReviewFeedback {
    /**
     * 请求ID
     */
    @JSONField(name = "request_id")
    private String requestId;

    /**
     * 事件类型
     */
    @JSONField(name = "event_type")
    private String eventType;

    /**
     * 是否接受
     */
    @JSONField(name = "is_accepted")
    private boolean accepted;

    @JSONField(name = "code_review_details")
    private Map<String, Object> codeReviewDetails;
}
