package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;

/**
 * 单测工作流消息转换工具类
 */
public class ConvertUtil {
    /**
     * 构建过程消息（编译/执行用例等步骤），由 SendMessageUtil.sendProcedureMessage 补充 type 与 excResult
     *
     * @param procedure 过程步骤序号
     * @param dtMessage 步骤携带的 DT 信息
     * @return 过程消息
     */
    public static JSONObject getProcedure(int procedure, JSONObject dtMessage) {
        JSONObject jsonObject = new JSONObject();
        // A null dtMessage is left out when fastjson writes the object as text.
        jsonObject.put("procedure", procedure);
        jsonObject.put("dtMessage", dtMessage);
        return jsonObject;
    }
}
