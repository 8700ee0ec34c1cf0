/*
 * Marks a dotting request as a compile-fix card and, when the task parameters carry a usable
 * "dtDotParam" JSON object, copies its compile message and error counts onto the builder.
 */
package com.huawei.snap.chat.agent.dtagent.compile.utils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;

import java.util.Map;

/**
 * agent compile modify dot info update util
 */
public class DTDotUtils {
    public static void updateFixDotInfo(RequestDottingInfoBuilder requestDottingInfo, Map<String, Object> taskParameters) {
        requestDottingInfo.setCardType("dt-agent-compile-fix");
        // The entry is turned to text with String.valueOf, so a missing key becomes the text
        // "null" before parsing; if parsing gives null or an empty object, the card type is the
        // only field set.
        JSONObject dtDotParam = JSONObject.parseObject(String.valueOf(taskParameters.get("dtDotParam")));
        if (dtDotParam != null && !dtDotParam.isEmpty()) {
            requestDottingInfo.setCompileMessage(dtDotParam.getString("compileMessage"));
            requestDottingInfo.setCompileErrorCount(dtDotParam.getString("compileErrorCount"));
            requestDottingInfo.setCompileErrorCaseCount(dtDotParam.getString("compileErrorCaseCount"));
        }
    }
}
