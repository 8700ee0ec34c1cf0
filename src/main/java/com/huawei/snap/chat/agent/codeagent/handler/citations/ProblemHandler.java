/*
 * Returns a problem reference unchanged and adds no display text; ReferenceHandler groups problem
 * entries itself.
 */
package com.huawei.snap.chat.agent.codeagent.handler.citations;

import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;

/**
 * 面板问题的引用处理器
 */
@Slf4j
public class ProblemHandler implements ReferenceBase{

    @Override
    public JSONObject handleRequest(JSONObject item, StringBuilder showText) {
        return item;
    }

}
