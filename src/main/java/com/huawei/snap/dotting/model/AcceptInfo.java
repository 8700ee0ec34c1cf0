package com.huawei.snap.dotting.model;

import com.alibaba.fastjson.JSON;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the user accepted (or rejected) of one answer; toString() is its JSON form.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AcceptInfo {
    private String requestId;

    private String sessionId;

    /**
     * name of an {@link AcceptType}, or the vote action of the chat
     */
    private String acceptType;

    private String acceptContent;

    private String acceptLines;

    private String extraParams;

    /**
     * JSON of {@link VoteAnswerData.RejectReason}
     */
    private String rejectReason;

    /**
     * Replaces Lombok's generated toString; fastjson leaves null fields out of the JSON.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
