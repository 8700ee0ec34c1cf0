package com.huawei.snap.chat.agent.codeagent.entity.enums;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response from creating a code agent session
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateSessionResponse {

    /**
     * Kernel ID
     */
    @JSONField(name = "kernel_id")
    private String kernelId;

    /**
     * Session ID
     */
    @JSONField(name = "session_id")
    private String sessionId;

    /**
     * Timestamp
     */
    @JSONField(name = "timestamp")
    private String timestamp;

}
