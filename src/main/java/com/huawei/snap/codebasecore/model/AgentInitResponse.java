/*
 * Holds the kernel id, session id and timestamp strings, mapped by fastjson to snake_case keys;
 * Lombok generates accessors, a builder and no-arg and all-args constructors.
 */
package com.huawei.snap.codebasecore.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentInitResponse {
    @JSONField(name = "kernel_id")
    private String kernelId;          // 内核ID
    @JSONField(name = "session_id")
    private String sessionId;         // 会话ID
    @JSONField(name = "timestamp")
    private String timestamp;         // 初始化时间戳
}
