/*
 * Extends the request record with response start and end times held as longs.
 */
package com.huawei.snap.chat.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DottingEntity extends DotEntity {

    /**
     * 响应结束时间
     */
    private long respEndTime;

    /**
     * 响应开始时间
     */
    private long respStartTime;
}
