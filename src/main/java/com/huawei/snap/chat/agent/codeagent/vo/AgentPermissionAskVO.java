package com.huawei.snap.chat.agent.codeagent.vo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * AGENT请求权限信息VO
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AgentPermissionAskVO extends AgentMessagePayload {

    /** 工具名称 */
    private String toolName;

    /** 工具调用ID */
    private String toolCallId;

    /** 规则子匹配 */
    private JSONArray patterns;

    /** 权限ID */
    private String permissionId;

    /** 危险命令 */
    private JSONObject blackListed;

    /** 警告 */
    private String warning;

    /** 原因 */
    private String reason;

    /** 阻断类型 */
    private String sandboxBlockedType;

    /** 永允许权限 */
    private JSONArray always;

    /** 点目录访问 */
    private String isDotDirectory;
}
