package com.huawei.snap.chat.util.bean;

import lombok.Data;

/**
 * 内核 MCP 项
 */
@Data
public class GetMcpItemResp {
    /**
     * 状态
     */
    private String status;

    /**
     * 错误
     */
    private String error;
}
