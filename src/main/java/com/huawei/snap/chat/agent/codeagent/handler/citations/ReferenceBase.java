package com.huawei.snap.chat.agent.codeagent.handler.citations;

import com.alibaba.fastjson.JSONObject;

/**
 * 引用处理基础类
 */
public interface ReferenceBase {

    /**
     * 具体引用的处理方法
     *
     * @param referenceEntity 引用实体
     * @param showText 展示文本，处理时向其追加内容
     * @return 转换后的对象
     */
    JSONObject handleRequest(JSONObject referenceEntity, StringBuilder showText);

}
