/*
 * Lists the states a queued request can report, each holding the lowercase string that Lombok
 * exposes through getType.
 */
package com.huawei.codeelf.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum QueueStatusEnum {
    /** 队列等待中 */
    WAITING("waiting"),
    /** 队列处理中 */
    WORKING("working"),
    /** 队列已满 */
    QUEUE_FULL("queue_full"),
    /** 业务异常或错误 */
    ERROR("error");

    private final String type;
}
