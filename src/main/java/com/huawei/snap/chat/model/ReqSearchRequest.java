package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 需求查询
 */
@Data
public class ReqSearchRequest {
    /**
     * 页码
     */
    private Integer pageNum;

    /**
     * 页大小
     */
    private Integer pageSize;

    /**
     * 需求编号
     */
    private String requirementNo;
}
