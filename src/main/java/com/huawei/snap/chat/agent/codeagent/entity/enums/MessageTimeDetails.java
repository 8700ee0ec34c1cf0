/*
 * Holds three long time values for one chat round in a mutable bean, with equals, hashCode and
 * toString from Lombok. The class sets no unit for the values.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

import lombok.Data;

/**
 * 一轮会话的阶段时间记录：启动时间，正式回复时间，会话结束时间
 */
@Data
public class MessageTimeDetails {
    private long startTime;
    private long endTime;
    private long sessionEndTime;

    /**
     * All three values start at 0, so a reader sees 0 for any stage whose setter has not run yet.
     */
    public MessageTimeDetails() {
        this.startTime = 0;
        this.endTime = 0;
        this.sessionEndTime = 0;
    }

    /**
     * The values are taken in start, end, session-end order, and nothing checks that they ascend
     * or are non-negative.
     */
    public MessageTimeDetails(long startTime, long endTime, long sessionEndTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.sessionEndTime = sessionEndTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getSessionEndTime() {
        return sessionEndTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setSessionEndTime(long sessionEndTime) {
        this.sessionEndTime = sessionEndTime;
    }
}
