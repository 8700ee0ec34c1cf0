package com.huawei.snap.chat.agent.codeagent.entity.enums;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for creating a code agent session
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateSessionRequest {

    /**
     * Target directory path
     */
    @JSONField(name = "target_dir")
    private String targetDir;

}
